package com.velbebex.companheiro.nucleo

import java.io.IOException

/**
 * Falha ao falar com o servidor da vila. `desligado` indica status 401.
 */
class ErroDaVila(val status: Int, mensagem: String) : IOException(mensagem) {
    /**
     * Only exactly 401 counts. Because this extends IOException, plain I/O catch blocks also catch
     * it.
     */
    val desligado: Boolean get() = status == 401
}
