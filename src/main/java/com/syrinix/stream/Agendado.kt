package com.syrinix.stream

/** Evento agendado: horário [quando], título e classificação. */
data class Agendado(val quando: Long, val titulo: String, val classificacao: String)
