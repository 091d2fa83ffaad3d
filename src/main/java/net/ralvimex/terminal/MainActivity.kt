/*
 * Sets up the app's single window as a Compose navigation graph of three screens. The host list
 * starts the graph. From there it moves to the editor with an optional host id, and to the
 * terminal with the id of an open session. The SessionManager comes from the Application object,
 * so every screen and the keep-alive service see the same sessions, and it outlives Activity
 * recreation.
 */
package net.ralvimex.terminal

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import net.ralvimex.terminal.ui.hosts.HostEditScreen
import net.ralvimex.terminal.ui.hosts.HostListScreen
import net.ralvimex.terminal.ui.navigation.Routes
import net.ralvimex.terminal.ui.terminal.TerminalScreen
import net.ralvimex.terminal.ui.theme.RalvimexTerminalTheme

/**
 * The launcher Activity: navigation between the host list, the host editor and the terminal, all
 * over the app's one SessionManager.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asking only when savedInstanceState is null keeps a rotation or other recreation from
        // asking again. POST_NOTIFICATIONS is a runtime permission only from API 33, so older
        // devices skip the request.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        val sessionManager = (application as TerminalApp).sessionManager
        setContent {
            RalvimexTerminalTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = Routes.HOST_LIST) {
                    composable(Routes.HOST_LIST) {
                        HostListScreen(
                            sessionManager = sessionManager,
                            onNavigateToTerminal = { navController.navigate(Routes.terminal(it.id)) },
                            onNavigateToHostEdit = { navController.navigate(Routes.hostEdit(it)) },
                        )
                    }
                    // hostId is optional and defaults to null, which HostEditScreen treats as a
                    // new host.
                    composable(
                        Routes.HOST_EDIT,
                        arguments = listOf(navArgument("hostId") { type = NavType.StringType; nullable = true; defaultValue = null }),
                    ) { entry ->
                        HostEditScreen(entry.arguments?.getString("hostId"), onDone = { navController.popBackStack() })
                    }
                    // sessionId is the SSHSessionInfo id, not the host id, so two sessions to one
                    // host are told apart.
                    composable(Routes.TERMINAL) { entry ->
                        val sessionId = entry.arguments?.getString("sessionId")
                        // The session is looked up once, so the screen keeps it while leaving after
                        // a disconnect.
                        val session = remember(sessionId) { sessionManager.sessions.find { it.id == sessionId } }
                        // If no session has that id, this destination draws nothing.
                        if (session != null) {
                            TerminalScreen(session, sessionManager, onDisconnect = { navController.popBackStack() })
                        }
                    }
                }
            }
        }
    }
}
