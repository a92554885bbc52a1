/*
 * Draws the portal, the creatures, the damage marks left on icons and the short-lived effects, all
 * onto a Canvas that the caller supplies. Each public paint method reads the state held in a
 * Comportamento, including its clock `agora` in seconds. It then draws with a set of Paint objects
 * that every call reuses and retunes. Bitmaps load on first use and stay cached. Sprite sheets
 * come from an index in assets, and creature images come from assets first and then from the
 * downloaded art folder. Since the Paints keep their colour, alpha and size between calls, each
 * drawing step sets these before it draws.
 */
package com.velbebex.companheiro

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.velbebex.companheiro.nucleo.Bicho
import com.velbebex.companheiro.nucleo.Comportamento
import com.velbebex.companheiro.nucleo.EfeitoVivo
import com.velbebex.companheiro.nucleo.Json
import com.velbebex.companheiro.nucleo.MarcaNoIcone
import com.velbebex.companheiro.nucleo.Portal
import com.velbebex.companheiro.nucleo.inteiro
import com.velbebex.companheiro.nucleo.logico
import com.velbebex.companheiro.nucleo.objeto
import com.velbebex.companheiro.nucleo.texto
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Desenha o portal, a criatura, os efeitos disparados e as marquinhas
 * sobre os ícones.
 */
class Efeitos(ctx: Context, private val fonte: Typeface) {

    private val assets: AssetManager = ctx.assets
    /**
     * Screen density, used to turn dp sizes into pixels, so 3dp becomes 3 × densidade px.
     */
    private val densidade = ctx.resources.displayMetrics.density

    // ── Folhas de sprite declaradas em assets/efeitos/indice.json ──────────────

    private class Folha(
        val quadros: List<Bitmap>,
        val fps: Double,
        val repete: Boolean,
        val pivoX: Float,
        val pivoY: Float,
    )

    /**
     * Read once, on first use. If the index is missing or fails to parse, the map is empty and
     * every folha lookup returns null.
     */
    private val indice: Map<String, Any?> by lazy {
        try {
            assets.open("efeitos/indice.json").bufferedReader().use { Json.objeto(it.readText()) }
        } catch (e: Exception) {
            emptyMap()
        }
    }
    /**
     * Caches failures too: a null entry stops folha from reading a bad or undeclared sheet again.
     */
    private val folhas = HashMap<String, Folha?>()

