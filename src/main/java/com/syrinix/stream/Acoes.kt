/*
 * Holds the callbacks for playing or calling a station, watching a channel, and navigating.
 */
package com.syrinix.stream

class Acoes(
    val tocar: (Estacao) -> Unit,
    val ligar: (Estacao) -> Unit,
    val assistir: (Canal) -> Unit,
    val ir: (String) -> Unit,
)
