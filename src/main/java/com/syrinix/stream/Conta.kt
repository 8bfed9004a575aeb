/*
 * Immutable data class grouping one account's numeric id, profile strings and boolean flags.
 */
package com.syrinix.stream

data class Conta(
    val id: Int,
    val apelido: String,
    val discordNome: String,
    val avatar: String,
    val temSenha: Boolean,
    val email: String,
    val emailVerificado: Boolean,
    val admin: Boolean
)
