package com.velbebex.companheiro.nucleo

/**
 * Um ícone da tela, num dado momento.
 */
data class IconeNaTela(
    val nome: String,
    val pacote: String,
    val x: Double,
    val y: Double,
    val lado: Double,
    val pasta: Boolean = false,
    val tipo: String = "",
) {
    // Bordas de cima e de baixo: o centro ± metade do lado.
    val topo get() = y - lado / 2
    /**
     * With y 100 and lado 40, base is 120 and topo is 80.
     */
    val base get() = y + lado / 2
}
