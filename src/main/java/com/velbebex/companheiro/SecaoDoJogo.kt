package com.velbebex.companheiro

import android.widget.LinearLayout

/** Os arquivos do jogo, o jogo e os controles na tela principal. */
class SecaoDoJogo(private val main: MainActivity, pai: LinearLayout) {
    fun atualizar() {}
}