    /**
     * Returns the cached sheet, or builds one from the index entry by cutting a grid of w×h frames
     * from the PNG, row by row. For example, with colunas=4 and w=h=32, frame 5 is at
     * sx=(5%4)·32=32 and sy=(5/4)·32=32. Any exception is caught, and the null result is cached.
     */
    private fun folha(chave: String): Folha? {
        if (folhas.containsKey(chave)) return folhas[chave]
        val decl = indice.objeto(chave)
        val f = if (decl == null) null else try {
            // inScaled=false keeps the PNG at its own pixel size, so the w and h in the index are
            // source pixels.
            val tex = assets.open("efeitos/${decl.texto("folha")}.png").use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inScaled = false })
            } ?: error("folha ilegível")
            val w = decl.inteiro("w")
            val h = decl.inteiro("h")
            val n = decl.inteiro("n")
            // At least one column, so the `%` and `/` below never divide by zero.
            val colunas = decl.inteiro("colunas").coerceAtLeast(1)
            // Frames that would reach past the texture are dropped, so quadros can hold fewer than
            // n frames, even none.
            val quadros = (0 until n).mapNotNull { i ->
                val sx = (i % colunas) * w
                val sy = (i / colunas) * h
                if (sx + w <= tex.width && sy + h <= tex.height) Bitmap.createBitmap(tex, sx, sy, w, h)
                else null
            }
            // fps defaults to 10, and px defaults to the horizontal centre of the frame.
            Folha(
                quadros, (decl["fps"] as? Number)?.toDouble() ?: 10.0, decl.logico("loop"),
                (decl["px"] as? Number)?.toFloat() ?: w / 2f,
                // py é medido a partir da base do quadro
                h - ((decl["py"] as? Number)?.toFloat() ?: 0f),
            )
        } catch (e: Exception) {
            null
        }
        folhas[chave] = f
        return f
    }

    // ── Criaturas: do asset, com a pasta baixada atrás ─────────────────────────

    private val bichos = HashMap<String, Bitmap>()
    /**
     * Loads portal frames 0 to 5 once. Frames that fail are skipped, so the list can be shorter,
     * and an empty list makes pintarPortal draw nothing.
     */
    private val portal: List<Bitmap> by lazy {
        (0..5).mapNotNull { i ->
            try {
                assets.open("portal/objeto_portal_onibus_$i.png").use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inScaled = false })
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    // sem filtro: os bitmaps aumentados não são suavizados
    private val pPortal = Paint().apply { isFilterBitmap = false }
    /**
     * The Paints below are shared by all draw calls. Their colour, alpha, width and textSize stay
     * as the last call left them.
     */
    private val pBrilho = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pApp = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pTracoApp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val pFolha = Paint().apply { isFilterBitmap = false }
    private val pBicho = Paint().apply { isFilterBitmap = false }
    private val pPisca = Paint().apply {
        isFilterBitmap = false
        // LightingColorFilter multiplies each channel by the first value and adds the second.
        // Adding 0xC0 to every channel pushes the sprite almost to white for the hit flash.
        colorFilter = LightingColorFilter(0xFFFFFF, 0xC0C0C0)
    }
    private val pArco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val pFaisca = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val pNumero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = fonte; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val pNumeroBorda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = fonte; textAlign = Paint.Align.CENTER; style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND; color = Desenho.ESCURO; isFakeBoldText = true
    }

    // Nomes cuja imagem faltou: não tenta de novo até o prazo guardado passar.
    private val faltando = HashMap<String, Long>()
    /**
     * The downloaded creature art lives in a "bichos" subfolder of the art folder, used as the
     * fallback source.
     */
    private val pastaDosBichos = File(Guardado.pastaDaArte(ctx), "bichos")
    /**
     * Returns the creature image from memory, else tries the bundled asset, then the downloaded
     * file. A successful load is cached for good. A failed one puts the name in faltando for 5 s,
     * so a missing image is not decoded again on every frame.
     */
    private fun bicho(nome: String): Bitmap? {
        bichos[nome]?.let { return it }
        val agora = System.currentTimeMillis()
        // A name with no entry counts as 0, which is never in the future, so it is tried.
        if ((faltando[nome] ?: 0L) > agora) return null
        val opcoes = BitmapFactory.Options().apply { inScaled = false }
        val assetLocal = try {
            assets.open("bichos/criatura_$nome.png").use { BitmapFactory.decodeStream(it, null, opcoes) }
        } catch (e: Exception) { null }
        // A file of length 0, or one that does not exist, is skipped without a decode.
        val criado = assetLocal
            ?: File(pastaDosBichos, "criatura_$nome.png").takeIf { it.length() > 0 }
                ?.let { try { BitmapFactory.decodeFile(it.path, opcoes) } catch (e: Exception) { null } }
        if (criado == null) {
            faltando[nome] = agora + 5_000L
            return null
        }
        return criado.also { bichos[nome] = it }
    }

    // ── O portal ──────────────────────────────────────────────────────────────

    /** Altura do portal: um pouco maior que o corpo. */
    fun alturaDoPortal(comp: Comportamento, alturaDoCorpo: Float): Float = alturaDoCorpo * 1.12f

    /**
     * Draws nothing if there is no portal, no frames or no opening yet. Otherwise it draws a
     * ground glow and the current frame, which grows up from the feet as abertura goes from 0 to
     * 1.
     */
    fun pintarPortal(c: Canvas, comp: Comportamento, alturaDoCorpo: Float) {
        val p = comp.portal ?: return
        if (portal.isEmpty()) return
        val agora = comp.agora
        val abre = p.abertura(agora).toFloat()
        if (abre <= 0f) return
        // anima os quadros do portal, 8 por segundo
        val q = portal[(agora * 8).toInt() % portal.size]
        val h = alturaDoPortal(comp, alturaDoCorpo)
        // The width follows the frame's aspect ratio, so the bitmap is not stretched.
        val w = q.width * h / q.height
        val cx = p.x.toFloat()
        // The base sits 2dp below the portal's feet line.
        val base = p.peY.toFloat() + 2f * densidade

        // brilho no chão
        pBrilho.color = 0xFF8A5CFF.toInt()
        // The glow alpha reaches 70 when the portal is fully open.
        pBrilho.alpha = (70 * abre).toInt()
        // The ellipse widens with abre, to 0.9·w on each side when fully open.
        c.drawOval(RectF(cx - w * 0.9f * abre, base - 5f * densidade, cx + w * 0.9f * abre, base + 4f * densidade), pBrilho)

        // abre do chão pra cima
        c.save()
        // Translating to the base first makes the scale below grow the portal from the ground.
        c.translate(cx, base)
        // The width scales fully with abre, but the height starts at a quarter, so a closed portal
        // shows as a low sliver.
        c.scale(abre, 0.25f + 0.75f * abre)
        pPortal.alpha = 235
        // The rect spans -h to 0, so the bottom of the bitmap sits on the base line.
        c.drawBitmap(q, null, RectF(-w / 2f, -h, w / 2f, 0f), pPortal)
        c.restore()
    }

    // ── Os bichos ─────────────────────────────────────────────────────────────

    fun pintarBicho(c: Canvas, comp: Comportamento, escalaDoBoneco: Float, alturaDoCorpo: Float) {
        // Possessed apps and beaten icons have their own painters. Only the remaining cases use a
        // sprite, and a missing sprite draws nothing.
        val b = comp.bicho ?: return
        if (b.ehApp) {
            pintarAppPossuido(c, comp, alturaDoCorpo)
            return
        }
        if (b.ehIcone) {
            pintarIconeApanhando(c, comp, b)
            return
        }
        val img = bicho(b.nome) ?: return
        val agora = comp.agora
        // The height is the smaller of a cap tied to body height and the sprite's scaled size. For
        // example, with body 100, real, a 40px image and scale 2: min(70, 80)=70. As chefe:
        // min(100, 112)=100.
        val h = min(if (b.chefe) alturaDoCorpo else (if (b.real) 0.7f else 0.6f) * alturaDoCorpo,
            img.height * escalaDoBoneco * (if (b.chefe) 1.4f else 1f))
        val k = h / img.height
        val w = img.width * k
        // nasce crescendo, some encolhendo ao morrer
        val surgir = ((agora - b.nasceu) / 0.35).coerceIn(0.0, 1.0).toFloat()
        // Stays 1 while alive (morreu<0). After death it drops from 1 to 0 over 0.35 s.
        val sumir = if (b.morreu < 0) 1f else (1.0 - (agora - b.morreu) / 0.35).coerceIn(0.0, 1.0).toFloat()
        val pula = (sin(agora * 7.0) * 3.0 * densidade).toFloat()
        // Width is multiplied and height divided by the same factor, so the sprite squashes and
        // stretches while keeping roughly the same area.
        val torce = (1f + 0.06f * sin(agora * 7.0).toFloat()) // esticar/apertar
        val cx = b.x.toFloat()
        val base = b.peY.toFloat()
        c.save()
        // The bounce offset goes into the translate, so the scales and the flip below act around
        // the bobbing base point.
        c.translate(cx, base + pula)
        c.scale(surgir * sumir * torce, surgir * sumir / torce)
        // The flip comes after the translate, so it mirrors around the creature's own centre.
        if (b.x > comp.x) c.scale(-1f, 1f) // espelha quando está à direita do boneco
        // While piscaAte is still ahead, the white-flash paint is used instead of the plain one.
        val tomando = agora < b.piscaAte
        val p = if (tomando) pPisca else pBicho
        p.alpha = (255 * sumir).toInt()
        c.drawBitmap(img, null, RectF(-w / 2f, -h, w / 2f, 0f), p)
        c.restore()
        // The bar sits 5dp above the grown top of the sprite. It is skipped for non-real creatures
        // and once the creature has almost faded.
        if (b.real && sumir > 0.05f) pintarVida(c, b, cx, base - h * surgir - 5f * densidade, w, sumir)
    }

    private val pBarraFundo = Paint().apply { color = Color.argb(200, 26, 26, 37) }
    private val pBarra = Paint()

    /** Barrinha de vida acima da criatura — e o nome, quando é chefe. */
    private fun pintarVida(c: Canvas, b: Bicho, cx: Float, topo: Float, w: Float, alfa: Float) {
        // The bar is at least 26dp wide, or 80% of the sprite width if that is wider.
        val larg = max(26f * densidade, w * 0.8f)
        val h = 3.5f * densidade
        // vidaPct is clamped to 0–100, so the fill never leaves the bar.
        val pct = (b.vidaPct / 100.0).coerceIn(0.0, 1.0).toFloat()
        pBarraFundo.alpha = (200 * alfa).toInt()
        // The background is 1px larger on every side than the fill, which gives a dark frame.
        c.drawRect(cx - larg / 2 - 1, topo - h - 1, cx + larg / 2 + 1, topo + 1, pBarraFundo)
        pBarra.color = if (b.chefe) Color.rgb(224, 74, 208) else Color.rgb(232, 72, 72)
        pBarra.alpha = (255 * alfa).toInt()
        c.drawRect(cx - larg / 2, topo - h, cx - larg / 2 + larg * pct, topo, pBarra)
        // Only bosses with a non-empty label get a name, drawn 4dp above the bar.
        if (b.chefe && b.rotulo.isNotEmpty()) {
            pNumero.textSize = 11f * densidade
            pNumeroBorda.textSize = 11f * densidade
            pNumeroBorda.strokeWidth = 3f * densidade
            pNumero.color = Color.rgb(240, 192, 255)
            pNumero.alpha = (255 * alfa).toInt()
            pNumeroBorda.alpha = (255 * alfa).toInt()
            // The stroked outline is drawn first and the fill over it, so the text keeps a dark
            // border.
            c.drawText(b.rotulo, cx, topo - h - 4f * densidade, pNumeroBorda)
            c.drawText(b.rotulo, cx, topo - h - 4f * densidade, pNumero)
        }
    }

    // ── Um app possuído ───────────────────────────────────────────────────────

    // cores de fundo dos apps possuídos
    private val CORES_DE_APP = intArrayOf(-12877066, -14498466, -1096636, -680437, -5745161, -15419226)

    /**
     * Draws a rounded app icon with angry eyes and a lightning stroke that grows in over 0.3 s. It
     * shakes harder as vida drops. On death it splits into two halves that drift apart, tilt, fall
     * and fade over 0.8 s.
     */
    private fun pintarAppPossuido(c: Canvas, comp: Comportamento, alturaDoCorpo: Float) {
        val b = comp.bicho ?: return
        val agora = comp.agora
        val lado = alturaDoCorpo * 0.42f
        val surgir = ((agora - b.nasceu) / 0.3).coerceIn(0.0, 1.0).toFloat()
        val morto = b.morreu >= 0
        val t = if (morto) ((agora - b.morreu) / 0.8).coerceIn(0.0, 1.0).toFloat() else 0f
        // quanto menos vida, mais ele treme; morto se parte em duas metades que caem
        val raiva = 3 - b.vida
        val tremor = (sin(agora * 41.0) * (1.5 + raiva) * densidade).toFloat()
        val cx = b.x.toFloat() + if (morto) 0f else tremor
        val base = b.peY.toFloat() - 4f * densidade + (sin(agora * 4.0) * 3.0 * densidade).toFloat()
        // Kotlin's mod is never negative for a positive divisor, so any cor, even −1 (which picks
        // the last colour), gives a valid index.
        val cor = CORES_DE_APP[b.cor.mod(CORES_DE_APP.size)]
        val alfa = (255 * (1f - t)).toInt()
        val tomando = agora < b.piscaAte
        // Each pass draws one half. While alive there is no clip.
        for (metade in listOf(true, false)) { // metade esquerda, depois a direita
            c.save()
            if (morto) {
                val s = if (metade) -1f else 1f
                // The halves move apart by 18dp·t, and their fall grows with t² (40dp at t=1), so
                // they speed up as they drop.
                c.translate(s * 18f * densidade * t, 40f * densidade * t * t)
                // Each half tilts up to 35° outward about the icon's middle.
                c.rotate(35f * s * t, cx, base - lado / 2)
                // The clip is set after the move and tilt, so each half is cut to its own side of
                // cx and moves with that side.
                c.clipRect(if (metade) cx - lado else cx, base - lado - 4 * densidade,
                    if (metade) cx else cx + lado, base + 4 * densidade)
            }
            // Scaling around (cx, base) grows the icon from its bottom centre.
            c.scale(surgir, surgir, cx, base)
            val corpo = RectF(cx - lado / 2, base - lado, cx + lado / 2, base)
            pApp.color = if (tomando) 0xFFFFFF else cor
            pApp.alpha = alfa
            c.drawRoundRect(corpo, lado * 0.24f, lado * 0.24f, pApp)
            // um raio no meio do ícone
            pTracoApp.color = 0xFFFFFF
            pTracoApp.alpha = alfa
            pTracoApp.strokeWidth = lado * 0.07f
            val icone = Path()
            icone.moveTo(cx + lado * 0.05f, base - lado * 0.82f)
            icone.lineTo(cx - lado * 0.14f, base - lado * 0.50f)
            icone.lineTo(cx + lado * 0.08f, base - lado * 0.50f)
            icone.lineTo(cx - lado * 0.10f, base - lado * 0.18f)
            c.drawPath(icone, pTracoApp)
            pApp.color = 0xFFFF2D2D.toInt()
            pApp.alpha = alfa
            c.drawCircle(cx - lado * 0.22f, base - lado * 0.66f, lado * 0.075f, pApp)
            c.drawCircle(cx + lado * 0.22f, base - lado * 0.66f, lado * 0.075f, pApp)
            // a carinha raivosa dele
            pTracoApp.color = Desenho.ESCURO
            pTracoApp.strokeWidth = lado * 0.05f
            c.drawLine(cx - lado * 0.34f, base - lado * 0.82f, cx - lado * 0.12f, base - lado * 0.74f, pTracoApp)
            c.drawLine(cx + lado * 0.34f, base - lado * 0.82f, cx + lado * 0.12f, base - lado * 0.74f, pTracoApp)
            c.restore()
        }
        // Interference bars flash during one of every three 1/6-second steps, and all the time
        // while being hit. They are not drawn once dead.
        if (!morto && ((agora * 6).toInt() % 3 == 0 || tomando)) {
            // faixas de interferência; afastam-se mais quanto maior a raiva
            pApp.color = cor; pApp.alpha = 170
            for (i in 0..1) {
                // Each bar slides up the icon with the fractional part of agora·13. The second bar
                // is offset by 0.37 of a cycle.
                val yy = base - lado * (0.25f + 0.4f * ((agora * 13 + i * 0.37) % 1.0).toFloat())
                // The two bars shift in opposite directions by (raiva·3+4)dp, so 10dp when
                // raiva=2.
                val xx = cx + (if (i == 0) 1 else -1) * (raiva * 3 + 4) * densidade
                c.drawRect(xx - lado / 2, yy, xx + lado / 2, yy + 3 * densidade, pApp)
            }
        }
    }

    // ── Ícone apanhando: um clarão e um traço em cada canto ────────────────────

    private val pMarca = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pMarcaTraco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /**
     * Draws only while the hit flash lasts: a white rounded square over the icon and four outward
     * diagonal strokes.
     */
    private fun pintarIconeApanhando(c: Canvas, comp: Comportamento, b: Bicho) {
        val agora = comp.agora
        if (agora >= b.piscaAte) return
        // tudo some nos últimos 0,15 s
        val fim = ((b.piscaAte - agora) / 0.15).coerceIn(0.0, 1.0).toFloat()
        val lado = b.lado.toFloat()
        val cx = b.x.toFloat()
        val cy = b.meioY.toFloat()
        pMarca.style = Paint.Style.FILL
        pMarca.color = 0xFFFFFF; pMarca.alpha = (150 * fim).toInt()
        c.drawRoundRect(RectF(cx - lado / 2, cy - lado / 2, cx + lado / 2, cy + lado / 2),
            lado * 0.24f, lado * 0.24f, pMarca)
        pMarcaTraco.color = 0xFFFFFF; pMarcaTraco.alpha = (230 * fim).toInt()
        pMarcaTraco.strokeWidth = 2.5f * densidade
        for (i in 0..3) { // um traço em cada canto
            // i=0..3 gives the corners (−1,−1), (1,−1), (−1,1), (1,1). Each stroke runs from 0.58
            // to 0.78 of the side out from the centre.
            val sx = if (i % 2 == 0) -1 else 1
            val sy = if (i < 2) -1 else 1
            c.drawLine(cx + sx * lado * 0.58f, cy + sy * lado * 0.58f,
                cx + sx * lado * 0.78f, cy + sy * lado * 0.78f, pMarcaTraco)
        }
    }

    // ── Marquinhas que ficam nos ícones ───────────────────────────────────────

    fun pintarMarcas(c: Canvas, comp: Comportamento) {
        val agora = comp.agora
        // toList iterates over a copy of the marks. Marks not yet started, or faded to alpha 0,
        // are skipped, and an unknown tipo draws nothing.
        for (m in comp.marcas.toList()) {
            if (agora < m.inicio) continue // ainda não começou
            val a = m.alfa(agora).toFloat()
            if (a <= 0f) continue
            // Every mark is sized relative to its icon side l, so it scales with the icon.
            val l = m.lado.toFloat()
            val cx = m.x.toFloat()
            val cy = m.y.toFloat()
            val alfa = (255 * a).toInt()
            when (m.tipo) {
                "bandeira" -> {
                    // The pole stands at the icon's right edge and rises 0.62·l above its top.
                    val x = cx + l * 0.48f
                    val base = cy - l * 0.5f
                    val topo = base - l * 0.62f
                    pMarcaTraco.color = 0x6B6B78; pMarcaTraco.alpha = alfa
                    pMarcaTraco.strokeWidth = 2.2f * densidade
                    c.drawLine(x, base, x, topo, pMarcaTraco)
                    // o pano balança
                    val vento = (sin(agora * 6.0) * 0.03 * l).toFloat()
                    val pano = Path()
                    pano.moveTo(x, topo)
                    pano.lineTo(x + l * 0.42f, topo + vento)
                    pano.lineTo(x + l * 0.42f, topo + l * 0.26f + vento)
                    pano.lineTo(x, topo + l * 0.26f)
                    pano.close()
                    pMarca.style = Paint.Style.FILL; pMarca.color = Desenho.AMARELO; pMarca.alpha = alfa
                    c.drawPath(pano, pMarca)
                    pMarcaTraco.color = Desenho.ESCURO; pMarcaTraco.strokeWidth = 1.2f * densidade
                    c.drawPath(pano, pMarcaTraco)
                    pNumero.textSize = l * 0.18f; pNumero.color = Desenho.ESCURO; pNumero.alpha = alfa
                    // pNumero is centre-aligned, so the text is centred on the cloth and moves
                    // with half the sway.
                    c.drawText("47", x + l * 0.21f, topo + l * 0.19f + vento / 2, pNumero)
                }
                "bigode" -> {
                    val y = cy + l * 0.1f
                    val bigode = Path()
                    bigode.moveTo(cx, y)
                    bigode.cubicTo(cx - l * 0.1f, y - l * 0.1f, cx - l * 0.26f, y + l * 0.08f, cx - l * 0.34f, y - l * 0.06f)
                    bigode.moveTo(cx, y)
                    bigode.cubicTo(cx + l * 0.1f, y - l * 0.1f, cx + l * 0.26f, y + l * 0.08f, cx + l * 0.34f, y - l * 0.06f)
                    // A wide, half-alpha white stroke under the narrower dark one gives the
                    // moustache a light outline.
                    pMarcaTraco.color = 0xFFFFFF; pMarcaTraco.alpha = alfa / 2
                    pMarcaTraco.strokeWidth = l * 0.11f
                    c.drawPath(bigode, pMarcaTraco)
                    pMarcaTraco.color = 0x2B1A10; pMarcaTraco.alpha = alfa
                    pMarcaTraco.strokeWidth = l * 0.075f
                    c.drawPath(bigode, pMarcaTraco)
                }
                "pisado" -> { // traços de impacto
                    pMarcaTraco.color = 0xFFFFFF; pMarcaTraco.alpha = alfa
                    pMarcaTraco.strokeWidth = 2f * densidade
                    val y = cy - l * 0.48f
                    c.drawLine(cx - l * 0.62f, y, cx - l * 0.48f, y, pMarcaTraco)
                    c.drawLine(cx + l * 0.48f, y, cx + l * 0.62f, y, pMarcaTraco)
                    c.drawLine(cx - l * 0.58f, y - l * 0.12f, cx - l * 0.46f, y - l * 0.06f, pMarcaTraco)
                    c.drawLine(cx + l * 0.46f, y - l * 0.06f, cx + l * 0.58f, y - l * 0.12f, pMarcaTraco)
                }
                "olhos" -> { // olhos raivosos tremendo
                    // The eyes and brows shake ±2.5dp at 41 rad/s.
                    val tremor = (sin(agora * 41.0) * 2.5 * densidade).toFloat()
                    val y = cy - l * 0.08f
                    pMarca.style = Paint.Style.FILL
                    if ((agora * 6).toInt() % 3 == 0) { // faixa de interferência
                        pMarca.color = 0x100818; pMarca.alpha = 150
                        // The bar's y slides down the icon with the fractional part of agora·13.
                        val yy = cy - l * 0.3f + l * 0.5f * ((agora * 13) % 1.0).toFloat()
                        c.drawRect(cx - l / 2 + tremor * 2, yy, cx + l / 2 + tremor * 2, yy + 3 * densidade, pMarca)
                    }
                    for (lado in listOf(-1, 1)) { // olhos vermelhos
                        pMarca.color = 0xFFFF2D2D.toInt(); pMarca.alpha = alfa
                        c.drawCircle(cx + lado * l * 0.2f + tremor, y, 0.085f * l, pMarca)
                    }
                    pMarcaTraco.color = Desenho.ESCURO; pMarcaTraco.alpha = alfa
                    pMarcaTraco.strokeWidth = l * 0.06f
                    c.drawLine(cx - l * 0.33f + tremor, y - l * 0.17f, cx - l * 0.1f + tremor, y - l * 0.08f, pMarcaTraco)
                    c.drawLine(cx + l * 0.33f + tremor, y - l * 0.17f, cx + l * 0.1f + tremor, y - l * 0.08f, pMarcaTraco)
                }
                "tonto" -> { // estrelinhas girando sobre o ícone
                    for (i in 0..2) {
                        // Three stars, 120° apart, circle at 3.2 rad/s on an ellipse 0.42·l wide
                        // and 0.12·l tall above the icon.
                        val ang = agora * 3.2 + i * (2 * Math.PI / 3)
                        val px = cx + (cos(ang) * l * 0.42).toFloat()
                        val py = cy - l * 0.64f + (sin(ang) * l * 0.12).toFloat()
                        estrela(c, px, py, 0.11f * l, Desenho.AMARELO, alfa)
                    }
                }
                "curativo" -> { // curativo inclinado
                    c.save()
                    // The rotation pivot is the pad's own centre (bx, by), so the bandage tilts in
                    // place.
                    c.rotate(-35f, cx + l * 0.2f, cy - l * 0.24f)
                    val bx = cx + l * 0.2f
                    val by = cy - l * 0.24f
                    pMarca.style = Paint.Style.FILL; pMarca.color = 0xF2C9A0; pMarca.alpha = alfa
                    // The same rounded rect is filled, then outlined after the darker middle pad,
                    // so the outline stays on top.
                    c.drawRoundRect(RectF(bx - l * 0.3f, by - l * 0.1f, bx + l * 0.3f, by + l * 0.1f), l * 0.1f, l * 0.1f, pMarca)
                    pMarca.color = 0xDBA272; pMarca.alpha = alfa
                    c.drawRect(bx - l * 0.09f, by - l * 0.1f, bx + l * 0.09f, by + l * 0.1f, pMarca)
                    pMarcaTraco.color = 0x8A5A3C; pMarcaTraco.alpha = alfa
                    pMarcaTraco.strokeWidth = 1.2f * densidade
                    c.drawRoundRect(RectF(bx - l * 0.3f, by - l * 0.1f, bx + l * 0.3f, by + l * 0.1f), l * 0.1f, l * 0.1f, pMarcaTraco)
                    c.restore()
                }
                "coracao" -> { // coraçõezinhos subindo
                    for (i in 0..2) {
                        // Each heart's phase is offset by 1/3, and a cycle lasts 1/0.8 = 1.25 s
                        // from the mark's start.
                        val fase = ((agora - m.inicio) * 0.8 + i / 3.0) % 1.0
                        val px = cx + (i - 1) * l * 0.3f + (sin(agora * 3.0 + i) * l * 0.05).toFloat()
                        // Hearts rise 0.8·l over one cycle, starting 0.4·l above the centre.
                        val py = cy - l * 0.4f - (fase * l * 0.8).toFloat()
                        // The alpha follows sin(π·fase): 0 at the start and end of a cycle, full
                        // at fase 0.5.
                        val alfa2 = (alfa * sin(Math.PI * fase)).toInt()
                        coracao(c, px, py, 0.13f * l, alfa2)
                    }
                }
                "rachado" -> { // rachadura de cima a baixo
                    val p = Path()
                    // The main crack zig-zags from the top edge to the bottom edge. A branch then
                    // splits off from its middle vertex to the left.
                    p.moveTo(cx - l * 0.04f, cy - l * 0.50f)
                    p.lineTo(cx + l * 0.09f, cy - l * 0.24f)
                    p.lineTo(cx - l * 0.07f, cy - l * 0.02f)
                    p.lineTo(cx + l * 0.10f, cy + l * 0.20f)
                    p.lineTo(cx - l * 0.02f, cy + l * 0.50f)
                    p.moveTo(cx - l * 0.07f, cy - l * 0.02f)
                    p.lineTo(cx - l * 0.30f, cy + l * 0.08f)
                    pMarcaTraco.color = Desenho.ESCURO; pMarcaTraco.alpha = alfa
                    pMarcaTraco.strokeWidth = 4f * densidade
                    // A thick dark stroke, then a thin light one over it, gives the crack an edge.
                    c.drawPath(p, pMarcaTraco)
                    pMarcaTraco.color = 0xFFFFFF; pMarcaTraco.alpha = alfa * 3 / 4
                    pMarcaTraco.strokeWidth = 1.4f * densidade
                    c.drawPath(p, pMarcaTraco)
                }
            }
        }
    }

    /**
     * A five-pointed star of 10 vertices alternating radius r and 0.45·r, starting at the top
     * (−π/2) and stepping 36°.
     */
    private fun estrela(c: Canvas, x: Float, y: Float, r: Float, cor: Int, alfa: Int) {
        val p = Path()
        for (i in 0 until 10) {
            val rr = if (i % 2 == 0) r else r * 0.45f
            val ang = -PI / 2 + i * PI / 5
            val px = x + (cos(ang) * rr).toFloat()
            val py = y + (sin(ang) * rr).toFloat()
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        p.close()
        pMarca.style = Paint.Style.FILL; pMarca.color = cor; pMarca.alpha = alfa
        c.drawPath(p, pMarca)
        pMarcaTraco.color = Desenho.ESCURO; pMarcaTraco.alpha = alfa; pMarcaTraco.strokeWidth = 1.2f * densidade
        c.drawPath(p, pMarcaTraco)
    }

    private fun coracao(c: Canvas, x: Float, y: Float, r: Float, alfa: Int) {
        // Skips drawing at zero alpha, which happens at the start of each heart cycle.
        if (alfa <= 0) return
        val p = Path()
        // The two cubics meet at the dip (y − 0.35r) and at the bottom tip (y + 0.9r).
        p.moveTo(x, y + r * 0.9f)
        p.cubicTo(x - r * 1.4f, y - r * 0.1f, x - r * 0.7f, y - r * 1.1f, x, y - r * 0.35f)
        p.cubicTo(x + r * 0.7f, y - r * 1.1f, x + r * 1.4f, y - r * 0.1f, x, y + r * 0.9f)
        p.close()
        pMarca.style = Paint.Style.FILL; pMarca.color = 0xFF5C8A; pMarca.alpha = alfa
        c.drawPath(p, pMarca)
        pMarcaTraco.color = Desenho.ESCURO; pMarcaTraco.alpha = alfa; pMarcaTraco.strokeWidth = 1.2f * densidade
        c.drawPath(p, pMarcaTraco)
    }

    // ── Os efeitos disparados ─────────────────────────────────────────────────

    fun pintarEfeitos(c: Canvas, comp: Comportamento, escalaDoBoneco: Float) {
        val agora = comp.agora
        // Loops over a copy of the effects. Inactive effects and unknown types are skipped.
        for (e in comp.efeitos.toList()) {
            if (!e.ativo(agora)) continue
            when (e.tipo) {
                "faisca" -> pintarFaisca(c, e, agora, escalaDoBoneco)
                "numero" -> pintarNumero(c, e, agora)
                "arco" -> pintarArco(c, e, agora, escalaDoBoneco)
                "folha" -> pintarFolha(c, e, agora, escalaDoBoneco)
            }
        }
    }

    /** Desenha o quadro da vez da folha na posição e direção do efeito. */
    private fun pintarFolha(c: Canvas, e: EfeitoVivo, agora: Double, k: Float) {
        // A sheet that failed to load, or has no frames, draws nothing.
        val f = folha(e.chave) ?: return
        if (f.quadros.isEmpty()) return
        val t = agora - e.inicio
        // Looping sheets step by elapsed time: with fps 10, t=1.25 and 8 frames, 12 mod 8 gives
        // frame 4. Other sheets map progress onto the frames, clamped to the last one at progress
        // 1.
        val i = if (f.repete) (t * f.fps).toInt() % f.quadros.size
            else min(f.quadros.size - 1, (e.progresso(agora) * f.quadros.size).toInt())
        val q = f.quadros[i]
        val s = (k * e.escala).toFloat()
        c.save()
        c.translate(e.x(agora).toFloat(), e.y(agora).toFloat())
        // gira na direção do movimento quando o efeito se desloca
        if (e.x1 != e.x0 || e.y1 != e.y0) c.rotate(Math.toDegrees(e.angulo).toFloat())
        c.scale(s, s)
        // The pivot is placed on the effect's position. After the scale of k·escala, the offset is
        // in source pixels.
        c.drawBitmap(q, -f.pivoX, -f.pivoY, pFolha)
        c.restore()
    }

    private fun pintarArco(c: Canvas, e: EfeitoVivo, agora: Double, k: Float) {
        val p = e.progresso(agora).toFloat()
        // The radius grows from 18 to 28 units of k as the effect runs, and the alpha fades to 0.
        val raio = (18f + 10f * p) * k
        val graus = Math.toDegrees(e.angulo).toFloat() // o arco segue o ângulo do efeito
        val alfa = (255 * (1f - p)).toInt()
        val quadro = RectF(e.x0.toFloat() - raio, e.y0.toFloat() - raio, e.x0.toFloat() + raio, e.y0.toFloat() + raio)
        // At p=0 the arc starts at graus−70° and sweeps 56°. At p=1 it starts at graus−42° and
        // sweeps 140°.
        val abre = 140f * p * 0.2f
        // The stroke thins to 40% by the end. The wider white arc drawn first frames the narrower
        // coloured arc drawn on top.
        pArco.strokeWidth = 5f * k * (1f - p * 0.6f)
        pArco.color = 0xFFFFFF; pArco.alpha = alfa
        c.drawArc(quadro, graus - 70f + abre, 140f * (0.4f + 0.6f * p), false, pArco)
        pArco.strokeWidth = 2.5f * k * (1f - p * 0.6f)
        pArco.color = e.cor; pArco.alpha = alfa
        c.drawArc(quadro, graus - 70f + abre, 140f * (0.4f + 0.6f * p), false, pArco)
    }

    private fun pintarFaisca(c: Canvas, e: EfeitoVivo, agora: Double, k: Float) {
        val p = e.progresso(agora).toFloat()
        pFaisca.color = e.cor
        pFaisca.alpha = (255 * (1f - p)).toInt()
        pFaisca.strokeWidth = 2.2f * k * (1f - p * 0.5f)
        // The rays start 20° off the axes.
        for (i in 0..7) { // 8 raios, um a cada 45°
            val ang = Math.PI * (i * 45 + 20) / 180
            // Each ray's inner end moves from 4k to 18k and its outer end from 8k to 28k. The rays
            // fly outward and grow from 4k to 10k long.
            val r0 = (4f + 14f * p) * k
            val r1 = (8f + 20f * p) * k
            c.drawLine(e.x0.toFloat() + (cos(ang) * r0).toFloat(), e.y0.toFloat() + (sin(ang) * r0).toFloat(),
                e.x0.toFloat() + (cos(ang) * r1).toFloat(), e.y0.toFloat() + (sin(ang) * r1).toFloat(), pFaisca)
        }
    }

    private fun pintarNumero(c: Canvas, e: EfeitoVivo, agora: Double) {
        val p = e.progresso(agora)
        // Fully opaque until 70% progress, then linear to 0. At p=0.85: 0.15/0.3=0.5, so alpha
        // 127.
        val alfa = (255 * if (p < 0.7) 1.0 else (1.0 - p) / 0.3).toInt().coerceIn(0, 255)
        // The text size is 15dp times the effect's escala.
        val tamanho = (15f * densidade * e.escala).toFloat()
        pNumero.textSize = tamanho
        pNumeroBorda.textSize = tamanho
        pNumeroBorda.strokeWidth = 3.5f * densidade
        pNumero.color = e.cor
        pNumero.alpha = alfa
        pNumeroBorda.alpha = alfa
        val x = e.x(agora).toFloat()
        val y = e.y(agora).toFloat()
        // The outline is drawn before the fill so the number keeps a dark border.
        c.drawText(e.texto, x, y, pNumeroBorda)
        c.drawText(e.texto, x, y, pNumero)
    }
}
