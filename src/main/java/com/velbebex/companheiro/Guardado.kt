package com.velbebex.companheiro

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** O que o app guarda no celular: a ligação com a vila, o último estado e as escolhas do dono. */
object Guardado {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("companheiro", Context.MODE_PRIVATE)

    /** O endereço do servidor da vila. */
    fun servidor(ctx: Context): String = prefs(ctx).getString("servidor", null) ?: BuildConfig.SERVIDOR_PADRAO

    fun guardarServidor(ctx: Context, endereco: String) = prefs(ctx).edit().putString("servidor", endereco).apply()

    fun token(ctx: Context): String = prefs(ctx).getString("token", null) ?: ""

    /** Há um token guardado: o celular está ligado à vila. */
    fun ligado(ctx: Context): Boolean = token(ctx).isNotEmpty()

    /** Acabou de ligar: guarda o servidor e o token que ele deu. */
    fun ligar(ctx: Context, endereco: String, token: String) =
        prefs(ctx).edit().putString("servidor", endereco).putString("token", token).apply()

    /**
     * Uma vez só: quem guardou outro endereço passa para [endereco] e é desligado, porque o token
     * era do outro servidor. Um endereço escolhido depois, no campo do servidor, fica.
     */
    fun passarParaOEnderecoFixo(ctx: Context, endereco: String) {
        val p = prefs(ctx)
        if (p.getBoolean("endereco_fixo", false)) return
        val e = p.edit().putBoolean("endereco_fixo", true)
        val antigo = p.getString("servidor", null)
        if (antigo != null && antigo != endereco) {
            e.putString("servidor", endereco).remove("token").remove("estado")
        }
        e.commit()
    }

    /** O JSON cru do último estado, para a vila aparecer antes da rede responder. */
    fun salvarEstado(ctx: Context, json: String) = prefs(ctx).edit().putString("estado", json).apply()

    fun ultimoEstado(ctx: Context): String? = prefs(ctx).getString("estado", null)

    /** Desliga: o token e o estado guardado vão embora. */
    fun desligar(ctx: Context) = prefs(ctx).edit().remove("token").remove("estado").commit()

    /** Pasta da arte baixada (quadros do personagem e bichos). */
    fun pastaDaArte(ctx: Context): File = File(ctx.applicationContext.filesDir, "arte")

    /** A bolha (o companheiro por cima dos apps) está ligada? */
    fun getBolhaLigada(ctx: Context): Boolean = prefs(ctx).getBoolean("bolha", false)

    fun setBolhaLigada(ctx: Context, ligada: Boolean) = prefs(ctx).edit().putBoolean("bolha", ligada).apply()

    /** O arranjo dos controles do jogo (texto de ArranjoControles.escreverArranjo). */
    fun arranjo(ctx: Context): String? = prefs(ctx).getString("arranjo", null)

    fun guardarArranjo(ctx: Context, texto: String) = prefs(ctx).edit().putString("arranjo", texto).apply()

    /** As caixas dos controles que o jogo mediu numa orientação ("empe" ou "deitado"). */
    fun padraoDoJogo(ctx: Context, orientacao: String): String? = prefs(ctx).getString("padrao_$orientacao", null)

    fun guardarPadraoDoJogo(ctx: Context, orientacao: String, texto: String) =
        prefs(ctx).edit().putString("padrao_$orientacao", texto).apply()
}
