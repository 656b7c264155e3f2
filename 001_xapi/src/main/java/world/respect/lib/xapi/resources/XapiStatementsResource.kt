/*
 * Contract for posting xAPI statements, which returns their ids, and for querying statements with
 * filter parameters, which returns them together with response headers.
 */
package world.respect.lib.xapi.resources

import kotlinx.serialization.Serializable
import world.respect.lib.xapi.XapiResponseHeaders
import world.respect.lib.xapi.model.*
import kotlin.time.Instant
import kotlin.uuid.Uuid

interface XapiStatementsResource {

    suspend fun post(list: List<XapiStatement>): List<Uuid>

    suspend fun get(request: GetStatementsRequest): GetStatementsResponse

    /**
     * Result formats. The tests expect IDS to drop names, verb displays, activity definitions and
     * the members of identified groups.
     */
    enum class GetStatementFormatEnum { EXACT, IDS, CANONICAL }

    @Serializable
    data class GetStatementsParams(
        val statementId: Uuid? = null, val agent: XapiActor? = null, val verb: String? = null, val activity: String? = null,
        val relatedAgents: Boolean = false, val relatedActivities: Boolean = false, val since: Instant? = null,
        val until: Instant? = null, val limit: Int? = null, val format: GetStatementFormatEnum? = null, val ascending: Boolean = false,
    )

    data class GetStatementsRequest(val params: GetStatementsParams)

    data class GetStatementsResponse(val result: XapiStatementResult, val headers: XapiResponseHeaders)
}
