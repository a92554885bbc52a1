package com.velbebex.companheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// Logo do Vila 47: letras pixel art com sombra, contorno escuro e barra amarela por baixo.
class LogoView(ctx: Context) : View(ctx) {

    private val p = Paint().apply { isAntiAlias = false } // bitmap: tudo nitido

    init {
        // "Vila 47" como descricao da logo
        contentDescription = "Vila 47"
    }

    // Pixels acesos da logo: coluna, linha e se pertencem ao "47".
    private val pixels: List<Triple<Int, Int, Boolean>>
    private val colunas: Int

    /**
     * Glyphs sit side by side with one blank column between them and one extra before "47": v 0-5,
     * i 7-8, l 10-11, a 13-18, 4 21-26, 7 28-33.
     */
    init {
        val lista = ArrayList<Triple<Int, Int, Boolean>>()
        var x = 0
        "vila47".forEachIndexed { i, ch ->
            if (i == 4) x++ // espaco extra antes do "47"
            val g = LETRAS.getValue(ch)
            // Every glyph needs ALTURA rows. getValue throws for a character missing from LETRAS.
            for (y in 0 until ALTURA) for (cx in 0 until g[y].length) if (g[y][cx] == 'X') {
                lista.add(Triple(x + cx, y, i >= 4))
            }
            x += g[0].length + 1
        }
        pixels = lista
        // Drops the gap added after the last glyph: 35 - 1 = 34 columns.
        colunas = x - 1
    }

    override fun onDraw(c: Canvas) {
        fun quad(cx: Float, cy: Float, w: Float, h: Float) {
            c.drawRect(cx, cy, cx + w, cy + h, p)
        }

        // From y0 - u, the glyph rows, bar, outline and shadow span 14.5 rows, so 15 fit.
        val linhas = 15
        // A whole-number cell keeps edges sharp; colunas + 3 covers the outline bar. At 370x300,
        // min(20, 9.2) gives u = 9.
        val u = minOf(height.toFloat() / linhas, width * 0.92f / (colunas + 3)).toInt().coerceAtLeast(1).toFloat()
        val x0 = ((width - colunas * u) / 2.0f).toInt().toFloat()
        val y0 = ((height - linhas * u) / 2.0f).toInt() + u
        val barraY = y0 + 10.0f * u

        // Sombra: cada pixel projeta um bloco escuro translucido deslocado para baixo.
        p.color = Color.argb(140, 0, 0, 0)
        for ((cx, cy) in pixels) {
            quad(cx * u + x0, (cy + 1) * u + y0 + 0.5f * u, u * 2.0f, u * 2.0f)
        }
        quad(x0 - u * 0.5f, barraY + u * 0.5f, (colunas + 2) * u, u * 3.0f)

        // Contorno escuro em volta de cada pixel e da barra.
        p.color = ESCURO
        // Drawn before the body, so each 3x3 block leaves a one-cell dark border.
        for ((cx, cy) in pixels) {
            quad(x0 + (cx - 1) * u, y0 + (cy - 1) * u, u * 3.0f, u * 3.0f)
        }
        quad(x0 - 1.5f * u, barraY - u, (colunas + 3) * u, u * 4.0f)

        // Corpo: "vila" em branco, "47" em tons de amarelo, conforme a linha.
        for ((cx, cy, do47) in pixels) {
            p.color = if (!do47) {
                if (cy >= 7) Color.rgb(221, 227, 245) else Color.WHITE
            } else if (cy <= 2) {
                Color.rgb(255, 238, 128)
            } else if (cy >= 6) {
                Color.rgb(240, 180, 22)
            } else {
                CoresDaTela.AMARELO
            }
            quad(x0 + cx * u, cy * u + y0, u, u)
        }

        // Barra amarela sob o texto, com um filete de luz no topo.
        p.color = CoresDaTela.AMARELO
        quad(x0 - u * 0.5f, barraY, (colunas + 1) * u, u * 2.0f)
        p.color = Color.rgb(255, 242, 166)
        quad(x0 - u * 0.5f, barraY, (colunas + 1) * u, u * 0.5f)
    }

    private companion object {
        // Fonte pixel de 9 linhas:
        // v i l a 4 7
        const val ALTURA = 9
        val LETRAS = mapOf(
            'v' to listOf("......", "......", "......", "XX..XX", "XX..XX", "XX..XX", "XX..XX", ".XXXX.", "..XX.."),
            'i' to listOf("XX", "XX", "..", "XX", "XX", "XX", "XX", "XX", "XX"),
            'l' to listOf("XX", "XX", "XX", "XX", "XX", "XX", "XX", "XX", "XX"),
            'a' to listOf("......", "......", "......", ".XXXX.", "....XX", ".XXXXX", "XX..XX", "XX..XX", ".XXXXX"),
            '4' to listOf("XX..XX", "XX..XX", "XX..XX", "XX..XX", "XXXXXX", "XXXXXX", "....XX", "....XX", "....XX"),
            '7' to listOf("XXXXXX", "XXXXXX", "....XX", "...XX.", "...XX.", "..XX..", "..XX..", "..XX..", "..XX..")
        )
        val ESCURO = Color.rgb(11, 14, 30) // cor do contorno
    }
}
