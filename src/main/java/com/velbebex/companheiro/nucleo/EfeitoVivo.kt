/*
 * Moves an effect in a straight line from (x0, y0) to (x1, y1); x and y scale the gap by
 * progresso, which is the elapsed time over duracao clamped to 0..1.
 */
package com.velbebex.companheiro.nucleo

/**
 * Um efeito que interpola entre posições ao longo do tempo.
 */
data class EfeitoVivo(
    val tipo: String,
    val chave: String = "",
    val x0: Double, val y0: Double,
    val x1: Double = x0, val y1: Double = y0,
    val inicio: Double, val duracao: Double,
    val escala: Double = 1.0,
    val texto: String = "",
    val cor: Int = 0xFFFFFF,
    val angulo: Double = 0.0,
) {
    /**
     * Example: inicio 2, duracao 4, agora 3 gives 0.25.
     */
    fun progresso(agora: Double) = ((agora - inicio) / duracao).coerceIn(0.0, 1.0)
    fun x(agora: Double) = x0 + (x1 - x0) * progresso(agora)
    fun y(agora: Double) = y0 + (y1 - y0) * progresso(agora)
    fun ativo(agora: Double) = agora >= inicio && agora < inicio + duracao
}
