package com.velbebex.companheiro.nucleo

/**
 * Posição de um item na tela do lançador, com a escala própria do item.
 */
data class ItemDoControle(
    val x: Double,
    val y: Double,
    val escala: Double = 1.0,
)
