/*
 * Checks the print service store against on-disk schemas and its DAO contracts. Two tests
 * hand-build a database file at schema 1 or 3, then reopen it through GARVOMEXPrintServiceStore
 * and check that the user row survives, the old target row no longer comes back, and new targets
 * insert and read back. One test covers BaseUrlStore's fallback. The last round-trips targets of
 * both node types through the DAO, including duplicates and clearing. forgetStore runs before and
 * after every test, and DAO calls run inside onIo.
 */
package com.garvomex.android.printerprovider.store

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteConstraintException
import com.garvomex.android.printerprovider.forgetStore
import com.garvomex.android.printerprovider.onIo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before @After
    fun reset() = forgetStore()

    /**
     * The store is fetched on each use rather than kept in a field, so no test holds an instance
     * across the reset.
     */
    private fun store() = GARVOMEXPrintServiceStore.getInstance(context)

    /** A store file as an earlier version left it, holding a user and a target. */
    private fun leaveStore(version: Int, targetsTable: String) {
        // The file name must be the one the store opens, and the parent directory is created first
        // because openOrCreateDatabase cannot create missing directories.
        val file = context.getDatabasePath("garvomex-print-service-db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE garvomex_print_service_db (userJwt TEXT PRIMARY KEY NOT NULL, org_id TEXT NOT NULL)")
            db.execSQL("INSERT INTO garvomex_print_service_db VALUES ('old-jwt', 'org-1')")
            db.execSQL(targetsTable)
            db.execSQL("INSERT INTO targets (id, target_addresses) VALUES ('t1', 'https://old-edge')")
            // Setting the SQLite user_version marks which schema this file holds, which decides
            // the upgrade path the store takes when it opens the file.
            db.version = version
        }
    }

    /**
     * Shared by both upgrade tests: the stored org survives, and a second write with the same
     * token replaces the row ("org-1" becomes "org-2") instead of failing. The pre-existing target
     * t1 is no longer listed, and the upgraded targets table accepts a row with a fingerprint.
     */
    private fun assertUpgraded() = onIo {
        assertEquals("org-1", store().userJWTDao().getUser()!!.orgId)
        // Signing in again with the same token replaces the row.
        store().userJWTDao().setUserJWT(UserJWT("old-jwt", "org-2"))
        assertEquals("org-2", store().userJWTDao().getUser()!!.orgId)
        assertTrue(store().targetDao().getEdgenodes().isEmpty())
        store().targetDao().insertTarget(Target("t2", listOf("https://edge"), "EDGENODE", byteArrayOf(1), null))
        assertEquals("t2", store().targetDao().getEdgenodes().single().id)
    }

    @Test
    fun aSchema3StoreOpensAtVersion4() {
        leaveStore(3, "CREATE TABLE targets (id TEXT PRIMARY KEY NOT NULL,target_addresses TEXT NOT NULL,node_type TEXT NOT NULL DEFAULT 'EDGENODE')")
        assertUpgraded()
    }

    @Test
    fun aSchema1StoreOpensAtVersion4() {
        // Schema 1 has no node_type column at all, unlike schema 3, where it defaults to
        // 'EDGENODE'.
        leaveStore(1, "CREATE TABLE targets (id TEXT PRIMARY KEY NOT NULL,target_addresses TEXT NOT NULL)")
        assertUpgraded()
    }

    @Test
    fun baseUrlFallsBackToItsDefaultWhenUnsetOrEmpty() {
        val urls = BaseUrlStore()
        assertEquals("https://cloud-print.example", urls.get(context))
        // An empty string is treated like no value and yields the default again.
        urls.set(context, "")
        assertEquals("https://cloud-print.example", urls.get(context))
        urls.set(context, "http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080", urls.get(context))
    }

    @Test
    fun targetsComeBackByTypeAsStored() = onIo {
        val dao = store().targetDao()
        // The bytes 0 and -1 check that the fingerprint is stored byte for byte, including signed
        // values.
        dao.insertTarget(Target("edge", listOf("https://a", "https://b"), "EDGENODE", byteArrayOf(0, 7, -1), "SHA-1"))
        // A null fingerprint and an empty address list must both survive a round trip.
        dao.insertTarget(Target("cloud", emptyList(), "CLOUDNODE", null, null))

        val edge = dao.getEdgenodes().single()
        assertEquals(listOf("https://a", "https://b"), edge.targetAddresses)
        assertArrayEquals(byteArrayOf(0, 7, -1), edge.certFingerprint)
        assertEquals("SHA-1", edge.certAlgorithm)
        val cloud = dao.getCloudnodes().single()
        assertNull(cloud.certFingerprint)
        assertEquals(emptyList<String>(), cloud.targetAddresses)

        // A known id is refused on insert, which is why the refresh falls back to an update.
        assertTrue(runCatching { dao.insertTarget(Target("edge", listOf("https://c"), "EDGENODE", null, null)) }
            .exceptionOrNull() is SQLiteConstraintException)
        dao.updateTarget(Target("edge", listOf("https://c"), "EDGENODE", null, null))
        assertEquals(listOf("https://c"), dao.getEdgenodes().single().targetAddresses)
        dao.addTargets(listOf(Target("edge", listOf("https://d"), "EDGENODE", null, null)))
        assertEquals(listOf("https://d"), dao.getEdgenodes().single().targetAddresses)

        // Only CLOUDNODE rows are removed, and the edge target stays.
        dao.clearCloudNodes()
        assertTrue(dao.getCloudnodes().isEmpty())
        assertEquals("edge", dao.getEdgenodes().single().id)
    }
}
