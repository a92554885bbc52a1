package com.velbebex.companheiro

import android.view.MotionEvent
import android.view.View

/** Ao pressionar, a view encolhe para 96%; ao soltar ou cancelar, volta ao tamanho. */
fun View.afundarAoTocar() = setOnTouchListener { v, e ->
  when (e.actionMasked) {
    MotionEvent.ACTION_DOWN ->
      v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(60).start()
    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
      v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
  }
  // Returning false leaves the event to the view's own touch and click handling.
  false
}
