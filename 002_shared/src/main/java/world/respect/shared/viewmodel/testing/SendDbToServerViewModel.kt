/*
 * Starts sending the database as soon as the view model is created, using the school URL from the
 * route held in the saved state. The UI watches uiState, which begins loading and ends with
 * loading off, plus the exception message if the send failed.
 */
package world.respect.shared.viewmodel.testing

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import world.respect.shared.domain.testing.SendDbToServerUseCase
import world.respect.shared.navigation.SendDbToServer
import world.respect.shared.viewmodel.RespectViewModel

class SendDbToServerViewModel(
    savedStateHandle: SavedStateHandle,
    private val sendDbToServerUseCase: SendDbToServerUseCase
) : RespectViewModel(savedStateHandle) {

    private val route: SendDbToServer = savedStateHandle.toRoute()

    private val _uiState = MutableStateFlow(SendDbToServerUiState())

    val uiState: StateFlow<SendDbToServerUiState> = _uiState.asStateFlow()

    /**
     * Runs once per instance and never retries, so sending again needs a new view model.
     */
    init {
        viewModelScope.launch {
            try {
                sendDbToServerUseCase(route.schoolUrl)
                _uiState.update {
                    it.copy(loading = false)
                }
            }catch(e: Exception) {
                _uiState.update {
                    it.copy(loading = false, error = e.message)
                }
            }
        }
    }
}

data class SendDbToServerUiState(val loading: Boolean = true, val error: String? = null)
