/*
 * Room entity storing a user JWT string as primary key with its org id.
 */
package com.garvomex.android.printerprovider.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "garvomex_print_service_db")
internal class UserJWT(
    @PrimaryKey @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.JWT)
    val userJwt: String,

    @ColumnInfo(name = GARVOMEXPrintServiceStoreLiterals.OrgId)
    val orgId: String)
