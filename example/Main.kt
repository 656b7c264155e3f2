/*
 * Command-line example: args[0] is the database file and args[1] is the mode. The open mode
 * resolves a URL and, for a send-to-server route, uploads the file. The post mode stores
 * statements read from a JSON file and prints their ids, and any other mode runs a query and
 * prints the result.
 */
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import world.respect.datalayer.*
import world.respect.datalayer.db.RespectSchoolDatabase
import world.respect.datalayer.db.school.xapi.*
import world.respect.lib.xapi.model.XapiStatementTransformingSerializer
import world.respect.lib.xapi.resources.XapiStatementsResource.GetStatementsRequest
import world.respect.shared.domain.testing.SendDbToServerUseCase
import world.respect.shared.domain.urltonavcommand.ResolveUrlToNavCommandUseCase
import world.respect.shared.navigation.*
import world.respect.shared.viewmodel.testing.SendDbToServerViewModel
import java.io.File

fun main(args: Array<String>) = runBlocking {
    val dbFile = File(args[0])
    // Unknown keys in the input JSON are skipped instead of failing the decode.
    val json = Json { ignoreUnknownKeys = true }
    if (args[1] == "open") {
        val command = ResolveUrlToNavCommandUseCase()(Url(args[2]))
        println(command ?: "No command")
        // Only a Navigate to SendDbToServer continues; any other command ends the program after
        // printing.
        val route = (command as? NavCommand.Navigate)?.destination as? SendDbToServer ?: return@runBlocking
        return@runBlocking HttpClient(CIO).use {
            val viewModel = SendDbToServerViewModel(SavedStateHandle(mapOf("schoolUrlStr" to route.schoolUrlStr)), SendDbToServerUseCase(it) { dbFile })
            println(viewModel.uiState.first { state -> !state.loading })
        }
    }
    // The other modes open the same file as a Room database.
    val db = Room.databaseBuilder<RespectSchoolDatabase>(dbFile.path).setDriver(BundledSQLiteDriver()).build()
    val mapper = Sha256UidNumberMapper()
    val resource = XapiStatementsResourceDb(db, AuthenticatedUserPrincipalId("example"), Url("http://localhost/"), mapper,
        json, XapiActivityDataSourceDb(db, mapper, json), XapiActorDataSourceDb(db, mapper))
    if (args[1] == "post") println(resource.post(json.decodeFromString(ListSerializer(XapiStatementTransformingSerializer), File(args[2]).readText())))
    else resource.get(GetStatementsRequest(json.decodeFromString(args.getOrElse(2) { "" }.ifEmpty { "{}" }))).let {
        println(json.encodeToString(it.result) + "\nlatest stored: ${it.headers.latestStored}")
    }
    // Closing releases the database file before the program exits.
    db.close()
}
