/*
 * Treats the user table as holding one current user, read through LIMIT 1 queries that have no
 * ORDER BY.
 */
package su.lanravio.sleepingsounds.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import su.lanravio.sleepingsounds.model.User

@Dao
abstract class UserDao {
    @Query("SELECT * FROM user LIMIT 1")
    abstract fun getFirst(): User?
    @Query("SELECT * FROM user LIMIT 1")
    abstract fun loadFirst(): LiveData<User?>

    /**
     * IGNORE keeps an existing row on a key conflict and returns -1. A stored user is changed
     * through update instead.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(user: User): Long

    @Update
    abstract fun update(user: User)

    @Query("delete from user")
    abstract fun deleteAll()
}
