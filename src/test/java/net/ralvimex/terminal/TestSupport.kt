package net.ralvimex.terminal

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.runBlocking
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.AuthMethod
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.security.CredentialManager
import net.ralvimex.terminal.ui.settings.TerminalSettings
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

/**
 * Robolectric gives each test a fresh application, but keeps static fields: the database and
 * settings singletons are dropped so that no test sees another's data.
 */
fun resetSingletons() {
    for (type in listOf(AppDatabase::class.java, TerminalSettings::class.java)) {
        val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as? AppDatabase)?.close()
        field.set(null, null)
    }
}

/**
 * Waits in real time until the condition holds, settling the main looper (or Compose) between
 * checks: Robolectric's clocks stand still while the SSH server answers.
 */
fun waitFor(
    timeoutMs: Long = 15_000,
    settle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() },
    condition: () -> Boolean,
) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        settle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Waits in real time, letting Compose settle between checks. */
fun ComposeTestRule.settleUntil(condition: () -> Boolean) = waitFor(settle = ::waitForIdle, condition = condition)

fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher) = settleUntil { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * An outer rule for Activity tests: views draw as on a device (the terminal takes its size from its
 * draw pass), and the singletons are reset once the test's Activity is gone.
 */
class ResetSingletonsRule : ExternalResource() {
    override fun before() = ShadowView.setUseRealDrawTraversals(true)
    override fun after() = resetSingletons()
}

/** Saves a host of the test server with its credential, as the host editor does. */
fun saveHost(
    context: Context,
    port: Int,
    label: String = "test",
    auth: AuthMethod = AuthMethod.PASSWORD,
    secret: String = TestSshServer.PASSWORD,
): Host {
    val host = Host(label = label, hostname = "127.0.0.1", port = port, username = TestSshServer.USER, authMethod = auth.name)
    runBlocking { AppDatabase.getDatabase(context).hostDao().insertHost(host) }
    val credentials = CredentialManager(context)
    if (auth == AuthMethod.KEY) credentials.savePrivateKey(host.credentialKey, secret) else credentials.savePassword(host.credentialKey, secret)
    return host
}
