/*
 * Holds the on-screen control layout: which controls exist in each orientation, their built-in
 * default boxes, the fixed geometry of the attack arc, and JSON reading and writing of two
 * formats. The user arrangement stores a position and scale per control, grouped by orientation.
 * The default boxes store x, y, w and h per control. Each reader skips entries with unknown
 * control names or missing numbers, and falls back to an empty result or null when the text is
 * blank or cannot be parsed. Both writers round values to four decimals.
 */
package com.velbebex.companheiro.nucleo

object ArranjoControles {

    /** todos os controles que o arranjo conhece */
    val CONTROLES = listOf("analogico", "golpe", "esquiva", "habilidades", "poderes", "arco", "menu")

    /** nome de cada controle pra mostrar na tela */
    val NOMES = mapOf(
        "analogico" to "Analógico",
        "golpe" to "Golpe",
        "esquiva" to "Esquiva",
        "habilidades" to "Habilidades",
        "poderes" to "Poderes",
        "arco" to "Ataques",
        "menu" to "Menu"
    )

    /** em pé os ataques ficam em botões soltos; deitado eles vão pro arco */
    fun controles(empe: Boolean): List<String> =
        if (empe) listOf("analogico", "golpe", "esquiva", "habilidades", "poderes", "menu")
        else listOf("analogico", "arco", "menu")

    /** chave da orientação (empe ou deitado) */
    fun orientacao(empe: Boolean): String = if (empe) "empe" else "deitado"

    const val LARGURA_DO_ARCO = 352.0
    const val ALTURA_DO_ARCO = 354.0

    /** posição (x, y) e lado de cada botão do arco: o botão central e depois dois anéis */
    val BOTOES_DO_ARCO: List<Triple<Double, Double, Double>> by lazy {
        // The list is built once on first access. The center button comes first, followed by four
        // inner-ring buttons and then four outer-ring buttons, so an index into the list is fixed
        // by the order of the two calls below.
        val gx = 78.0
        val gy = 78.0
        val out = mutableListOf(Triple(gx, gy, 126.0))
        fun adicionar(raio: Double, graus: List<Double>, lado: Double) {
            for (g in graus) {
                val a = Math.toRadians(g)
                // x is mirrored by subtracting the cosine. At 180° and radius 150 this gives
                // (78+150, 78) = (228, 78), and at 90° it gives (78, 228), so each ring sweeps
                // from the right of the center to below it.
                out.add(Triple(gx - Math.cos(a) * raio, gy + Math.sin(a) * raio, lado))
            }
        }
        adicionar(150.0, listOf(180.0, 150.0, 120.0, 90.0), 72.0)
        adicionar(240.0, listOf(175.0, 147.0, 120.0, 93.0), 70.0)
        out
    }

    // caixas (x, y, w, h) padrão de cada controle, por orientação
    fun padraoEmbutido(empe: Boolean): Map<String, CaixaDoControle> = if (empe) mapOf(
        "analogico" to CaixaDoControle(0.168, 0.366, 0.236, 0.109),
        "golpe" to CaixaDoControle(0.889, 0.051, 0.178, 0.082),
        "esquiva" to CaixaDoControle(0.889, 0.131, 0.139, 0.064),
        "habilidades" to CaixaDoControle(0.569, 0.041, 0.428, 0.062),
        "poderes" to CaixaDoControle(0.496, 0.109, 0.575, 0.062),
        "menu" to CaixaDoControle(0.439, 0.235, 0.833, 0.128),
    ) else mapOf(
        "analogico" to CaixaDoControle(0.098, 0.174, 0.133, 0.236),
        "arco" to CaixaDoControle(0.850, 0.268, 0.275, 0.492),
        "menu" to CaixaDoControle(0.833, 0.932, 0.310, 0.092),
    )

    /** prende x/y entre 0 e 1 e a escala entre 0,5 e 2,5 */
    fun limitar(i: ItemDoControle) = ItemDoControle(
        i.x.coerceIn(0.0, 1.0),
        i.y.coerceIn(0.0, 1.0),
        i.escala.coerceIn(ESCALA_MIN, ESCALA_MAX)
    )

