package com.velbebex.companheiro

import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Linha de aviso em texto colorido, acrescentada ao [LinearLayout] pai;
 * fica oculta enquanto não há mensagem.
 */
internal class Aviso(pai: android.widget.LinearLayout) {

    private val label = TextView(pai.context).apply {
        visibility = View.GONE
        setPadding(0, (6 * pai.resources.displayMetrics.density).toInt(), 0, 0)
        setLineSpacing(0f, 1.1f)
    }

    /**
     * The parent's context must be a MainActivity, or the cast throws ClassCastException.
     */
    init {
        // Tamanho do texto pela escalaDoTexto da MainActivity.
        (pai.context as MainActivity).let { main ->
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, main.escalaDoTexto * 13.5f)
        }
        pai.addView(label)
    }

    /** Mensagem de erro, na cor de erro. */
    fun erro(t: String) = mostrar(t, CoresDaTela.ERRO)
    /** Informação neutra, na cor fraca. */
    fun info(t: String) = mostrar(t, CoresDaTela.FRACO)
    /** Confirmação, em verde. */
    fun ok(t: String) = mostrar(t, CoresDaTela.VERDE)
    /**
     * Empty text hides the line entirely rather than leaving blank space.
     */
    fun limpar() = mostrar("", CoresDaTela.FRACO)

    private fun mostrar(t: String, cor: Int) {
        label.text = t
        label.setTextColor(cor)
        label.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
    }
}
