/*
 * Tests the game copy the app keeps on disk. It is downloaded into the app's folder with a sha256
 * check per file, and it can be cancelled or removed. The game screen serves those files through
 * its WebView client, and the controls layout is shared between the editor screen and the game's
 * JavaScript bridge. Each test copies stubs/jogo into a temporary folder served by a new fake
 * server, writes a gzipped map into it, and saves the server address so the main screen's buttons
 * use it. Screens opened from the main screen are built from the intent it really started.
 */
package com.velbebex.companheiro

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.TextView
import com.velbebex.companheiro.nucleo.ArranjoControles
import com.velbebex.companheiro.nucleo.CaixaDoControle
import com.velbebex.companheiro.nucleo.ItemDoControle
import com.velbebex.companheiro.stubs.ServidorDaVila
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Os arquivos do jogo, a tela do jogo e o editor dos controles, a partir da tela principal. */
@RunWith(RobolectricTestRunner::class)
class JogoTest {
    private lateinit var copia: File // a pasta do jogo que o servidor entrega
    private lateinit var servidor: ServidorDaVila
    private lateinit var main: MainActivity
    /**
     * The folder where the app keeps the downloaded game, worked out again from main on each read.
     */
    private val guardada get() = TelaDoJogo.pasta(main)

    @Before fun antes() {
        CookieManager.getInstance().removeAllCookies(null)
        copia = Files.createTempDirectory("jogo").toFile()
        File("stubs/jogo").copyRecursively(copia)
        // The map is replaced with MAPA gzipped, so the tests can compare decoded content with the
        // constant.
        gz(File(copia, "dados/mapa.json.gz"), MAPA)
        servidor = ServidorDaVila(pastaDoJogo = copia)
        main = abrirTela()
        Guardado.guardarServidor(main, servidor.endereco)
    }

    @After fun depois() {
        servidor.parar()
        copia.deleteRecursively()
    }

    private fun gz(f: File, t: String) {
        f.parentFile!!.mkdirs()
        // use closes the stream, which writes the gzip trailer. Without it the file would be cut
        // short.
        GZIPOutputStream(f.outputStream()).use { it.write(t.toByteArray()) }
    }

    /**
     * Signs in directly through ContaDoJogo, without the screen.
     */
    private fun entrar() = ContaDoJogo.entrar(servidor.endereco, "dono@vila.test", "senha123")

    /**
     * Joins the text of every TextView under the decor view, one per line. Unlike the shared
     * textos helper, it also reads hidden views.
     */
    private fun textos(v: View = main.window.decorView): String = when (v) {
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { textos(v.getChildAt(it)) }
        is TextView -> v.text.toString()
        else -> ""
    }

    private fun baixar(espera: String) {
        main.jogo.botaoBaixar.performClick()
        esperar { espera in textos() }
    }

    /** Abre pela tela principal a tela que [botao] pede, como o Android a abriria. */
    private fun <T : Activity> abrir(botao: View, classe: Class<T>): T {
        botao.performClick()
        val pedido = shadowOf(main).nextStartedActivity
        assertEquals(classe.name, pedido.component!!.className)
        return Robolectric.buildActivity(classe, pedido).setup().get()
    }

    /**
     * Opens the game screen and takes the object exposed to JavaScript under the name
     * "Companheiro".
     */
    private fun ponte() = shadowOf(abrir(main.jogo.botaoJogar, TelaDoJogo::class.java).web)
        .getJavascriptInterface("Companheiro") as TelaDoJogo.Ponte

