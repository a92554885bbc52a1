package com.velbebex.companheiro

import android.view.View
import com.velbebex.companheiro.stubs.ServidorDaVila
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ligar o celular à vila pela tela principal: código, e-mail e senha, desligar. */
@RunWith(RobolectricTestRunner::class)
class LigacaoTest {
    private lateinit var servidor: ServidorDaVila
    private lateinit var main: MainActivity

    @Before fun antes() {
        servidor = servidorDeTeste()
        main = abrirTela()
    }

    @After fun depois() = servidor.parar()

    @Test fun ligaComOCodigo() {
        ligar(main, servidor)
        assertTrue(Guardado.ligado(main))
        assertEquals(servidor.endereco, Guardado.servidor(main))
        assertEquals(View.GONE, main.campoCodigo.visibility.let { (main.campoCodigo.parent as View).visibility })
        assertEquals("Tonho · nível 1", main.situacao.text.toString())
    }
}
