/*
 * Room DAOs for the xAPI tables. Statement, join and verb rows are written with insert-or-ignore,
 * so a row already stored under the same key stays as it was. Actors, activities and language
 * entries use upsert, so later writes replace them. The two statement list queries share one
 * filter text, so statement rows and their JSON come back under the same conditions and in the
 * same order.
 */
package world.respect.datalayer.db.school.xapi.daos

import androidx.room.*
import androidx.room.OnConflictStrategy.Companion.IGNORE
import world.respect.datalayer.db.school.xapi.entities.*

/** The filters of both statement lists; a 0 filter means no filter. */
const val STATEMENT_LIST_WHERE = """WHERE NOT isSubStatement
AND (:statementIdHi = 0 AND :statementIdLo = 0 OR statementIdHi = :statementIdHi AND statementIdLo = :statementIdLo)
AND (:agentHash = 0 OR statementActorUid = :agentHash
  OR :relatedAgents AND statementObjectType IN ('AGENT', 'GROUP') AND statementObjectUid1 = :agentHash)
AND (:verbHash = 0 OR statementVerbUid = :verbHash)
AND (:activityHash = 0 OR statementObjectType = 'ACTIVITY' AND statementObjectUid1 = :activityHash
  OR :relatedActivities AND EXISTS(SELECT 1 FROM StatementContextActivityJoin WHERE scajToHash = :activityHash
    AND scajFromStatementIdHi = statementIdHi AND scajFromStatementIdLo = statementIdLo))
AND stored > :sinceMin AND stored <= :sinceMax
ORDER BY CASE WHEN :ascending THEN stored ELSE -stored END LIMIT :postgresLimit"""

/**
 * An inner join, so a statement is listed only when its verb row exists.
 */
const val STATEMENT_AND_VERB = "SELECT * FROM StatementEntity JOIN VerbEntity ON verbUid = statementVerbUid"

@Dao
interface StatementDao {
    /**
     * A statement already stored under the same id keeps its first version.
     */
    @Insert(onConflict = IGNORE)
    suspend fun insertOrIgnoreListAsync(list: List<StatementEntity>)

    @Query("$STATEMENT_AND_VERB $STATEMENT_LIST_WHERE")
    suspend fun list(
        statementIdHi: Long, statementIdLo: Long, agentHash: Long, verbHash: Long, activityHash: Long, relatedAgents: Boolean,
        relatedActivities: Boolean, sinceMin: Long, sinceMax: Long, ascending: Boolean, postgresLimit: Int,
    ): List<StatementEntityAndVerb>

    /**
     * Returns null when no row has this id pair. Sub-statement rows match too.
     */
    @Query("$STATEMENT_AND_VERB WHERE statementIdHi = :uid1 AND statementIdLo = :uid2")
    suspend fun getEntityForSubstatement(uid1: Long, uid2: Long): StatementEntityAndVerb?
}

@Dao
interface StatementEntityJsonDao {
    @Insert(onConflict = IGNORE)
    suspend fun insertOrIgnoreListAsync(list: List<StatementEntityJson>)

    /**
     * Only top-level statements have JSON rows, so this join returns the same set of statements
     * that the filter gives.
     */
    @Query("""SELECT StatementEntityJson.* FROM StatementEntityJson
    JOIN StatementEntity ON statementIdHi = stmtJsonIdHi AND statementIdLo = stmtJsonIdLo $STATEMENT_LIST_WHERE""")
    suspend fun list(
        statementIdHi: Long, statementIdLo: Long, agentHash: Long, verbHash: Long, activityHash: Long, relatedAgents: Boolean,
        relatedActivities: Boolean, sinceMin: Long, sinceMax: Long, ascending: Boolean, postgresLimit: Int,
    ): List<StatementEntityJson>
}

@Dao
interface StatementContextActivityJoinDao {
    @Insert(onConflict = IGNORE)
    suspend fun insertOrIgnoreListAsync(list: List<StatementContextActivityJoin>)

    /**
     * Loads the joins of a statement and of its sub-statement in one query. ORDER BY rowid returns
     * them in the order they were inserted, which keeps each context list in written order.
     */
    @Query("""SELECT * FROM StatementContextActivityJoin WHERE scajFromStatementIdHi = :statementIdHi
    AND scajFromStatementIdLo = :statementIdLo OR scajFromStatementIdHi = :substatementIdHi
    AND scajFromStatementIdLo = :substatementIdLo ORDER BY rowid""")
    suspend fun findAllByStatementIds(
        statementIdHi: Long, statementIdLo: Long, substatementIdHi: Long, substatementIdLo: Long,
    ): List<StatementContextActivityJoin>
}

@Dao
interface VerbDao {
    /**
     * The first URL stored for a verb hash is the one that stays.
     */
    @Insert(onConflict = IGNORE)
    suspend fun insertOrIgnoreAsync(list: List<VerbEntity>)
}

@Dao
interface VerbLangMapEntryDao {
    @Upsert
    suspend fun upsertList(list: List<VerbLangMapEntry>)

    /**
     * Takes two uids, such as a statement's verb and its sub-statement's verb. Passing the same
     * uid twice also works.
     */
    @Query("SELECT * FROM VerbLangMapEntry WHERE vlmeVerbUid IN (:verbUid1, :verbUid2)")
    suspend fun findByVerbUidPair(verbUid1: Long, verbUid2: Long): List<VerbLangMapEntry>
}

@Dao
interface ActorDao {
    @Upsert
    suspend fun upsertList(list: List<ActorEntity>)

    /**
     * Returns the actors asked for plus every member of any of them that is a group, so a single
     * query loads whole groups.
     */
    @Query("""SELECT * FROM ActorEntity WHERE actorUid IN (:uids)
    OR actorUid IN (SELECT gmajMemberActorUid FROM GroupMemberActorJoin WHERE gmajGroupActorUid IN (:uids))""")
    suspend fun findByUidList(uids: List<Long>): List<ActorEntity>
}

@Dao
interface GroupMemberActorJoinDao {
    @Insert(onConflict = IGNORE)
    suspend fun insertOrIgnoreListAsync(list: List<GroupMemberActorJoin>)

    /** For a statement list (IDS), only those of anonymous groups. */
    @Query("""SELECT GroupMemberActorJoin.* FROM GroupMemberActorJoin JOIN ActorEntity ON actorUid = gmajGroupActorUid
    WHERE gmajGroupActorUid IN (:uids) AND (NOT :forStatementList OR actorMbox IS NULL AND actorAccountName IS NULL)
    ORDER BY GroupMemberActorJoin.rowid""")
    /**
     * Joins to ActorEntity to test whether the group has an mbox or an account. With
     * forStatementList false, every join of the listed groups is returned, in insertion order.
     */
    suspend fun findByGroupActorUidList(uids: List<Long>, forStatementList: Boolean): List<GroupMemberActorJoin>
}

@Dao
interface ActivityEntityDao {
    @Upsert
    suspend fun upsertList(list: List<ActivityEntity>)

    /**
     * Uids are hashed activity ids. Uids with no row are simply absent from the result.
     */
    @Query("SELECT * FROM ActivityEntity WHERE actUid IN (:uids)")
    suspend fun findByUidList(uids: List<Long>): List<ActivityEntity>
}
