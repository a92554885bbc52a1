package com.velbebex.companheiro

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SanidadeTest {
    @Test fun abre() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.situacao.text.isNotEmpty())
        println("APP " + a.getString(R.string.app_name) + " k=" + a.k)
    }
}
