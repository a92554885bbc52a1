package com.velbebex.companheiro.nucleo

/** Uma luta que o jogo informa: o bicho, o nome mostrado, se é chefe e a vida (0 a 100). */
data class LutaReal(val bicho: String, val nome: String, val chefe: Boolean, val vida: Int)
