/*
 * Base class for the app's view models, built from a SavedStateHandle.
 */
package world.respect.shared.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

abstract class RespectViewModel(savedStateHandle: SavedStateHandle) : ViewModel()
