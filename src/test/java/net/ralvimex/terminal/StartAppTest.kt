/*
 * Launches MainActivity under Robolectric with native graphics and checks the two texts the empty
 * host list shows. Then it prints every text in the semantics tree and draws the window into a PNG
 * file.
 */
package net.ralvimex.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its launcher does: prints the texts of the first screen and saves a screenshot
 * to target/start-screen.png. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    /**
     * With order 0 this rule wraps the compose rule: real draw traversals are on before the
     * Activity starts, and singletons are reset after it is gone.
     */
    @get:Rule(order = 0) val reset = ResetSingletonsRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheHostList() {
        compose.onNodeWithText("Quick connect").assertExists()
        compose.onNodeWithText("No saved hosts yet. Tap + to add one.").assertExists()
        // The match-all matcher over the unmerged tree reaches texts that are merged into parent
        // nodes. Nodes without a Text property add nothing.
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("screen text: $it") }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's measured size. createBitmap throws if either size is
        // zero.
        val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screenshot))
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File("target/start-screen.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
