/*
 * Tests the game-account section of the main screen against the fake server. They cover signing in
 * by password or by code, signing out, validation and server errors, recovering and changing the
 * password, creating an account with a class, and linking an @ handle to a character. Before each
 * test the phone is linked to the village through ligar, so the section talks to that server. The
 * helper tocar fills fields, clicks, then polls until the notice shows the expected text before
 * checking its colour, so each step waits for the asynchronous answer. The session lives in a
 * WebView cookie, and clearing it stands for a lost session.
 */
package com.velbebex.companheiro

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A conta do jogo na tela principal, contra o servidor de mentira. */
@RunWith(RobolectricTestRunner::class)
class ContaTest : TesteComAVila() {
    private val conta get() = main.conta
    private val tonho = "Tonho · nível 1 · 0 moedas"
    private val fora = "Fora da conta do jogo."

    @Before fun antes() = ligar(main, servidor) // como o jogador: a seção da conta segue o servidor escolhido, sem sair da tela

    /**
     * The notice is the first child of caixaDoAviso.
     */
    private fun aviso() = conta.caixaDoAviso.getChildAt(0) as TextView

    /** Preenche os campos, toca em [botao] e espera o aviso [t] na [cor]. */
    private fun tocar(botao: View, t: String, cor: Int = CoresDaTela.ERRO, vararg campos: Pair<EditText, String>) {
        campos.forEach { (c, v) -> c.setText(v) }
        botao.performClick()
        esperar { aviso().text.toString() == t }
        assertEquals(cor, aviso().currentTextColor)
    }

    private fun sessao(t: String) = esperar { conta.textoSessao.text.toString() == t }

    private fun entrar(senha: String = "senha123") {
        tocar(conta.botaoEntrar, "Você entrou na conta do jogo.", CoresDaTela.VERDE,
            conta.campoEmail to "dono@vila.test", conta.campoSenha to senha)
        sessao(tonho)
    }

    /** O valor do cookie da sessão do jogo que o CookieManager reapresenta ("" se nenhum). */
    private fun cookie() = CookieManager.getInstance().getCookie(servidor.endereco + "/rpg/api/sessao").orEmpty()
        .split(';').map { it.trim() }.firstOrNull { it.startsWith("ponto47_rpg=") }?.substringAfter('=').orEmpty()

    @Test fun entraComSenhaEComCodigoMostraASessaoESai() {
        sessao(fora)
        assertEquals(View.VISIBLE, conta.blocoFora.visibility)
        entrar()
        // A signed-in session has a 32-character cookie value.
        assertEquals(32, cookie().length)
        assertEquals(View.GONE, conta.blocoFora.visibility)
        assertEquals(View.VISIBLE, conta.blocoDentro.visibility)
        // Outra tela com o mesmo cookie mostra a sessão ao aparecer.
        main = abrirTela()
        sessao(tonho)
        tocar(conta.botaoSair, "Você saiu da conta do jogo.", CoresDaTela.VERDE)
        sessao(fora)
        assertEquals("", cookie())
        tocar(conta.botaoCodigo, "Você entrou na conta do jogo.", CoresDaTela.VERDE, conta.campoCodigo to servidor.codigo)
        sessao(tonho)
    }

    @Test fun errosAoEntrar() {
        conta.botaoEntrar.performClick()
        // Empty fields are refused before any request is made, so the message is already there and
        // no wait is needed.
        assertEquals("Escreva o e-mail e a senha.", aviso().text.toString()) // sem pedido: não passou por "Entrando…"
        tocar(conta.botaoCodigo, "Escreva o código da conta.")
        tocar(conta.botaoCodigo, "Código não encontrado.", campos = arrayOf(conta.campoCodigo to "ZZZZZZ"))
        // Five wrong passwords in a row. The sixth try keeps the e-mail from the loop and uses the
        // right password, yet it hits the server's limit on attempts and the section stays signed
        // out.
        repeat(5) {
            tocar(conta.botaoEntrar, "E-mail ou senha errados.",
                campos = arrayOf(conta.campoEmail to "dono@vila.test", conta.campoSenha to "errada$it"))
        }
        tocar(conta.botaoEntrar, "Muitas tentativas. Espere um pouco.", campos = arrayOf(conta.campoSenha to "senha123"))
        sessao(fora)
    }

