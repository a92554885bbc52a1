/*
 * Draws a board where the user moves and resizes control boxes by touch. carregar supplies the
 * reference boxes and the item map, and clears the selection. caixa turns an item's relative
 * centre and scale, together with its reference size, into a pixel rectangle; onDraw and
 * onTouchEvent both rely on it. An ACTION_DOWN chooses either a corner handle of the selected box
 * or the topmost box under the finger and sets modo. Each ACTION_MOVE then writes a new item
 * through ArranjoControles.limitar and calls aoMudar. Item y is measured upward from the bottom of
 * the view.
 */
package com.velbebex.companheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.velbebex.companheiro.nucleo.ArranjoControles
import com.velbebex.companheiro.nucleo.CaixaDoControle
import com.velbebex.companheiro.nucleo.ItemDoControle
import kotlin.math.hypot
import kotlin.math.min

/** Quadro de edição do layout dos botões.
 *
 * Arraste pelo botão move, pela alça no canto (ou dois dedos) muda o tamanho.
 * As coordenadas são RELATIVAS à largura e à altura do quadro. */
class QuadroDosControles(ctx: Context) : View(ctx) {

    /**
     * An id with no reference box falls back to a centred box that is 0.1 of the width by 0.1 of
     * the height.
     */
    private var padrao: Map<String, CaixaDoControle> = emptyMap()
    /**
     * This is the same map object passed to carregar, so edits from touches and mudarTamanho land
     * directly in the caller's map.
     */
    private var itens: MutableMap<String, ItemDoControle> = mutableMapOf()
    /**
     * Only chooses which hint sentence onDraw shows.
     */
    private var medidasDoJogo = false
    /** Orientação da página: em pé ou deitada. */
    private var empe = true
    /**
     * Cleared by carregar and set only on ACTION_DOWN; null means no box is selected and resizing
     * is disabled.
     */
    var selecionado: String? = null
        private set
    var aoMudar: () -> Unit = {}
    /** Chamado a cada toque que escolhe (ou desfaz) a seleção. */
    var aoSelecionar: () -> Unit = {}

