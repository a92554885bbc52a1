/*
 * Holds a line of speech with an action, defaulting to "acenar".
 */
package com.velbebex.companheiro.nucleo

data class Fala(
    val texto: String,
    val acao: String = "acenar",
    val app: String = "",
    val tipo: String = "",
)
