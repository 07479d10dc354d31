/*
 * Room access for saved user JWT rows: save, read one, or delete all.
 */
package com.garvomex.android.printerprovider.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface UserJWTDao {

    /**
     * The token is the key, so REPLACE overwrites only an identical token.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setUserJWT(jwt: UserJWT)

    @Query("SELECT * FROM garvomex_print_service_db limit 1")
    fun getUser(): UserJWT?

    @Query("DELETE FROM garvomex_print_service_db")
    fun deleteUserJWT()
}
