/*
 * Builds the game-account section into the parent layout and runs it. Each button reads its fields
 * through valores, which shows an error and stops on any empty field. It then hands a ContaDoJogo
 * call to pedir, which reports the result in the Aviso and calls atualizar. atualizar asks for the
 * session again, and mostrar switches between the logged-out and logged-in views. Classes are
 * fetched per server into tappable cards, and the tapped class is what account and hero creation
 * send. The counter vez and the fields sessaoDe and classesDe drop replies that arrive late or
 * belong to a server no longer in use.
 */
package com.velbebex.companheiro

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velbebex.companheiro.ContaDoJogo.Classe
import com.velbebex.companheiro.ContaDoJogo.Sessao
import com.velbebex.companheiro.ContaDoJogo.Vinculo

/**
 * A conta do jogo na tela principal: a sessão, entrar (e-mail e senha ou código), sair,
 * recuperar e trocar a senha, criar a conta ou um herói de teste, o @ ligado e o dono de um @.
 * Fora da conta aparece o bloco de entrar; dentro, o de sair, da senha e do @.
 */
class SecaoDaConta(private val main: MainActivity, pai: LinearLayout) {

    /**
     * Every view field is created once in init and keeps that instance; the setter is private, so
     * only this class can rebind it.
     */
    lateinit var textoSessao: TextView private set
    /** Guarda só a linha do [Aviso] da seção. */
    lateinit var caixaDoAviso: LinearLayout private set
    lateinit var blocoFora: LinearLayout private set
    lateinit var blocoDentro: LinearLayout private set
    lateinit var campoEmail: EditText private set
    lateinit var campoSenha: EditText private set
    lateinit var botaoEntrar: View private set
    lateinit var botaoRecuperar: View private set
    lateinit var campoCodigo: EditText private set
    lateinit var botaoCodigo: View private set
    lateinit var botaoSair: View private set
    lateinit var campoAtual: EditText private set
    lateinit var campoNova: EditText private set
    lateinit var botaoTrocar: View private set
    lateinit var textoVinculo: TextView private set
    lateinit var botaoVinculo: View private set
    lateinit var botaoNovoCodigo: View private set
    lateinit var campoNome: EditText private set
    /** Um cartão por classe (a imagem do modelo e o texto); tocar escolhe. */
    lateinit var listaDeClasses: LinearLayout private set
    lateinit var termos: CheckBox private set
    lateinit var botaoCriar: View private set
    lateinit var botaoHeroi: View private set
    lateinit var campoArroba: EditText private set
    lateinit var botaoDono: View private set
    lateinit var textoDono: TextView private set

    /**
     * One notice serves every request of the section for waiting, success and error texts, drawn
     * inside caixaDoAviso.
     */
    private val aviso: Aviso
    /**
     * Holds the classes in the same order as the cards in listaDeClasses, which mostrarEscolha
     * relies on to match an index to a card.
     */
    private var classes: List<Classe> = emptyList()
    private var escolhida: Classe? = null
    private var classesDe: String? = null // o servidor de onde as classes vieram (ou vêm)
    /**
     * Example: two quick calls to atualizar give esta 1 and then 2. When reply 1 arrives after the
     * second call, vez is already 2, so reply 1 is ignored.
     */
    private var vez = 0 // só a resposta da última consulta da sessão vale
    private var sessaoDe: String? = null // o servidor da última consulta da sessão

