/*
 * Room data-access interface for the targets table: Room generates insert, update and delete
 * statements keyed on the id primary key and runs the queries written here as text.
 */
package com.garvomex.android.printerprovider.store

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
internal interface TargetDao {
    /**
     * IGNORE leaves an existing row with the same id unchanged, unlike addTargets below, which
     * uses REPLACE to overwrite it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertTarget(target: Target)

    @Update()
    fun updateTarget(target: Target)

    @Query(
        """
        SELECT * FROM ${GARVOMEXPrintServiceStoreLiterals.Targets}
        """
    )
    fun getEdgenodes(): List<Target>

    @Query(
        """
        SELECT * FROM ${GARVOMEXPrintServiceStoreLiterals.Targets}
        """
    )
    fun getCloudnodes(): List<Target>

    @Delete()
    fun deleteTarget(target: Target)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addTargets(target: List<Target>)

    /**
     * Only rows whose node type column equals the Cloud literal are deleted; other rows remain.
     */
    @Query(
        """
        DELETE FROM ${GARVOMEXPrintServiceStoreLiterals.Targets}
        WHERE ${GARVOMEXPrintServiceStoreLiterals.NodeType} = ${GARVOMEXPrintServiceStoreLiterals.Cloud}
        """
    )
    fun clearCloudNodes()

    @Query(
        """
        DELETE FROM ${GARVOMEXPrintServiceStoreLiterals.Targets}
        """
    )
    /**
     * Removes every target row whatever its node type.
     */
    fun clearAllTargets()
}
