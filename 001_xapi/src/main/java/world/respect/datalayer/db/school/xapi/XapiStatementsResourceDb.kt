/*
 * Stores xAPI statements in the school's Room database and reads them back. Writes go through
 * doUpsertStatement, which fills in the id, timestamp and stored time, splits the statement into
 * rows and inserts them, then passes its verbs, activities and actors on to their own tables or
 * local data sources. post runs a whole batch inside one immediate write transaction, while
 * updateLocal calls the same routine without opening a transaction. get runs in a deferred reader
 * transaction and either decodes each statement's stored full JSON or rebuilds it from its rows,
 * loading the substatement, verbs, actors and activities for each row.
 */
package world.respect.datalayer.db.school.xapi

import androidx.room.Transactor
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection

import io.ktor.http.Url

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.serialization.json.Json

import world.respect.datalayer.AuthenticatedUserPrincipalId
import world.respect.datalayer.UidNumberMapper
import world.respect.datalayer.db.RespectSchoolDatabase
import world.respect.datalayer.db.school.ext.toLongPair
import world.respect.datalayer.db.school.xapi.adapters.ActorEntities
import world.respect.datalayer.db.school.xapi.adapters.StatementEntities
import world.respect.datalayer.db.school.xapi.adapters.VerbEntities
import world.respect.datalayer.db.school.xapi.adapters.identifierHash
import world.respect.datalayer.db.school.xapi.adapters.toEntities
import world.respect.datalayer.db.school.xapi.adapters.toModel
import world.respect.datalayer.db.school.xapi.adapters.toVerbEntities
import world.respect.datalayer.db.school.xapi.entities.XapiStatementEntityObjectTypeEnum
import world.respect.datalayer.db.school.xapi.ext.allActivityUids
import world.respect.datalayer.db.school.xapi.ext.allActorUids
import world.respect.datalayer.ext.appendIfNotNull
import world.respect.datalayer.school.xapi.XapiActivityDataSourceLocal
import world.respect.datalayer.school.xapi.XapiActorDataSourceLocal
import world.respect.datalayer.school.xapi.XapiStatementsResourceLocal
import world.respect.datalayer.school.xapi.ext.allActors
import world.respect.datalayer.school.xapi.ext.allDefinedActivities
import world.respect.datalayer.school.xapi.ext.allDefinedVerbs
import world.respect.datalayer.school.xapi.ext.copyWithIdIfNotSet
import world.respect.datalayer.school.xapi.ext.distinctMerged
import world.respect.lib.xapi.XapiResponseHeaders
import world.respect.lib.xapi.model.XapiStatement
import world.respect.lib.xapi.model.XapiStatementResult
import world.respect.lib.xapi.model.XapiStatementTransformingSerializer
import world.respect.lib.xapi.resources.XapiStatementsResource

/**
 * uidNumberMapper turns string identifiers such as verb and activity ids into the long hashes
 * stored in the tables and used as query filters, and json encodes and decodes the stored
 * statement JSON.
 */