    init {
        main.titulo(pai, "Conta do jogo")
        textoSessao = main.texto(pai, "Fora da conta do jogo.", 15f)
        // The notice has its own box so it sits right under the session text, above both blocks.
        caixaDoAviso = LinearLayout(main).apply { orientation = LinearLayout.VERTICAL }
        pai.addView(caixaDoAviso)
        aviso = Aviso(caixaDoAviso)

        // The logged-out controls share one container so mostrar can hide or show them together.
        blocoFora = bloco(pai)
        campoEmail = main.campo(blocoFora, "E-mail do jogo", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        campoSenha = main.campo(blocoFora, "Senha do jogo", SENHA)
        main.linha(blocoFora).let {
            botaoEntrar = main.botao(it, "Entrar", "chave") { entrar() }
            // afastar casts the layout params to LinearLayout's, so it has to run after the button
            // is already inside the row.
            botaoRecuperar = main.botao(it, "Esqueci", "interrogacao") { recuperar() }.apply { afastar() }
        }
        campoCodigo = main.campo(blocoFora, "Código da conta")
        botaoCodigo = main.botao(blocoFora, "Entrar com código", "controle") { entrarComCodigo() }

        blocoDentro = bloco(pai)
        botaoSair = main.botao(blocoDentro, "Sair da conta", "sair") { sair() }
        campoAtual = main.campo(blocoDentro, "Senha atual", SENHA)
        campoNova = main.campo(blocoDentro, "Senha nova", SENHA)
        botaoTrocar = main.botao(blocoDentro, "Trocar a senha", "cadeado") { trocarSenha() }
        textoVinculo = main.texto(blocoDentro, "", 13f, CoresDaTela.FRACO)
        main.linha(blocoDentro).let {
            botaoVinculo = main.botao(it, "Ver o @", "arroba") { verVinculo() }
            botaoNovoCodigo = main.botao(it, "Novo código", "mais") { novoCodigo() }.apply { afastar() }
        }

        // The name and class stay outside both blocks because criarConta, used while logged out,
        // and criarHeroi, used while logged in, both read them.
        main.texto(pai, "Personagem: nome e classe", 13f, CoresDaTela.FRACO)
        campoNome = main.campo(pai, "Nome do personagem", InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        listaDeClasses = bloco(pai)
        termos = CheckBox(main).apply {
            text = "Aceito os termos do jogo"
            setTextColor(Color.WHITE)
            pai.addView(this)
        }
        botaoCriar = main.botao(pai, "Criar conta", "estrela") { criarConta() }
        botaoHeroi = main.botao(pai, "Criar herói de teste", "personagem") { criarHeroi() }

        campoArroba = main.campo(pai, "Um @ da vila")
        botaoDono = main.botao(pai, "De quem é o @?", "olho") { donoDoNome() }
        textoDono = main.texto(pai, "", 13f, CoresDaTela.FRACO)
        // Lays out the section once before any session reply has arrived.
        mostrar(Sessao(false))
    }

    /** Consulta a sessão (e as classes, se ainda não vieram deste servidor). */
    fun atualizar() {
        val s = Guardado.servidor(main)
        val esta = ++vez
        // The notice is cleared only when the server changed. pedir sets a success message and
        // then calls atualizar, so clearing it on every call would erase that message at once.
        if (sessaoDe != s) aviso.limpar() // o aviso era de outro servidor
        sessaoDe = s
        main.emSegundoPlano({ ContaDoJogo.sessao(s) }) { r ->
            if (esta == vez) r.onSuccess { mostrar(it) }.onFailure { aviso.erro(main.mensagemDe(it)) }
        }
        // Classes are requested only when the server differs from the one they came from or are
        // still coming from, so a load in progress is not started twice.
        if (classesDe != s) carregarClasses(s)
    }

    private fun mostrar(s: Sessao) {
        // Example while logged in: "nome · nível 3 · 120 moedas".
        textoSessao.text = if (s.logado) "${s.nome} · nível ${s.nivel} · ${s.moedas} moedas" else "Fora da conta do jogo."
        // termos and botaoCriar follow the logged-out block, and botaoHeroi follows the logged-in
        // one. The name field and the class list stay visible in both states.
        for ((v, ver) in listOf(blocoFora to !s.logado, termos to !s.logado, botaoCriar to !s.logado,
            blocoDentro to s.logado, botaoHeroi to s.logado)) v.visibility = if (ver) View.VISIBLE else View.GONE
    }

    // ── Pedidos ─────────────────────────────────────────────────────────────

    /** Roda [pedido] fora da thread principal: o certo vai para [pronto], o erro para o aviso; depois, a sessão. */
    private fun <T> pedir(espera: String, pedido: (String) -> T, pronto: (T) -> Unit) {
        // The server is read once when the request starts, and both the request and the following
        // atualizar use whatever is stored at that moment.
        val s = Guardado.servidor(main)
        aviso.info(espera)
        main.emSegundoPlano({ pedido(s) }) { r ->
            r.onSuccess(pronto).onFailure { aviso.erro(main.mensagemDe(it)) }
            // Runs after success and after failure alike, so the session text follows the server's
            // current state, for example right after sair.
            atualizar()
        }
    }

    /** Os textos dos [campos] (senhas sem aparar); um vazio mostra [falta] e dá null: nada é pedido. */
    private fun valores(falta: String, vararg campos: EditText): List<String>? {
        // Password fields keep their text exactly as typed. Other fields are trimmed, so a field
        // with only spaces counts as empty.
        val v = campos.map { c ->
            c.text.toString().let { if (c.inputType and InputType.TYPE_MASK_VARIATION == SENHA) it else it.trim() }
        }
        // Returns the values in the order of campos, which the callers destructure positionally.
        return if (v.any { it.isEmpty() }) null.also { aviso.erro(falta) } else v
    }

    private fun entrou(usado: EditText) {
        // Only the secret field that was just used is cleared; the e-mail stays.
        usado.setText("")
        aviso.ok("Você entrou na conta do jogo.")
    }

    private fun entrar() {
        // A null from valores ends here, with the error already shown and nothing sent.
        val (email, senha) = valores("Escreva o e-mail e a senha.", campoEmail, campoSenha) ?: return
        pedir("Entrando…", { ContaDoJogo.entrar(it, email, senha) }) { entrou(campoSenha) }
    }

    private fun entrarComCodigo() {
        val (codigo) = valores("Escreva o código da conta.", campoCodigo) ?: return
        pedir("Entrando…", { ContaDoJogo.entrarComCodigo(it, codigo) }) { entrou(campoCodigo) }
    }

    private fun sair() = pedir("Saindo…", { ContaDoJogo.sair(it) }) {
        // The @ text described the account that was just left, so it is cleared.
        textoVinculo.text = ""
        aviso.ok("Você saiu da conta do jogo.")
    }

    private fun recuperar() {
        val (email) = valores("Escreva o e-mail da conta.", campoEmail) ?: return
        pedir("Pedindo…", { ContaDoJogo.recuperarSenha(it, email) }) {
            // The same text is shown whether or not the account exists.
            aviso.ok("Se a conta existir, o e-mail para trocar a senha já foi.")
        }
    }

    private fun trocarSenha() {
        val (atual, nova) = valores("Escreva a senha atual e a nova.", campoAtual, campoNova) ?: return
        pedir("Trocando…", { ContaDoJogo.trocarSenha(it, atual, nova) }) {
            campoAtual.setText("")
            campoNova.setText("")
            aviso.ok("Senha trocada.")
        }
    }

    private fun criarConta() {
        // Checks run in a fixed order: fields first, then the class, then the terms. Only the
        // first failing check shows its message.
        val (email, senha, nome) = valores("Escreva o e-mail, a senha e o nome.", campoEmail, campoSenha, campoNome) ?: return
        val classe = escolhida ?: return aviso.erro("Escolha uma classe.")
        if (!termos.isChecked) return aviso.erro("Aceite os termos para criar a conta.")
        pedir("Criando a conta…", { ContaDoJogo.criarConta(it, email, senha, nome, null, classe.id, true) }) { v ->
            campoSenha.setText("")
            // The reply may be null; only a non-null @ link replaces the shown text.
            if (v != null) textoVinculo.text = textoDo(v)
            aviso.ok("Conta criada! Você já está nela.")
        }
    }

    private fun criarHeroi() {
        // A test hero needs only the name and a class; the e-mail and password are not read.
        val (nome) = valores("Escreva o nome do herói.", campoNome) ?: return
        val classe = escolhida ?: return aviso.erro("Escolha uma classe.")
        pedir("Criando o herói…", { ContaDoJogo.criarHeroiDeTeste(it, nome, null, classe.id) }) {
            aviso.ok("Herói de teste criado: $nome, ${classe.nome}.")
        }
    }

    private fun verVinculo() = pedir("Vendo o @…", { ContaDoJogo.vinculo(it) }) {
        textoVinculo.text = textoDo(it)
        // The answer is shown in textoVinculo, so the waiting notice is simply removed.
        aviso.limpar()
    }

    private fun novoCodigo() = pedir("Gerando o código…", { ContaDoJogo.gerarCodigoDoVinculo(it) }) {
        textoVinculo.text = textoDo(it)
        aviso.ok("Código novo gerado.")
    }

    private fun donoDoNome() {
        val (nome) = valores("Escreva o @.", campoArroba) ?: return
        // A null reply means nobody has that @. Otherwise the text adds "(provado)" when d.prova
        // is true.
        pedir("Procurando…", { ContaDoJogo.moradorDoNome(it, nome) }) { d ->
            textoDono.text = if (d == null) "Ninguém da vila tem $nome."
                else "${d.handle} é do morador ${d.morador}" + if (d.prova) " (provado)." else "."
            aviso.limpar()
        }
    }

    /**
     * Example: ligado, with codigo "123" and an empty ateDoCodigo, gives "@ ligado: <handle> no
     * <rede>\nCódigo 123". Empty personagem, codigo and erro each add nothing.
     */
    private fun textoDo(v: Vinculo): String = buildString {
        append(if (v.ligado) "@ ligado: ${v.handle} no ${v.nomeDaRede}" else "Nenhum @ ligado")
        if (v.personagem.isNotEmpty()) append(" · personagem ${v.personagem}")
        if (v.codigo.isNotEmpty()) append("\nCódigo ${v.codigo}" + v.ateDoCodigo.let { if (it.isEmpty()) "" else ", vale até $it" })
        if (v.erro.isNotEmpty()) append("\n${v.erro}")
    }

    // ── Classes ─────────────────────────────────────────────────────────────

    private fun carregarClasses(s: String) {
        // Set before the request so a second atualizar does not start another load. A failure
        // resets it to null, so the next atualizar tries again.
        classesDe = s
        main.emSegundoPlano({ ContaDoJogo.classes(s) }) { r ->
            if (classesDe == s) r.onSuccess { mostrarClasses(s, it) }.onFailure { classesDe = null }
        }
    }

    private fun mostrarClasses(s: String, lista: List<Classe>) {
        classes = lista
        // A new list discards the earlier choice, so creation asks for a class again.
        escolhida = null
        listaDeClasses.removeAllViews()
        for (c in lista) {
            val cartao = main.linha(listaDeClasses)
            cartao.setPadding(main.dp(6), main.dp(6), main.dp(6), main.dp(6))
            val imagem = ImageView(main)
            cartao.addView(imagem, LinearLayout.LayoutParams(main.dp(48), main.dp(64)))
            main.texto(cartao, descricao(c), 12f).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f; leftMargin = main.dp(8) }
            }
            cartao.setOnClickListener { escolhida = c; mostrarEscolha() }
            // Each card's picture loads in the background; if it fails, the image stays empty.
            // Bitmap filtering is turned off so the scaled model keeps hard pixel edges.
            c.modeloPasta?.let { pasta ->
                main.emSegundoPlano({ ContaDoJogo.modelo(s, pasta) }) { r ->
                    r.getOrNull()?.let { b ->
                        imagem.setImageDrawable(BitmapDrawable(main.resources, b).apply { paint.isFilterBitmap = false })
                    }
                }
            }
        }
        // Clears every border, since escolhida was just reset.
        mostrarEscolha()
    }

