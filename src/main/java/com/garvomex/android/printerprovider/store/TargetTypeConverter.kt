package com.garvomex.android.printerprovider.store

import androidx.room.TypeConverter

internal class TargetTypeConverter {

    /**
     * Addresses must not contain commas, because every comma starts a new entry when the value is
     * read back.
     */
    @TypeConverter
    fun stringToStringList(data: String?): List<String> {

        // Check for null or empty: an empty list is stored as an empty string
        if (data.isNullOrEmpty())
            return emptyList()

        // Convert and return
        return data.split(",")
    }

    @TypeConverter
    fun stringListToString(list: List<String>): String {

        // Check for empty
        if (list.isEmpty())
            return ""

        return list.joinToString(",")
    }
}
