/*
 * Submits login, code and new password to Estado, keeping enviando set during the call and storing
 * its result in erro.
 */
package com.syrinix.stream

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deslogadoRedefinir(
    estado: Estado,
    enviando: MutableState<Boolean>,
    login: MutableState<String>,
    codigo: MutableState<String>,
    senha: MutableState<String>,
    erro: MutableState<String?>,
) {
    enviando.value = true
    erro.value = estado.redefinir(login.value, codigo.value, senha.value)
    enviando.value = false
}
