/*
 * Wraps the forgot-password step as a plain () -> Unit so a non-suspending caller can trigger it
 * with no arguments.
 */
package com.syrinix.stream

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcaoEsqueci(
    private val scope: CoroutineScope, private val estado: Estado, private val enviando: MutableState<Boolean>, private val login: MutableState<String>, private val erro: MutableState<String?>, private val aviso: MutableState<String?>, private val tela: MutableState<String>, private val senha: MutableState<String>, private val senha2: MutableState<String>, private val codigo: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation launches a separate coroutine, and nothing here checks enviando, so
        // repeated calls start overlapping requests that share the same state holders.
        scope.launch {
            deslogadoEsqueci(
                estado,
                enviando,
                login,
                erro,
                aviso,
                tela,
                senha,
                senha2,
                codigo)
        }
    }
}
