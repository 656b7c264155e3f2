package world.respect.shared

import androidx.lifecycle.SavedStateHandle
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.startSchoolServer
import world.respect.shared.domain.testing.SendDbToServerUseCase
import world.respect.shared.domain.urltonavcommand.ResolveUrlToNavCommandUseCase
import world.respect.shared.navigation.*
import world.respect.shared.viewmodel.testing.SendDbToServerViewModel
import java.io.File
import kotlin.test.*

class SharedJobsTest {
    @Test
    fun resolvesDeepLinks() {
        val resolve = ResolveUrlToNavCommandUseCase()
        // The expected route keeps the port in the school URL, takes the code from inviteCode and
        // sets canGoBack, with clearBackStack false.
        assertEquals(NavCommand.Navigate(AcceptInvite("https://s:8443/", "X", true), false), resolve(Url("https://s:8443/a/AcceptInvite?inviteCode=X")))
        // A senddbtoserver path maps to the SendDbToServer route with the school's root URL.
        assertEquals(NavCommand.Navigate(SendDbToServer("http://s/"), false), resolve(Url("http://s/senddbtoserver")))
        // No command is expected for a URL without an invite code, with an unknown or empty path,
        // or with a non-http scheme.
        for (url in listOf("https://s/AcceptInvite", "https://s/other", "https://s", "ftp://s/senddbtoserver")) assertNull(resolve(Url(url)))
    }

    @Test
    fun sendsDatabaseToServer(): Unit = runBlocking {
        // A small text file acts as the database, so its bytes can be checked after upload.
        val dbFile = File.createTempFile("school", ".db").apply { writeText("data") }
        // The server is started with this folder, where the check below expects exactly one
        // received file.
        val folder = File("$dbFile.received")
        // The actual port is read back from the server's address.
        val schoolUrl = "http://localhost:${startSchoolServer(0, folder).address.port}/"
        // Waits for the first UI state that is no longer loading, then closes the client.
        suspend fun send(url: String) = HttpClient(CIO).use {
            SendDbToServerViewModel(SavedStateHandle(mapOf("schoolUrlStr" to url)), SendDbToServerUseCase(it) { dbFile }).uiState.first { !it.loading }
        }
        assertNull(send(schoolUrl).error)
        assertEquals("data", folder.listFiles()!!.single().readText())
        // An unknown path prefix makes the upload fail, and the view model is expected to report
        // that as an error.
        assertNotNull(send(schoolUrl + "unknown/").error)
    }
}
