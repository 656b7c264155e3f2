/*
 * Declares the Room database for the school's xAPI data: eight entity tables, each with its DAO
 * exposed as an abstract property that Room implements.
 */
package world.respect.datalayer.db

import androidx.room.Database
import androidx.room.RoomDatabase
import world.respect.datalayer.db.school.xapi.daos.*
import world.respect.datalayer.db.school.xapi.entities.*

@Database(
    entities = [StatementEntity::class, StatementEntityJson::class, StatementContextActivityJoin::class, VerbEntity::class,
        VerbLangMapEntry::class, ActorEntity::class, GroupMemberActorJoin::class, ActivityEntity::class],
    version = 1,
    exportSchema = false,
)
/**
 * The schema is version 1 with exportSchema off. Changing any listed entity changes the schema,
 * and Room checks that against the version when it opens an existing file.
 */
abstract class RespectSchoolDatabase : RoomDatabase() {
    abstract val statementDao: StatementDao
    abstract val statementEntityJsonDao: StatementEntityJsonDao
    abstract val statementContextActivityJoinDao: StatementContextActivityJoinDao
    abstract val verbDao: VerbDao
    abstract val verbLangMapEntryDao: VerbLangMapEntryDao
    abstract val actorDao: ActorDao
    abstract val groupMemberActorJoinDao: GroupMemberActorJoinDao
    abstract val activityEntityDao: ActivityEntityDao
}
