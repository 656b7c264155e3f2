/*
 * The xAPI statement model for kotlinx.serialization. A statement's object is one of four types,
 * chosen on decode by its objectType field. XapiStatementTransformingSerializer fills in the
 * default type both on the way in and on the way out.
 */
package world.respect.lib.xapi.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * The constant names are the JSON objectType strings.
 */
enum class XapiObjectType { Activity, Agent, Group, SubStatement, StatementRef }

@Serializable(with = XapiStatementObjectSerializer::class)
sealed interface XapiStatementObject {
    val objectType: XapiObjectType?
}

/**
 * Picks the class from objectType. Agent and Group give XapiActor, SubStatement gives a statement
 * and StatementRef gives a reference; an absent or any other value decodes as an activity.
 */
object XapiStatementObjectSerializer : JsonContentPolymorphicSerializer<XapiStatementObject>(XapiStatementObject::class) {
    override fun selectDeserializer(element: JsonElement) = when (element.jsonObject["objectType"]?.jsonPrimitive?.content) {
        "Agent", "Group" -> XapiActor.serializer()
        "SubStatement" -> XapiStatement.serializer()
        "StatementRef" -> XapiStatementRef.serializer()
        else -> XapiActivityStatementObject.serializer()
    }
}

/** As an object, a SubStatement: objectType SubStatement, no id or stored. */
@Serializable
data class XapiStatement(
    val id: Uuid? = null,
    val actor: XapiActor,
    val verb: XapiVerb,
    val `object`: XapiStatementObject,
    val result: JsonObject? = null,
    val context: XapiContext? = null,
    val timestamp: Instant? = null,
    val stored: Instant? = null,
    override val objectType: XapiObjectType? = null,
) : XapiStatementObject

/**
 * Used for agents and groups. A group may list members, and an mbox, an account or the members
 * identify the actor.
 */
@Serializable
data class XapiActor(
    override val objectType: XapiObjectType? = null,
    val name: String? = null,
    val mbox: String? = null,
    val account: XapiAccount? = null,
    val member: List<XapiActor>? = null,
) : XapiStatementObject

@Serializable
data class XapiAccount(val homePage: String, val name: String)

/**
 * display maps language codes to text.
 */
@Serializable
data class XapiVerb(val id: String, val display: Map<String, String>? = null)

@Serializable
data class XapiActivityStatementObject(
    override val objectType: XapiObjectType? = null,
    val id: String,
    val definition: JsonObject? = null,
) : XapiStatementObject

/**
 * Refers to another statement by its UUID.
 */
@Serializable
data class XapiStatementRef(override val objectType: XapiObjectType?, val id: Uuid) : XapiStatementObject

@Serializable
data class XapiContext(val contextActivities: XapiContextActivities? = null)

@Serializable
data class XapiContextActivities(
    val parent: List<XapiActivityStatementObject>? = null,
    val grouping: List<XapiActivityStatementObject>? = null,
    val category: List<XapiActivityStatementObject>? = null,
    val other: List<XapiActivityStatementObject>? = null,
)

@Serializable
data class XapiStatementResult(val statements: List<XapiStatement>, val more: String?)

/** Statement JSON in and out: an object with no objectType gets the xAPI default Activity. */
object XapiStatementTransformingSerializer : JsonTransformingSerializer<XapiStatement>(XapiStatement.serializer()) {
    /**
     * Decoding applies the same rewrite, so a statement read from JSON has its object typed before
     * XapiStatementObjectSerializer chooses a class.
     */
    override fun transformDeserialize(element: JsonElement) = transformSerialize(element)

    /**
     * Recurses only into objects that already have an objectType, such as a SubStatement, so that
     * their inner object gets typed too. Example: an object with only id x gains objectType
     * Activity. A statement with no object key passes through unchanged.
     */
    override fun transformSerialize(element: JsonElement): JsonElement {
        val obj = element.jsonObject["object"]?.jsonObject ?: return element
        return JsonObject(element.jsonObject + ("object" to if ("objectType" in obj) transformSerialize(obj)
            else JsonObject(obj + ("objectType" to JsonPrimitive("Activity")))))
    }
}
