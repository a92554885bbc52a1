package com.velbebex.companheiro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.floor
import kotlin.math.min

/** Desenha o bitmap sem filtro (pixel reto), no pé e centrado na horizontal.
 * Usa a escala inteira quando ela é ao menos 1 e perde no máximo 20% do
 * tamanho que caberia; senão, estica igual nos dois eixos até caber. */
internal class SpritePixel(private val bitmap: Bitmap) : Drawable() {
    /**
     * Without filtering, a scaled pixel keeps hard edges.
     */
    private val paint = Paint().apply {
        isFilterBitmap = false; isAntiAlias = false; isDither = false
    }

    override fun draw(c: Canvas) {
        val r = bounds
        // Empty bounds or a zero-sized bitmap would divide by zero below.
        if (r.isEmpty || bitmap.width == 0 || bitmap.height == 0) return
        val cabe = min(r.width().toFloat() / bitmap.width, r.height().toFloat() / bitmap.height)
        val inteiro = floor(cabe)
        // The integer scale is used only if it keeps at least 80% of the fitting size. A fit of
        // 3.33 uses 3, but a fit of 1.9 stays at 1.9 because 1 < 1.52.
        val fator = if (inteiro >= 1f && inteiro >= cabe * 0.8f) inteiro else cabe
        val w = bitmap.width * fator
        val h = bitmap.height * fator
        val x = r.left + (r.width() - w) / 2f
        // The bitmap sits on the bottom edge, and leftover height stays above it.
        val y = r.bottom - h
        c.drawBitmap(bitmap, null, RectF(x, y, x + w, y + h), paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
