/*
 * Writes xAPI activities and actors into the Room database and stamps each row with the given
 * modification time in epoch milliseconds. Keys come from the shared UidNumberMapper, so reads
 * must hash ids the same way.
 */
package world.respect.datalayer.db.school.xapi

import kotlinx.serialization.json.Json
import world.respect.datalayer.UidNumberMapper
import world.respect.datalayer.db.RespectSchoolDatabase
import world.respect.datalayer.db.school.xapi.adapters.identifierHash
import world.respect.datalayer.db.school.xapi.entities.*
import world.respect.datalayer.school.xapi.*
import world.respect.lib.xapi.model.*
import kotlin.time.Instant

class XapiActivityDataSourceDb(private val schoolDb: RespectSchoolDatabase, private val uidNumberMapper: UidNumberMapper, private val json: Json) :
    XapiActivityDataSourceLocal {
    override suspend fun updateLocal(list: List<XapiActivityStatementObject>, modTime: Instant) =
        schoolDb.activityEntityDao.upsertList(list.map {
            // Upsert replaces the whole row under the hashed id, so the stored definition is the
            // one from the latest call, null included.
            ActivityEntity(uidNumberMapper(it.id), it.id, it.definition?.let { d -> json.encodeToString(d) }, modTime.toEpochMilliseconds())
        })
}

class XapiActorDataSourceDb(private val schoolDb: RespectSchoolDatabase, private val uidNumberMapper: UidNumberMapper) : XapiActorDataSourceLocal {
    override suspend fun updateLocal(list: List<XapiActor>, modTime: Instant) {
        // Group members are stored as actor rows too, one level deep only: members of members are
        // not added.
        schoolDb.actorDao.upsertList((list + list.flatMap { it.member.orEmpty() }).map {
            ActorEntity(identifierHash(it, uidNumberMapper), it.objectType, it.name, it.mbox, it.account?.homePage,
                it.account?.name, modTime.toEpochMilliseconds())
        })
        // Links each group to its members by their identifier hashes. Ignoring conflicts makes
        // repeated writes of the same group harmless.
        schoolDb.groupMemberActorJoinDao.insertOrIgnoreListAsync(list.flatMap { group ->
            group.member.orEmpty().map { GroupMemberActorJoin(identifierHash(group, uidNumberMapper), identifierHash(it, uidNumberMapper)) }
        })
    }
}
