/*
 * Converts xAPI model objects to Room entities and back. toEntities flattens a statement, and its
 * SubStatement if it has one, into statement rows, one full-JSON row and context-activity joins.
 * StatementEntities.toModel rebuilds a statement from those rows plus actors, activities and verbs
 * that are loaded separately. Actors, verbs and activities are matched by UidNumberMapper hashes,
 * so the same mapper must be used for both writing and reading.
 */
package world.respect.datalayer.db.school.xapi.adapters

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import world.respect.datalayer.UidNumberMapper
import world.respect.datalayer.db.school.ext.toLongPair
import world.respect.datalayer.db.school.xapi.entities.*
import world.respect.datalayer.db.school.xapi.entities.XapiStatementEntityObjectTypeEnum.*
import world.respect.lib.xapi.model.*
import kotlin.time.Instant
import kotlin.uuid.Uuid

data class StatementEntities(
    val statements: List<StatementEntity>,
    val statementEntityJson: List<StatementEntityJson>,
    val statementContextActivityJoins: List<StatementContextActivityJoin>,
)

/** A SubStatement object gets its own row, with a fresh id and no JSON. */
fun XapiStatement.toEntities(uidNumberMapper: UidNumberMapper, json: Json, isSubStatement: Boolean): StatementEntities {
    /**
     * A statement without an id gets a random one. Its two halves form the key that every row
     * built below uses.
     */
    val (hi, lo) = (id ?: Uuid.random()).toLongPair()
    val obj = `object`
    /**
     * The SubStatement is converted first, so that its own row id can be stored in this
     * statement's object columns.
     */
    val sub = (obj as? XapiStatement)?.toEntities(uidNumberMapper, json, true)
    val (objectType, objectUids) = when (obj) {
        is XapiActivityStatementObject -> ACTIVITY to (uidNumberMapper(obj.id) to 0L)
        is XapiActor -> (if (obj.objectType == XapiObjectType.Group) GROUP else AGENT) to (identifierHash(obj, uidNumberMapper) to 0L)
        is XapiStatementRef -> STATEMENT_REF to obj.id.toLongPair()
        is XapiStatement -> SUBSTATEMENT to sub!!.statements.first().run { statementIdHi to statementIdLo }
    }
    /**
     * The list position plus one is the context type stored in each join. A missing context, or a
     * missing list, yields no rows.
     */
    val joins = context?.contextActivities.run { listOf(this?.parent, this?.grouping, this?.category, this?.other) }
        .flatMapIndexed { i, list -> list.orEmpty().map { StatementContextActivityJoin(hi, lo, i + 1, uidNumberMapper(it.id), it.id) } }
    /**
     * Rows of the sub-statement are appended after this statement's rows. Only the top-level
     * statement gets a JSON row, and that JSON already contains the sub-statement.
     */
    return StatementEntities(
        listOf(StatementEntity(
            hi, lo, identifierHash(actor, uidNumberMapper), uidNumberMapper(verb.id), objectType, objectUids.first,
            objectUids.second, (obj as? XapiActivityStatementObject)?.id, result?.toString(),
            timestamp?.toEpochMilliseconds() ?: 0, stored?.toEpochMilliseconds() ?: 0, isSubStatement,
        )) + sub?.statements.orEmpty(),
        if (isSubStatement) emptyList() else listOf(StatementEntityJson(hi, lo, json.encodeToString(XapiStatementTransformingSerializer, this))),
        joins + sub?.statementContextActivityJoins.orEmpty(),
    )
}

