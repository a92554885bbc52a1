package com.velbebex.companheiro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.RemoteViews

/**
 * A vila na tela inicial: o nome e os quadros da animação, ampliados com vizinho-mais-próximo
 * e empilhados no RemoteViews.
 */
class Widget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The widget is drawn first with whatever is already known, then the query may refresh it.
        // Forced: a widget just placed has nothing yet, even when the name and the art did not change.
        atualizarTodos(context, forcar = true)
        // Segura o broadcast até a consulta terminar.
        val fim = goAsync()
        Vila.iniciar(context)
        Vila.consultarSeFor(context) { fim.finish() }
    }

    companion object {
        // Só republica quando a pasta da arte ou o nome mudam.
        private var ultimaPasta = ""
        private var ultimoNome = ""

        /** Redesenha todas as cópias do widget na tela inicial. */
        fun atualizarTodos(ctx: Context, forcar: Boolean = false) {
            val app = ctx.applicationContext
            val gerente = AppWidgetManager.getInstance(app)
            val ids = gerente.getAppWidgetIds(ComponentName(app, Widget::class.java))
            if (ids.isEmpty()) return
            val pasta = Vila.arte?.pasta ?: ""
            val nome = nomeDoWidget(app)
            // Only a change in art folder or name republishes the widget, unless forcar is set. A
            // state change with the same name and art does not redraw it.
            if (!forcar && pasta == ultimaPasta && nome == ultimoNome) return
            ultimaPasta = pasta
            ultimoNome = nome
            val visual = montar(app)
            ids.forEach { gerente.updateAppWidget(it, visual) }
        }

        private fun nomeDoWidget(app: Context): String {
            val e = Vila.estado
            return if (Guardado.ligado(app) && e != null) e.nome else app.getString(R.string.app_name)
        }

        fun montar(app: Context): RemoteViews {
            val views = RemoteViews(app.packageName, R.layout.widget)
            views.setTextViewText(R.id.widget_nome, nomeDoWidget(app))

            views.removeAllViews(R.id.widget_quadros)
            // Sem a arte valendo (primeiro uso, cache vazio) o widget mostra a embutida.
            for (quadro in quadros(Vila.arte ?: Arte.embutida(app))) {
                val item = RemoteViews(app.packageName, R.layout.widget_quadro)
                item.setImageViewBitmap(R.id.widget_quadro_img, quadro)
                views.addView(R.id.widget_quadros, item)
            }

            val abrir = PendingIntent.getActivity(
                app, 0, Intent(app, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widget_raiz, abrir)
            return views
        }

        /**
         * Sequência do widget: o andar duas vezes, os quadros pares do golpe (se o golpe não for o
         * próprio parado) e o primeiro quadro parado seis vezes.
         */
        fun quadros(arte: Arte): List<Bitmap> {
            val base = arte.alturaBase
            // Sprites de até 44 px usam o quadro inteiro em 3×; os maiores, um recorte de 56 px em 2×.
            val escala = if (base <= 44) 3 else 2
            val lado = if (base <= 44) base else 56

            // Recorta um quadrado de `lado` px centrado na horizontal e perto do chão, e amplia sem filtro.
            fun ampliar(q: Bitmap): Bitmap {
                val saida = Bitmap.createBitmap(lado * escala, lado * escala, Bitmap.Config.ARGB_8888)
                val x = (q.width - lado) / 2
                // For example, a height of 64, a base of 40 and a bottom margin of 8 give y = 64 -
                // 40 - 12 - 4 = 8. A negative y is clamped to 0 below.
                val y = q.height - lado - (q.height - base) / 2 - arte.margemDeBaixo / 2
                val tela = Canvas(saida)
                val origem = Rect(x, y.coerceAtLeast(0), x + lado, y.coerceAtLeast(0) + lado)
                val destino = Rect(0, 0, saida.width, saida.height)
                tela.drawBitmap(q, origem, destino, Paint().apply { isFilterBitmap = false })
                return saida
            }

            val andando = arte.quadros("andar", 0).map { ampliar(it) }
            // Only indices 0, 2, 4 and so on are kept, which halves the attack frames.
            val golpeando = arte.quadros("atacar", 0).filterIndexed { i, _ -> i % 2 == 0 }.map { ampliar(it) }
            val parado = arte.quadros("parado", 0).firstOrNull()?.let { ampliar(it) }

            val lista = ArrayList<Bitmap>()
            repeat(2) { lista.addAll(andando) }
            // Quando `atacar` é o mesmo array de `parado`, o golpe fica de fora.
            if (golpeando.isNotEmpty() && arte.quadros("atacar", 0) !== arte.quadros("parado", 0)) {
                lista.addAll(golpeando)
            }
            // The same bitmap object is added six times, holding the last pose longer.
            parado?.let { repeat(6) { _ -> lista.add(it) } }
            return lista
        }
    }
}
