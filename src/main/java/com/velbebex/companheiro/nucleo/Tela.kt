package com.velbebex.companheiro.nucleo

/** O que os olhos veem do celular num momento. `Tela()` é "nada visto". */
data class Tela(
    val olhos: Boolean = false,
    val tipo: String = "",
    val pacote: String = "",
    val nome: String = "",
    val telaInicial: Boolean = false,
    val icones: List<IconeNaTela> = emptyList(),
    val musica: Boolean = false,
    /** Topo da janela do teclado na tela; 0 ou menos é teclado fechado. */
    val tecladoTopo: Double = -1.0,
    val deitado: Boolean = false,
    val carregando: Boolean = false,
    val trocasNoMinuto: Int = 0,
    val aberturasHoje: Int = 0,
    val segundosNoApp: Double = 0.0,
)
