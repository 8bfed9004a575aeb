/*
 * Immutable state snapshot in which every field has a default, so EstadoLigacao() builds an empty
 * state with saida set to null.
 */
package com.syrinix.stream

data class EstadoLigacao(
    val aberta: Boolean = false,
    val estacao: Int = 0,
    val nomeEstacao: String = "",
    val estado: String = "",
    val posicao: Int = 0,
    val ocupada: Boolean = false,
    val desde: Long = 0L,
    val maxMs: Long = 0L,
    val msg: String = "",
    val mudo: Boolean = false,
    val nivel: Float = 0f,
    val saidas: List<Saida> = emptyList(),
    val saida: Saida? = null
)
