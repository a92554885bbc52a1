package com.velbebex.companheiro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.File
import java.io.InputStream
import java.util.TreeMap

/**
 * Repertório de arte de um personagem — os quadros da animação de cada ação,
 * por direção, carregados das PNGs.
 *
 * Um pacote-de-sprites = uma pasta com PNGs no padrão:
 *   personagem_<pasta>_<acao>_<dir>_<n>.png
 * onde dir ∈ {sul, norte, leste, oeste} (para andar, parado e atacar basta o leste;
 * o oeste que faltar é espelhado automaticamente) e n é o número do quadro.
 *
 * Achar a pasta tem duas formas — daPasta() para um diretório,
 * embutida() para os assets (o herói viajante padrão).
 */
class Arte private constructor(
    val pasta: String,
    /** "acao_dir" → quadros em ordem de animação. */
    private val animacoes: Map<String, List<Bitmap>>,
) {
    /** Altura do primeiro quadro "parado" de sul (64 quando não há quadro algum). */
    val alturaBase: Int

    /** Linhas transparentes embaixo e em cima desse mesmo quadro. */
    val margemDeBaixo: Int
    val margemDeCima: Int

    init {
        // Medido no primeiro quadro PARADO de sul.
        val parado = quadros("parado", 0).firstOrNull()
        alturaBase = parado?.height ?: 64
        margemDeBaixo = parado?.let { linhasVaziasEmbaixo(it) } ?: 0
        margemDeCima = parado?.let { linhasVaziasEmCima(it) } ?: 0
    }

    /** Total de quadros de animação carregados (todas as ações × direções). */
    val totalDeQuadros: Int get() = animacoes.values.sumOf { it.size }

    /** A pasta traz pelo menos uma animação de ATAQUE ("atacar_*")? */
    val temQuadrosDeAtaque: Boolean get() = animacoes.keys.any { it.startsWith("atacar_") }

    /** Nomes das animações carregadas, em ordem alfabética. */
    val nomes: List<String> get() = animacoes.keys.sorted()

    /** Quadros da animação <acao> na direção pedida (-1 oeste, 0 sul, 1 leste, 2 norte).
     *  Cai pra sul, depois "parado" da mesma direção (para o próprio "parado": o 1º
     *  quadro de "andar" da mesma direção), depois qualquer animação não vazia. */
    fun quadros(acao: String, direcao: Int): List<Bitmap> {
        val d = when (direcao) { -1 -> "oeste"; 1 -> "leste"; 2 -> "norte"; else -> "sul" }
        // The recursion stops after one level, because the "parado" branch never calls quadros
        // again.
        return animacoes["${acao}_$d"]?.takeIf { it.isNotEmpty() }
            ?: animacoes["${acao}_sul"]?.takeIf { it.isNotEmpty() }
            ?: if (acao != "parado") quadros("parado", direcao)
               else animacoes["andar_$d"]?.takeIf { it.isNotEmpty() }?.take(1)
                    ?: animacoes.values.firstOrNull { it.isNotEmpty() } ?: emptyList()
    }

    companion object {
        // Um pixel com alfa acima de 16 conta como visível.
        private fun linhasVaziasEmbaixo(b: Bitmap): Int {
            for (y in b.height - 1 downTo 0) for (x in 0 until b.width)
                // ushr 24 takes the alpha byte of the ARGB pixel. With height 64 and the lowest
                // visible row at y = 59, this returns 4.
                if ((b.getPixel(x, y) ushr 24) > 16) return b.height - 1 - y
            return 0
        }
        private fun linhasVaziasEmCima(b: Bitmap): Int {
            for (y in 0 until b.height) for (x in 0 until b.width)
                if ((b.getPixel(x, y) ushr 24) > 16) return y
            return 0
        }

        private fun espelho(b: Bitmap): Bitmap {
            val m = Matrix().apply { preScale(-1f, 1f) }
            // filter = false avoids blending neighbouring pixels, so the mirrored frame keeps hard
            // edges.
            return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, false)
        }

        /** Monta o Arte a partir de uma lista (nome, abridor de stream) de PNGs —
         *  mesma lógica pra pasta no armazenamento e pros assets. */
        private fun montar(pasta: String, arquivos: List<Pair<String, () -> InputStream>>): Arte {
            // Arquivos fora do padrão ou que não decodificam são ignorados.
            val prefixo = "personagem_${pasta}_"
            // TreeMap keyed by the frame number keeps numeric order, so frame 10 comes after frame
            // 2 rather than between 1 and 2 as in name order. A repeated number for the same
            // action and direction overwrites the earlier frame.
            val porAcao = HashMap<String, TreeMap<Int, Bitmap>>()
            for ((nome, abrir) in arquivos) {
                if (!nome.startsWith(prefixo) || !nome.endsWith(".png")) continue
                // With pasta "heroi", "personagem_heroi_andar_leste_3.png" leaves "andar_leste_3".
                // The trailing 4 characters dropped are ".png".
                val resto = nome.substring(prefixo.length, nome.length - 4) // <acao>_<dir>_<n>
                val p = resto.split('_')
                // An action or direction containing '_' splits into more than 3 parts and the file
                // is skipped.
                if (p.size != 3) continue // não é acao_dir_n.png de verdade — ignora
                val n = p[2].toIntOrNull() ?: continue // número do quadro inválido — ignora
                val b = try {
                    // inScaled = false keeps the PNG's own pixel size whatever the screen density.
                    // A null from decodeStream also skips the file.
                    abrir().use { BitmapFactory.decodeStream(it, null,
                        BitmapFactory.Options().apply { inScaled = false }) }
                } catch (e: Exception) {
                    null
                } ?: continue
                porAcao.getOrPut("${p[0]}_${p[1]}") { TreeMap() }[n] = b
            }
            val anims = HashMap<String, List<Bitmap>>()
            // Only the order of the numbers counts, so frames 1, 2 and 5 become a list of 3.
            for ((k, v) in porAcao) anims[k] = v.values.toList()
            // Gera o oeste espelhando o leste quando o oeste falta.
            for (acao in listOf("andar", "parado", "atacar"))
                if (!anims.containsKey("${acao}_oeste") && anims.containsKey("${acao}_leste"))
                    anims["${acao}_oeste"] = anims["${acao}_leste"]!!.map { espelho(it) }
            return Arte(pasta, anims)
        }

        /** Lê todos os PNGs de uma pasta (on-disk). */
        fun daPasta(dir: File, pasta: String): Arte =
            montar(pasta, dir.listFiles { f -> f.name.endsWith(".png") }.orEmpty()
                .map { it.name to { it.inputStream() } })

        /** O herói viajante padrão, embutido nos assets. */
        fun embutida(ctx: Context): Arte =
            montar("heroi_viajante", ctx.assets.list("arte").orEmpty()
                .map { it to { ctx.assets.open("arte/$it") } })
    }
}
