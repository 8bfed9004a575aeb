// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

/** One m= section of a parsed SDP. */
internal class SecaoSdp(val tipo: String, val mid: String?, val direcao: String, val fluxo: String?, val trilha: String?) {
    /** The side that wrote this SDP sends media in this section. */
    val envia get() = direcao == "sendrecv" || direcao == "sendonly"
}

/** SDP text: a small parser, and the edit that adds gathered candidates. */
internal object Sdp {
    private val linhaValida = Regex("^[a-z]=.*$")
    private val linhaM = Regex("^m=(\\w+) \\d+(/\\d+)? \\S+( \\S+)*$")
    private val direcoes = setOf("sendrecv", "sendonly", "recvonly", "inactive")

    private fun linhas(texto: String) = texto.split("\n").map { it.trimEnd('\r') }.filter { it.isNotEmpty() }

    /** The m= sections, or null when the text is not SDP. */
    fun secoes(texto: String): List<SecaoSdp>? {
        val ls = linhas(texto)
        if (ls.isEmpty() || ls[0] != "v=0" || ls.any { !linhaValida.matches(it) }) return null
        var direcaoSessao = "sendrecv"
        val blocos = mutableListOf<MutableList<String>>()
        for (l in ls) {
            if (l.startsWith("m=")) {
                if (!linhaM.matches(l)) return null
                blocos += mutableListOf(l)
            } else if (blocos.isEmpty()) {
                if (l.removePrefix("a=") in direcoes) direcaoSessao = l.removePrefix("a=")
            } else blocos.last() += l
        }
        return blocos.map { b ->
            val attrs = b.drop(1).filter { it.startsWith("a=") }.map { it.removePrefix("a=") }
            val msid = attrs.firstOrNull { it.startsWith("msid:") }?.removePrefix("msid:")?.split(" ")
            SecaoSdp(
                tipo = linhaM.find(b[0])!!.groupValues[1],
                mid = attrs.firstOrNull { it.startsWith("mid:") }?.removePrefix("mid:"),
                direcao = attrs.firstOrNull { it in direcoes } ?: direcaoSessao,
                fluxo = msid?.getOrNull(0),
                trilha = msid?.getOrNull(1),
            )
        }
    }

    /** The same SDP with candidate line `a=<candidato>` at the end of every m= section that lacks it. */
    fun comCandidato(texto: String, candidato: String): String {
        val linha = "a=$candidato"
        val saida = StringBuilder()
        var secao = mutableListOf<String>()
        fun fechar() {
            if (secao.isNotEmpty() && secao[0].startsWith("m=") && linha !in secao) secao += linha
            secao.forEach { saida.append(it).append("\r\n") }
            secao = mutableListOf()
        }
        for (l in linhas(texto)) {
            if (l.startsWith("m=")) fechar()
            secao += l
        }
        fechar()
        return saida.toString()
    }
}