    /**
     * Example layout: "nome · papel", the description, the weapons joined by commas, the
     * attributes as "rótulo nota" joined by " · ", then one line per skill.
     */
    private fun descricao(c: Classe): String = "${c.nome} · ${c.papel}\n${c.descricao}" +
        "\nArmas: ${c.armas.joinToString(", ")}" +
        "\n" + c.atributos.joinToString(" · ") { (rotulo, nota) -> "$rotulo $nota" } +
        c.habilidades.joinToString("") { "\n${it.nome} (${it.tag}): ${it.descricao}" }

    /** A classe escolhida ganha uma borda na cor dela. */
    private fun mostrarEscolha() {
        // Child i is class i because mostrarClasses adds exactly one card per class, in order.
        classes.forEachIndexed { i, c ->
            listaDeClasses.getChildAt(i).background = if (c != escolhida) null else GradientDrawable().apply {
                setStroke(main.dp(2), c.cor)
                cornerRadius = main.dp(6).toFloat()
            }
        }
    }

    private fun bloco(pai: LinearLayout) = LinearLayout(main).apply {
        orientation = LinearLayout.VERTICAL
        pai.addView(this)
    }

    private fun View.afastar() {
        (layoutParams as LinearLayout.LayoutParams).leftMargin = main.dp(8)
    }

    private companion object {
        /**
         * Compared with the masked variation bits of each field's inputType in valores.
         */
        const val SENHA = InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
