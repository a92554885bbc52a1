/*
 * Holds one creature on the field: fixed position, type and birth time, plus mutable life, blink
 * and death times, with the type tested by the flags below.
 */
package com.velbebex.companheiro.nucleo

/** Um bichinho em campo. */
data class Bicho(
    val nome: String,
    val x: Double, val peY: Double,
    val nasceu: Double,
    var vida: Int = 3,
    var piscaAte: Double = 0.0,
    var morreu: Double = -1.0,
    val tipo: String = "bicho", // "bicho" | "app" | "real" | "icone"
    val cor: Int = 0,
    val chefe: Boolean = false,
    val rotulo: String = "",
    var vidaPct: Double = 100.0,
    var vidaDoJogo: Double = 100.0,
    val meioY: Double = 0.0,
    val lado: Double = 0.0,
) {
    /**
     * Each flag compares tipo exactly, so the default "bicho" leaves all three false.
     */
    val ehApp get() = tipo == "app"
    val real get() = tipo == "real"
    val ehIcone get() = tipo == "icone"

}
