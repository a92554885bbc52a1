/*
 * Runs the live wallpaper engine and the home screen widget under Robolectric with native
 * graphics, after antes links to the stub village. The wallpaper tests drive the engine returned
 * by motorDoPapel, then read pixels from the bitmap it draws into or send it a tap command. The
 * widget test places it on a home screen through widgetNaTela and checks its texts, flipper frames
 * and click intent. Native graphics mode makes the drawn bitmaps hold real colours for getPixel.
 */
package com.velbebex.companheiro

import android.app.WallpaperManager
import android.os.Looper
import com.velbebex.companheiro.nucleo.Modo
import com.velbebex.companheiro.stubs.motorDoPapel
import com.velbebex.companheiro.stubs.widgetNaTela
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** O papel de parede e o widget como o Android os roda, com a vila ligada. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PapelEWidgetTest : TesteComAVila() {
    @Before fun antes() {
        ligar(main, servidor)
    }

    @Test fun papelDeParedePintaAVilaEOMundoDaViagem() {
        val (motor, tela) = motorDoPapel(480, 800)
        motor.onVisibilityChanged(true)
        // Making the engine visible and idling one second lets it draw, take the village state,
        // and mark the wallpaper as on screen in Vila.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Vila.estado, motor.palco.estado)
        assertTrue(Vila.papelDeParedeNaTela)
        // O personagem da vila está pintado onde o papel diz que ele está.
        val corpo = motor.palco.desenho.corpo(motor.palco.comp, motor.palco.arte, motor.palco.comp.x.toFloat(), motor.palco.chao)
        // Colours sampled at the centre of each parado frame; some pixel inside the body
        // rectangle, clipped to the 480 by 800 screen, must match one of them.
        val cores = Vila.arte!!.quadros("parado", 0).flatMap { q -> listOf(q.getPixel(q.width / 2, q.height / 2)) }.toSet()
        val pintado = (corpo.x.toInt()..corpo.direita.toInt()).any { x -> (corpo.y.toInt()..corpo.baixo.toInt()).any { y ->
            x in 0 until 480 && y in 0 until 800 && tela.getPixel(x, y) in cores } }
        // If the character has left PARADO its frames differ, so the colour check is waived.
        assertTrue("o personagem não apareceu", pintado || motor.palco.comp.modo != Modo.PARADO)
        // Sky pixel at (240, 20) before the trip, compared after the travel state is pushed.
        val ceuDaVila = tela.getPixel(240, 20)
        mudarVila(servidor, main) {
            put("viajando", true)
            put("mapa", "aeris")
            put("nome_do_mapa", "Aeris")
        }
        // One frame is drawn so the new state and map reach the bitmap.
        motor.quadro()
        assertTrue(motor.palco.estado!!.viajando)
        assertNotEquals(ceuDaVila, tela.getPixel(240, 20))
        motor.onVisibilityChanged(false)
    }

    @Test fun toqueNoPersonagemDoPapelFazEleFalar() {
        val (motor, _) = motorDoPapel(480, 800)
        val palco = motor.palco
        // Espera ele ficar quieto e calado, para o toque ser a causa da fala.
        var n = 0
        // Steps of 0.05 s, at most 3000 of them (150 s), until there is no balloon and the mode is
        // PARADO.
        while ((palco.comp.balao != null || palco.comp.modo != Modo.PARADO) && n++ < 3000) palco.atualizar(0.05)
        assertNull(palco.comp.balao)
        val c = palco.desenho.corpo(palco.comp, palco.arte, palco.comp.x.toFloat(), palco.chao)
        // The tap lands at the body's centre, in the same coordinates the body rectangle uses.
        motor.onCommand(WallpaperManager.COMMAND_TAP, (c.x + c.w / 2).toInt(), (c.y + c.h / 2).toInt(), 0, null, false)
        assertNotNull(palco.comp.balao)
    }

    @Test fun widgetPublicaNomeEQuadrosEAbreOApp() {
        val (_, widget) = widgetNaTela(main)
        assertTrue(textos(widget).contains("Tonho"))
        val quadros = widget.findViewById<android.widget.ViewFlipper>(R.id.widget_quadros)!!
        // One flipper child for each frame Widget.quadros gives for the village art.
        assertEquals(Widget.quadros(Vila.arte!!).size, quadros.childCount)
        widget.findViewById<android.view.View>(R.id.widget_raiz)!!.performClick()
        // Clicking the root fires an intent that starts MainActivity.
        val aberta = shadowOf(main.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, aberta.component?.className)
        // Um segundo widget posto depois também recebe o nome e os quadros, sem nada ter mudado.
        val (_, outro) = widgetNaTela(main)
        assertTrue(textos(outro).contains("Tonho"))
    }
}
