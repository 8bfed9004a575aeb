/*
 * Runs either account creation or sign-in against Estado, chosen by criar, with enviando set for
 * the duration of the call.
 */
package com.syrinix.stream

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deslogadoCriarOuEntrar(
    criar: Boolean,
    estado: Estado,
    enviando: MutableState<Boolean>,
    login: MutableState<String>,
    senha: MutableState<String>,
    email: MutableState<String>,
    erro: MutableState<String?>,
) {
    enviando.value = true
    // Whatever the chosen call returns replaces erro; email is read only when creating.
    erro.value = if (criar)
        estado.criar(login.value, senha.value, email.value)
    else
        estado.entrar(login.value, senha.value)
    enviando.value = false
}
