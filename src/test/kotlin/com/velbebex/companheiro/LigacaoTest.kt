/*
 * Drives the main screen through linking the phone to the village, starting from the demonstration
 * preview. It covers the code flow, the e-mail and password flow with its lockout, and unlinking.
 * Each test clicks widgets of the inherited main activity against the inherited stub servidor,
 * then checks Guardado, Vila and the preview's palco.
 */
package com.velbebex.companheiro

import android.view.View
import com.velbebex.companheiro.nucleo.Estado
import com.velbebex.companheiro.stubs.ServidorDaVila
import com.velbebex.companheiro.stubs.widgetNaTela
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ligar o celular à vila pela tela principal: código, e-mail e senha, desligar; a prévia de demonstração. */
@RunWith(RobolectricTestRunner::class)
class LigacaoTest : TesteComAVila() {

    /**
     * Matches a fragment anywhere in the window's view tree, so the assertion does not depend on
     * which widget shows the message; the search runs inside esperar.
     */
    private fun naTela(trecho: String) = esperar { textos(main.window.decorView).any { trecho in it } }

    @Test fun previaMostraADemonstracaoAntesDeLigar() {
        // Before any link, the preview holds exactly Estado.demo() and the status line invites the
        // user to link.
        assertEquals(Estado.demo(), main.previa.palco.estado)
        assertTrue(main.situacao.text.startsWith("Ligue o celular"))
    }

    @Test fun ligaComOCodigo() {
        ligar(main, servidor)
        // A successful link persists the flag and the server address, hides the container of the
        // code field, and shows the server's character (Tonho, level 1) in the status line and
        // preview.
        assertTrue(Guardado.ligado(main))
        assertEquals(servidor.endereco, Guardado.servidor(main))
        assertEquals(View.GONE, (main.campoCodigo.parent as View).visibility)
        assertEquals("Tonho · nível 1", main.situacao.text.toString())
        assertEquals("Tonho", main.previa.palco.estado?.nome)
    }

    @Test fun codigoErradoOuVazio() {
        main.campoServidor.setText(servidor.endereco)
        // With a server address but no code the form asks for the code; a wrong code reaches the
        // stub server and gets its not-found message.
        main.botaoLigar.performClick()
        naTela("Escreva o código")
        main.campoCodigo.setText("ERRADO")
        main.botaoLigar.performClick()
        naTela("Código não encontrado.")
        // Sem servidor nenhum no endereço: a frase de sempre, não a da rede.
        main.campoServidor.setText("http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        // The port came from a ServerSocket that was closed right away, so nothing listens there.
        main.botaoLigar.performClick()
        naTela("Sem conexão com a vila.")
        assertFalse(Guardado.ligado(main))
    }

    @Test fun entraComEmailESenhaEBloqueiaDepoisDeErrarMuito() {
        main.campoServidor.setText(servidor.endereco)
        main.campoEmail.setText("dono@vila.test")
        main.botaoEntrar.performClick()
        naTela("Escreva o e-mail e a senha.")
        // Five wrong passwords each get the error; the notice is cleared between tries so every
        // naTela sees a fresh message, and the sixth try is refused even with the right password.
        for (i in 1..5) {
            main.campoSenha.setText("errada$i")
            main.botaoEntrar.performClick()
            naTela("E-mail ou senha errados.")
            main.aviso.limpar()
        }
        main.campoSenha.setText("senha123")
        main.botaoEntrar.performClick()
        naTela("Muitas tentativas")
        assertFalse(Guardado.ligado(main))
        // A fresh ServidorDaVila accepts the same password, so the lockout belongs to the first
        // server, not to the phone.
        val outra = ServidorDaVila()
        try {
            main.campoServidor.setText(outra.endereco)
            main.campoSenha.setText("senha123")
            main.botaoEntrar.performClick()
            esperar { Vila.estado?.nome == "Tonho" }
            assertTrue(Guardado.ligado(main))
        } finally {
            // Stopped in finally so a failed wait does not leave the extra server running.
            outra.parar()
        }
    }

    @Test fun desligarVoltaOWidgetEAPreviaAoComeco() {
        ligar(main, servidor)
        val (_, widget) = widgetNaTela(main)
        assertTrue(textos(widget).contains("Tonho"))
        main.botaoDesligar.performClick()
        // Unlinking falls back to the built-in heroi_viajante art, and the widget goes back to the
        // generic Companheiro label.
        esperar { !Guardado.ligado(main) && Vila.arte?.pasta == "heroi_viajante" }
        esperar { textos(widget).contains("Companheiro") }
        assertEquals("heroi_viajante", main.previa.palco.arte.pasta)
        assertEquals(View.VISIBLE, (main.campoCodigo.parent as View).visibility)
        assertEquals(Estado.demo(), main.previa.palco.estado)
    }
}
