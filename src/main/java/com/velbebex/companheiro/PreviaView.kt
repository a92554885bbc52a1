package com.velbebex.companheiro

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import kotlin.ranges.ClosedFloatingPointRange

/**
 * Prévia ao vivo do personagem: o mesmo [Palco] do papel de parede,
 * rodando dentro de uma View.
 */
class PreviaView(ctx: Context) : View(ctx) {
  val palco = Palco(ctx)
  private var ultimo = 0L

  /** Fração da altura onde fica o chão. */
  var fracaoDoChao = 0.86f

  // Faixa horizontal (fração da largura) onde o passeio acontece.
  var faixaDoPasseio: ClosedFloatingPointRange<Float>? = null

  private val aoMudar: () -> Unit = {
    Vila.estado?.let { palco.estado = it }
    Vila.arte?.let { if (it !== palco.arte) palco.arte = it }
    invalidate()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Vila.ouvir(aoMudar)
    aoMudar()
    // Resets the clock so the first dt does not cover time spent detached.
    ultimo = SystemClock.uptimeMillis()
  }

  override fun onDetachedFromWindow() {
    Vila.parar(aoMudar)
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, pw: Int, ph: Int) {
    palco.ajustar(w, h, fracaoDoChao)
    // The walk range replaces the limits set by ajustar, and x is clamped into it. With w = 1000
    // and 0.2..0.8 the limits are 200..800.
    faixaDoPasseio?.let {
      palco.comp.apply {
        limiteEsq = w * it.start.toDouble()
        limiteDir = w * it.endInclusive.toDouble()
        x = x.coerceIn(limiteEsq, limiteDir)
      }
    }
  }

  override fun onDraw(c: Canvas) {
    val agora = SystemClock.uptimeMillis()
    val dt = ((agora - ultimo) / 1000.0).coerceIn(0.0, 0.1)
    ultimo = agora
    palco.atualizar(dt)
    palco.pintar(c)
    // Mexendo: cerca de 30 fps; parado, 8 fps bastam
    if (isShown) postInvalidateDelayed(if (palco.comp.mexendo) 33L else 125L)
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (e.actionMasked == MotionEvent.ACTION_UP && palco.acertou(e.x, e.y))
      palco.comp.tocar()
    // Returning true keeps the gesture coming through to ACTION_UP.
    return true
  }
}