/** Activities not in [activities] come back as id only. */
fun StatementEntities.toModel(
    statementIdHi: Long, statementIdLo: Long, json: Json, uidNumberMapper: UidNumberMapper,
    actors: List<XapiActor>, activities: List<XapiActivityStatementObject>, verbs: List<XapiVerb>,
): XapiStatement {
    // Throws NoSuchElementException if the requested id is not among the rows; called again with
    // the sub-statement's id, it rebuilds the object.
    val entity = statements.first { it.statementIdHi == statementIdHi && it.statementIdLo == statementIdLo }
    val joins = statementContextActivityJoins.filter { it.scajFromStatementIdHi == statementIdHi && it.scajFromStatementIdLo == statementIdLo }
    // Every actor the statement refers to must be in actors, or first throws.
    fun actor(uid: Long) = actors.first { identifierHash(it, uidNumberMapper) == uid }
    fun activity(id: String) = activities.firstOrNull { it.id == id } ?: XapiActivityStatementObject(id = id)
    // Maps one context type back to its list, in the order of the joins given, or to null when the
    // type has no joins.
    fun context(type: Int) = joins.filter { it.scajContextType == type }.map { activity(it.scajToActivityId) }.ifEmpty { null }
    // Zero is how toEntities stores a missing time, so a zero reads back as null.
    fun instant(millis: Long) = millis.takeIf { it != 0L }?.let { Instant.fromEpochMilliseconds(it) }
    return with(entity) {
        // Ids are dropped for sub-statement rows. The context is rebuilt only when the statement
        // has joins, so an empty context reads back as null.
        XapiStatement(
            id = Uuid.fromLongs(statementIdHi, statementIdLo).takeUnless { isSubStatement },
            actor = actor(statementActorUid),
            verb = verbs.first { uidNumberMapper(it.id) == statementVerbUid },
            `object` = when (statementObjectType) {
                // Setting objectType Activity makes the result equal to an object decoded through
                // XapiStatementTransformingSerializer, which adds that type when it is missing.
                ACTIVITY -> activity(statementObjectActivityId!!).copy(objectType = XapiObjectType.Activity)
                AGENT, GROUP -> actor(statementObjectUid1)
                STATEMENT_REF -> XapiStatementRef(XapiObjectType.StatementRef, Uuid.fromLongs(statementObjectUid1, statementObjectUid2))
                // Recurses with the object columns, which hold the sub-statement's id. The rows
                // and joins passed in must therefore include the sub-statement's.
                SUBSTATEMENT -> toModel(statementObjectUid1, statementObjectUid2, json, uidNumberMapper, actors, activities, verbs)
            },
            result = statementResultJson?.let { json.decodeFromString<JsonObject>(it) },
            context = if (joins.isEmpty()) null else XapiContext(XapiContextActivities(context(1), context(2), context(3), context(4))),
            timestamp = instant(timestamp),
            stored = instant(stored),
            objectType = XapiObjectType.SubStatement.takeIf { isSubStatement },
        )
    }
}

data class VerbEntities(val verbEntity: VerbEntity, val verbLangMapEntries: List<VerbLangMapEntry>)

/**
 * Each display entry becomes one language row under the verb's hashed id. A verb with no display
 * gives no rows.
 */
fun XapiVerb.toVerbEntities(uidNumberMapper: UidNumberMapper) = uidNumberMapper(id).let { uid ->
    VerbEntities(VerbEntity(uid, id), display.orEmpty().map { VerbLangMapEntry(uid, it.key, it.value) })
}

/**
 * The language map is null, not empty, when the verb has no rows.
 */
fun VerbEntities.toModel() = XapiVerb(verbEntity.verbUrlId, verbLangMapEntries.associate { it.vlmeLangCode to it.vlmeEntryString }.ifEmpty { null })

data class ActorEntities(
    val actorEntity: ActorEntity,
    val rawActorEntities: List<ActorEntity> = emptyList(),
    val groupMemberActorJoins: List<GroupMemberActorJoin> = emptyList(),
)

/**
 * For statement lists the name is dropped. Members come from the joins in join order and are
 * looked up in rawActorEntities. Joins without a loaded row are skipped, and each member is built
 * without members of its own.
 */
fun ActorEntities.toModel(forStatementList: Boolean): XapiActor = with(actorEntity) {
    XapiActor(
        actorObjectType, actorName.takeUnless { forStatementList }, actorMbox,
        actorAccountName?.let { XapiAccount(actorAccountHomePage.orEmpty(), it) },
        groupMemberActorJoins.mapNotNull { join -> rawActorEntities.firstOrNull { it.actorUid == join.gmajMemberActorUid } }
            .map { ActorEntities(it).toModel(forStatementList) }.ifEmpty { null },
    )
}

/** By mbox, else account, else (an anonymous group) the sorted member identifiers. */
fun identifierHash(actor: XapiActor, uidNumberMapper: UidNumberMapper) = uidNumberMapper(actor.identifier())

/**
 * Example: an anonymous group whose members have mbox b and mbox a gives the identifier a, b in
 * either member order. An actor with an account gives homePage|name.
 */
private fun XapiActor.identifier(): String =
    mbox ?: account?.let { "${it.homePage}|${it.name}" } ?: member.orEmpty().map { it.identifier() }.sorted().joinToString()

/**
 * objectType is left null here.
 */
fun ActivityEntity.toModel(json: Json) =
    XapiActivityStatementObject(id = actIdIri, definition = actDefinitionJson?.let { json.decodeFromString<JsonObject>(it) })
