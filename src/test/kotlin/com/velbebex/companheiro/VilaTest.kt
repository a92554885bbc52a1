/*
 * Checks how the village state flows from the stub server into the preview and the widget, and
 * what happens with a cached state, a refusal, a missing server or an art write that fails. It
 * also checks that a fight creature is downloaded once and drawn next to the companion. The tests
 * share the linked setup from TesteComAVila, force a poll with consultarJa or mudarVila, then read
 * Vila, Guardado and the preview's palco. The default time zone is saved on construction and
 * restored after each test.
 */
package com.velbebex.companheiro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.velbebex.companheiro.nucleo.ClienteVila
import com.velbebex.companheiro.stubs.widgetNaTela
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** O estado da vila: do servidor à prévia e ao widget, o cache, a recusa, a falta de servidor, a arte e os bichos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VilaTest : TesteComAVila() {
    private val fuso = TimeZone.getDefault()

    @After fun voltarOFuso() = TimeZone.setDefault(fuso)

    @Test fun estadoChegaNaPreviaENoWidgetComAArteDoServidor() {
        val (_, widget) = widgetNaTela(main)
        // Before linking, the widget shows the generic name Companheiro.
        assertTrue(textos(widget).contains("Companheiro"))
        ligar(main, servidor)
        assertEquals("Tonho", main.previa.palco.estado?.nome)
        // A arte do servidor toma o lugar do herói embutido, na prévia e no widget.
        assertEquals("heroi_da_vila", main.previa.palco.arte.pasta)
        assertTrue(main.previa.palco.arte.totalDeQuadros > 1)
        esperar { textos(widget).contains("Tonho") }
        val quadros = widget.findViewById<android.widget.ViewFlipper>(R.id.widget_quadros)!!
        assertEquals(Widget.quadros(Vila.arte!!).size, quadros.childCount)
    }

    @Test fun cacheApareceAntesDaRedeNumInicioNovo() {
        ligar(main, servidor)
        // The saved state is edited so a name from the cache can be told apart from one from the
        // network.
        Guardado.salvarEstado(main, Guardado.ultimoEstado(main)!!.replace("\"Tonho\"", "\"Do Cache\""))
        // Um servidor que aceita a conexão e não responde enquanto o teste não deixar.
        val lento = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val presas = CopyOnWriteArrayList<Socket>()
        // The accept loop runs until close makes accept throw, which runCatching swallows so the
        // thread ends and join returns.
        val aceitando = thread(isDaemon = true) { runCatching { while (true) presas.add(lento.accept()) } }
        Guardado.guardarServidor(main, "http://127.0.0.1:${lento.localPort}")
        val novo = abrirTela()
        // Both conditions together prove the cached name is on screen while the network request is
        // still held open.
        esperar { novo.previa.palco.estado?.nome == "Do Cache" && presas.isNotEmpty() }
        assertEquals("Do Cache · nível 1", novo.situacao.text.toString())
        assertFalse(Vila.estado!!.semConexao)
        // Closing the listener and the held sockets makes the pending request fail; only then does
        // the state turn offline, keeping the cached name.
        lento.close()
        aceitando.join()
        presas.forEach { it.close() }
        esperar { Vila.estado!!.semConexao }
        assertEquals("Do Cache", Vila.estado!!.nome)
    }

    @Test fun recusaDoServidorDesligaComAviso() {
        ligar(main, servidor)
        // The token is revoked directly on the server, so the next poll meets a refusal.
        ClienteVila(servidor.endereco, Guardado.token(main)).desligar()
        consultarJa(main)
        assertFalse(Guardado.ligado(main))
        assertTrue(Vila.estado!!.desligado)
        esperar { textos(main.window.decorView).any { it.startsWith("Fui desligado deste celular") } }
        assertTrue(main.campoCodigo.isShown)
    }

    @Test fun semServidorAvisaQueNaoConsegueFalar() {
        ligar(main, servidor)
        // Stopping the server makes the next poll fail; the state keeps the last name and gets the
        // offline flag.
        servidor.parar()
        consultarJa(main)
        assertTrue(Vila.estado!!.semConexao)
        assertEquals("Tonho", Vila.estado!!.nome)
        esperar { textos(main.window.decorView).any { it.startsWith("Não consigo falar com a vila agora") } }
    }

    @Test fun arteQueNaoGravaNaoDesfazOEstadoNovo() {
        ligar(main, servidor)
        // A pasta da arte vira um arquivo: gravar os quadros da arte nova dá IOException.
        Guardado.pastaDaArte(main).deleteRecursively()
        Guardado.pastaDaArte(main).writeText("")
        mudarVila(servidor, main) { put("desenho", "heroi_novo") }
        // The new state is kept although its art could not be saved, and the art in use stays the
        // earlier heroi_da_vila.
        assertFalse(Vila.estado!!.semConexao)
        assertEquals("heroi_novo", Vila.estado!!.desenho)
        assertEquals("heroi_da_vila", Vila.arte!!.pasta)
    }

    @Test fun bichoDaLutaBaixaUmaVezEApareceNaLuta() {
        meioDia()
        ligar(main, servidor)
        mudarVila(servidor, main) {
            put("viajando", true)
            put("acao", mapOf("tipo" to "lutando", "bicho" to "lobo_da_mata", "nome" to "Lobo", "vida" to 80))
        }
        // The creature image lands under bichos/ in the art folder; an old mtime set before
        // another poll shows the file is not fetched again.
        val arquivo = File(Guardado.pastaDaArte(main), "bichos/criatura_lobo_da_mata.png")
        assertTrue(arquivo.length() > 0)
        arquivo.setLastModified(1_000_000L)
        consultarJa(main)
        assertEquals(1_000_000L, arquivo.lastModified())
        // Na luta, o bicho baixado é pintado ao lado do companheiro.
        val palco = main.previa.palco
        // The preview's palco is handed the fight state directly.
        palco.estado = Vila.estado
        var n = 0
        // At most 3000 steps of 0.1 s until the creature on stage is the real downloaded one, then
        // five more frames before painting.
        while (palco.comp.bicho?.real != true && n++ < 3000) palco.atualizar(0.1)
        assertTrue("o bicho da luta não entrou", palco.comp.bicho?.real == true)
        repeat(5) { palco.atualizar(0.1) }
        val tela = Bitmap.createBitmap(palco.largura, palco.altura, Bitmap.Config.ARGB_8888)
        palco.pintar(Canvas(tela), comFundo = false)
        val cor = BitmapFactory.decodeFile(arquivo.path).let { it.getPixel(it.width / 2, it.height / 2) }
        val b = palco.comp.bicho!!
        // Looks for the image's centre colour within 40 px sideways and up to 60 px above the
        // creature's foot line, inside the bitmap.
        val perto = (-40..40).any { dx -> (1..60).any { dy ->
            val x = (b.x + dx).toInt(); val y = (b.peY - dy).toInt()
            x in 0 until tela.width && y in 0 until tela.height && tela.getPixel(x, y) == cor
        } }
        assertTrue("o bicho não foi pintado", perto)
    }
}
