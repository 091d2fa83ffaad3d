/*
 * Uses the real database and credential store on Robolectric's application context. The tests
 * check that hosts round-trip field for field, that updates and deletes take effect, the order of
 * the host list, and that credentials are kept per credentialKey. The DAO is fetched when each
 * test instance is built. tearDown closes and drops the database singleton, so the next test
 * builds a new one.
 */
package net.ralvimex.terminal.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.ralvimex.terminal.resetSingletons
import net.ralvimex.terminal.security.CredentialManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostDaoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = AppDatabase.getDatabase(context).hostDao()

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun storedHostsComeBackWithEveryFieldAndNulls() = runBlocking {
        val plain = Host(label = "", hostname = "example.org", username = "ann", createdAt = 100)
        val full = Host(label = "box", hostname = "10.0.0.2", port = 2222, username = "bob", authMethod = "KEY", colorTag = "red", createdAt = 50, lastConnected = 7)
        dao.insertHost(plain)
        dao.insertHost(full)
        // full comes first because it has a lastConnected value, even though plain was created
        // later.
        assertEquals(listOf(full, plain), dao.getAllHosts().first())
        assertEquals(plain, dao.getHostById(plain.id))
        // plain was built without lastConnected, and reading it back keeps that field null.
        assertNull(dao.getHostById(plain.id)!!.lastConnected)
        assertEquals(AuthMethod.KEY, dao.getHostById(full.id)!!.auth)
        // With an empty label the display label is username@hostname.
        assertEquals("ann@example.org", plain.displayLabel)
        // An unknown id gives null rather than throwing.
        assertNull(dao.getHostById("missing"))
    }

    @Test
    fun updatesAndDeletesChangeTheStoredRows() = runBlocking {
        val host = Host(label = "a", hostname = "h", username = "u")
        dao.insertHost(host)
        dao.updateHost(host.copy(label = "renamed", port = 2200))
        // Only lastConnected changes here, so the expected row combines the earlier update with
        // 1234.
        dao.updateLastConnected(host.id, 1234)
        assertEquals(host.copy(label = "renamed", port = 2200, lastConnected = 1234), dao.getHostById(host.id))
        dao.deleteHost(host)
        assertEquals(emptyList<Host>(), dao.getAllHosts().first())
    }

    @Test
    fun listPutsLastConnectedFirstThenNewestCreated() = runBlocking {
        val old = Host(label = "old", hostname = "h", username = "u", createdAt = 1)
        val new = Host(label = "new", hostname = "h", username = "u", createdAt = 2)
        val used = Host(label = "used", hostname = "h", username = "u", createdAt = 0, lastConnected = 5)
        val recent = Host(label = "recent", hostname = "h", username = "u", createdAt = 0, lastConnected = 9)
        listOf(old, used, new, recent).forEach { dao.insertHost(it) }
        // Connected hosts come first, most recent first (9 before 5). Hosts never connected
        // follow, newest created first (2 before 1). The insertion order differs from both, so the
        // order comes from the query.
        assertEquals(listOf("recent", "used", "new", "old"), dao.getAllHosts().first().map { it.label })
    }

    @Test
    fun credentialsAreKeptPerHostUntilDeleted() {
        val credentials = CredentialManager(context)
        val one = Host(label = "1", hostname = "h", username = "u")
        val two = Host(label = "2", hostname = "h", username = "u")
        credentials.savePassword(one.credentialKey, "pw")
        credentials.savePrivateKey(two.credentialKey, "KEY")
        assertEquals("pw", credentials.getPassword(one.credentialKey))
        // A saved password is not returned as a private key for the same host.
        assertNull(credentials.getPrivateKey(one.credentialKey))
        assertEquals("KEY", credentials.getPrivateKey(two.credentialKey))
        credentials.deleteCredentials(one.credentialKey)
        assertNull(credentials.getPassword(one.credentialKey))
        assertEquals("KEY", credentials.getPrivateKey(two.credentialKey))
    }
}
