package com.velbebex.companheiro.nucleo

/** O que o companheiro está fazendo agora (a máquina de estados do [Comportamento]). */
enum class Modo {
    PARADO, ANDANDO, PULANDO, CAINDO, CARREGADO, PORTAL, AUSENTE,
    FALANDO, COMEMORANDO, APP, ATACANDO, DANCANDO, ZOANDO, DORMINDO,
}
