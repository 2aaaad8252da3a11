// The app's start here: MainActivity launched under Robolectric (its host on this machine) with the
// stand-ins running, a PC "123 456 789" that approves; prints the texts the screen shows and saves a
// screenshot to target/facil-remote.png. Run it with the README's start command.
package facil.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.elteza.remote.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartFacilRemote {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        DeviceStandIns.install()
        RemoteServiceStub.start().addComputer("123456789", "PC de la oficina")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println("--- Facil Remote: la pantalla muestra ---")
            compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println(it.text) }
            val screenshot = File("target/facil-remote.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Captura de pantalla: ${screenshot.absolutePath}")
        }
    }
}