    /**
     * Multiplier from dp to pixels for the grid step, stroke widths, handle radii and touch
     * tolerances.
     */
    private val densidade = ctx.resources.displayMetrics.density
    private val fundo = Paint().apply { color = 0xFF2E4A2C.toInt() }
    private val grade = Paint().apply { color = 0x28FFFFFF.toInt(); strokeWidth = 1f }
    private val estrada = Paint().apply { color = 0xFF454358.toInt() }
    private val corpo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * densidade
    }
    private val tracejado = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * densidade
        color = 0x78FFFFFF
        pathEffect = DashPathEffect(floatArrayOf(6f * densidade, 6f * densidade), 0f)
    }
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val nota = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xC8FFFFFF.toInt(); textAlign = Paint.Align.CENTER
        textSize = 12f * densidade
    }
    private val alca = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Desenho.AMARELO }

    /** cor de cada botão, pelo identificador. */
    private val cores = mapOf(
        "analogico" to 0x6EF0F0FF.toInt(), "golpe" to 0xAAC83C50.toInt(),
        "esquiva" to 0xAA3CA0C8.toInt(), "habilidades" to 0xA0785AC8.toInt(),
        "poderes" to 0xA0C88C28.toInt(), "menu" to 0x96282A46.toInt(),
        "arco" to 0x46C83C50.toInt(),
    )
    /** Pintura dos botões desenhados dentro da caixa do arco. */
    private val botaoDoArco = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xBEC83C50.toInt() }
    /**
     * Set on ACTION_DOWN or ACTION_POINTER_DOWN and read on ACTION_MOVE; with 0, moves are
     * ignored.
     */
    private var modo = 0          // 0 nada · 1 mover · 2 redimensionar · 3 dois dedos
    /**
     * Finger offset from the box centre at press time, so a dragged box keeps its grip point
     * instead of jumping its centre to the finger.
     */
    private var dx = 0f; private var dy = 0f
    /**
     * While resizing, scale = escalaInicial * current distance / distInicial; e.g. 1.0, 100 px at
     * press and 150 px now gives 1.5 before limitar.
     */
    private var distInicial = 1f; private var escalaInicial = 1.0

    /** [padrao]: caixas de referência de cada botão. */
    fun carregar(padrao: Map<String, CaixaDoControle>, itens: MutableMap<String, ItemDoControle>,
                 medidasDoJogo: Boolean, empe: Boolean) {
        this.padrao = padrao
        this.itens = itens
        this.medidasDoJogo = medidasDoJogo
        this.empe = empe
        selecionado = null
        invalidate()
    }

    /** tamanho gravado de [c]. */
    fun escalaDe(c: String): Double = itens[c]?.escala ?: 1.0

    /**
     * A missing item is built on the fly at the reference position with scale 1; it is not stored
     * until a move or resize writes it.
     */
    private fun itemDe(c: String): ItemDoControle {
        val p = padrao[c] ?: CaixaDoControle(0.5, 0.5, 0.1, 0.1)
        return itens[c] ?: ItemDoControle(p.x, p.y, 1.0)
    }

    /** Caixa de [c] em pixels, com a escala do item. */
    private fun caixa(c: String): RectF {
        val p = padrao[c] ?: CaixaDoControle(0.5, 0.5, 0.1, 0.1)
        val item = itemDe(c)
        // Example: reference w 0.2, scale 1.5 and view width 1000 give a box 300 px wide.
        val w = ((p.w * item.escala) * width).toFloat()
        val h = ((p.h * item.escala) * height).toFloat()
        val cx = (item.x * width).toFloat()
        // y is flipped: item y 0.25 on an 800 px view puts the centre at 600 px from the top.
        val cy = ((1.0 - item.y) * height).toFloat()
        return RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
    }

    /** Muda o tamanho do selecionado. */
    fun mudarTamanho(f: Double) {
        // With nothing selected the call does nothing and no listener fires.
        val id = selecionado ?: return
        val item = itemDe(id)
        // Factors compound: two calls with 1.1 give 1.21 times the start, subject to limitar.
        itens[id] = ArranjoControles.limitar(item.copy(escala = item.escala * f))
        aoMudar(); invalidate()
    }

    /**
     * Boxes are painted in the order of controles(empe), so later ones cover earlier ones; the
     * press search walks that list reversed to pick the one on top.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fundo)
        // grade de quadradinhos
        val passo = 48f * densidade
        var x = 0f
        while (x < width) { canvas.drawLine(x, 0f, x, height.toFloat(), grade); x += passo }
        var y = 0f
        while (y < height) { canvas.drawLine(0f, y, width.toFloat(), y, grade); y += passo }
        // faixa da estrada
        canvas.drawRect(0f, height * 0.42f, width.toFloat(), height * 0.50f, estrada)
        // de onde vêm as medidas (a fonte encolhe se a frase não couber)
        dica(canvas,
            if (medidasDoJogo) "Medidas tiradas do jogo neste celular"
            else "Medidas aproximadas: abra o jogo uma vez assim para ficar exato",
            height * 0.60f)
        // Second hint line, placed 18 dp below the first.
        dica(canvas, "Arraste para mover · canto amarelo ou dois dedos: tamanho", height * 0.60f + 18f * densidade)
        // os botões
        for (c in ArranjoControles.controles(empe)) {
            val r = caixa(c)
            val sel = c == selecionado
            // Ids missing from cores are painted in a default grey.
            corpo.color = cores[c] ?: 0x96505050.toInt()
            borda.color = if (sel) Desenho.AMARELO else 0xC8FFFFFF.toInt()
            if (c == "analogico") {
                canvas.drawCircle(r.centerX(), r.centerY(), min(r.width(), r.height()) / 2f, corpo)
                canvas.drawCircle(r.centerX(), r.centerY(), min(r.width(), r.height()) / 2f, borda)
                // um polegãozinho no meio
                canvas.drawCircle(r.centerX(), r.centerY(), min(r.width(), r.height()) / 5f,
                    alca.apply { alpha = 170 })
                // Restores full opacity, which was lowered only for the thumb, so the corner
                // handles draw solid.
                alca.alpha = 255
            } else if (c == "arco") {
                // a imagem do arco (352x354) escalada pra caixa, com cada
                // botão numa bolinha vermelha
                canvas.drawRoundRect(r, 8f * densidade, 8f * densidade, corpo)
                canvas.drawRoundRect(r, 8f * densidade, 8f * densidade, borda)
                // A single uniform factor fits the arc image into the box without distorting it.
                val esc = minOf(r.width() / ArranjoControles.LARGURA_DO_ARCO, r.height() / ArranjoControles.ALTURA_DO_ARCO).toFloat()
                for ((bx, by, bd) in ArranjoControles.BOTOES_DO_ARCO) {
                    // Button offsets are measured back from the box's right and bottom edges, so
                    // the buttons stay anchored to that corner.
                    val cx = r.right - (esc * bx).toFloat()
                    val cy = r.bottom - (esc * by).toFloat()
                    val rr = (esc * bd / 2.0).toFloat()
                    canvas.drawCircle(cx, cy, rr, botaoDoArco)
                    canvas.drawCircle(cx, cy, rr, borda)
                }
            } else {
                canvas.drawRoundRect(r, 8f * densidade, 8f * densidade, corpo)
                canvas.drawRoundRect(r, 8f * densidade, 8f * densidade, borda)
                // divisórias entre os botões da faixa
                if (c == "habilidades" || c == "poderes") {
                    // n sections need n - 1 dividers; for poderes they fall at 1/4, 2/4 and 3/4 of
                    // the width.
                    val n = if (c == "habilidades") 3 else 4
                    for (k in 1 until n) {
                        val lx = r.left + r.width() * k / n
                        canvas.drawLine(lx, r.top + 4f * densidade, lx, r.bottom - 4f * densidade, tracejado)
                    }
                }
            }
            // Label size is 32% of the box height, clamped to 10–16 dp; a 40 dp box gets 12.8 dp.
            texto.textSize = min(r.height() * 0.32f, 16f * densidade).coerceAtLeast(10f * densidade)
            // Shifting the baseline down by a third of the size roughly centres the text
            // vertically; the id itself is the fallback label.
            canvas.drawText(ArranjoControles.NOMES[c] ?: c, r.centerX(), r.centerY() + texto.textSize / 3f, texto)
            if (sel) {
                // alças nos quatro cantos (qualquer uma redimensiona)
                for ((ax, ay) in cantos(r)) canvas.drawCircle(ax, ay, 9f * densidade, alca)
            }
        }
    }

    /** Texto de dica na largura do quadro (encolhe a fonte se for muito comprido). */
    private fun dica(canvas: Canvas, t: String, y: Float) {
        // mede no tamanho normal e encolhe pra caber em 94% da largura
        nota.textSize = 12f * densidade
        val w = nota.measureText(t)
        // Scales the size by the overflow ratio: 500 px of text on a 400 px view (376 px limit) is
        // shrunk by 376/500.
        if (w > width * 0.94f) nota.textSize = 12f * densidade * width * 0.94f / w
        canvas.drawText(t, width / 2f, y, nota)
    }

    /**
     * Top-left, top-right, bottom-left, bottom-right; drawing the handles and hit-testing them
     * share this list.
     */
    private fun cantos(r: RectF) = listOf(
        r.left to r.top, r.right to r.top, r.left to r.bottom, r.right to r.bottom)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // alça de redimensionar do selecionado primeiro
                selecionado?.let { s ->
                    val r = caixa(s)
                    // A press within 22 dp of any corner of the selected box starts a resize,
                    // checked before any box selection.
                    val cantoProx = cantos(r).any { (cx, cy) ->
                        hypot(e.x - cx, e.y - cy) < 22f * densidade
                    }
                    if (cantoProx) {
                        modo = 2
                        // The 8 dp floor keeps a press near the centre from producing a tiny
                        // divisor and wild scale jumps.
                        distInicial = hypot(e.x - r.centerX(), e.y - r.centerY()).coerceAtLeast(8f * densidade)
                        escalaInicial = escalaDe(s)
                        return true
                    }
                }
                // senão, a caixa MAIS DE CIMA que contiver o dedo
                selecionado = ArranjoControles.controles(empe).reversed().firstOrNull { c ->
                    caixa(c).apply { inset(-8f * densidade, -8f * densidade) }.contains(e.x, e.y)
                }
                // Fires on every press that is not on a handle, including taps on empty space that
                // clear the selection.
                aoSelecionar()
                // A hit enters move mode with the finger offset recorded; a miss sets modo to 0.
                selecionado?.let { s ->
                    val r = caixa(s); modo = 1; dx = e.x - r.centerX(); dy = e.y - r.centerY()
                } ?: run { modo = 0 }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves with nothing selected are still consumed.
                val s = selecionado ?: return true
                val item = itemDe(s)
                when (modo) {
                    // The new centre is the finger minus the stored offset, normalised to the view
                    // and flipped on y.
                    1 -> itens[s] = ArranjoControles.limitar(item.copy(
                        x = ((e.x - dx) / width).toDouble(),
                        y = (1f - (e.y - dy) / height).toDouble()))
                    2 -> {
                        val r = caixa(s)
                        // Distance is taken from the current centre, which resizing never moves
                        // because only escala changes.
                        val f = hypot(e.x - r.centerX(), e.y - r.centerY())
                        itens[s] = ArranjoControles.limitar(
                            item.copy(escala = escalaInicial * f / distInicial))
                    }
                    // Uses pointers 0 and 1; with fewer than two fingers the step is skipped, but
                    // listeners still fire.
                    3 -> if (e.pointerCount >= 2) {
                        // dois dedos no botão: o tamanho cresce com a separação
                        val f = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))
                        itens[s] = ArranjoControles.limitar(
                            item.copy(escala = escalaInicial * f / distInicial))
                    }
                    else -> return true
                }
                // Reached in modes 1–3; modo 0 returned earlier without notifying.
                aoMudar(); invalidate()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger replaces drag or resize with pinch scaling, but only when a box
                // is selected.
                if (selecionado != null && e.pointerCount >= 2) {
                    modo = 3
                    distInicial = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)).coerceAtLeast(8f * densidade)
                    escalaInicial = escalaDe(selecionado!!)
                }
            }
            // Lifting a finger stops pinching; the remaining finger does nothing until the next
            // ACTION_DOWN.
            MotionEvent.ACTION_POINTER_UP -> if (modo == 3) modo = 0
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> modo = 0
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true
    }
}
