/*
 * Uploads the school's database file as the raw request body to the school server's testing
 * endpoint. schoolUrl must end with a slash, and a non-success status throws
 * IllegalStateException.
 */
package world.respect.shared.domain.testing

import io.ktor.client.HttpClient
import io.ktor.client.request.*
import io.ktor.http.*
import java.io.File

class SendDbToServerUseCase(private val httpClient: HttpClient, private val schoolDbFile: (Url) -> File) {
    suspend operator fun invoke(schoolUrl: Url) {
        val response = httpClient.post("${schoolUrl}api/school/testing/senddb") { setBody(schoolDbFile(schoolUrl).readBytes()) }
        check(response.status.isSuccess()) { "School server answered ${response.status}" }
    }
}
