/*
 * Collects the hashed actor and activity uids that one statement row refers to. For actors these
 * are its actor and any actor object; for activities, an activity object plus the targets of the
 * statement's context joins.
 */
package world.respect.datalayer.db.school.xapi.ext

import world.respect.datalayer.db.school.xapi.entities.*
import world.respect.datalayer.db.school.xapi.entities.XapiStatementEntityObjectTypeEnum.*

fun allActorUids(stmt: StatementEntity) =
    listOfNotNull(stmt.statementActorUid, stmt.statementObjectUid1.takeIf { stmt.statementObjectType in listOf(AGENT, GROUP) })

fun StatementEntity.allActivityUids(joins: List<StatementContextActivityJoin>) =
    listOfNotNull(statementObjectUid1.takeIf { statementObjectType == ACTIVITY }) +
        joins.filter { it.scajFromStatementIdHi == statementIdHi && it.scajFromStatementIdLo == statementIdLo }.map { it.scajToHash }
