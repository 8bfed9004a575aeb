package com.syrinix.stream

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** fica suspenso ate o caiu ser completado. */
private class AguardarCaiu(private val caiu: CompletableDeferred<Unit>) {
    /**
     * suspends until caiu completes; throws if caiu fails or is cancelled.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit = caiu.await()
}
