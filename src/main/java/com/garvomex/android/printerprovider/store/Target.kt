/*
 * Room entity for one row of the targets table: a string id key, an address list kept in one
 * column through TargetTypeConverter, a node type string, and optional certificate fingerprint
 * bytes with their algorithm name.
 */
package com.garvomex.android.printerprovider.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * These column names and nullability must agree with the CREATE TABLE in MIGRATION_3_4, because
 * Room checks a migrated schema against this entity.
 */
@Entity(tableName = GARVOMEXPrintServiceStoreLiterals.Targets)
internal class Target(
    @PrimaryKey
    @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.ID)
    val id: String,

    @TypeConverters(TargetTypeConverter::class)
    @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.TargetAddresses)
    val targetAddresses: List<String>,

    @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.NodeType)
    val nodeType: String,

    @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.CertFingerprint)
    val certFingerprint: ByteArray?,

    @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.CertAlgorithm)
    val certAlgorithm: String?
)
