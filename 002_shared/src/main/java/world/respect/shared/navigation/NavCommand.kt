/*
 * Navigation types. A Navigate command carries a route and whether to clear the back stack, and
 * AcceptInvite keeps the school URL as a string so that the route stays serializable.
 */
package world.respect.shared.navigation

import io.ktor.http.Url
import kotlinx.serialization.Serializable

interface RespectAppRoute

sealed interface NavCommand {
    data class Navigate(val destination: RespectAppRoute, val clearBackStack: Boolean) : NavCommand
}

@Serializable
data class AcceptInvite(val schoolUrlStr: String, val code: String, val canGoBack: Boolean) : RespectAppRoute {
    companion object {
        fun create(schoolUrl: Url, inviteCode: String, canGoBack: Boolean) = AcceptInvite(schoolUrl.toString(), inviteCode, canGoBack)
    }
}
