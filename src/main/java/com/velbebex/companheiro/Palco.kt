package com.velbebex.companheiro

import android.content.Context
import android.graphics.Canvas

import com.velbebex.companheiro.nucleo.Comportamento
import com.velbebex.companheiro.nucleo.Estado

import java.util.Calendar

import kotlin.math.max

/**
 * O que é desenhado como papel de parede e o que aparece na prévia: o mesmo
 * desenho e as mesmas regras para os dois.
 */
class Palco(ctx: Context, semente: Int = (System.nanoTime() % 100_000).toInt()) {

  val desenho = Desenho(ctx)
  val comp = Comportamento(semente)
  val dono = Dono.Ouvinte(ctx, comp)
  var largura = 0
    private set
  var altura = 0
    private set
  var chao = 0f
    private set

  var arte: Arte = Arte.embutida(ctx)

  /** O estado atual; trocá-lo (para um não nulo) avisa o comportamento. */
  var estado: Estado? = null
    set(v) {
      field = v
      if (v != null) comp.novoEstado(v)
    }

  /** Toma o estado e a arte que a [Vila] tem agora (a arte só quando mudou). */
  fun seguirAVila() {
    estado = Vila.estado
    Vila.arte?.let { if (it !== arte) arte = it }
  }

  /**
   * O chão fica em [fracaoDoChao] da altura. Na primeira vez, ou se o
   * personagem ficou fora dos novos limites, ele volta a 62% da largura.
   */
  fun ajustar(w: Int, h: Int, fracaoDoChao: Float) {
    // largura stays 0 until the first call, so this marks the first sizing.
    val primeira = largura == 0
    largura = w
    altura = h
    chao = h * fracaoDoChao
    val d = desenho.d
    comp.limiteEsq = 40.0 * d
    // Keeps the right limit at least 1 px past the left so the range never inverts. With d = 1 and
    // w = 60, w - 40 = 20 is below 41, so limiteDir becomes 41.
    comp.limiteDir = max(comp.limiteEsq + 1, w - 40.0 * d)
    comp.velocidade = 34.0 * d
    comp.chaoY = chao.toDouble()
    comp.alcance = 150.0 * d
    comp.pertoDoCorpo = 62.0 * d
    // With w = 1080 the character lands at x = 669.6.
    if (primeira || comp.x > comp.limiteDir || comp.x < comp.limiteEsq) comp.x = 0.62 * w
  }

  /** Um quadro: atualiza a noite, o dono e o comportamento. */
  fun atualizar(dt: Double) {
    // Noite é antes das 6h
    comp.noite = horaLocal() < 6
    dono.atualizar()
    // A altura do corpo sai da própria arte que está na mão
    comp.alturaDoCorpo = desenho.alturaDoCorpo(arte).toDouble()
    comp.atualizar(dt)
  }

  fun pintar(c: Canvas, comFundo: Boolean = true, hora: Int = horaLocal(), comPersonagem: Boolean = true) {
    desenho.pintarTudo(
      c, comp, arte, estado, largura, altura, chao,
      hora, comFundo = comFundo,
      comPersonagem = comPersonagem,
    )
  }

  /** Toque acerta o personagem? Nunca enquanto o estado é de jogo. */
  fun acertou(px: Float, py: Float): Boolean =
    if (estado?.jogando == true) false
    else desenho.acertou(px, py, comp, arte, chao)

  companion object {
    // 0–23 in the device's default time zone.
    fun horaLocal(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
  }
}
