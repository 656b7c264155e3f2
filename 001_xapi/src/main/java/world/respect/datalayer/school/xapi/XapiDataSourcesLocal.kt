/*
 * Interfaces for writing xAPI data to local storage. Statements can optionally be overwritten and
 * looked up by id strings; activities and actors are written with a modification time.
 */
package world.respect.datalayer.school.xapi

import world.respect.lib.xapi.model.*
import world.respect.lib.xapi.resources.XapiStatementsResource
import kotlin.time.Instant

interface XapiStatementsResourceLocal : XapiStatementsResource {

    suspend fun updateLocal(list: List<XapiStatement>, forceOverwrite: Boolean = false)

    suspend fun findByUidList(uids: List<String>): List<XapiStatement>
}

interface XapiActivityDataSourceLocal {
    suspend fun updateLocal(list: List<XapiActivityStatementObject>, modTime: Instant)
}

interface XapiActorDataSourceLocal {
    suspend fun updateLocal(list: List<XapiActor>, modTime: Instant)
}
