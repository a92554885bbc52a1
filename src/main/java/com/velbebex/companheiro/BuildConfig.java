package com.velbebex.companheiro;

/**
 * Constantes do build do Companheiro.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velbebex.companheiro";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "jogador";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "2.1";
    public static final boolean OLHOS = false;
    public static final boolean GM = false;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String SERVIDOR_PADRAO = "https://servidor.example";
}