class XapiStatementsResourceDb(
    internal val schoolDb: RespectSchoolDatabase,
    private val authenticatedUser: AuthenticatedUserPrincipalId,
    private val schoolUrl: Url,
    internal val uidNumberMapper: UidNumberMapper,
    internal val json: Json,
    private val xapiActivityDataSourceLocal: XapiActivityDataSourceLocal,
    private val xapiActorDataSourceLocal: XapiActorDataSourceLocal,
): XapiStatementsResourceLocal {

    companion object {

        /**
         * Used as the query limit whenever the request does not set one.
         */
        const val DEFAULT_MAX_STATEMENTS = 5000

    }

    /**
     * Opens no transaction of its own, so a batch is atomic only when the caller wraps it, as post
     * does. Statement, JSON and join rows use insert-or-ignore, so a statement whose id is already
     * stored keeps its existing rows, while verb language map entries are upserted and so are
     * replaced.
     */
    suspend fun doUpsertStatement(stmt: XapiStatement) {
        // A statement with neither stored nor timestamp gets the same instant for both: for
        // example, posted at 10:00 with no times, it is stored at 10:00 with timestamp 10:00.
        val storedTime = stmt.stored ?:
            Clock.System.now()
        val stmtTimestamp = stmt.timestamp ?: storedTime
        // A random id is generated only when none is set; post sets ids beforehand so that the ids
        // it returns match what is stored.
        val uuid = stmt.id ?: Uuid.random()
        val exactStatement = stmt.copy(
            id = uuid,
            timestamp = stmtTimestamp,
            stored = storedTime,
        )
        // Produces the statement rows, the full-statement JSON row and the context activity join
        // rows from the completed statement.
        val statementEntities = exactStatement.toEntities(
            uidNumberMapper = uidNumberMapper,
            json = json,
            false,
        )

        // Insertion order is statement rows, then JSON, then joins, all within whatever
        // transaction the caller holds.
        schoolDb.statementDao.insertOrIgnoreListAsync(statementEntities.statements)
        schoolDb.statementEntityJsonDao.insertOrIgnoreListAsync(statementEntities.statementEntityJson)
        schoolDb.statementContextActivityJoinDao
            .insertOrIgnoreListAsync(statementEntities.statementContextActivityJoins)

        // Verbs are read from the incoming stmt; the copy above changed only id, timestamp and
        // stored, so the verbs are the same.
        val verbEntities = stmt.allDefinedVerbs()
            .map { it.toVerbEntities(uidNumberMapper) }
        schoolDb.verbDao.insertOrIgnoreAsync(verbEntities.map { it.verbEntity })
        schoolDb.verbLangMapEntryDao.upsertList(
            verbEntities.flatMap {
                it.verbLangMapEntries
            }
        )

        // One activity can appear several times in a statement, for example as the object and
        // again in the context, so the list goes through distinctMerged before the update; the
        // statement timestamp is passed as the modification time.
        xapiActivityDataSourceLocal.updateLocal(
            list = stmt.allDefinedActivities().distinctMerged(),
            modTime = stmtTimestamp
        )

        // Actors are handled the same way as activities, with the statement timestamp as the
        // modification time.
        xapiActorDataSourceLocal.updateLocal(
            list = stmt.allActors().distinctMerged(),
            modTime = stmtTimestamp
        )
    }


    /**
     * Ids are assigned before the write so the returned list lines up with the input order, even
     * for statements that arrived without an id.
     */
    override suspend fun post(list: List<XapiStatement>): List<Uuid> {
        val statementsWithIdsSet = list.map { it.copyWithIdIfNotSet() }

        schoolDb.useWriterConnection {
            // An IMMEDIATE transaction takes the write lock at the start, so the whole batch
            // commits together, or nothing commits if any statement throws.
            it.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
                statementsWithIdsSet.forEach { stmt ->
                    doUpsertStatement(stmt)
                }
            }
        }

        return statementsWithIdsSet.mapNotNull { it.id }
    }

    /**
     * Each statement goes straight through doUpsertStatement, so whether the list is written
     * atomically depends on the caller's transaction.
     */
    override suspend fun updateLocal(
        list: List<XapiStatement>,
        forceOverwrite: Boolean
    ) {
        list.forEach { stmt ->
            doUpsertStatement(stmt)
        }
    }

    override suspend fun get(
        request: XapiStatementsResource.GetStatementsRequest
    ): XapiStatementsResource.GetStatementsResponse{
        // The statement id filter is split into hi/lo longs. Absent filters are passed as 0, and
        // an absent since or until is passed as that end of the Long range.
        val statementIds = request.params.statementId?.toLongPair()
        // With no format given, the EXACT path is used.
        val format = request.params.format ?: XapiStatementsResource.GetStatementFormatEnum.EXACT
        val ascendingOrder = request.params.ascending
        // Both read paths run many queries per request; a single deferred transaction lets them
        // all read one consistent state.
        return schoolDb.useReaderConnection { con ->
            con.withTransaction(Transactor.SQLiteTransactionType.DEFERRED) {
                val statements = if(format == XapiStatementsResource.GetStatementFormatEnum.EXACT) {
                    // The EXACT format decodes the stored full JSON of each statement and does no
                    // reconstruction from rows.
                    schoolDb.statementEntityJsonDao.list(
                        statementIdHi = statementIds?.first ?: 0,
                        statementIdLo = statementIds?.second ?: 0,
                        agentHash = request.params.agent?.let { identifierHash(it, uidNumberMapper) } ?: 0,
                        verbHash = request.params.verb?.let { uidNumberMapper(it) } ?: 0L,
                        activityHash = request.params.activity?.let { uidNumberMapper(it) } ?: 0L,
                        relatedAgents = request.params.relatedAgents,
                        relatedActivities = request.params.relatedActivities,
                        sinceMin = request.params.since?.toEpochMilliseconds() ?: Long.MIN_VALUE,
                        sinceMax = request.params.until?.toEpochMilliseconds() ?: Long.MAX_VALUE,
                        ascending = ascendingOrder,
                        postgresLimit = request.params.limit ?: DEFAULT_MAX_STATEMENTS,
                    ).map {
                        json.decodeFromString(XapiStatementTransformingSerializer, it.fullStatement)
                    }
                }else {
                    // The IDS format skips verb language maps and activities, and loads actors and
                    // group members in their list form.
                    val idsOnly = format== XapiStatementsResource.GetStatementFormatEnum.IDS

                    schoolDb.statementDao.list(
                        statementIdHi = statementIds?.first ?: 0,
                        statementIdLo = statementIds?.second ?: 0,
                        agentHash = request.params.agent?.let { identifierHash(it, uidNumberMapper) } ?: 0,
                        verbHash = request.params.verb?.let { uidNumberMapper(it) } ?: 0L,
                        activityHash = request.params.activity?.let { uidNumberMapper(it) } ?: 0L,
                        relatedAgents = request.params.relatedAgents,
                        relatedActivities = request.params.relatedActivities,
                        sinceMin = request.params.since?.toEpochMilliseconds() ?: Long.MIN_VALUE,
                        sinceMax = request.params.until?.toEpochMilliseconds() ?: Long.MAX_VALUE,
                        ascending = ascendingOrder,
                        postgresLimit = request.params.limit ?: DEFAULT_MAX_STATEMENTS,
                    ).map { stmtEntity ->
                        val substatementEntity = schoolDb.takeIf {
                            // The substatement row is loaded only when the object type is
                            // SUBSTATEMENT; otherwise takeIf yields null, and every later step
                            // treats the substatement as absent.
                            stmtEntity.stmtEntity.statementObjectType == XapiStatementEntityObjectTypeEnum.SUBSTATEMENT
                        }?.statementDao?.getEntityForSubstatement(
                            stmtEntity.stmtEntity.statementObjectUid1,
                            stmtEntity.stmtEntity.statementObjectUid2
                        )

                        // A single query loads the context activity joins for both the statement
                        // and its substatement; 0 is passed for the substatement ids when there is
                        // none.
                        val contextActivityJoins = schoolDb.statementContextActivityJoinDao
                            .findAllByStatementIds(
                                statementIdHi = stmtEntity.stmtEntity.statementIdHi,
                                statementIdLo = stmtEntity.stmtEntity.statementIdLo,
                                substatementIdHi = substatementEntity?.stmtEntity?.statementIdHi ?: 0,
                                substatementIdLo = substatementEntity?.stmtEntity?.statementIdLo ?: 0
                            )

                        // Holds one or two verb rows: the main statement's verb and, when present,
                        // the substatement's verb.
                        val verbEntities = listOfNotNull(
                            stmtEntity.verbEntity, substatementEntity?.verbEntity
                        )

                        // Language map entries for up to two verbs come back in one list and are
                        // split by verb uid below.
                        val verbLangMapEntries = if(idsOnly) {
                            listOf()
                        }else {
                            schoolDb.verbLangMapEntryDao.findByVerbUidPair(
                                verbUid1 = stmtEntity.verbEntity.verbUid,
                                verbUid2 = substatementEntity?.verbEntity?.verbUid ?: 0L,
                            )
                        }

                        // Each verb keeps only the language entries whose vlmeVerbUid matches its
                        // own uid.
                        val verbs = verbEntities.map {
                            VerbEntities(
                                verbEntity = it,
                                verbLangMapEntries = verbLangMapEntries.filter { lmpeEntity ->
                                    lmpeEntity.vlmeVerbUid == it.verbUid
                                }
                            ).toModel()
                        }

                        // The actor uids of the statement and of the substatement, when present,
                        // are combined so both are loaded by a single lookup.
                        val actorUids = appendIfNotNull(
                            allActorUids(stmtEntity.stmtEntity),
                            substatementEntity?.stmtEntity?.let {
                                allActorUids(it)
                            }
                        )

                        // Group member joins are fetched for the same uid list, in list form when
                        // only ids are requested.
                        val rawActorEntities = schoolDb.actorDao.findByUidList(actorUids)
                        val groupMemberActorJoins = schoolDb.groupMemberActorJoinDao
                            .findByGroupActorUidList(actorUids, forStatementList = idsOnly)
                        // Each requested actor is kept once. The full rawActorEntities list is
                        // passed along so that a group's member actors can be resolved from rows
                        // that are already loaded.
                        val actors = rawActorEntities.filter { it.actorUid in actorUids}
                            .distinctBy { it.actorUid }
                            .map {
                                val actorJoins = groupMemberActorJoins.filter { join ->
                                    join.gmajGroupActorUid == it.actorUid
                                }
                                ActorEntities(
                                    actorEntity = it,
                                    rawActorEntities = rawActorEntities,
                                    groupMemberActorJoins = actorJoins
                                ).toModel(forStatementList =  idsOnly)
                            }

                        // Activity uids are taken from the statement and substatement rows plus
                        // the context joins, and are left empty for the IDS format.
                        val activityUids = if(idsOnly) {
                            listOf()
                        }else {
                            val mainActivityUids = stmtEntity.stmtEntity.allActivityUids(
                                contextActivityJoins
                            )
                            val substatementActivityUids = substatementEntity?.stmtEntity?.let {
                                it.allActivityUids(contextActivityJoins)
                            }

                            appendIfNotNull(mainActivityUids, substatementActivityUids)
                        }

                        val activities = if(idsOnly) {
                            listOf()
                        }else {
                            schoolDb.activityEntityDao.findByUidList(activityUids)
                                .map { it.toModel(json) }
                        }

                        // Combines the main and optional substatement rows with the context joins;
                        // the main statement's hi/lo id is passed so that toModel builds that row
                        // as the top-level statement.
                        StatementEntities(
                            listOfNotNull(stmtEntity.stmtEntity, substatementEntity?.stmtEntity),
                            listOf(),
                            contextActivityJoins
                        ).toModel(
                            statementIdHi = stmtEntity.stmtEntity.statementIdHi,
                            statementIdLo = stmtEntity.stmtEntity.statementIdLo,
                            json = json,
                            uidNumberMapper = uidNumberMapper,
                            actors = actors,
                            activities = activities,
                            verbs = verbs
                        )
                    }
                }

                val queryResult = XapiStatementResult(statements, null)

                // The latest-stored header comes from the newest statement in the page: the last
                // one when ascending, the first when descending. For example, an ascending page
                // stored at 09:00 and 09:05 gives 09:05. An empty page uses the current time.
                val latestStored = if(ascendingOrder && statements.isNotEmpty()) {
                    // doUpsertStatement always sets stored, so a row read back without it raises
                    // IllegalStateException.
                    statements.last().stored
                        ?: throw IllegalStateException("Stored statement must have stored set")
                }else if(!ascendingOrder && statements.isNotEmpty()) {
                    statements.first().stored
                        ?: throw IllegalStateException("Stored statement must have stored set")
                }else {
                    Clock.System.now()
                }

                // The response combines the statement page with the header computed above.
                XapiStatementsResource.GetStatementsResponse(
                    result = queryResult,
                    headers = XapiResponseHeaders(latestStored = latestStored)
                )
            }
        }
    }

    override suspend fun findByUidList(uids: List<String>): List<XapiStatement> {
        throw NotImplementedError()
    }
}
