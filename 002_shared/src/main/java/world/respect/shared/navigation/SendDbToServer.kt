/*
 * Navigation route for the screen that sends the database to a server, keeping the school URL as a
 * string so the route can be serialized.
 */
package world.respect.shared.navigation

import io.ktor.http.Url
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SendDbToServer(
    val schoolUrlStr: String,
): RespectAppRoute {

    companion object {

        const val DEEP_LINK_PATH = "senddbtoserver"

        fun create(
            schoolUrl: Url,
        ): SendDbToServer {
            return SendDbToServer(
                schoolUrlStr = schoolUrl.toString(),
            )
        }

    }

    /**
     * Rebuilt from schoolUrlStr whenever an instance is made and left out of serialization, so
     * only the string is stored.
     */
    @Transient
    val schoolUrl: Url = Url(schoolUrlStr)

}
