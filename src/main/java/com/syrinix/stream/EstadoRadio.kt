package com.syrinix.stream

/** Estado do player de rádio. */
data class EstadoRadio(
    /** Estação que está tocando agora; null se nada começou. */
    val estacao: Estacao? = null,
    /** O player deveria estar tocando. */
    val querTocar: Boolean = false,
    /** Som saindo de fato. */
    val tocando: Boolean = false,
)
