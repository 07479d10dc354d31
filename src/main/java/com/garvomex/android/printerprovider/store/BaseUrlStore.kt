/*
 * Saves one URL string in private shared preferences and reads it back, returning
 * defaultUSGenesisURL when nothing is stored or the stored value is empty.
 */
package com.garvomex.android.printerprovider.store

import android.content.Context

class BaseUrlStore {

    fun set(context: Context, url: String) {
        val sharedPreferences = context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
        sharedPreferences.edit()
            .putString(key, url)
            .apply()
    }

    fun get(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
        val url = sharedPreferences.getString(key, defaultUSGenesisURL)

        // getString falls back to its default only when the key is absent, so an explicitly stored
        // empty string is caught here.
        if (url == null || url == "") {
            return defaultUSGenesisURL
        }

        return url
    }
}
