/*
 * Defines a Room database over eight entity tables and hands out one DAO per table through
 * abstract getters that Room implements in generated code. Callers get an instance from
 * getDatabase and then reach each table through its DAO getter.
 */
package su.lanravio.sleepingsounds.db

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import su.lanravio.sleepingsounds.db.dao.CategoryDao
import su.lanravio.sleepingsounds.db.dao.FavoriteDao
import su.lanravio.sleepingsounds.db.dao.PackCategoryDao
import su.lanravio.sleepingsounds.db.dao.PacksDao
import su.lanravio.sleepingsounds.db.dao.PaymentDao
import su.lanravio.sleepingsounds.db.dao.SongsDao
import su.lanravio.sleepingsounds.db.dao.SubscriptionDao
import su.lanravio.sleepingsounds.db.dao.UserDao
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.model.Favorite
import su.lanravio.sleepingsounds.model.PackCategory
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.Payment
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.model.Subscription
import su.lanravio.sleepingsounds.model.User

/**
 * Room creates a table for each listed entity. After an entity's columns change, DATABASE_VERSION
 * must be raised, and with the destructive fallback below that raise wipes the stored data.
 */
@Database(
    entities = [CategoryItem::class, PackItem::class, PackCategory::class,
        SongItem::class, Payment::class, User::class, Subscription::class, Favorite::class],
    version = SoundsDatabase.DATABASE_VERSION
)
abstract class SoundsDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDao
    abstract fun packsDao(): PacksDao
    abstract fun packCategoryDao(): PackCategoryDao
    abstract fun songsDao(): SongsDao
    abstract fun paymentDao(): PaymentDao
    abstract fun userDao(): UserDao
    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        const val DATABASE_VERSION = 11
        const val DATABASE_NAME = "SoundsDatabase"

        /**
         * Each call builds a new database object over the same file named DATABASE_NAME. No
         * migrations are registered, so upgrading from an older version makes Room drop and
         * recreate every table, losing all rows. Main-thread queries are not allowed here, so the
         * DAOs' plain, non-LiveData calls must run off the main thread.
         */
        fun getDatabase(application: Application): SoundsDatabase {
            return Room.databaseBuilder(application, SoundsDatabase::class.java, DATABASE_NAME)
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
