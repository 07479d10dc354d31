package com.garvomex.android.printerprovider

import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Room refuses the main thread, which under Robolectric is the test's own. */
internal fun <T> onIo(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/** Each test gets a store of its own: Robolectric keeps the service's classes between tests. */
internal fun forgetStore() {
    val field = GARVOMEXPrintServiceStore::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as GARVOMEXPrintServiceStore?)?.close()
    field.set(null, null)
}
