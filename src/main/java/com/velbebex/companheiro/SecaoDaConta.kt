package com.velbebex.companheiro

import android.widget.LinearLayout

/** A conta do jogo na tela principal. */
class SecaoDaConta(private val main: MainActivity, pai: LinearLayout) {
    fun atualizar() {}
}
