/*
 * Room entity classes for the xAPI tables. Statement rows are keyed by a UUID split into two
 * Longs, while actors, verbs and activities are keyed by the Long from UidNumberMapper. Join
 * tables link statements to their context activities and groups to their members.
 */
package world.respect.datalayer.db.school.xapi.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import world.respect.lib.xapi.model.XapiObjectType

/**
 * The queries compare against these names as strings, so renaming a constant breaks them.
 */
enum class XapiStatementEntityObjectTypeEnum { ACTIVITY, AGENT, GROUP, SUBSTATEMENT, STATEMENT_REF }

/** Object uids: activity (uid, 0), actor (identifierHash, 0), else the id's (hi, lo). */
@Entity(primaryKeys = ["statementIdHi", "statementIdLo"])
data class StatementEntity(
    val statementIdHi: Long, val statementIdLo: Long, val statementActorUid: Long, val statementVerbUid: Long,
    val statementObjectType: XapiStatementEntityObjectTypeEnum, val statementObjectUid1: Long, val statementObjectUid2: Long,
    val statementObjectActivityId: String?, val statementResultJson: String?, val timestamp: Long, val stored: Long,
    val isSubStatement: Boolean,
)

/**
 * Holds the whole statement JSON. Rows are written only for top-level statements.
 */
@Entity(primaryKeys = ["stmtJsonIdHi", "stmtJsonIdLo"])
data class StatementEntityJson(val stmtJsonIdHi: Long, val stmtJsonIdLo: Long, val fullStatement: String)

/** scajContextType: parent 1, grouping 2, category 3, other 4. */
@Entity(primaryKeys = ["scajFromStatementIdHi", "scajFromStatementIdLo", "scajContextType", "scajToHash"])
data class StatementContextActivityJoin(
    val scajFromStatementIdHi: Long, val scajFromStatementIdLo: Long, val scajContextType: Int, val scajToHash: Long,
    val scajToActivityId: String,
)

/**
 * verbUid is the mapped verb id, and verbUrlId keeps the id text.
 */
@Entity
data class VerbEntity(@PrimaryKey val verbUid: Long, val verbUrlId: String)

/**
 * One row per verb and language code.
 */
@Entity(primaryKeys = ["vlmeVerbUid", "vlmeLangCode"])
data class VerbLangMapEntry(val vlmeVerbUid: Long, val vlmeLangCode: String, val vlmeEntryString: String)

/**
 * actorUid is the actor's identifierHash. The name and the other columns reflect the latest
 * upsert.
 */
@Entity
data class ActorEntity(
    @PrimaryKey val actorUid: Long, val actorObjectType: XapiObjectType?, val actorName: String?, val actorMbox: String?,
    val actorAccountHomePage: String?, val actorAccountName: String?, val actorLastModified: Long,
)

/**
 * One row per group and member pair.
 */
@Entity(primaryKeys = ["gmajGroupActorUid", "gmajMemberActorUid"])
data class GroupMemberActorJoin(val gmajGroupActorUid: Long, val gmajMemberActorUid: Long)

/**
 * actUid is the mapped activity id. actDefinitionJson holds the definition as JSON text, or null.
 */
@Entity
data class ActivityEntity(@PrimaryKey val actUid: Long, val actIdIri: String, val actDefinitionJson: String?, val actLastModified: Long)

/**
 * The two embedded classes share no column name, so one joined row fills both without prefixes.
 */
data class StatementEntityAndVerb(@Embedded val stmtEntity: StatementEntity, @Embedded val verbEntity: VerbEntity)
