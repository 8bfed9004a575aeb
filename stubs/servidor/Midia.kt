// Part of ServidorFalso, the stand-in for the app's servers (tests and the start script only). See ServidorFalso.kt.
package servidor

import java.security.SecureRandom
import java.util.UUID

/** The media server (WHEP) stand-in: open sessions and SDP answers. No media is ever sent. */
class Midia {
    private val sessoes = mutableMapOf<String, String>() // uuid -> "radio/1" | "web/2"

    @Synchronized fun abrir(caminho: String): String = UUID.randomUUID().toString().also { sessoes[it] = caminho }
    @Synchronized fun fechar(id: String): Boolean = sessoes.remove(id) != null
    /** Open sessions per path ("radio/1", "web/2") -> count. */
    @Synchronized fun sessoes(): Map<String, Int> = sessoes.values.groupingBy { it }.eachCount()

    companion object {
        private val sorte = SecureRandom()
        private val DIRECOES = setOf("a=sendrecv", "a=recvonly", "a=sendonly", "a=inactive")

        private fun aleatorio(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[sorte.nextInt(62)] }.joinToString("")

        /**
         * An SDP answer for [oferta]: the same m= sections in order with the same mids, a=group:BUNDLE,
         * direction flipped (recvonly -> sendonly, sendonly -> recvonly, sendrecv/inactive kept), one codec per
         * audio/video section (opus / VP8 when offered), its own ice-ufrag/pwd/fingerprint, a=setup:passive and
         * a host candidate on 127.0.0.1. null when the offer is not a usable SDP.
         */
        fun responder(oferta: String): String? {
            val linhas = oferta.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (linhas.firstOrNull() != "v=0") return null
            val secoes = mutableListOf<MutableList<String>>()
            for (l in linhas) if (l.startsWith("m=")) secoes.add(mutableListOf(l)) else secoes.lastOrNull()?.add(l)
            if (secoes.isEmpty()) return null
            val mids = secoes.mapIndexed { i, s -> s.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: "$i" }
            val ufrag = aleatorio(8)
            val senha = aleatorio(24)
            val digital = (1..32).joinToString(":") { "%02X".format(sorte.nextInt(256)) }
            val sb = StringBuilder()
            fun l(s: String) { sb.append(s).append("\r\n") }
            l("v=0"); l("o=- ${sorte.nextInt(Int.MAX_VALUE)} 2 IN IP4 127.0.0.1"); l("s=-"); l("t=0 0")
            l("a=group:BUNDLE ${mids.joinToString(" ")}")
            l("a=msid-semantic: WMS servidor")
            for ((i, s) in secoes.withIndex()) {
                val m = s[0].removePrefix("m=").split(" ").filter { it.isNotEmpty() }
                if (m.size < 4) return null
                val tipo = m[0]
                val formatos = m.drop(3)
                val codec = s.filter { it.startsWith("a=rtpmap:") }
                    .associate { it.removePrefix("a=rtpmap:").substringBefore(" ") to it.substringAfter(" ").lowercase() }
                fun primeiro(nome: String) = formatos.filter { codec[it]?.startsWith(nome) == true }.take(1)
                val escolhidos = when (tipo) {
                    "audio" -> primeiro("opus/").ifEmpty { formatos.take(1) }
                    "video" -> primeiro("vp8/").ifEmpty { primeiro("h264/") }.ifEmpty { formatos.take(1) }
                    else -> formatos
                }
                l("m=$tipo 9 ${m[2]} ${escolhidos.joinToString(" ")}")
                l("c=IN IP4 127.0.0.1")
                l("a=ice-ufrag:$ufrag"); l("a=ice-pwd:$senha")
                l("a=fingerprint:sha-256 $digital"); l("a=setup:passive")
                l("a=mid:${mids[i]}")
                if (tipo == "audio" || tipo == "video") {
                    val dir = when (s.firstOrNull { it in DIRECOES }?.removePrefix("a=") ?: "sendrecv") {
                        "recvonly" -> "sendonly"; "sendonly" -> "recvonly"; "inactive" -> "inactive"; else -> "sendrecv"
                    }
                    l("a=$dir")
                    if (dir == "sendonly" || dir == "sendrecv") l("a=msid:servidor servidor-$tipo-${mids[i]}")
                    l("a=rtcp-mux")
                    for (pt in escolhidos) s.filter { x -> listOf("a=rtpmap:", "a=fmtp:", "a=rtcp-fb:").any { x.startsWith("$it$pt ") } }.forEach(::l)
                } else s.filter { it.startsWith("a=sctp-port:") || it.startsWith("a=max-message-size:") }.forEach(::l)
                l("a=candidate:1 1 udp 2130706431 127.0.0.1 50000 typ host")
                l("a=end-of-candidates")
            }
            return sb.toString()
        }
    }
}