    /**
     * Passes a made-up GET request straight to the WebView client's interceptor. A null answer
     * lets the WebView load from the network, and an answer that is not null is served locally.
     */
    private fun pedir(jogo: TelaDoJogo, url: String) = jogo.web.webViewClient.shouldInterceptRequest(jogo.web,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = url.endsWith("/jogar")
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })

    private fun arrastar(q: View, de: Pair<Float, Float>, para: Pair<Float, Float>) {
        toque(q, MotionEvent.ACTION_DOWN, de.first, de.second)
        toque(q, MotionEvent.ACTION_MOVE, para.first, para.second)
        toque(q, MotionEvent.ACTION_UP, para.first, para.second)
    }

    private fun medidasDoJogo(tela: TelaDosControles) =
        campo(QuadroDosControles::class.java, "medidasDoJogo").getBoolean(tela.quadro)

    @Test fun baixaConfereCancelaEApaga() {
        baixar("Entre na conta do jogo")
        entrar()
        // Cancelado logo depois de pedir: a lista chega, mas nada se guarda.
        main.jogo.botaoBaixar.performClick()
        main.jogo.botaoCancelar.performClick()
        esperar { "Download cancelado." in textos() }
        // O primeiro arquivo muda entre a lista e o download: o sha256 não bate. O servidor atende
        // preso ao seu monitor: segurando-o, a fila da tela esvazia antes de a lista voltar.
        val fila = shadowOf(Looper.getMainLooper())
        // The click's main-thread work runs while the server is held, so the request for the list
        // is left waiting for the lock.
        synchronized(servidor) {
            main.jogo.botaoBaixar.performClick()
            fila.idle()
        }
        val fim = System.currentTimeMillis() + 10_000
        // Waits, for at most 10 s, until a task reaches the main looper, which means the list has
        // come back. Only then is the map rewritten, so that its hash no longer matches the list.
        while (fila.isIdle && System.currentTimeMillis() < fim) Thread.sleep(5) // a lista voltou
        gz(File(copia, "dados/mapa.json.gz"), "{}")
        esperar { "O arquivo dados/mapa.json.gz chegou diferente. Tente de novo." in textos() }
        // After a mismatch, no file is left in the folder and there is no delete button.
        assertTrue(guardada.walk().none { it.isFile })
        assertEquals(View.GONE, main.jogo.botaoApagar.visibility)

        // The three files: index.html, js/jogo.js and dados/mapa.json.gz.
        baixar("Jogo baixado: 3 arquivo(s).")
        assertTrue(main.jogo.progresso.text.startsWith("100%"))
        for (c in listOf("index.html", "js/jogo.js", "dados/mapa.json.gz")) {
            assertTrue(File(copia, c).readBytes().contentEquals(File(guardada, c).readBytes()))
        }
        assertTrue(File(guardada, "indice.json").readText().contains("js/jogo.js"))
        // No partial file ending in .baixando is left behind.
        assertFalse(guardada.walk().any { it.name.endsWith(".baixando") })
        // A second download with nothing changed on the server finds every file already up to
        // date.
        baixar("O jogo já estava em dia.")
        assertEquals(View.VISIBLE, main.jogo.botaoApagar.visibility)
        // The label shows a size, and that size is not zero.
        assertTrue(main.jogo.botaoApagar.text.startsWith("Apagar o jogo (") && "(0,0 KB)" !in main.jogo.botaoApagar.text)

        main.jogo.botaoApagar.performClick()
        assertFalse(guardada.exists())
        assertEquals(View.GONE, main.jogo.botaoApagar.visibility)
    }

    @Test fun semJogoNaVila() {
        entrar()
        copia.deleteRecursively()
        baixar("Esta vila ainda não entrega o jogo para o app.")
        assertFalse(guardada.exists())
    }

    @Test fun jogaDoDiscoOQueFoiBaixado() {
        entrar()
        // Antes de baixar, tudo vai pela rede.
        assertNull(pedir(abrir(main.jogo.botaoJogar, TelaDoJogo::class.java), "${servidor.endereco}/jogar"))
        baixar("Jogo baixado")
        val jogo = abrir(main.jogo.botaoJogar, TelaDoJogo::class.java)
        assertEquals("${servidor.endereco}/jogar", shadowOf(jogo.web).lastLoadedUrl)
        assertTrue(jogo.web.settings.javaScriptEnabled)
        // The query in /js/jogo.js?v=2 still finds the file on disk. The gzipped map comes back as
        // application/json with the plain MAPA text.
        for ((url, tipo, corpo) in listOf(
            Triple("/jogar", "text/html", File(copia, "index.html").readText()),
            Triple("/js/jogo.js?v=2", "application/javascript", File(copia, "js/jogo.js").readText()),
            Triple("/dados/mapa.json.gz", "application/json", MAPA),
        )) {
            val r = pedir(jogo, servidor.endereco + url)!!
            assertEquals(tipo, r.mimeType)
            assertEquals(corpo, r.data.readBytes().decodeToString())
        }
        // API paths and other hosts are not intercepted.
        assertNull(pedir(jogo, "${servidor.endereco}/rpg/api/sessao"))
        assertNull(pedir(jogo, "http://outra.vila/js/jogo.js"))
    }

    @Test fun oJogoContaOsControlesEOEditorUsaAsMedidas() {
        assertFalse(medidasDoJogo(abrir(main.jogo.botaoControles, TelaDosControles::class.java)))
        val ponte = ponte()
        // After a report with orientation "de lado", no default is stored for "empe".
        ponte.controles("{\"orientacao\":\"de lado\",\"itens\":{}}")
        assertNull(Guardado.padraoDoJogo(main, "empe"))
        // Fractions of the frame: x 0.88, y 0.06, width 0.18 and height 0.08.
        ponte.controles("{\"orientacao\":\"empe\",\"itens\":{\"golpe\":{\"x\":0.88,\"y\":0.06,\"w\":0.18,\"h\":0.08}}}")
        assertEquals(mapOf("golpe" to CaixaDoControle(0.88, 0.06, 0.18, 0.08)),
            ArranjoControles.lerPadraoGuardado(Guardado.padraoDoJogo(main, "empe")))
        assertNull(Guardado.padraoDoJogo(main, "deitado"))
        // The editor uses the measures the game reported for portrait. It stops using them after
        // switching to landscape, for which nothing is stored.
        val editor = abrir(main.jogo.botaoControles, TelaDosControles::class.java)
        assertTrue(medidasDoJogo(editor))
        editor.botaoDeitado.performClick()
        assertFalse(medidasDoJogo(editor))
    }

    @Test fun editaOsControlesEOJogoLe() {
        val editor = abrir(main.jogo.botaoControles, TelaDosControles::class.java)
        val q = editor.quadro
        // Em pé, num quadro de 1000 × 2000: o golpe (0,889; 0,051) vai para o meio e cresce.
        q.layout(0, 0, 1000, 2000)
        // Press at x = 0.889 × 1000 = 889 and y = 2000 × (1 − 0.051) ≈ 1898, since fractions of y
        // count up from the bottom. The drop at (500, 1000) is the centre, (0.5, 0.5).
        arrastar(q, 889f to 2000f * (1 - 0.051f), 500f to 1000f)
        assertEquals("golpe", q.selecionado)
        // One press of the bigger button gives a scale of 1.15.
        editor.botaoMaior.performClick()
        assertEquals(mapOf("golpe" to ItemDoControle(0.5, 0.5, 1.15)),
            ArranjoControles.lerArranjo(ponte().arranjo())["empe"])
        // Deitado: o analógico (0,098; 0,174) também vai para o meio.
        editor.botaoDeitado.performClick()
        assertEquals(null, q.selecionado)
        q.layout(0, 0, 2000, 1000)
        // In landscape, 2000 × 1000: x = 0.098 × 2000 = 196 and y = 1000 × (1 − 0.174) = 826. The
        // drop at (1000, 500) is the centre, and the scale stays 1.0.
        arrastar(q, 196f to 1000f * (1 - 0.174f), 1000f to 500f)
        val ambos = ArranjoControles.lerArranjo(ponte().arranjo())
        assertEquals(setOf("empe", "deitado"), ambos.keys)
        assertEquals(ItemDoControle(0.5, 0.5, 1.0), ambos["deitado"]!!["analogico"])
        // O padrão limpa só a orientação da tela; depois, a outra.
        editor.botaoPadrao.performClick()
        // Only the landscape entry, the orientation on screen, is cleared, and "empe" is kept.
        assertEquals(setOf("empe"), ArranjoControles.lerArranjo(ponte().arranjo()).keys)
        editor.botaoEmPe.performClick()
        editor.botaoPadrao.performClick()
        assertTrue(ArranjoControles.lerArranjo(ponte().arranjo()).isEmpty())
    }

    companion object {
        /**
         * Map JSON that gz writes into the served folder. The game screen must return it decoded.
         */
        const val MAPA = "{\"mapa\":\"vila\",\"casas\":[1,2,3]}"
    }
}
