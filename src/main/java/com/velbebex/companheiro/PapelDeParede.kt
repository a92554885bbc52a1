package com.velbebex.companheiro

import android.app.WallpaperManager
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * A vila como papel de parede: escuta o mesmo [Vila.ouvir] do app e só
 * anima enquanto visível (33 ms mexendo, 125 ms parado).
 */
class PapelDeParede : WallpaperService() {
  override fun onCreateEngine(): Engine = Motor()

  inner class Motor : Engine() {
    val palco = Palco(this@PapelDeParede)
    val laco = Handler(Looper.getMainLooper())
    var visivel = false
    private var ultimo = 0L
    private var ultimaOlhada = 0L

    // Referência estável: o mesmo lambda é passado a ouvir e a parar.
    private val aoMudar: () -> Unit = { palco.seguirAVila() }
    private val passo = object : Runnable {
      override fun run() {
        quadro()
        // It re-posts itself only while visible. Hiding the wallpaper or destroying the surface
        // also removes any pending post.
        if (visivel) laco.postDelayed(this, if (palco.comp.mexendo) 33 else 125)
      }
    }

    override fun onCreate(surfaceHolder: SurfaceHolder) {
      super.onCreate(surfaceHolder)
      // Taps still arrive as COMMAND_TAP in onCommand.
      setTouchEventsEnabled(false)
      Vila.ouvir(aoMudar)
      // O próprio serviço inicia a vila, mesmo sem o app aberto.
      Vila.iniciar(this@PapelDeParede)
      // Runs once right away so the stage takes the current state without waiting for a change.
      aoMudar()
      // Só a tela de verdade liga o dono, não a prévia
      if (!isPreview) palco.dono.ligar()
    }

    override fun onDestroy() {
      laco.removeCallbacks(passo)
      // This is the same reference given to ouvir, so the registered listener is the one removed.
      Vila.parar(aoMudar)
      palco.dono.desligar()
      super.onDestroy()
    }

    override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
      super.onSurfaceChanged(holder, format, width, height)
      palco.ajustar(width, height, fracaoDoChao = 0.72f)
      quadro()
    }

    override fun onVisibilityChanged(visible: Boolean) {
      this.visivel = visible
      // Só a tela de verdade avisa o app, não a prévia de seleção
      if (!isPreview) Vila.papelDeParedeNaTela = visible
      // Removing before posting keeps a single loop running even after repeated visibility
      // changes.
      laco.removeCallbacks(passo)
      if (visible) {
        // Restarts the clock so the first dt does not span the hidden period.
        ultimo = SystemClock.uptimeMillis()
        Vila.consultarSeFor(this@PapelDeParede)
        laco.post(passo)
      }
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
      visivel = false
      if (!isPreview) Vila.papelDeParedeNaTela = false
      laco.removeCallbacks(passo)
      super.onSurfaceDestroyed(holder)
    }

    override fun onCommand(action: String?, x: Int, y: Int, z: Int, extras: Bundle?, resultRequested: Boolean): Bundle? {
      if (action == WallpaperManager.COMMAND_TAP && palco.acertou(x.toFloat(), y.toFloat()))
        palco.comp.tocar()
      return super.onCommand(action, x, y, z, extras, resultRequested)
    }

    fun quadro() {
      val agora = SystemClock.uptimeMillis()
      // Clamped to 0–0.1 s so a long pause becomes one small step. A 5 s gap still gives dt = 0.1.
      val dt = ((agora - ultimo) / 1000.0).coerceIn(0.0, 0.1)
      ultimo = agora
      palco.atualizar(dt)
      // Enquanto o papel roda, consulta a vila a cada 15 s
      if (agora - ultimaOlhada > 15_000) { ultimaOlhada = agora; Vila.consultarSeFor(this@PapelDeParede) }
      // State keeps updating before the first onSurfaceChanged; only the drawing waits for a size.
      if (palco.largura == 0) return
      // Com a bolha no papel, o personagem não é pintado aqui; sem ela, o
      // papel publica onde o personagem e o chão estão.
      val assumiu = !isPreview && Vila.bolhaNoPapel
      if (!isPreview && !assumiu) {
        Vila.xNoPapel = palco.comp.x
        Vila.chaoNoPapel = palco.chao.toDouble()
      }

      val h = surfaceHolder
      // Tries the hardware canvas first. If it throws or returns null, it falls back to
      // lockCanvas; if that is also null, the frame is skipped.
      val c = try { h.lockHardwareCanvas() } catch (e: Exception) { null } ?: h.lockCanvas() ?: return
      try {
        palco.pintar(c, comPersonagem = !assumiu)
      } finally {
        // Unlocking in finally keeps the surface from staying locked if drawing throws.
        h.unlockCanvasAndPost(c)
      }
    }
  }
}
