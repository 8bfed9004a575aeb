/*
 * Zero-argument function whose every call passes the stored station to acoes.tocar.
 */
package com.syrinix.stream

internal class TocarEstacaoOnClick(private val acoes: Acoes, private val e: Estacao) :
    () -> Unit {

    override fun invoke() {
        acoes.tocar(e)
    }
}
