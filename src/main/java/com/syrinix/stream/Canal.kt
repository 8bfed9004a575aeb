/*
 * Holds one TV channel as parsed by Api.painel from the "canais" array, with the on-screen caption
 * split into gcTitulo and gcSub.
 */
package com.syrinix.stream

data class Canal(
    val id: Int,
    val numero: Int,
    val nome: String,
    val cor: Int,
    val aoVivo: Boolean,
    val transmitindo: Boolean,
    val video: String,
    val agora: String,
    val proximo: String,
    val fora: String,
    val letreiro: String,
    val gcTitulo: String,
    val gcSub: String,
    val agendado: Agendado?,
    val classificacao: String,
    val videoDesde: Long,
    val grade: List<Programa>,
    val agenda: List<Agendado>,
    val logo: String = "",
)
