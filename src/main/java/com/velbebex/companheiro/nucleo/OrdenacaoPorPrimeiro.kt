package com.velbebex.companheiro.nucleo

/**
 * Ordena Pairs pelo 1º elemento (um Double).
 */
class OrdenacaoPorPrimeiro<T> : Comparator<Any> {
    /**
     * Throws ClassCastException unless both are Pairs whose first is a Double.
     */
    override fun compare(a: Any, b: Any): Int {
        val pa = a as Pair<*, *>
        val pb = b as Pair<*, *>
        return compareValues(pa.first as Double, pb.first as Double)
    }
}
