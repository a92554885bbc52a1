package com.velbebex.companheiro

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/** Os arquivos do jogo, o jogo e os controles na tela principal. */
class SecaoDoJogo(private val main: MainActivity, pai: LinearLayout) {

    lateinit var botaoBaixar: TextView
        private set
    lateinit var botaoCancelar: TextView
        private set
    lateinit var botaoApagar: TextView
        private set
    lateinit var botaoJogar: TextView
        private set
    lateinit var botaoControles: TextView
        private set
    /** O andamento do download, atualizado enquanto os arquivos chegam. */
    lateinit var progresso: TextView
        private set
    private val aviso: Aviso

    /** Lido por [ArquivosDoJogo.baixar] (em outra thread) entre um pedaço e outro. */
    @Volatile private var cancelar = false
    private var baixando = false

    init {
        main.titulo(pai, "Jogo da vila")
        main.texto(pai, "Baixe o jogo para ele abrir daqui, sem esperar a rede.", 13f, CoresDaTela.FRACO)
        botaoBaixar = main.botao(pai, "Baixar o jogo", "mais") { baixar() }
        botaoCancelar = main.botao(pai, "Cancelar", "sair") { cancelar = true }
        progresso = main.texto(pai, "", 13f, CoresDaTela.FRACO)
        aviso = Aviso(pai)
        botaoApagar = main.botao(pai, "Apagar o jogo", "lixeira") { apagar() }
        botaoJogar = main.botao(pai, "Jogar", "play") { main.startActivity(Intent(main, TelaDoJogo::class.java)) }
        botaoControles = main.botao(pai, "Controles", "controle") {
            main.startActivity(Intent(main, TelaDosControles::class.java))
        }
    }

    private fun arquivos() = ArquivosDoJogo(TelaDoJogo.pasta(main), Guardado.servidor(main))

    /** Mostra o que está guardado e o que dá para fazer agora. */
    fun atualizar() {
        val bytes = arquivos().bytesGuardados()
        botaoApagar.text = "Apagar o jogo (${tamanho(bytes)})"
        botaoApagar.visibility = if (bytes > 0 && !baixando) View.VISIBLE else View.GONE
        botaoCancelar.visibility = if (baixando) View.VISIBLE else View.GONE
        botaoBaixar.isEnabled = !baixando
        progresso.visibility = if (progresso.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Pede a lista (com a sessão da conta do jogo) e, na volta, baixa o que falta. */
    private fun baixar() {
        if (baixando) return
        val servidor = Guardado.servidor(main)
        // O cookie da sessão vale no caminho /rpg; é o que a lista de arquivos pede.
        val cookies = CookieManager.getInstance().getCookie("$servidor/rpg/")
        if (cookies.isNullOrEmpty()) return aviso.erro("Entre na conta do jogo (acima) para baixar o jogo.")
        val arquivos = arquivos()
        cancelar = false
        mudar(true, "Pedindo a lista de arquivos…")
        // O que falta também se conta fora da thread principal: um arquivo guardado por item da lista.
        main.emSegundoPlano({ arquivos.pedirLista(cookies).let { it to arquivos.faltando(it).size } }) { r ->
            val (lista, novos) = r.getOrElse { return@emSegundoPlano terminar(main.mensagemDe(it)) }
            if (!lista.podeJogar && !lista.soAssistir) return@emSegundoPlano terminar("Esta conta ainda não pode jogar.")
            val assistir = if (lista.soAssistir) " Esta conta só pode assistir." else ""
            aviso.info("Baixando $novos arquivo(s)…$assistir")
            main.emSegundoPlano({
                arquivos.baixar(lista, cookies, { pronto, total ->
                    val pct = if (total > 0) pronto * 100 / total else 100
                    main.runOnUiThread { progresso.text = "$pct% (${tamanho(pronto)} de ${tamanho(total)})" }
                }, { cancelar })
            }) { b ->
                b.onSuccess {
                    terminar(null)
                    aviso.ok((if (novos == 0) "O jogo já estava em dia." else "Jogo baixado: $novos arquivo(s).") + assistir)
                }.onFailure { terminar(if (it.message == "cancelado") "Download cancelado." else main.mensagemDe(it)) }
            }
        }
    }

    private fun mudar(ligado: Boolean, t: String) {
        baixando = ligado
        if (ligado) { progresso.text = ""; aviso.info(t) }
        atualizar()
    }

    /** Fim do download; [erro] nulo quando deu certo. */
    private fun terminar(erro: String?) {
        mudar(false, "")
        if (erro != null) aviso.erro(erro)
    }

    private fun apagar() {
        if (baixando) return
        arquivos().apagarTudo()
        progresso.text = ""
        aviso.ok("Jogo apagado do celular.")
        atualizar()
    }

    private fun tamanho(b: Long): String =
        if (b < 1_000_000) String.format(Locale("pt", "BR"), "%.1f KB", b / 1000.0)
        else String.format(Locale("pt", "BR"), "%.1f MB", b / 1_000_000.0)
}