    @Test fun recuperaETrocaASenha() {
        tocar(conta.botaoRecuperar, "Escreva o e-mail da conta.")
        tocar(conta.botaoRecuperar, "Se a conta existir, o e-mail para trocar a senha já foi.", CoresDaTela.VERDE,
            conta.campoEmail to "dono@vila.test")
        entrar()
        tocar(conta.botaoTrocar, "Escreva a senha atual e a nova.", campos = arrayOf(conta.campoAtual to "senha123"))
        tocar(conta.botaoTrocar, "A senha atual não confere.",
            campos = arrayOf(conta.campoAtual to "outra", conta.campoNova to "nova456"))
        tocar(conta.botaoTrocar, "Senha trocada.", CoresDaTela.VERDE, conta.campoAtual to "senha123", conta.campoNova to "nova456")
        tocar(conta.botaoSair, "Você saiu da conta do jogo.", CoresDaTela.VERDE)
        sessao(fora)
        entrar("nova456")
        // A sessão some (cookie perdido): trocar a senha dá 401 e a seção volta para fora da conta.
        CookieManager.getInstance().removeAllCookies(null)
        tocar(conta.botaoTrocar, "Entre na conta de novo para trocar a senha.",
            campos = arrayOf(conta.campoAtual to "nova456", conta.campoNova to "nova789"))
        sessao(fora)
    }

    @Test fun criaContaComClasseEHeroiDeTeste() {
        // The server sends three classes. The test waits for all of them before reading index 1,
        // the archer.
        esperar { conta.listaDeClasses.childCount == 3 }
        sessao(fora)
        assertEquals(View.GONE, aviso().visibility) // nenhum erro da consulta feita antes de ligar
        val arqueira = conta.listaDeClasses.getChildAt(1) as ViewGroup
        val texto = (arqueira.getChildAt(1) as TextView).text.toString()
        assertTrue(texto, texto.startsWith("Arqueira · Ataque de longe\n") && "Armas: arco" in texto)
        assertTrue(texto, "Vida " in texto && "Chuva de flechas (suprema): Cobre uma área inteira." in texto)
        // The class picture arrives later than the text.
        esperar { (arqueira.getChildAt(0) as ImageView).drawable != null }

        // Fields stay filled between tries, so each try supplies one more item until only the
        // class and then the terms are missing.
        tocar(conta.botaoCriar, "Escreva o e-mail, a senha e o nome.", campos = arrayOf(conta.campoEmail to "nova@vila.test"))
        tocar(conta.botaoCriar, "Escolha uma classe.", campos = arrayOf(conta.campoSenha to "segredo1", conta.campoNome to "Zeca"))
        arqueira.performClick()
        assertNotNull(arqueira.background)
        tocar(conta.botaoCriar, "Aceite os termos para criar a conta.")
        conta.termos.isChecked = true
        // A taken e-mail is refused only after all the checks on the screen pass.
        tocar(conta.botaoCriar, "Esse e-mail já tem conta.", campos = arrayOf(conta.campoEmail to "dono@vila.test"))
        tocar(conta.botaoCriar, "Conta criada! Você já está nela.", CoresDaTela.VERDE,
            conta.campoEmail to "nova@vila.test", conta.campoSenha to "segredo1")
        sessao("Zeca · nível 1 · 0 moedas")
        // The link code must be valid for seven days from today, in dd/MM/yyyy. \w{8} accepts any
        // eight-character code.
        val ate = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        assertTrue(Regex("Nenhum @ ligado · personagem Zeca\nCódigo \\w{8}, vale até $ate").matches(conta.textoVinculo.text))

        // Creating a test hero changes the character shown in the link text once the link is asked
        // for again.
        tocar(conta.botaoHeroi, "Herói de teste criado: Lia, Arqueira.", CoresDaTela.VERDE, conta.campoNome to "Lia")
        conta.botaoVinculo.performClick()
        esperar { conta.textoVinculo.text.startsWith("Nenhum @ ligado · personagem Lia") }
    }

    @Test fun vinculoCodigoNovoEDonoDoArroba() {
        entrar()
        conta.botaoVinculo.performClick()
        // The account already has @tonho linked on Instagram.
        esperar { conta.textoVinculo.text.toString() == "@ ligado: @tonho no Instagram · personagem Tonho" }
        tocar(conta.botaoNovoCodigo, "Código novo gerado.", CoresDaTela.VERDE)
        val ate = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        assertTrue(conta.textoVinculo.text.endsWith(", vale até $ate"))

        tocar(conta.botaoDono, "Escreva o @.")
        // Typed with a capital and an "@", yet the answer names @tonho.
        conta.campoArroba.setText("@Tonho")
        conta.botaoDono.performClick()
        esperar { conta.textoDono.text.toString() == "@tonho é do morador 1 (provado)." }
        conta.campoArroba.setText("@ninguem")
        conta.botaoDono.performClick()
        esperar { conta.textoDono.text.toString() == "Ninguém da vila tem @ninguem." }

        // Sem sessão, o @ dá 401 e a seção volta para fora da conta.
        CookieManager.getInstance().removeAllCookies(null)
        tocar(conta.botaoVinculo, "Entre na sua conta para ligar o @.")
        sessao(fora)
    }
}
