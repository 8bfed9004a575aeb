/*
 * Exposes estado.atualizar() as a suspending invoke, callable as atualizarEstado().
 */
package com.syrinix.stream

class AtualizarEstado(private val estado: Estado) {
    suspend operator fun invoke() {
        estado.atualizar()
    }
}