    /**
     * Returns a map from orientation to control to item. Only the keys "empe" and "deitado" and
     * names in CONTROLES are read. An entry without a numeric x or y is skipped, and a missing
     * scale defaults to 1.0 before clamping. An orientation left with no valid controls is
     * omitted.
     */
    fun lerArranjo(texto: String?): Map<String, Map<String, ItemDoControle>> {
        if (texto.isNullOrBlank()) return emptyMap()
        val raiz = try {
            Json.objeto(texto)
        } catch (e: IllegalArgumentException) {
            return emptyMap()
        }
        val out = mutableMapOf<String, Map<String, ItemDoControle>>()
        for (orientacao in listOf("empe", "deitado")) {
            val itens = raiz.objeto(orientacao) ?: continue
            val peca = mutableMapOf<String, ItemDoControle>()
            for (controle in CONTROLES) {
                val valor = itens.objeto(controle) ?: continue
                val x = (valor["x"] as? Number)?.toDouble() ?: continue
                val y = (valor["y"] as? Number)?.toDouble() ?: continue
                val escala = (valor["escala"] as? Number)?.toDouble() ?: 1.0
                // Out-of-range values are clamped, not rejected: x=1.3 with escala=3 is stored as
                // x=1.0 and escala=2.5.
                peca[controle] = limitar(ItemDoControle(x, y, escala))
            }
            if (peca.isNotEmpty()) out[orientacao] = peca
        }
        return out
    }

    /**
     * Writes "versao": 1 beside one object per non-empty orientation. Control names are written as
     * given and not checked against CONTROLES. lerArranjo ignores the version key.
     */
    fun escreverArranjo(a: Map<String, Map<String, ItemDoControle>>): String {
        val raiz = mutableMapOf<String, Any>()
        raiz["versao"] = 1
        for ((orientacao, itens) in a) {
            if (itens.isEmpty()) continue
            val peca = mutableMapOf<String, Any>()
            for ((controle, item) in itens) {
                peca[controle] = mapOf("x" to arredondar(item.x), "y" to arredondar(item.y), "escala" to arredondar(item.escala))
            }
            if (peca.isNotEmpty()) raiz[orientacao] = peca
        }
        return Json.escrever(raiz)
    }

    /** lê o padrão do jogo: orientação ("empe"/"deitado") + caixa de cada controle */
    fun lerPadraoDoJogo(texto: String): Pair<String, Map<String, CaixaDoControle>>? {
        fun numero(v: Map<String, Any?>, k: String): Double? = (v[k] as? Number)?.toDouble()

        val raiz = try {
            Json.objeto(texto)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val orientacao = raiz.texto("orientacao")
        // The orientation must be exactly "empe" or "deitado"; anything else, including a missing
        // value, gives null.
        if (orientacao != "empe" && orientacao != "deitado") return null
        val itens = raiz.objeto("itens") ?: return null
        val peca = mutableMapOf<String, CaixaDoControle>()
        for (controle in CONTROLES) {
            val valor = itens.objeto(controle) ?: continue
            val x = numero(valor, "x") ?: continue
            val y = numero(valor, "y") ?: continue
            val w = numero(valor, "w") ?: continue
            val h = numero(valor, "h") ?: continue
            // descarta caixas vazias ou grandes demais
            if (w <= 0 || h <= 0 || w > 1.5 || h > 1.5) continue
            peca[controle] = CaixaDoControle(x, y, w, h)
        }
        // Returns null rather than an empty map when no box survived, so a non-null result always
        // has at least one control.
        if (peca.isEmpty()) return null
        return orientacao to peca
    }

    /**
     * Writes a flat object keyed by control, with no orientation or "itens" wrapper. That is the
     * shape lerPadraoGuardado reads, not lerPadraoDoJogo.
     */
    fun escreverPadrao(itens: Map<String, CaixaDoControle>): String {
        val peca = mutableMapOf<String, Any>()
        for ((controle, box) in itens) {
            peca[controle] = mapOf("x" to arredondar(box.x), "y" to arredondar(box.y), "w" to arredondar(box.w), "h" to arredondar(box.h))
        }
        return Json.escrever(peca)
    }

    /**
     * Unlike lerPadraoDoJogo, this reader applies no size check, so zero, negative or oversized w
     * and h are kept.
     */
    fun lerPadraoGuardado(texto: String?): Map<String, CaixaDoControle> {
        fun numero(v: Map<String, Any?>, k: String): Double? = (v[k] as? Number)?.toDouble()

        if (texto.isNullOrBlank()) return emptyMap()
        val raiz = try {
            Json.objeto(texto)
        } catch (e: IllegalArgumentException) {
            return emptyMap()
        }
        val peca = mutableMapOf<String, CaixaDoControle>()
        for (controle in CONTROLES) {
            val valor = raiz.objeto(controle) ?: continue
            val x = numero(valor, "x") ?: continue
            val y = numero(valor, "y") ?: continue
            val w = numero(valor, "w") ?: continue
            val h = numero(valor, "h") ?: continue
            peca[controle] = CaixaDoControle(x, y, w, h)
        }
        return peca
    }

    /**
     * Rounds to four decimals: 0.123456 becomes 1234.56, then rounds to 1235, giving 0.1235.
     */
    private fun arredondar(v: Double) = Math.round(v * 10000.0) / 10000.0

    /**
     * limitar clamps every scale it sees to this range, both when an arrangement is read and when
     * an item is passed in directly.
     */
    const val ESCALA_MIN = 0.5
    const val ESCALA_MAX = 2.5
}
