package com.velbebex.companheiro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import com.velbebex.companheiro.nucleo.Comportamento
import com.velbebex.companheiro.nucleo.Estado
import com.velbebex.companheiro.nucleo.Modo

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Toda a pintura: o personagem, o nome, balões, cartões de app e o
 * fundo - um bitmap minúsculo esticado, que é assim que dá o pixel
 * grosso sem fazer sprite nenhum.
 */
class Desenho(ctx: Context) {
    val d: Float = ctx.resources.displayMetrics.density

    /**
     * Any failure loading the font asset falls back to the default bold face.
     */
    private val fonte: Typeface = try {
        Typeface.createFromAsset(ctx.assets, "fonte/PixelifySans.ttf")
    } catch (e: Exception) {
        Typeface.DEFAULT_BOLD
    }

    /**
     * No filtering, antialiasing or dithering, so small bitmaps scale up as sharp square blocks.
     */
    private val pSprite = Paint().apply { isFilterBitmap = false; isAntiAlias = false; isDither = false }
    private val pSombra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 0, 0, 0) }
    private val pNomeBorda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = fonte; textSize = 14f * d; textAlign = Paint.Align.CENTER; style = Paint.Style.STROKE; strokeWidth = 3.4f * d; strokeJoin = Paint.Join.ROUND; color = ESCURO
    }
    private val pNome = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonte; textSize = 14f * d; textAlign = Paint.Align.CENTER; color = Color.WHITE }
    private val tpBalao = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonte; textSize = 13f * d; color = ESCURO; isFakeBoldText = true }
    private val tpCartao = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonte; textSize = 12f * d; color = FRACO }
    private val pTitulo = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonte; textSize = 13f * d; color = Color.WHITE; isFakeBoldText = true }
    private val pFundoBalao = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(250, 255, 255, 255) }
    private val pFundoNuvem = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(240, 255, 255, 255) }
    private val pFio = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FIO; style = Paint.Style.STROKE; strokeWidth = 2f * d }
    private val pCheio = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pTraco = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.8f * d; color = Color.WHITE }
    private val pLugarBorda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = fonte; textSize = 11f * d; textAlign = Paint.Align.CENTER; style = Paint.Style.STROKE; strokeWidth = 3f * d; strokeJoin = Paint.Join.ROUND; color = ESCURO
    }
    private val pLugar = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonte; textSize = 11f * d; textAlign = Paint.Align.CENTER; color = Color.rgb(185, 230, 255) }
    private val tpPensamento = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = fonte; textSize = 13f * d; color = Color.rgb(58, 58, 88); textSkewX = -0.18f }

    private var fundo: Bitmap? = null
    private var chaveDoFundo = ""

    /** Liga as moitas no fundo da vila e as nuvens andando no céu. */
    var enfeites = false

    /** Multiplica o tamanho do personagem na tela. */
    var escalaDoPersonagem = 1f

    /** Fração da largura da tela que o balão pode ocupar. */
    var larguraDoBalao = 0.8f

    /** A partir de que fração da largura as nuvens aparecem; o que fica
     *  antes disso é recortado. */
    var nuvensDesde = 0f

    /** Fração da largura onde o balão pode começar, no mínimo. */
    var balaoDesde = 0f

    /** Efeitos pintados junto com o personagem: portal, bicho, marcas. */
    val efeitos = Efeitos(ctx, fonte)

    /** Escala do sprite na tela: arte pequena (até 44 px) cresce mais. */
    fun escalaDoBoneco(alturaBase: Int): Float =
        if (alturaBase <= 44) d * 3f * 0.75f * escalaDoPersonagem else d * 2f * 0.75f * escalaDoPersonagem

    /** Altura do corpo na tela, sem a margem de baixo da arte. */
    fun alturaDoCorpo(arte: Arte): Float = (arte.alturaBase - arte.margemDeBaixo) * escalaDoBoneco(arte.alturaBase)

    /**
     * Do pé até a base do nome, já na tela: a arte sem as margens de
     * cima e de baixo, mais um respiro de 5.
     */
    fun alturaDoNome(arte: Arte): Float {
        val k = escalaDoBoneco(arte.alturaBase)
        // Example: density 2, alturaBase 40, margins 2 and 4, k 4.5: (40 - 6) * 4.5 + 10 = 163.
        return (arte.alturaBase - arte.margemDeBaixo - arte.margemDeCima) * k + 5f * d
    }

    /** Onde a base do nome cai, a partir do topo do quadro
     *  (`topoDoQuadro`, em pixel). */
    private fun linhaDoNome(arte: Arte, topoDoQuadro: Float): Float =
        topoDoQuadro + arte.margemDeCima * escalaDoBoneco(arte.alturaBase) - 5f * d

    /** Largura que o nome ocupa, com a borda. */
    fun larguraDoNome(nome: String): Float = pNomeBorda.measureText(nome) + 4f * d

    /** Onde o personagem está, em azul claro com borda escura. */
    fun pintarLugar(c: Canvas, texto: String, x: Float, y: Float) {
        // The outline goes first so the fill covers its inner half.
        c.drawText(texto, x, y, pLugarBorda)
        c.drawText(texto, x, y, pLugar)
    }

    /** Nome com borda escura; nome vazio não pinta nada. */
    fun pintarNome(c: Canvas, nome: String, x: Float, y: Float) {
        if (nome.isEmpty()) return
        c.drawText(nome, x, y, pNomeBorda)
        c.drawText(nome, x, y, pNome)
    }

    /** Retângulo na tela; o corpo do personagem para o toque. */
    data class Caixa(val x: Float, val y: Float, val w: Float, val h: Float) {
        val direita get() = x + w
        val baixo get() = y + h
    }

    private fun meioY(comp: Comportamento, arte: Arte, chao: Float, ignorarAltura: Boolean = false): Float {
        val k = escalaDoBoneco(arte.alturaBase)
        // ignorarAltura descarta a altura (y); o pulo continua valendo.
        val y = if (ignorarAltura) 0f else comp.y.toFloat()
        // Adding margemDeBaixo * k lowers the art so its empty bottom margin falls below chao and
        // the feet touch the ground. Height and jump lift it; half the art height gives the
        // centre. Example: chao 500, k 3, alturaBase 32, margem 2, y 0, pulo 0 gives 500 + 6 - 48
        // = 458.
        return (chao + arte.margemDeBaixo * k) - y - (comp.pulo * k).toFloat() - arte.alturaBase * k / 2f
    }

    /** O corpo na tela, para a colisão e o arraste. */
    fun corpo(comp: Comportamento, arte: Arte, x: Float, chao: Float): Caixa {
        val k = escalaDoBoneco(arte.alturaBase)
        val lado = arte.alturaBase * k
        val m = meioY(comp, arte, chao)
        // The box is 80% of the art's width, centred on x, and its full height.
        return Caixa(x - lado * 0.4f, m - lado / 2f, lado * 0.8f, lado)
    }

    /**
     * Pinta o corpo (sombra e quadro da animação) e, por cima, o nome e
     * o sono. Devolve a linha de base do nome.
     */
    fun pintarBoneco(
        c: Canvas, comp: Comportamento, arte: Arte, nome: String, x: Float, chao: Float,
        comNome: Boolean = true, ignorarAltura: Boolean = false,
        // false pinta só o que vai em cima do corpo (nome e sono).
        comCorpo: Boolean = true
    ): Float {
        val k = escalaDoBoneco(arte.alturaBase)
        val m = meioY(comp, arte, chao, ignorarAltura)
        val topo = m - arte.alturaBase * k / 2f
        val yNome = linhaDoNome(arte, topo)
        // An absent character draws nothing but still reports where the name would sit.
        if (comp.ausente) return yNome

        val escala = comp.escalaDoCorpo.toFloat()
        // The name is hidden once the body has shrunk to 0.6 or less.
        val mostrarNome = comNome && escala > 0.6f

        if (comCorpo) {
            if (comp.modo != Modo.CARREGADO && !ignorarAltura && escala > 0.3f) {
                // The shadow shrinks as the body rises and stops shrinking at 40% once y reaches
                // 180 dp. At y = 150 dp the factor is 1 - 0.5 = 0.5.
                val s = arte.alturaBase * k * 0.42f * escala * max(0.4f, 1f - (comp.y / (300f * d)).toFloat())
                c.drawOval(RectF(x - s / 2f, chao - 5f * d, x + s / 2f, chao + 3f * d), pSombra)
            }

            val (acao, direcao) = comp.animacao()
            val quadros = arte.quadros(acao, direcao)
            if (quadros.isNotEmpty()) {
                val q = quadros[comp.quadro(quadros.size, acao)]
                val w = q.width * k
                val h = q.height * k
                // Sem quadros próprios de ataque, a investida empurra o
                // corpo na direção para onde ele olha.
                val ataque = acao == "atacar"
                // When the art has its own attack frames, an attack does not shift the body. Every
                // other action with investida moves 5 art pixels per unit.
                val passo = if (ataque && arte.temQuadrosDeAtaque) 0f else (comp.investida * 5 * k).toFloat()
                val dx = when (direcao) { -1 -> -passo; 1 -> passo; else -> 0f }
                // Direction -1 is left and 1 is right. Direction 0 moves down the screen (+y) and
                // 2 moves up.
                val dy = when (direcao) { 0 -> passo; 2 -> -passo; else -> 0f }
                // Pixel inteiro: quadro redondo garante os blocos iguais.
                val l = (x + dx - w / 2f).roundToInt().toFloat()
                val t = (m + dy - h / 2f).roundToInt().toFloat()
                c.save()
                // Shrinks around the point on the ground under the feet, lifted by y unless height
                // is ignored, so a shrinking body stays standing where it was.
                if (escala < 1f) c.scale(escala, escala, x, chao - if (ignorarAltura) 0f else comp.y.toFloat())
                // Alfa do corpo, para ele sumir ou aparecer.
                pSprite.alpha = (comp.alfaDoCorpo * 255).toInt().coerceIn(0, 255)
                // Width and height are rounded too, so the stretch factor is the same for every
                // frame.
                c.drawBitmap(q, null, RectF(l, t, l + w.roundToInt(), t + h.roundToInt()), pSprite)
                // pSprite is shared with the background and clouds, so its alpha goes back to
                // opaque after every body draw.
                pSprite.alpha = 255
                c.restore()
            }

        }

        // Nome por cima e, dormindo, os "z" ao lado dele.
        if (mostrarNome) {
            pintarNome(c, nome, x, yNome)
            if (comp.dormindo) pintarSono(c, comp, x + 18f * d, yNome - 4f * d)
        }
        return yNome
    }

    /** Os "z z Z" que sobem quando o bicho dorme. */
    fun pintarSono(c: Canvas, comp: Comportamento, x: Float, y: Float) {
        for (i in 0 until 3) {
            // Each of the three letters is a third of a cycle apart. sin(PI * fase) fades each one
            // in and out as it rises, with 0.6 cycles per unit of agora.
            val fase = ((comp.agora * 0.6 + i / 3.0)) % 1.0
            val alfa = (255 * sin(PI * fase)).toInt().coerceIn(0, 255)
            val tam = (12 + i * 5) * d
            val px = x + (14f + i * 8 + fase * 18).toFloat() * d
            val py = y - (8f + fase * 34).toFloat() * d
            // Fresh copies each time, so the size, alignment and alpha set here never leak into
            // the shared name paints.
            val borda = Paint(pNomeBorda).apply { textSize = tam; textAlign = Paint.Align.LEFT; alpha = alfa; strokeWidth = d * 2.5f }
            val cor = Paint(pNome).apply { textSize = tam; textAlign = Paint.Align.LEFT; color = AMARELO; alpha = alfa }
            val letra = if (i == 0) "z" else "Z"
            c.drawText(letra, px, py, borda)
            c.drawText(letra, px, py, cor)
        }
    }

    /** O texto do balão, em caixa alta, já na caixa e na fonte; a
     *  largura é apertada até a linha mais larga. */
    fun layoutDoBalao(texto: String, larguraMax: Float): StaticLayout {
        val t = texto.uppercase()
        // At most 230 dp or larguraMax, whichever is smaller, but never under 60 dp even when
        // larguraMax is smaller.
        val maximo = min(230f * d, larguraMax).toInt().coerceAtLeast((60f * d).toInt())
        val desejado = ceil(StaticLayout.getDesiredWidth(t, tpBalao)).toInt().coerceAtMost(maximo)
        val primeira = StaticLayout.Builder.obtain(t, 0, t.length, tpBalao, desejado)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(4)
            .setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build()
        // Shrinks the width down to the widest wrapped line so the box hugs the text. The floor of
        // 1 keeps the width positive for empty text.
        val maisLarga = (0 until primeira.lineCount).maxOf { primeira.getLineWidth(it) }.let { ceil(it).toInt() }.coerceIn(1, desejado)
        // The layout is rebuilt only when the widest line is narrower than the first wrap width.
        return if (maisLarga == desejado) primeira
        else StaticLayout.Builder.obtain(t, 0, t.length, tpBalao, maisLarga)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(4)
            .setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build()
    }

    /**
     * 8 dp padding on each side, matching the translate in pintarBalao.
     */
    fun tamanhoDoBalao(l: StaticLayout) = (l.width + 16f * d) to (l.height + 16f * d)

    /** Pinta um texto ja montado (layoutDoBalao) na posicao dada. */
    fun pintarBalao(c: Canvas, l: StaticLayout, x0: Float, y0: Float, pontaX: Float) {
        val (w, h) = tamanhoDoBalao(l)
        // A ponta fica sempre dentro da largura do balão.
        val px = pontaX.coerceIn(x0 + 10f * d, x0 + w - 10f * d)
        // caixa arredondada com a cauda embaixo
        val caminho = Path().apply {
            addRoundRect(RectF(x0, y0, x0 + w, y0 + h), 6f * d, 6f * d, Path.Direction.CW)
            // The tail starts 1 px inside the box bottom so the two shapes overlap without a gap.
            moveTo(px - 6f * d, y0 + h - 1f); lineTo(px + 6f * d, y0 + h - 1f); lineTo(px, y0 + h + 7f * d); close()
        }
        c.drawPath(caminho, pFundoBalao); c.drawPath(caminho, pFio)
        // cobre o traço que ficou entre a caixa e a cauda
        val tampa = Path().apply {
            moveTo(px - 5f * d, y0 + h - 2.5f * d); lineTo(px + 5f * d, y0 + h - 2.5f * d); lineTo(px, y0 + h + 4.5f * d); close()
        }
        // After the outline is stroked, this slightly smaller triangle is refilled to hide the
        // box's bottom border where the tail joins it.
        c.drawPath(tampa, pFundoBalao)
        c.save(); c.translate(x0 + 8f * d, y0 + 8f * d); l.draw(c); c.restore()
    }

    /**
     * O texto de um pensamento, inclinado e sem caixa alta, com a
     * largura apertada até a linha mais larga.
     */
    fun layoutDoPensamento(texto: String, larguraMax: Float): StaticLayout {
        // Same sizing as the balloon, with a 220 dp ceiling and the thought paint.
        val maximo = min(220f * d, larguraMax).toInt().coerceAtLeast((60f * d).toInt())
        val desejado = ceil(StaticLayout.getDesiredWidth(texto, tpPensamento)).toInt().coerceAtMost(maximo)
        val primeira = StaticLayout.Builder.obtain(texto, 0, texto.length, tpPensamento, desejado)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(4)
            .setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build()
        val maisLarga = (0 until primeira.lineCount).maxOf { primeira.getLineWidth(it) }.let { ceil(it).toInt() }.coerceIn(1, desejado)
        return if (maisLarga == desejado) primeira
        else StaticLayout.Builder.obtain(texto, 0, texto.length, tpPensamento, maisLarga)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(4)
            .setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build()
    }

    /**
     * Padding 13 dp left and right, 11 dp top and bottom, matching the translate in
     * pintarPensamento.
     */
    fun tamanhoDoPensamento(l: StaticLayout) = (l.width + 26f * d) to (l.height + 22f * d)

    /** Nuvem de pensamento: contorno de nuvem de gibi com traço fino e
     *  duas bolinhas descendo até a cabeça. */
    fun pintarPensamento(c: Canvas, l: StaticLayout, x0: Float, y0: Float, cabecaX: Float, cabecaY: Float) {
        val (w, h) = tamanhoDoPensamento(l)
        val nuvem = Path().apply {
            // corpo
            addRoundRect(RectF(x0 + 4f * d, y0 + 4f * d, x0 + w - 4f * d, y0 + h - 4f * d), h * 0.4f, h * 0.4f, Path.Direction.CW)
            val r = min(11f * d, h * 0.28f)
            // bolhas na borda de cima e na de baixo (a nuvem)
            val n = max(2, ((w - 2 * r) / (r * 1.5f)).toInt())
            for (k in 0..n) {
                val bx = x0 + r + (w - 2 * r) * k / n
                op(Path().apply { addCircle(bx, y0 + r * 0.95f, r, Path.Direction.CW) }, Path.Op.UNION)
                // The bottom row is pushed alternately 0.3 r right and left, so it is not a mirror
                // of the top row.
                op(Path().apply { addCircle(bx + if (k % 2 == 0) r * 0.3f else -r * 0.3f, y0 + h - r * 0.95f, r * 0.92f, Path.Direction.CW) }, Path.Op.UNION)
            }
            // bolhas dos lados
            op(Path().apply { addCircle(x0 + r * 0.8f, y0 + h / 2f, r, Path.Direction.CW) }, Path.Op.UNION)
            op(Path().apply { addCircle(x0 + w - r * 0.8f, y0 + h / 2f, r, Path.Direction.CW) }, Path.Op.UNION)
        }
        c.drawPath(nuvem, pFundoNuvem); c.drawPath(nuvem, pFio)
        // duas bolinhas indo até o bicho
        val bx = cabecaX.coerceIn(x0 + 14f * d, x0 + w - 14f * d)
        val y1 = y0 + h + 5f * d
        listOf(5f * d, 3.2f * d).forEachIndexed { k, raio ->
            val px = bx + (cabecaX - bx) * (0.45f + k * 0.4f)
            val py = y1 + (cabecaY - y1) * (0.3f + k * 0.45f)
            c.drawCircle(px, py, raio, pFundoNuvem); c.drawCircle(px, py, raio, pFio)
        }
        c.save(); c.translate(x0 + 13f * d, y0 + 11f * d); l.draw(c); c.restore()
    }

    /** Cartão de um app aberto, já medido: título, largura, altura e as
     *  linhas montadas. */
    class LayoutDoApp(val id: String, val titulo: String, val w: Float, val h: Float, val linhas: List<StaticLayout>)

    fun layoutDoApp(comp: Comportamento, larguraMax: Float): LayoutDoApp {
        val w = min(206f * d, larguraMax * 0.62f)
        val folga = 8f * d
        val larg = (w - 2 * folga).toInt()
        /**
         * The bullet and its space are two characters, hence the end index 2 + length.
         */
        val linhas = comp.appLinhas.map { StaticLayout.Builder.obtain("• $it", 0, 2 + it.length, tpCartao, larg).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build() }
        /**
         * The body is never shorter than 18 dp, even with no lines.
         */
        val corpo = max(18f * d, linhas.sumOf { (it.height + 3f * d).toDouble() }.toFloat())
        /**
         * Height is the 26 dp title strip, padding above and below, and the lines.
         */
        return LayoutDoApp(comp.appId.orEmpty(), comp.appTitulo, w, 26f * d + folga * 2 + corpo, linhas)
    }

    fun pintarApp(c: Canvas, la: LayoutDoApp, x0: Float, y0: Float, abertura: Float, aDireita: Boolean) {
        val folga = 8f * d
        val titulo = 26f * d
        val alfa = (255f * abertura).toInt().coerceIn(0, 255)
        c.save()
        // O cartão cresce a partir do canto de baixo do lado do personagem.
        val s = 0.55f + 0.45f * abertura
        // The pivot is the card's bottom corner nearest the character: x0 when the card is on its
        // right, x0 + w when on its left. So the card grows out of the character. s goes from 0.55
        // closed to 1.0 fully open.
        c.scale(s, s, if (aDireita) x0 else x0 + la.w, y0 + la.h)
        val caixa = RectF(x0, y0, x0 + la.w, y0 + la.h)
        // Painel escuro; a faixa de título leva a cor do app.
        pCheio.color = PAINEL; pCheio.alpha = alfa * 245 / 255
        c.drawRoundRect(caixa, 8f * d, 8f * d, pCheio)
        // setColor also replaces the alpha, so the alpha has to be set after the color, never
        // before.
        pCheio.color = COR_DO_APP[la.id] ?: LINHA; pCheio.alpha = alfa
        c.save()
        // Clipping to the title strip and redrawing the whole rounded rect gives a strip with
        // rounded top corners and a square bottom edge.
        c.clipRect(x0, y0, x0 + la.w, y0 + titulo)
        c.drawRoundRect(caixa, 8f * d, 8f * d, pCheio)
        c.restore()
        c.drawRoundRect(caixa, 8f * d, 8f * d, Paint(pFio).apply { color = LINHA; alpha = alfa })
        pintarIcone(c, la.id, x0 + folga, y0 + 5f * d, 16f * d, alfa)
        pTitulo.alpha = alfa
        c.drawText(la.titulo, x0 + folga + 22f * d, y0 + 18f * d, pTitulo)
        var y = y0 + titulo + folga
        tpCartao.alpha = alfa
        for (l in la.linhas) {
            c.save(); c.translate(x0 + folga, y); l.draw(c); c.restore()
            y += l.height + 3f * d
        }
        // pTitulo and tpCartao are shared, so they go back to opaque for the next draw.
        tpCartao.alpha = 255; pTitulo.alpha = 255
        c.restore()
    }

    // Cor da faixa de título de cada app.
    private val COR_DO_APP = mapOf(
        "diario" to Color.rgb(200, 138, 46),
        "mapa" to Color.rgb(46, 158, 91),
        "mochila" to Color.rgb(138, 90, 60),
        "recados" to Color.rgb(217, 164, 30),
        "camera" to Color.rgb(192, 57, 43)
    )

    /** Ícone de cada app em branco: traço fino e algumas partes
     *  cheias. O que não é conhecido vira câmera. */
    private fun pintarIcone(c: Canvas, app: String, x: Float, y: Float, t: Float, alfa: Int) {
        pTraco.alpha = alfa
        pCheio.color = Color.WHITE; pCheio.alpha = alfa
        when (app) {
            "diario" -> {
                c.drawRect(x + t * .15f, y + t * .1f, x + t * .85f, y + t * .9f, pTraco)
                c.drawLine(x + t * .32f, y + t * .1f, x + t * .32f, y + t * .9f, pTraco)
            }
            "mapa" -> {
                c.drawOval(RectF(x + t * .25f, y + t * .05f, x + t * .75f, y + t * .55f), pCheio)
                c.drawPath(Path().apply {
                    moveTo(x + t * .28f, y + t * .4f); lineTo(x + t * .72f, y + t * .4f); lineTo(x + t * .5f, y + t * .95f); close()
                }, pCheio)
            }
            "recados" -> {
                c.drawRect(x + t * .08f, y + t * .2f, x + t * .92f, y + t * .8f, pTraco)
                c.drawPath(Path().apply {
                    moveTo(x + t * .08f, y + t * .2f); lineTo(x + t * .5f, y + t * .55f); lineTo(x + t * .92f, y + t * .2f)
                }, pTraco)
            }
            "mochila" -> {
                c.drawRect(x + t * .15f, y + t * .3f, x + t * .85f, y + t * .92f, pTraco)
                c.drawArc(RectF(x + t * .3f, y + t * .05f, x + t * .7f, y + t * .5f), 180f, 180f, false, pTraco)
            }
            else -> {
                // câmera
                c.drawRect(x + t * .08f, y + t * .3f, x + t * .92f, y + t * .85f, pTraco)
                c.drawOval(RectF(x + t * .35f, y + t * .42f, x + t * .65f, y + t * .72f), pTraco)
                c.drawRect(x + t * .22f, y + t * .18f, x + t * .44f, y + t * .30f, pCheio)
            }
        }
    }

    /**
     * Pinta a cena inteira: fundo, cartão de app, efeitos, personagem,
     * nome e balão ou pensamento.
     *
     * @param comFundo false pula o fundo.
     */
    fun pintarTudo(c: Canvas, comp: Comportamento, arte: Arte, estado: Estado?, largura: Int, altura: Int, chao: Float, hora: Int, comFundo: Boolean, comCorpo: Boolean = true, comPersonagem: Boolean = true) {
        // Viajando, o fundo é o do mapa; senão, a vila.
        if (comFundo) pintarFundo(c, largura, altura, chao, hora, if (estado?.viajando == true) estado.mapa else "vila")
        if (!comPersonagem) return
        // Com o personagem no jogo, só o aviso no lugar dele.
        if (estado?.jogando == true) {
            val t = "Seu personagem está no jogo agora"
            c.drawText(t, largura / 2f, chao - 30f * d, pNomeBorda)
            c.drawText(t, largura / 2f, chao - 30f * d, pNome)
            return
        }
        val x = comp.x.toFloat()
        val k = escalaDoBoneco(arte.alturaBase)
        // Cartão do app aberto, ao lado do personagem, dentro da tela.
        var cartao: Caixa? = null
        if (comp.appId != null && comp.aberturaDoApp > 0.0) {
            val la = layoutDoApp(comp, largura.toFloat())
            val distancia = arte.alturaBase * k * 0.46f + 8f * d
            // The card stays 4 dp inside the screen. The max keeps the range valid when the card
            // is wider than the screen, pinning it to the left margin.
            val x0 = (if (comp.appADireita) (x + distancia) else (x - distancia - la.w)).coerceIn(4f * d, max(4f * d, largura - la.w - 4f * d))
            // The card's bottom sits 8 dp above the ground.
            val y0 = chao - la.h - 8f * d
            pintarApp(c, la, x0, y0, comp.aberturaDoApp.toFloat(), comp.appADireita)
            cartao = Caixa(x0, y0, la.w, la.h)
        }
        // Efeitos por baixo do personagem.
        val corpoNaTela = alturaDoCorpo(arte)
        efeitos.pintarPortal(c, comp, corpoNaTela)
        efeitos.pintarBicho(c, comp, k, corpoNaTela)
        efeitos.pintarMarcas(c, comp)
        val nome = estado?.nome ?: ""
        var yNome = pintarBoneco(c, comp, arte, nome, x, chao, comNome = true, ignorarAltura = false, comCorpo = comCorpo)
        // No outro mundo, o lugar vai em cima do nome.
        if (comp.noOutroMundo && !comp.ausente && comp.escalaDoCorpo > 0.6) { pintarLugar(c, "em " + comp.lugar, x, yNome - 15f * d); yNome -= 15f * d }
        efeitos.pintarEfeitos(c, comp, k)
        val larguraMax = largura * larguraDoBalao
        // Pensando ("...") ou um pensamento pronto vira nuvem; o resto, balão.
        val pensar = if (comp.pensando) "..." else comp.balao
        if (!pensar.isNullOrEmpty() && (comp.pensando || comp.balaoPensado)) {
            val l = layoutDoPensamento(pensar, larguraMax)
            val (w, h) = tamanhoDoPensamento(l)
            // Never higher than 2 dp from the top of the screen.
            val y0 = max(2f * d, yNome - 34f * d - h)
            var x0 = (x - w / 2f + 18f * d)
            // Se o cartão está na altura da nuvem, ela sai do lado oposto.
            if (cartao != null && y0 + h > cartao.y) x0 = if (cartao.x > x - 1f) min(x0, cartao.x - 6f * d - w) else max(x0, cartao.direita + 6f * d)
            // The lower bound is clamped by the upper bound with the outer min, because coerceIn
            // throws when its minimum exceeds its maximum. That happens on a narrow screen or when
            // balaoDesde pushes the start past where the cloud still fits. Then the cloud sits at
            // the right-hand limit.
            x0 = x0.coerceIn(min(max(4f * d, largura * balaoDesde), max(4f * d, largura - w - 4f * d)), max(4f * d, largura - w - 4f * d))
            pintarPensamento(c, l, x0, y0, x + 4f * d, yNome - 18f * d)
        } else if (!pensar.isNullOrEmpty()) {
            val l = layoutDoBalao(pensar, larguraMax)
            val (w, h) = tamanhoDoBalao(l)
            var x0 = (x - w / 2f)
            val y0 = max(2f * d, yNome - 24f * d - h)
            // Se o cartão está na altura do balão, o balão sai do lado oposto.
            if (cartao != null && y0 + h > cartao.y) x0 = if (cartao.x > x - 1f) min(x0, cartao.x - 6f * d - w) else max(x0, cartao.direita + 6f * d)
            // Same clamp as for the cloud: min keeps the lower bound at or below the upper one so
            // coerceIn never gets an empty range. On a screen narrower than the balloon, both
            // bounds collapse to 4 dp.
            x0 = x0.coerceIn(min(max(4f * d, largura * balaoDesde), max(4f * d, largura - w - 4f * d)), max(4f * d, largura - w - 4f * d))
            pintarBalao(c, l, x0, y0, x)
        }
    }

    /** O toque caiu no corpo do bicho, com uma folga em volta? */
    fun acertou(px: Float, py: Float, comp: Comportamento, arte: Arte, chao: Float): Boolean {
        // 12 dp of slack around the body makes small characters easier to hit.
        val folga = 12f * d
        if (comp.ausente) return false
        val b = corpo(comp, arte, comp.x.toFloat(), chao)
        return px >= b.x - folga && px <= b.direita + folga && py >= b.y - folga && py <= b.baixo + folga
    }

    /**
     * 7 to 16 is day, 5 to 6 and 17 to 18 is afternoon, and every other value, including
     * out-of-range hours, is night.
     */
    private fun faixa(hora: Int) = when { hora in 7..16 -> "dia"; hora in 17..18 || hora in 5..6 -> "tarde"; else -> "noite" }

    /**
     * Pinta o cenário: um mini-mundo pixelado - um bitmap pequeno,
     * esticado até a tela (assim o pixel fica grosso). Guardado e
     * refeito só quando tamanho, chão, faixa do dia, mundo ou enfeites
     * mudam.
     */
    fun pintarFundo(c: Canvas, w: Int, h: Int, chao: Float, hora: Int, mundo: String = "vila") {
        // The background is rebuilt only when this key changes. chao is truncated, so sub-pixel
        // ground changes reuse the cached bitmap.
        val chave = "$w:$h:${chao.toInt()}:${faixa(hora)}:$mundo:$enfeites"
        if (fundo == null || chave != chaveDoFundo) {
            // The old bitmap is recycled before the new one replaces it.
            fundo?.recycle()
            // A vila tem o seu desenho; os outros mundos saem do tema
            // deles (cor, silhueta, chão) no mesmo esqueleto.
            fundo = if (mundo == "vila") montarFundo(w, h, chao, faixa(hora))
                    else montarFundoDoMundo(w, h, chao, mundo)
            chaveDoFundo = chave
        }
        // Stretches the low-resolution bitmap to the full screen with pSprite's unfiltered paint,
        // so each pixel becomes a hard block.
        c.drawBitmap(fundo!!, null, Rect(0, 0, w, h), pSprite)
        // Nuvens andando no céu da vila, menos de noite.
        if (enfeites && mundo == "vila" && faixa(hora) != "noite") pintarNuvens(c, w, h, chao)
    }

    /** Nuvens pixeladas deslizando de leve - branco com um tom mais
     *  frio dando volume, três faixas de velocidade. */
    private var nuvem: Bitmap? = null
    private fun pintarNuvens(c: Canvas, w: Int, h: Int, chao: Float) {
        // Block size in screen pixels, never under 2. With density 2.75: 4.4 rounds to 4.
        val p = max(2, (1.6f * d).roundToInt())
        // Built once on first use and kept for the life of this object.
        val n = nuvem ?: montarNuvem().also { nuvem = it }
        val t = SystemClock.uptimeMillis() / 1000.0
        val ceu = chao * 0.62f
        c.save()
        // Nada de nuvem antes de nuvensDesde.
        c.clipRect(w * nuvensDesde, 0f, w.toFloat(), h.toFloat())
        val faixas = floatArrayOf(0.12f, 0.34f, 0.2f)
        val velocidades = doubleArrayOf(5.0, 3.2, 7.0)
        // The third band is bigger by half a block, at least 1.
        val escalas = intArrayOf(p, p, p + max(1, p / 2))
        for (i in faixas.indices) {
            val e = escalas[i]
            val cw = (n.width * e).toFloat()
            val curso = w + cw
            // Each cloud wraps over the screen width plus its own width, starting fully off the
            // left edge. The bands are staggered by a third of that path, and speed is in dp per
            // second.
            val x = ((t * velocidades[i] * d + i * curso / 3.0) % curso).toFloat() - cw
            val y = ceu * faixas[i]
            c.drawBitmap(n, null, RectF(x, y, x + cw, y + n.height * e), pSprite)
        }
        c.restore()
    }

    private fun montarNuvem(): Bitmap {
        // A 26 by 11 pixel cloud, later scaled up in whole blocks.
        val b = Bitmap.createBitmap(26, 11, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val tinta = Paint()
        tinta.isAntiAlias = false
        tinta.color = Color.rgb(201, 221, 242)
        c.drawRect(2f, 6f, 24f, 10f, tinta)
        c.drawCircle(8f, 6f, 4f, tinta); c.drawCircle(15f, 4.5f, 4.5f, tinta); c.drawCircle(20f, 6.5f, 3.5f, tinta)
        tinta.color = Color.WHITE
        c.drawRect(3f, 6f, 23f, 8f, tinta)
        c.drawCircle(8f, 5.5f, 3.4f, tinta); c.drawCircle(15f, 4f, 3.9f, tinta); c.drawCircle(20f, 6f, 2.9f, tinta)
        return b
    }

    private fun montarFundo(w: Int, h: Int, chao: Float, faixa: String): Bitmap {
        val p = max(2, (1.6f * d).roundToInt())
        val lw = max(1, w / p)
        val lh = max(1, h / p)
        val b = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val tinta = Paint()

        // Ground line in low-resolution pixels. Example: chao 1600 with p 4 gives row 400.
        val ch = (chao / p).toInt()                 // altura da calcada no fundo
        // The horizon sits 16% of the bitmap height above the ground line.
        val horizonte = ch - (lh * 0.16f).toInt()   // linha do horizonte

        // Céu: gradiente de faixas horizontais.
        val (ceuCima, ceuBaixo) = when (faixa) {
            "dia" -> Color.rgb(43, 92, 138) to Color.rgb(143, 193, 227)
            "tarde" -> Color.rgb(59, 45, 92) to Color.rgb(224, 138, 95)
            else -> Color.rgb(11, 13, 34) to Color.rgb(43, 47, 90)
        }
        val faixas = 14
        for (i in 0 until faixas) {
            val t = i / (faixas - 1f)
            tinta.color = misturar(ceuCima, ceuBaixo, t)
            // Each band reaches 1 px past its end so rounding never leaves a gap between bands.
            c.drawRect(0f, horizonte * i.toFloat() / faixas, lw.toFloat(), horizonte * (i + 1).toFloat() / faixas + 1f, tinta)
        }

        // Semente fixa: a mesma vila toda vez.
        val sorte = Random(47)

        // Lua e estrelas so de noite; de dia e à tarde, o sol.
        if (faixa == "noite") {
            tinta.color = Color.rgb(240, 238, 216)
            repeat(lw * lh / 900) {
                val sx = sorte.nextInt(lw).toFloat()
                // nextInt needs a positive bound, so a horizon of 5 rows or fewer still yields 1.
                val sy = sorte.nextInt(max(1, horizonte - 4)).toFloat()
                c.drawRect(sx, sy, sx + 1f, sy + 1f, tinta)
            }
            tinta.color = Color.rgb(244, 241, 208)
            c.drawCircle(lw * 0.78f, lh * 0.12f, max(4f, lw * 0.05f), tinta)
            // The crescent comes from overdrawing a shifted disc in the top sky colour.
            tinta.color = ceuCima // crescente: mascara
            c.drawCircle(lw * 0.78f + max(2f, lw * 0.02f), lh * 0.12f - 1f, max(4f, lw * 0.05f), tinta)
        } else {
            tinta.color = if (faixa == "dia") Color.rgb(255, 230, 122) else Color.rgb(255, 176, 90)
            c.drawCircle(lw * 0.8f, if (faixa == "dia") lh * 0.1f else horizonte - lh * 0.04f,
                max(4f, lw * 0.06f), tinta)
        }

        // Silhuetas: predios ao fundo, na linha do horizonte.
        run {
            // Starting up to 7 px left of the edge means the first building is cut off rather than
            // aligned to it.
            var x = -sorte.nextInt(8)
            while (x < lw) {
                val pw = sorte.nextInt(14) + 10
                val ph = sorte.nextInt(16) + 8
                val base = horizonte + 2
                val cor = when (faixa) {
                    "noite" -> Color.rgb(30, 31, 58)
                    "tarde" -> Color.rgb(91, 61, 94)
                    else -> Color.rgb(92, 127, 163)
                }
                tinta.color = cor
                c.drawRect(x.toFloat(), (base - ph).toFloat(), (x + pw).toFloat(), base.toFloat(), tinta)
                tinta.color = misturar(cor, Color.BLACK, 0.25f)
                // telhadinho
                c.drawPath(Path().apply { moveTo(x - 1f, (base - ph).toFloat()); lineTo(x + pw / 2f, (base - ph - pw / 3).toFloat()); lineTo(x + pw + 1f, (base - ph).toFloat()); close() }, tinta)
                // janelinhas acesas, menos de dia
                if (faixa != "dia") {
                    tinta.color = AMARELO
                    // One window slot every 5 px of width; each is lit with a chance of 2 in 3.
                    for (j in 0 until pw / 5) {
                        if (sorte.nextInt(3) > 0) c.drawRect((x + 2 + j * 5).toFloat(), (base - ph + 3).toFloat(), (x + 4 + j * 5).toFloat(), (base - ph + 5).toFloat(), tinta)
                    }
                }
                x += pw + 1 + sorte.nextInt(4)
            }
        }

        // Chao / grama.
        val verde = if (faixa == "noite") Color.rgb(31, 59, 42) else if (faixa == "tarde") Color.rgb(74, 107, 50) else Color.rgb(78, 143, 58)
        tinta.color = verde
        c.drawRect(0f, (horizonte + 2).toFloat(), lw.toFloat(), (ch - 3).toFloat(), tinta)
        // Tufinhos de grama escuros espalhados.
        tinta.color = misturar(verde, Color.BLACK, 0.18f)
        run {
            repeat((ch - horizonte) * lw / 40) {
                val gx = sorte.nextInt(lw).toFloat()
                // max(1, ...) keeps nextInt valid when the grass band is 7 rows or fewer.
                val gy = (horizonte + 3 + sorte.nextInt(max(1, ch - horizonte - 7))).toFloat()
                c.drawRect(gx, gy, gx + 1f, gy + 2f, tinta)
            }
        }

        // Enfeites: moitas redondas de sombra, folha e luz espalhadas
        // na grama da frente.
        if (enfeites) {
            val folha = misturar(verde, Color.rgb(28, 110, 44), 0.55f)
            val sombra = misturar(verde, Color.BLACK, 0.55f)
            val luz = misturar(verde, Color.rgb(140, 220, 90), 0.55f)
            data class Moita(val mx: Float, val my: Float, val r: Float)
            val moitas = ArrayList<Moita>()
            var bx = -sorte.nextInt(6)
            // só na faixa da grama da frente, não no céu
            val baseMoita = horizonte + (ch - horizonte) * 0.55f
            while (bx < lw) {
                val r = 3f + sorte.nextInt(3)
                moitas.add(Moita(bx.toFloat(), baseMoita - r * 0.4f, r))
                bx += (r * 2.6f).toInt() + 2 + sorte.nextInt(10)
            }
            // Primeiro todas as sombras, depois todas as folhas e por fim
            // a luz, para uma moita não cobrir a vizinha.
            tinta.color = sombra
            for (m in moitas) {
                c.drawCircle(m.mx, m.my, m.r + 1f, tinta)
                c.drawCircle(m.mx + m.r * 1.2f, m.my + 1f, m.r * 0.8f + 1f, tinta)
            }
            tinta.color = folha
            for (m in moitas) {
                c.drawCircle(m.mx, m.my, m.r, tinta)
                c.drawCircle(m.mx + m.r * 1.2f, m.my + 1f, m.r * 0.8f, tinta)
            }
            tinta.color = luz
            for (m in moitas) {
                c.drawCircle(m.mx - m.r * 0.25f, m.my - m.r * 0.3f, m.r * 0.55f, tinta)
                c.drawCircle(m.mx + m.r * 1.1f, m.my - m.r * 0.1f, m.r * 0.4f, tinta)
            }
        }

        // Calcada cinza e meio-fio.
        val calcada = if (faixa == "noite") Color.rgb(85, 85, 102) else Color.rgb(154, 153, 168)
        tinta.color = misturar(calcada, Color.WHITE, 0.2f)
        // One light row on top of the curb, then 9 rows of sidewalk with a joint every 9 px.
        c.drawRect(0f, (ch - 3).toFloat(), lw.toFloat(), (ch - 2).toFloat(), tinta)
        tinta.color = calcada
        c.drawRect(0f, (ch - 2).toFloat(), lw.toFloat(), (ch + 7).toFloat(), tinta)
        tinta.color = misturar(calcada, Color.BLACK, 0.2f)
        var cx = 0
        while (cx < lw) { c.drawRect(cx.toFloat(), (ch - 2).toFloat(), (cx + 1).toFloat(), (ch + 7).toFloat(), tinta); cx += 9 } // juntas
        // Rua logo abaixo.
        tinta.color = if (faixa == "noite") Color.rgb(34, 34, 44) else Color.rgb(56, 56, 68)
        c.drawRect(0f, (ch + 7).toFloat(), lw.toFloat(), lh.toFloat(), tinta)
        tinta.color = Color.rgb(232, 197, 58)
        // The dashed stripe sits a third of the way down the road.
        val faixaY = ch + 7 + (lh - ch - 7) / 3  // faixa amarela tracejada
        cx = 0
        while (cx < lw) { c.drawRect(cx.toFloat(), faixaY.toFloat(), (cx + 6).toFloat(), (faixaY + 1).toFloat(), tinta); cx += 12 }

        // Poste cinza com a placa amarela do 47, do lado esquerdo da
        // calcada.
        val px = (lw * 0.16f).toInt()
        tinta.color = Color.rgb(107, 107, 120)
        c.drawRect(px.toFloat(), (ch - 34).toFloat(), (px + 2).toFloat(), (ch - 1).toFloat(), tinta)
        tinta.color = AMARELO
        c.drawRect((px - 6).toFloat(), (ch - 44).toFloat(), (px + 8).toFloat(), (ch - 33).toFloat(), tinta)
        // The size is in low-resolution pixels and there is no antialiasing, so the digits stay as
        // hard blocks once stretched.
        val pPlaca = Paint().apply { color = ESCURO; textSize = 9f; typeface = fonte; textAlign = Paint.Align.CENTER; isAntiAlias = false }
        c.drawText("47", px + 1f, (ch - 35).toFloat(), pPlaca)

        return b
    }

    /**
     * Tema de cada mundo: céu, chão, cor e forma da silhueta.
     * `estrelas` salpica estrelas no céu.
     */
    private class TemaDoMundo(
        val ceuCima: Int, val ceuBaixo: Int, val chao: Int,
        val horizonte: Int, val forma: String, val estrelas: Boolean = false
    )

    /**
     * Every world whose name starts with dg_ shares one dark theme.
     */
    private fun temaDoMundo(mundo: String): TemaDoMundo = when {
        mundo.startsWith("dg_") -> TemaDoMundo(
            Color.rgb(12, 11, 20), Color.rgb(30, 27, 44), Color.rgb(58, 55, 72), Color.rgb(38, 35, 52), "blocos"
        )
        else -> when (mundo) {
            "nexo" -> TemaDoMundo(Color.rgb(18, 12, 36), Color.rgb(59, 42, 102), Color.rgb(46, 36, 72), Color.rgb(90, 68, 154), "cristais", true)
            "aeris" -> TemaDoMundo(Color.rgb(111, 156, 192), Color.rgb(230, 242, 250), Color.rgb(240, 244, 248), Color.WHITE, "nuvens")
            "thalassia" -> TemaDoMundo(Color.rgb(13, 68, 86), Color.rgb(63, 160, 176), Color.rgb(200, 184, 138), Color.rgb(31, 110, 128), "ondas")
            "nocthar" -> TemaDoMundo(Color.rgb(28, 31, 38), Color.rgb(64, 56, 78), Color.rgb(44, 40, 52), Color.rgb(20, 18, 26), "mortas", true)
            "elyn" -> TemaDoMundo(Color.rgb(56, 71, 88), Color.rgb(159, 184, 204), Color.rgb(220, 230, 240), Color.rgb(94, 116, 136), "pinheiros")
            "sahret" -> TemaDoMundo(Color.rgb(134, 94, 52), Color.rgb(224, 176, 112), Color.rgb(216, 182, 122), Color.rgb(176, 130, 78), "dunas")
            "pedreira" -> TemaDoMundo(Color.rgb(15, 42, 48), Color.rgb(76, 111, 115), Color.rgb(122, 116, 106), Color.rgb(46, 62, 66), "rochas")
            "ruinas" -> TemaDoMundo(Color.rgb(44, 38, 44), Color.rgb(106, 90, 106), Color.rgb(90, 80, 88), Color.rgb(58, 50, 58), "ruinas")
            "loteamento" -> TemaDoMundo(Color.rgb(43, 74, 48), Color.rgb(143, 193, 134), Color.rgb(94, 138, 71), Color.rgb(70, 110, 62), "casas")
            "vila_velha" -> TemaDoMundo(Color.rgb(26, 36, 34), Color.rgb(92, 112, 98), Color.rgb(85, 101, 79), Color.rgb(42, 52, 48), "casas")
            "mata" -> TemaDoMundo(Color.rgb(30, 58, 40), Color.rgb(94, 143, 90), Color.rgb(63, 107, 53), Color.rgb(24, 51, 32), "arvores")
            else -> TemaDoMundo(Color.rgb(30, 42, 58), Color.rgb(90, 110, 138), Color.rgb(74, 85, 94), Color.rgb(42, 52, 68), "rochas")
        }
    }

    /** Mesmo molde do fundo da vila (céu faixas → silhueta → chão →
     *  marca), só que com a paleta e a forma de cada lugar. */
    private fun montarFundoDoMundo(w: Int, h: Int, chao: Float, mundo: String): Bitmap {
        val t = temaDoMundo(mundo)
        val p = max(2, (1.6f * d).roundToInt())
        val lw = max(1, w / p)
        val lh = max(1, h / p)
        val b = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val tinta = Paint()
        val ch = (chao / p).toInt()
        val horizonte = ch - (lh * 0.16f).toInt()
        val faixas = 14
        for (i in 0 until faixas) {
            tinta.color = misturar(t.ceuCima, t.ceuBaixo, i / (faixas - 1f))
            c.drawRect(0f, horizonte * i.toFloat() / faixas, lw.toFloat(),
                horizonte * (i + 1).toFloat() / faixas + 1f, tinta)
        }
        // Seeded from the world name, so each world gets the same silhouette every time it is
        // built.
        val sorte = Random(mundo.hashCode())
        if (t.estrelas) {
            tinta.color = Color.rgb(232, 228, 255)
            repeat(lw * lh / 700) {
                val sx = sorte.nextInt(lw).toFloat()
                val sy = sorte.nextInt(max(1, horizonte - 4)).toFloat()
                c.drawRect(sx, sy, sx + 1f, sy + 1f, tinta)
            }
        }
        // silhueta na linha do horizonte
        tinta.color = t.horizonte
        val base = (horizonte + 2).toFloat()
        var x = -sorte.nextInt(6)
        while (x < lw) {
            val larg = sorte.nextInt(14) + 6
            val alt = sorte.nextInt(18) + 6
            val xf = x.toFloat()
            when (t.forma) {
                "blocos" -> c.drawRect(xf, base - alt, xf + larg - 1f, base, tinta)
                "cristais" -> c.drawPath(Path().apply { moveTo(xf, base); lineTo(xf + larg / 3f, base - alt - 6f); lineTo(xf + larg * 0.6f, base - alt * 0.5f); lineTo(xf + larg, base); close() }, tinta)
                "arvores", "pinheiros" -> {
                    c.drawRect(xf + larg / 2f - 1f, base - alt / 3f, xf + larg / 2f + 1f, base, tinta)
                    c.drawPath(Path().apply { moveTo(xf, base - alt / 3f); lineTo(xf + larg / 2f, base - alt - 4f); lineTo(xf + larg, base - alt / 3f); close() }, tinta)
                }
                "casas" -> {
                    c.drawRect(xf, base - alt, xf + larg, base, tinta)
                    c.drawPath(Path().apply { moveTo(xf - 1f, base - alt); lineTo(xf + larg / 2f, base - alt - larg / 3f); lineTo(xf + larg + 1f, base - alt); close() }, tinta)
                }
                "ruinas" -> {
                    c.drawRect(xf, base - alt, xf + 3f, base, tinta)
                    c.drawRect(xf + larg - 3f, base - alt * 0.6f, xf + larg, base, tinta)
                    if (sorte.nextBoolean()) c.drawRect(xf, base - alt, xf + larg * 0.6f, base - alt + 2f, tinta)
                }
                "mortas" -> {
                    c.drawRect(xf + larg / 2f - 1f, base - alt, xf + larg / 2f + 1f, base, tinta)
                    c.drawRect(xf + larg / 2f, base - alt * 0.7f, xf + larg - 1f, base - alt * 0.7f + 1f, tinta)
                    c.drawRect(xf + 1f, base - alt * 0.5f, xf + larg / 2f, base - alt * 0.5f + 1f, tinta)
                }
                "nuvens", "dunas", "ondas" -> c.drawOval(RectF(xf - larg, base - alt / 2f, xf + larg * 2f, base + alt / 2f), tinta)
                // rochas e o que mais vier: pico triangular
                else -> c.drawPath(Path().apply { moveTo(xf, base); lineTo(xf + larg / 2f, base - alt); lineTo(xf + larg, base); close() }, tinta)
            }
            x += larg + sorte.nextInt(5)
        }
        // chão + terrinha
        tinta.color = t.chao
        // The ground fills everything from just below the horizon down, covering the bottom of
        // each silhouette.
        c.drawRect(0f, base, lw.toFloat(), lh.toFloat(), tinta)
        tinta.color = misturar(t.chao, Color.BLACK, 0.2f)
        repeat((lh - horizonte) * lw / 60) {
            val tx = sorte.nextInt(lw).toFloat()
            val ty = (horizonte + 3 + sorte.nextInt(max(1, lh - horizonte - 4))).toFloat()
            c.drawRect(tx, ty, tx + 2f, ty + 1f, tinta)
        }
        // risquinho no horizonte
        tinta.color = misturar(t.chao, Color.WHITE, 0.15f)
        c.drawRect(0f, (ch - 1).toFloat(), lw.toFloat(), ch.toFloat(), tinta)
        // luzinhas quentes nas masmorras
        if (mundo.startsWith("dg_")) {
            tinta.color = Color.rgb(255, 176, 64)
            var cx = lw / 6
            while (cx < lw) { c.drawRect(cx.toFloat(), (horizonte - 8).toFloat(), (cx + 2).toFloat(), (horizonte - 5).toFloat(), tinta); cx += max(1, lw / 3) }
        }
        return b
    }

    private fun misturar(a: Int, b: Int, t: Float): Int {
        // t is clamped to 0..1, channels are truncated, and the result is always opaque. Example:
        // black and white at 0.5 gives 127 in each channel.
        val u = t.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * u).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * u).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * u).toInt()
        )
    }

    companion object {
        // Paleta comum do desenho.
        val PAINEL = Color.rgb(27, 28, 47)
        val LINHA = Color.rgb(70, 72, 104)
        val FRACO = Color.rgb(201, 198, 216)
        val ESCURO = Color.rgb(26, 26, 37)
        val AMARELO = Color.rgb(250, 215, 65)
        val VERDE = Color.rgb(90, 248, 73)
        // Traço dos balões: quase a cor do painel, meio transparente.
        val FIO = Color.argb(205, 54, 56, 71)
    }
}
