/*
 * Maps an Android package name to a reaction category string. The name of this app and the Gmail
 * package are matched exactly. Any other name is lowercased and checked against an ordered table
 * of name fragments. An empty name gives "" and a name that no fragment matches gives "outro".
 */
package com.velbebex.companheiro.nucleo

/** O tipo de um app pelo nome do pacote, para o companheiro saber como reagir. */
object TipoDeApp {

    private const val NOSSO = "com.velbebex.companheiro"
    /**
     * Listed on its own because no fragment in the table appears in this name, so the general
     * search would answer "outro" for it.
     */
    private const val GMAIL = "com.google.android.gm"

    /** Na ordem: o primeiro tipo cujo pedaço aparece no pacote vence. */
    private val TIPOS = listOf(
        "ligacao" to listOf("dialer", "incallui", "telecom", "com.android.phone"),
        "musica" to listOf("music", "spotify", "deezer", "soundcloud", "radio", "podcast"),
        "camera" to listOf("camera"),
        "mensagem" to listOf("whatsapp", "telegram", "messag", "messenger", "facebook.orca", "mms", "sms", "signal", "discord"),
        "social" to listOf("instagram", "facebook", "twitter", "tiktok", "musically", "snapchat", "reddit", "pinterest", "linkedin", "threads", "kwai"),
        "galeria" to listOf("gallery", "photos", "galeria", "album"),
        "jogo" to listOf("game", "supercell", "roblox", "mojang", "jogo"),
        "loja" to listOf("vending", "store", "appgallery"),
        "video" to listOf("youtube", "netflix", "video", "disney", "twitch", "hbo", "globoplay"),
        "navegador" to listOf("chrome", "browser", "firefox", "opera", "brave", "emmx", "duckduckgo"),
        "mapa" to listOf("maps", "waze", "navigation"),
        "relogio" to listOf("clock", "alarm"),
        "noticias" to listOf("news", "noticias", "flipboard"),
        "compras" to listOf("shopping", "amazon", "mercadolibre", "mercadolivre", "shopee", "aliexpress"),
        "banco" to listOf("bank", "banco", "nubank", "itau", "bradesco", "santander", "caixa", "bancointer", "picpay", "br.com.bb"),
        "email" to listOf("mail", "outlook"),
        "config" to listOf("settings"),
    )

    /**
     * The first entry with any matching fragment wins. For "com.spotify.music" the fragment
     * "music" gives "musica". For "com.facebook.orca" the fragment "facebook.orca" gives
     * "mensagem", because that entry comes before "social", which would also match "facebook".
     */
    fun de(pacote: String): String {
        if (pacote.isEmpty()) return ""
        if (pacote == NOSSO) return "nosso"
        if (pacote == GMAIL) return "email"
        // The two exact checks above use the name as given, and only the fragment search is
        // case-insensitive.
        val p = pacote.lowercase()
        return TIPOS.firstOrNull { (_, pedacos) -> pedacos.any { it in p } }?.first ?: "outro"
    }
}
