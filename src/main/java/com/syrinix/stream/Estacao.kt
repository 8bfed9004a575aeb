/*
 * Immutable station record whose computed getters derive on-air status, a display title and a
 * status line.
 */
package com.syrinix.stream

data class Estacao(
    val id: Int,
    val nome: String,
    val frequencia: String,
    val descricao: String,
    val cor: Int,
    val aoVivo: Boolean,
    val apresentadores: List<String>,
    val autoDj: Boolean,
    val tocandoAgora: String,
    val ligacoes: Boolean
) {
    /**
     * A station counts as on air when it is live, or when autoDj is set and tocandoAgora is
     * non-empty.
     */
    val noAr get() = aoVivo || (autoDj && tocandoAgora.isNotEmpty())
    val titulo get() = "$frequencia FM • $nome"
    val estadoTexto
        get() = when {
            // For example, apresentadores [A, B] gives "AO VIVO com A, B", while an empty list
            // gives plain "AO VIVO".
            aoVivo -> "AO VIVO" + if (apresentadores.isNotEmpty()) " com ${apresentadores.joinToString(", ")}" else ""
            noAr -> tocandoAgora
            else -> "Fora do ar"
        }
}
