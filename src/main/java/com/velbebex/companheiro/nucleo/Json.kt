/*
 * Reads and writes JSON without Android. Json.objeto runs a recursive-descent Leitor whose cursor
 * i starts at a value's first character and ends just past it, and it accepts only a single object
 * followed by whitespace. Json.escrever walks maps, iterables and arrays recursively into one
 * StringBuilder. The extension functions at the end pull typed fields out of parsed maps, giving
 * defaults instead of failing.
 */
package com.velbebex.companheiro.nucleo

/**
 * JSON à mão, sem Android: objetos viram Map, listas viram List, números viram
 * Long ou Double (ambos Number), e ainda String, Boolean e null.
 */
object Json {

    /** Lê um objeto JSON; texto malformado ou que não seja objeto lança IllegalArgumentException. */
    fun objeto(texto: String): Map<String, Any?> {
        val leitor = Leitor(texto)
        val valor = leitor.valor()
        leitor.espacos()
        // Anything after the first value fails here; for example, "{} x" fails at the x.
        if (leitor.i != texto.length) leitor.falha("sobra texto")
        // Keys are Strings because Leitor.objeto builds only String-keyed maps; a top-level list
        // or number gives null from the cast.
        @Suppress("UNCHECKED_CAST")
        return valor as? Map<String, Any?> ?: throw IllegalArgumentException("não é um objeto JSON")
    }

    /** Escreve mapas, listas, textos, números, lógicos e null como JSON. */
    fun escrever(valor: Any?): String = StringBuilder().also { escrever(valor, it) }.toString()

    private fun escrever(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is String -> aspas(v, sb)
            is Boolean -> sb.append(v)
            is Double, is Float -> {
                val d = v.toDouble()
                // JSON has no NaN or infinity, so they are written as null. Whole values below
                // 1e15 drop the fraction: 3.0 becomes 3 and 2.5 stays 2.5.
                if (d.isNaN() || d.isInfinite()) sb.append("null")
                else if (d == Math.floor(d) && Math.abs(d) < 1e15) sb.append(d.toLong()) else sb.append(d)
            }
            is Number -> sb.append(v.toLong())
            is Map<*, *> -> {
                sb.append('{')
                var primeiro = true
                for ((k, x) in v) {
                    if (!primeiro) sb.append(',')
                    primeiro = false
                    // Keys go through toString, so a key of 1 is written as "1".
                    aspas(k.toString(), sb)
                    sb.append(':')
                    escrever(x, sb)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); escrever(x, sb) }
                sb.append(']')
            }
            is Array<*> -> escrever(v.asList(), sb)
            else -> aspas(v.toString(), sb)
        }
    }

    private fun aspas(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    private class Leitor(val t: String) {
        /**
         * Index of the next unread character; falha reports it as the position.
         */
        var i = 0

        fun falha(motivo: String): Nothing = throw IllegalArgumentException("JSON inválido na posição $i: $motivo")

        fun espacos() {
            while (i < t.length && t[i] in " \t\r\n") i++
        }

        fun valor(): Any? {
            espacos()
            if (i >= t.length) falha("fim do texto")
            // The first character picks the reader. Anything unrecognised is tried as a number,
            // which fails for stray characters.
            return when (t[i]) {
                '{' -> objeto()
                '[' -> lista()
                '"' -> texto()
                't' -> palavra("true", true)
                'f' -> palavra("false", false)
                'n' -> palavra("null", null)
                else -> numero()
            }
        }

        private fun palavra(p: String, v: Any?): Any? {
            // Only the letters are checked. "trueX" takes "true", and the caller then fails at the
            // X.
            if (!t.startsWith(p, i)) falha("esperava $p")
            i += p.length
            return v
        }

        private fun objeto(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            espacos()
            // Handles {} right away, so the loop can assume at least one key.
            if (i < t.length && t[i] == '}') { i++; return m }
            // A repeated key overwrites the earlier value, and the LinkedHashMap keeps the first
            // position of that key.
            do {
                espacos()
                if (i >= t.length || t[i] != '"') falha("esperava chave")
                val k = texto()
                espacos()
                if (i >= t.length || t[i] != ':') falha("esperava ':'")
                i++
                m[k] = valor()
            } while (maisUm('}', "objeto"))
            return m
        }

        private fun lista(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            espacos()
            if (i < t.length && t[i] == ']') { i++; return l }
            // A trailing comma such as [1,] fails: after the comma, valor meets ']' and numero
            // rejects it.
            do l.add(valor()) while (maisUm(']', "lista"))
            return l
        }

        /** Depois de um item do [oQue]: true na vírgula, false no [fecha]; outra coisa é erro. */
        private fun maisUm(fecha: Char, oQue: String): Boolean {
            espacos()
            if (i >= t.length) falha("$oQue sem fim")
            // The character is consumed for ',' or the closing one. Otherwise i steps back so the
            // error points at the offending character.
            return when (t[i++]) {
                ',' -> true
                fecha -> false
                else -> { i--; falha("esperava ',' ou '$fecha'") }
            }
        }

        private fun texto(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= t.length) falha("texto sem fim")
                val c = t[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= t.length) falha("escape sem fim")
                        when (val e = t[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                if (i + 4 > t.length) falha("\\u curto")
                                // Exactly four hex digits form one char. A surrogate pair arrives
                                // as two escapes, and each is appended in turn.
                                sb.append(t.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: falha("\\u inválido"))
                                i += 4
                            }
                            else -> falha("escape inválido")
                        }
                    }
                    // Raw control characters inside a string are rejected; they must be escaped.
                    c < ' ' -> falha("caractere de controle no texto")
                    else -> sb.append(c)
                }
            }
        }

        private fun numero(): Number {
            // Example: "12" gives a Long, "-1.5e3" gives a Double, and a whole number too big for
            // Long falls back to Double.
            val m = NUMERO.matchAt(t, i) ?: falha("valor inválido")
            i += m.value.length
            val s = m.value
            return if (s.any { it == '.' || it == 'e' || it == 'E' }) s.toDouble()
            else s.toLongOrNull() ?: s.toDouble()
        }

        companion object {
            /**
             * No leading zeros: in "01" only the "0" matches, and the "1" that is left over then
             * fails.
             */
            val NUMERO = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
        }
    }
}

/** O texto em [k]; [padrao] se faltar ou não for texto. */
fun Map<*, *>.texto(k: String, padrao: String = ""): String = this[k] as? String ?: padrao

/** O número em [k] como Int; [padrao] se faltar ou não for número. */
fun Map<*, *>.inteiro(k: String, padrao: Int = 0): Int = (this[k] as? Number)?.toInt() ?: padrao

/** true só quando [k] é o lógico true. */
fun Map<*, *>.logico(k: String): Boolean = this[k] == true

/** O objeto em [k], ou null. */
@Suppress("UNCHECKED_CAST")
fun Map<*, *>.objeto(k: String): Map<String, Any?>? = this[k] as? Map<String, Any?>

/** A lista em [k]; vazia se faltar. */
fun Map<*, *>.lista(k: String): List<Any?> = this[k] as? List<Any?> ?: emptyList()
