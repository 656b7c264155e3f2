/*
 * Tests the Room-backed statements resource on a temporary database file. Three statements are
 * posted or stored locally, then read back in each format and under each filter. They cover an
 * anonymous group actor with context and result, a SubStatement object, and an identified group
 * whose object is an agent.
 */
package world.respect.datalayer.db.school.xapi

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import world.respect.datalayer.*
import world.respect.datalayer.db.RespectSchoolDatabase
import world.respect.lib.xapi.model.*
import world.respect.lib.xapi.resources.XapiStatementsResource.*
import java.io.File
import kotlin.test.*
import kotlin.time.Instant

class XapiStatementsResourceDbTest {
    /**
     * Each test instance gets a new temporary file, so tests do not see each other's rows.
     */
    private val db = Room.databaseBuilder<RespectSchoolDatabase>(File.createTempFile("xapi", ".db").path).setDriver(BundledSQLiteDriver()).build()
    private val mapper = Sha256UidNumberMapper()
    private val resource = XapiStatementsResourceDb(db, AuthenticatedUserPrincipalId("u"), Url("http://localhost/"), mapper,
        Json, XapiActivityDataSourceDb(db, mapper, Json), XapiActorDataSourceDb(db, mapper))
    private val a = """{"objectType":"Agent","mbox":"a"}"""
    private val statements = Json.decodeFromString(ListSerializer(XapiStatementTransformingSerializer), """[
{"actor":{"objectType":"Group","name":"T","member":[{"mbox":"b","name":"B"},$a]},"verb":{"id":"v","display":{"en":"V"}},"object":{"id":"x",
"definition":{"t":1}},"context":{"contextActivities":{"parent":[{"id":"p"}]}},"result":{"success":true},"stored":"2026-01-01T00:00:01Z"},
{"actor":$a,"verb":{"id":"w"},"object":{"objectType":"SubStatement","actor":{"mbox":"c",
"name":"C"},"verb":{"id":"d"},"object":{"id":"y"}},"stored":"2026-01-01T00:00:02Z"},
{"actor":{"objectType":"Group","mbox":"g","member":[{"mbox":"c","name":"C"}]},"verb":{"id":"u"},"object":$a}]""")

    private suspend fun get(params: GetStatementsParams) = resource.get(GetStatementsRequest(params))

    /**
     * Times are cleared so that comparisons look only at content.
     */
    private suspend fun get(format: GetStatementFormatEnum) =
        get(GetStatementsParams(format = format, ascending = true)).result.statements.map { it.copy(timestamp = null, stored = null) }

    @Test
    fun postThenGetInEachFormat(): Unit = runBlocking {
        val ids = resource.post(statements)
        assertEquals(statements.mapIndexed { i, it -> it.copy(id = ids[i], stored = null) }, get(GetStatementFormatEnum.EXACT))
        assertEquals(get(GetStatementFormatEnum.EXACT), get(GetStatementFormatEnum.CANONICAL))
        // In IDS format the anonymous group keeps its members but without names, and the
        // identified group of the third statement loses its members, as the asserts below check.
        val (s1, _, s3) = get(GetStatementFormatEnum.IDS)
        assertEquals(listOf(XapiActor(mbox = "b"), statements[1].actor), s1.actor.member)
        assertEquals(listOf(null, null, null, null), listOf(s1.actor.name, s1.verb.display, (s1.`object` as XapiActivityStatementObject).definition, s3.actor.member))
    }

    @Test
    fun updateLocalThenFilter(): Unit = runBlocking {
        resource.updateLocal(statements)
        // Ascending order by stored gives the three ids in list order, which the expected results
        // below rely on.
        val (s1, s2, s3) = get(GetStatementsParams(ascending = true)).result.statements.map { it.id }
        val at1 = Instant.parse("2026-01-01T00:00:01Z")
        val agent = statements[1].actor
        // With the default descending order, newer ids come first. Example: agent a is the actor
        // only of s2 and the object of s3; a is also a member of s1's group, but that group has
        // its own hash, so s1 never matches. since excludes a statement stored exactly at at1,
        // until includes it, and limit 1 keeps the newest.
        mapOf(
            GetStatementsParams(statementId = s2) to listOf(s2),
            GetStatementsParams(agent = agent) to listOf(s2),
            GetStatementsParams(agent = agent, relatedAgents = true) to listOf(s3, s2),
            GetStatementsParams(verb = "v") to listOf(s1),
            GetStatementsParams(activity = "x") to listOf(s1),
            GetStatementsParams(activity = "p", relatedActivities = true) to listOf(s1),
            GetStatementsParams(since = at1) to listOf(s3, s2),
            GetStatementsParams(until = at1, format = GetStatementFormatEnum.IDS) to listOf(s1),
            GetStatementsParams(limit = 1) to listOf(s3),
        ).forEach { (params, ids) -> assertEquals(ids, get(params).result.statements.map { it.id }) }
        // With only s1 returned, the header's latest stored time is s1's time, at1.
        assertEquals(at1, get(GetStatementsParams(until = at1)).headers.latestStored)
    }
}
