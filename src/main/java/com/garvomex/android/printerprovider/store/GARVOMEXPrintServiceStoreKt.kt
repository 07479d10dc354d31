/*
 * Each migration raises the schema by one version by dropping the targets table and recreating it
 * with that version's columns, so stored targets are discarded rather than copied across. Each
 * body runs only while database.version is below that migration's end version. The user JWT table
 * is not touched by any of them.
 */
@file:JvmName("GARVOMEXPrintServiceStoreKt")

package com.garvomex.android.printerprovider.store

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        if (database.version < 2) {
            database.execSQL("DROP TABLE targets")
            database.execSQL(
                "CREATE TABLE targets (id TEXT PRIMARY KEY NOT NULL,target_addresses TEXT NOT NULL)"
            )
        }
    }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        if (database.version < 3) {
            database.execSQL("DROP TABLE targets")
            database.execSQL(
                "CREATE TABLE targets (id TEXT PRIMARY KEY NOT NULL,target_addresses TEXT NOT NULL,node_type TEXT NOT NULL)"
            )
        }
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        if (database.version < 4) {
            database.execSQL("DROP TABLE targets")
            // Version 4 adds the nullable certificate fingerprint and algorithm columns that
            // Target declares as nullable fields.
            database.execSQL(
                "CREATE TABLE targets (id TEXT PRIMARY KEY NOT NULL,target_addresses TEXT NOT NULL,node_type TEXT NOT NULL,cert_fingerprint BLOB,cert_algorithm TEXT)"
            )
        }
    }
}
