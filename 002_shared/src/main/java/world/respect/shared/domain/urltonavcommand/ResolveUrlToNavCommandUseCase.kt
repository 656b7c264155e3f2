/*
 * Turns a deep-link URL into a navigation command, or null when it names no known screen. Both a
 * school URL and a last path segment are required, and the segment then picks the route that
 * receives the school URL.
 */
package world.respect.shared.domain.urltonavcommand

import io.ktor.http.Url
import world.respect.libutil.ext.schoolUrlOrNull
import world.respect.shared.navigation.AcceptInvite
import world.respect.shared.navigation.NavCommand
import world.respect.shared.navigation.SendDbToServer

class ResolveUrlToNavCommandUseCase {

    operator fun invoke(url: Url, canGoBack: Boolean = true): NavCommand? {
        val schoolUrl = url.schoolUrlOrNull() ?: return null
        val lastSegment = url.segments.lastOrNull() ?: return null
        // Matching is exact and case-sensitive: a path ending in /AcceptInvite matches, but
        // /acceptinvite does not.
        return when (lastSegment) {
            "AcceptInvite" -> {
                val inviteCode = url.parameters["inviteCode"]
                // An AcceptInvite link without an inviteCode query parameter gives null instead of
                // navigating.
                if (inviteCode != null) {
                    NavCommand.Navigate(
                        AcceptInvite.create(schoolUrl, inviteCode, canGoBack),
                        false
                    )
                } else {
                    null
                }
            }

            SendDbToServer.DEEP_LINK_PATH -> NavCommand.Navigate(
                SendDbToServer.create(schoolUrl),
                false
            )

            else -> null
        }
    }

}
