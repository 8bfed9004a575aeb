// STAND-IN for the WebRTC engine (io.getstream:stream-webrtc-android 1.3.8, package org.webrtc), used only on
// the JVM test host. The real library's native code can't load on the JVM, so the test class path carries these
// plain Kotlin classes instead. Same class names and binary shapes for the members the app calls; no media and no
// network: SDP text, ICE candidates, connection states and stats counters are simulated on one daemon thread.
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Test-only switches of the stand-in (they don't exist in the real library). */
object Simulacao {
    /** true freezes packet counters (and video frames) on every connection: the app's stall → reconnect path. */
    @Volatile @JvmStatic var fluxoParado = false

    /** Fixed microphone level for "media-source" stats; null = a level that varies with time. */
    @Volatile @JvmStatic var nivelMicrofone: Double? = null

    /** Delay before the host candidate is gathered. */
    @Volatile @JvmStatic var atrasoCandidatosMs = 50L

    internal val abertas = CopyOnWriteArrayList<PeerConnection>()

    /** Connections created and not yet closed. */
    @JvmStatic val conexoes: List<PeerConnection> get() = abertas.toList()

    /** Puts the switches back to their defaults. */
    @JvmStatic fun restaurar() {
        fluxoParado = false; nivelMicrofone = null; atrasoCandidatosMs = 50L
    }
}

/** The single "signaling thread" of the stand-in: every callback runs on it, in order. */
internal object Motor {
    @Volatile private var linha: Thread? = null
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "webrtc-stand-in").apply { isDaemon = true; linha = this }
    }

    private fun protegido(f: () -> Unit) {
        try { f() } catch (e: Throwable) {
            System.err.println("webrtc stand-in: exception in a callback")
            e.printStackTrace()
        }
    }

    fun executar(f: () -> Unit) { executor.execute { protegido(f) } }

    fun depois(ms: Long, f: () -> Unit) { executor.schedule({ protegido(f) }, ms, TimeUnit.MILLISECONDS) }

    fun periodico(ms: Long, f: () -> Unit): ScheduledFuture<*> =
        executor.scheduleAtFixedRate({ protegido(f) }, ms, ms, TimeUnit.MILLISECONDS)

    /** Like the real blocking calls (close/dispose): runs on the thread and waits; inline if already on it. */
    fun executarEsperando(f: () -> Unit) {
        if (Thread.currentThread() === linha) protegido(f)
        else executor.submit { protegido(f) }.get(5, TimeUnit.SECONDS)
    }
}
