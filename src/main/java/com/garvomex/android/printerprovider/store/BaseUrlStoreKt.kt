/*
 * Holds the preference file name, key and fallback URL that BaseUrlStore uses.
 */
@file:JvmName("BaseUrlStoreKt")

package com.garvomex.android.printerprovider.store

internal const val preferences: String = "BASEURL"

internal const val key: String = "BASEURL"

internal const val defaultUSGenesisURL = "https://cloud-print.example"
