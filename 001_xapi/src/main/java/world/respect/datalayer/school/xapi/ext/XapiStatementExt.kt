/*
 * Helpers over xAPI statements. They give a statement an id, gather its verbs, activities and
 * actors (including those of a SubStatement object), and merge duplicates by id or by identifiers.
 */
package world.respect.datalayer.school.xapi.ext

import kotlinx.serialization.json.JsonObject
import world.respect.lib.xapi.model.*
import kotlin.uuid.Uuid

/**
 * Keeps an existing id; only a statement whose id is null gets a random one.
 */
fun XapiStatement.copyWithIdIfNotSet() = if (id != null) this else copy(id = Uuid.random())

private val XapiStatement.sub get() = `object` as? XapiStatement

fun XapiStatement.allDefinedVerbs(): List<XapiVerb> = listOf(verb) + sub?.allDefinedVerbs().orEmpty()

/**
 * The object activity, all four context lists and the sub-statement's activities are included, so
 * the same id can appear several times until distinctMerged is applied.
 */
fun XapiStatement.allDefinedActivities(): List<XapiActivityStatementObject> = listOfNotNull(`object` as? XapiActivityStatementObject) +
    context?.contextActivities?.run { listOfNotNull(parent, grouping, category, other).flatten() }.orEmpty() +
    sub?.allDefinedActivities().orEmpty()

/**
 * Only the actor and an actor object are returned; group members are not added.
 */
fun XapiStatement.allActors(): List<XapiActor> = listOfNotNull(actor, `object` as? XapiActor) + sub?.allActors().orEmpty()

/** One per id, definitions merged key by key. */
fun List<XapiActivityStatementObject>.distinctMerged() = groupBy { it.id }.values.map { same ->
    same.reduce { a, b -> a.copy(definition = b.definition?.let { JsonObject(a.definition.orEmpty() + it) } ?: a.definition) }
}

/** One per identifiers, with a name if any has one. */
@JvmName("distinctMergedActors")
fun List<XapiActor>.distinctMerged() = groupBy { it.copy(name = null) }.values.map { same ->
    same.first().copy(name = same.firstNotNullOfOrNull { it.name })
}
