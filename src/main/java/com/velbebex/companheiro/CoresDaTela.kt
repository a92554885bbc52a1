package com.velbebex.companheiro

import android.graphics.Color

/** Cores do texto das telas do app, tiradas da paleta do [Desenho]. */
object CoresDaTela {
    val ERRO = Color.rgb(255, 107, 107)
    val FRACO = Desenho.FRACO
    val VERDE = Desenho.VERDE
    val AMARELO = Desenho.AMARELO
}
