package com.velbebex.companheiro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

// Miniatura do personagem do usuário: desenha o primeiro quadro do modo
// "parado" sobre um disco de chão, com riscos amarelos piscando dos lados.
// Escuta a Vila e se redesenha quando ela muda; sem arte cadastrada, usa a
// arte embutida (Arte.embutida).
class MiniPersonagemView(ctx: Context) : View(ctx) {

    /**
     * Built only on first draw, and only if Vila.arte is null at that point.
     */
    private val embutida by lazy { Arte.embutida(ctx) }

    private val pSprite = Paint().apply { isFilterBitmap = false; isAntiAlias = false }
    private val pDisco = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pRisco = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CoresDaTela.AMARELO; strokeCap = Paint.Cap.SQUARE }   // riscos amarelos
    private val densidade = resources.displayMetrics.density

    /**
     * Kept in a val so ouvir and parar get the same reference; a fresh lambda could not be
     * removed.
     */
    private val aoMudar: () -> Unit = { postInvalidate() }

    init { contentDescription = "Seu personagem" }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); Vila.ouvir(aoMudar) }
    override fun onDetachedFromWindow() { Vila.parar(aoMudar); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val arte = Vila.arte ?: embutida
        val quadros = arte.quadros("parado", 0)
        // With no frames nothing is drawn, not even the disc, and no redraw is scheduled.
        val q = quadros.firstOrNull() ?: return
        val W = width.toFloat(); val H = height.toFloat()
        // disco de chão em três camadas (sombra, base e brilho)
        val cy = H * 0.86f; val rx = W * 0.39f; val ry = W * 0.078f
        pDisco.color = Color.rgb(14, 19, 44); c.drawOval(RectF(W/2 - rx, cy - ry + 3f*densidade, W/2 + rx, cy + ry + 3f*densidade), pDisco)
        pDisco.color = Color.rgb(43, 53, 102); c.drawOval(RectF(W/2 - rx, cy - ry, W/2 + rx, cy + ry), pDisco)
        pDisco.color = Color.rgb(62, 76, 138); c.drawOval(RectF(W/2 - rx + 3f*densidade, cy - ry + 2f*densidade, W/2 + rx - 3f*densidade, cy + ry - 3f*densidade), pDisco)
        // sprite: assento no disco; escala inteira pela altura visível,
        // limitada pela largura do painel
        val visivel = (q.height - arte.margemDeCima - arte.margemDeBaixo).coerceAtLeast(1)
        // Whole-number scale so pixels stay square with filtering off. Example: H=200, visivel=40
        // gives 3.9; W=100, width 32 gives 4.06; the smaller, truncated, is 3.
        val escala = minOf(H * 0.78f / visivel, W * 1.3f / q.width).toInt().coerceAtLeast(1)
        // respiração: sobe um passo de escala em parte do ciclo de 1,6 s
        val tempo = SystemClock.uptimeMillis() / 1000.0
        // sin > 0.6 holds for about 30% of each 1.6 s cycle, roughly 0.47 s.
        val bob = if (Math.sin(tempo * 2 * Math.PI / 1.6) > 0.6) escala else 0
        val dw = q.width * escala; val dh = q.height * escala
        val dx = W / 2 - dw / 2f
        val dy = cy - (dh - arte.margemDeBaixo * escala) - bob
        c.drawBitmap(q, null, RectF(dx, dy, dx + dw, dy + dh), pSprite)
        // riscos amarelos dos dois lados do personagem, piscando
        val pulso = (160 + 95 * Math.sin(tempo * 2 * Math.PI / 1.4)).toInt().coerceIn(50, 255)
        pRisco.alpha = pulso
        pRisco.strokeWidth = 3f * densidade
        val topo = dy + arte.margemDeCima * escala
        val olhos = topo + visivel * escala * 0.35f
        val ee = dx + dw * 0.30f; val ed = dx + dw * 0.70f
        c.drawLine(ee - 4f * densidade, olhos - 8f * densidade, ee - 10f * densidade, olhos - 13f * densidade, pRisco)
        c.drawLine(ee - 6f * densidade, olhos, ee - 13f * densidade, olhos, pRisco)
        c.drawLine(ed + 4f * densidade, olhos - 8f * densidade, ed + 10f * densidade, olhos - 13f * densidade, pRisco)
        c.drawLine(ed + 6f * densidade, olhos, ed + 13f * densidade, olhos, pRisco)
        // Loops at roughly 9 fps while shown; once hidden it stops until Vila calls aoMudar.
        if (isShown) postInvalidateDelayed(110)
    }
}
