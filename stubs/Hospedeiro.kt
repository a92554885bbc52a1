// Stand-in for the parts of the Android host that Robolectric does not do: attaching a live
// wallpaper engine to a surface, and placing a home-screen widget. Used by the tests and by the
// start command (Inicio); not app code.
package com.velbebex.companheiro.stubs

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.android.internal.view.BaseSurfaceHolder
import com.velbebex.companheiro.PapelDeParede
import com.velbebex.companheiro.Widget
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Uma superfície que desenha num Bitmap, no lugar da janela do papel de parede. */
class SuperficieDeBitmap(val bitmap: Bitmap) : BaseSurfaceHolder() {
    override fun onUpdateSurface() {}
    override fun onRelayoutContainer() {}
    override fun onAllowLockCanvas() = true
    override fun isCreating() = false
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun lockCanvas(): Canvas = Canvas(bitmap)
    override fun lockHardwareCanvas(): Canvas = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) {}
}

/**
 * O motor do papel de parede ligado como o Android liga: o serviço criado, o motor com a sua
 * ligação ao sistema (feita sem construtor, como se fosse a tela de verdade, não a prévia) e uma
 * superfície de [largura] × [altura] que desenha num Bitmap.
 */
fun motorDoPapel(largura: Int, altura: Int): Pair<PapelDeParede.Motor, Bitmap> {
    val servico = Robolectric.buildService(PapelDeParede::class.java).create().get()
    val motor = servico.onCreateEngine() as PapelDeParede.Motor
    val engine = android.service.wallpaper.WallpaperService.Engine::class.java
    val ligacao = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val semConstrutor = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, ligacao)
    engine.getDeclaredField("mIWallpaperEngine").apply { isAccessible = true }.set(motor, semConstrutor)
    val bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
    val superficie = SuperficieDeBitmap(bitmap)
    engine.getDeclaredField("mSurfaceHolder").apply { isAccessible = true }.set(motor, superficie)
    motor.onCreate(superficie)
    motor.onSurfaceCreated(superficie)
    motor.onSurfaceChanged(superficie, 0, largura, altura)
    return motor to bitmap
}

/** Põe um widget na tela inicial e manda o APPWIDGET_UPDATE como o lançador; devolve a vista dele. */
fun widgetNaTela(ctx: Context): Pair<Int, View> {
    val gerente = AppWidgetManager.getInstance(ctx)
    val id = 1 + (gerente.getAppWidgetIds(ComponentName(ctx, Widget::class.java)).maxOrNull() ?: 0)
    shadowOf(gerente).bindAppWidgetId(id, ComponentName(ctx, Widget::class.java))
    ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(ComponentName(ctx, Widget::class.java))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return id to shadowOf(gerente).getViewFor(id)
}
