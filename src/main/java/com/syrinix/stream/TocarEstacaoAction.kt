/*
 * Callback object that, each time it is invoked, calls acoes.tocar for its station.
 */
package com.syrinix.stream

private class TocarEstacaoAction(
    private val acoes: Acoes,
    private val e: Estacao,
) : () -> Unit {
    override fun invoke() {
        acoes.tocar(e)
    }
}
