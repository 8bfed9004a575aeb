/*
 * The start command's launcher, not a test: Robolectric stands for the device. It starts the
 * stand-in server, points the app at it, launches Principal through App as Android does, waits
 * for the home screen to fill, prints the texts on screen, writes target/inicio.png and ends.
 * Run by scripts/start.sh (surefire -Dtest=Inicio); the test run leaves it out.
 */
package servidor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.syrinix.stream.Principal
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    @get:Rule val tela = createAndroidComposeRule<Principal>()

    @Test fun iniciar() {
        tela.waitUntil(30_000) { tela.onAllNodesWithText("Na TV agora").fetchSemanticsNodes().isNotEmpty() }
        tela.waitForIdle()
        val raiz = tela.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("== Na tela ==")
        textos(raiz).forEach(::println)
        val png = File("target/inicio.png")
        png.outputStream().use {
            val v = tela.activity.window.decorView
            val quadro = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(quadro))
            quadro.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("== Imagem: ${png.absolutePath}")
    }

    private fun textos(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)

    companion object {
        val servidor = ServidorFalso()

        @BeforeClass @JvmStatic fun subir() {
            System.setProperty("stream.servidor", servidor.iniciar())
            println("== Servidor: ${servidor.url}")
        }
    }
}
