package com.syrinix.stream

/**
 * Uma saída selecionável, identificada por id, tipo e nome.
 */
data class Saida(
    val id: Int,
    val tipo: TipoSaida,
    val nome: String,
)
