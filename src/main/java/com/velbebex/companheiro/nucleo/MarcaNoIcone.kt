package com.velbebex.companheiro.nucleo

/**
 * Uma marquinha (olhos, rachado, tonto, bandeira...) sobre um ícone da tela, de [inicio] até
 * [ate]; a posição acompanha o ícone quando ele se mexe.
 */
data class MarcaNoIcone(
    val nome: String,
    val tipo: String,
    val inicio: Double,
    val ate: Double,
    var x: Double,
    var y: Double,
    var lado: Double,
) {
    /** De 0 a 1: aparece a partir de [inicio] e some antes de [ate], numa rampa de 0,15 s. */
    fun alfa(agora: Double) = minOf((agora - inicio) / 0.15, (ate - agora) / 0.15).coerceIn(0.0, 1.0)
}
