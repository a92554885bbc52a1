package com.velbebex.companheiro

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velbebex.companheiro.nucleo.ArranjoControles
import com.velbebex.companheiro.nucleo.ItemDoControle

/**
 * O editor dos controles do jogo, em tela cheia como o jogo: em pé ou deitado, mover, mudar o
 * tamanho e voltar ao padrão. Cada mudança é guardada na hora para o jogo ler.
 */
class TelaDosControles : Activity() {

    lateinit var quadro: QuadroDosControles
        private set
    lateinit var botaoEmPe: TextView
        private set
    lateinit var botaoDeitado: TextView
        private set
    lateinit var botaoMaior: TextView
        private set
    lateinit var botaoMenor: TextView
        private set
    lateinit var botaoPadrao: TextView
        private set
    var empe = true
        private set
    /** Os itens mudados de cada orientação; o quadro mexe direto no mapa da sua. */
    private lateinit var arranjo: MutableMap<String, MutableMap<String, ItemDoControle>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        empe = savedInstanceState?.getBoolean("empe")
            ?: (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
        arranjo = ArranjoControles.lerArranjo(Guardado.arranjo(this))
            .mapValuesTo(mutableMapOf()) { it.value.toMutableMap() }
        quadro = QuadroDosControles(this).apply {
            aoMudar = { guardar() }
            aoSelecionar = { mostrar() }
        }
        // Os botões ficam no alto à esquerda, onde o jogo não põe controles.
        val barra = LinearLayout(this)
        fun botao(t: String, acao: () -> Unit) = TextView(this).apply {
            text = t
            setTextColor(Desenho.ESCURO)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            setOnClickListener { acao() }
            barra.addView(this, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(4); topMargin = dp(4) })
        }
        botaoEmPe = botao("Em pé") { virar(true) }
        botaoDeitado = botao("Deitado") { virar(false) }
        botaoMaior = botao("+") { quadro.mudarTamanho(1.15) }
        botaoMenor = botao("−") { quadro.mudarTamanho(1 / 1.15) }
        botaoPadrao = botao("Padrão") { voltarAoPadrao() }
        setContentView(FrameLayout(this).apply {
            addView(quadro, FrameLayout.LayoutParams(-1, -1))
            addView(barra, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        })
        virar(empe)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("empe", empe)
    }

    /** Passa para a orientação pedida (a tela gira junto) e carrega as medidas dela. */
    private fun virar(empe: Boolean) {
        this.empe = empe
        requestedOrientation = if (empe) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        carregar()
    }

    /** As caixas que o jogo mediu nesta orientação, ou as embutidas enquanto ele não mediu. */
    private fun carregar() {
        val o = ArranjoControles.orientacao(empe)
        val doJogo = ArranjoControles.lerPadraoGuardado(Guardado.padraoDoJogo(this, o))
        quadro.carregar(ArranjoControles.padraoEmbutido(empe) + doJogo, arranjo.getOrPut(o) { mutableMapOf() },
            doJogo.isNotEmpty(), empe)
        mostrar()
    }

    private fun voltarAoPadrao() {
        arranjo[ArranjoControles.orientacao(empe)]?.clear()
        guardar()
        carregar()
    }

    private fun guardar() = Guardado.guardarArranjo(this, ArranjoControles.escreverArranjo(arranjo))

    /** A orientação atual em destaque; o tamanho só vale com um controle escolhido. */
    private fun mostrar() {
        for ((b, ativo) in listOf(botaoEmPe to empe, botaoDeitado to !empe, botaoPadrao to true,
                botaoMaior to (quadro.selecionado != null), botaoMenor to (quadro.selecionado != null))) {
            b.background = GradientDrawable().apply {
                setColor(if (ativo) CoresDaTela.AMARELO else Desenho.FRACO)
                cornerRadius = dp(6).toFloat()
            }
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
