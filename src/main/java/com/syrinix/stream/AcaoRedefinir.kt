/*
 * Wraps the password-reset step as a () -> Unit whose invocation launches a coroutine in the
 * stored scope, passing the state holders to deslogadoRedefinir in that function's parameter order
 * rather than the constructor's.
 */
package com.syrinix.stream

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcaoRedefinir(
    private val scope: CoroutineScope, private val enviando: MutableState<Boolean>, private val login: MutableState<String>, private val codigo: MutableState<String>, private val estado: Estado, private val senha: MutableState<String>, private val erro: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            deslogadoRedefinir(
                estado,
                enviando,
                login,
                codigo,
                senha,
                erro)
        }
    }
}
