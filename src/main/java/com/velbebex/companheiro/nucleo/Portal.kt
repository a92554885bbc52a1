package com.velbebex.companheiro.nucleo

import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Um portal do 47 na posição [x], com o pé em [peY]. Abre no instante [abriu]
 * e fecha no instante [fecha]; [abertura] diz quanto está aberto, de 0 a 1,
 * subindo e descendo numa rampa de 0,35.
 */
data class Portal(val x: Double, val peY: Double, val abriu: Double, var fecha: Double = Double.MAX_VALUE) {
    /**
     * With abriu = 10 it reads 0.5 at 10.175 and 1 from 10.35 until 0.35 before fecha. If fecha −
     * abriu is under 0.7, it peaks below 1: with 0.5 apart the peak is about 0.71.
     */
    fun abertura(agora: Double) =
        min((agora - abriu) / 0.35, (fecha - agora) / 0.35).coerceIn(0.0, 1.0)
}
