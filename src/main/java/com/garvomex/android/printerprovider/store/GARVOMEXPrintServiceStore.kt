/*
 * Declares the Room database holding the user JWT and targets tables, and hands out one shared
 * instance per process. getInstance uses double-checked locking: the volatile field is read
 * without a lock, and only when it is null does the synchronized block check again and build the
 * database, so two concurrent callers do not both build one. TargetTypeConverter is registered
 * here so List<String> columns can be stored.
 */
package com.garvomex.android.printerprovider.store

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Raising this version needs a matching Migration added in buildDatabase, or Room throws when
 * opening an older database.
 */
@Database(entities = [UserJWT::class, Target::class], version = 4)
@TypeConverters(TargetTypeConverter::class)
internal abstract class GARVOMEXPrintServiceStore : RoomDatabase() {

    abstract fun userJWTDao(): UserJWTDao
    abstract fun targetDao(): TargetDao

    companion object {

        @Volatile
        private var instance: GARVOMEXPrintServiceStore? = null

        private const val DATABASE_NAME = "garvomex-print-service-db"

        fun getInstance(context: Context): GARVOMEXPrintServiceStore =
            instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context): GARVOMEXPrintServiceStore {
            return Room
                .databaseBuilder(
                    context,
                    GARVOMEXPrintServiceStore::class.java,
                    DATABASE_NAME
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
        }
    }
}
