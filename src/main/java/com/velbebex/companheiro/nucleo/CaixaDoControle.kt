package com.velbebex.companheiro.nucleo

/** Caixa de um controle: centro (x, y) e tamanho (w, h), em frações da tela. */
data class CaixaDoControle(val x: Double, val y: Double, val w: Double, val h: Double)
