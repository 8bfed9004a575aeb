// Part of ServidorFalso, the stand-in for the app's servers (tests and the start script only). See ServidorFalso.kt.
package servidor

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The panel data (stations and channels), loaded from painel.json with times RELATIVE to now and
 * converted on every request into exactly the fields Api.painel reads. Found at: the given file,
 * the system property "servidor.painel", the class path resource servidor/painel.json, or
 * stubs/servidor/painel.json in the working directory or one above it.
 */
class PainelFalso(private val arquivo: File? = null) {
    private var dados: JSONObject = JSONObject(lerDados(arquivo))

    /** Back to the data file as it is (undoes every change made at run time). */
    @Synchronized fun recarregar() { dados = JSONObject(lerDados(arquivo)) }

    /** Edits the loaded (relative-time) JSON of a station/channel in place. */
    @Synchronized fun estacao(id: Int, muda: (JSONObject) -> Unit) = muda(achar("estacoes", id))
    @Synchronized fun canal(id: Int, muda: (JSONObject) -> Unit) = muda(achar("canais", id))

    @Synchronized fun mudarEstacao(id: Int, aoVivo: Boolean? = null, ligacoes: Boolean? = null, tocandoAgora: String? = null) {
        val e = achar("estacoes", id)
        aoVivo?.let { e.put("aoVivo", it) }
        ligacoes?.let { e.put("ligacoes", it) }
        tocandoAgora?.let { e.put("tocandoAgora", it) }
    }

    /** agendadoEmMs: schedules `agendado` at the ABSOLUTE time now + agendadoEmMs (so it does arrive). */
    @Synchronized fun mudarCanal(id: Int, transmitindo: Boolean? = null, aoVivo: Boolean? = null,
                                 agendadoEmMs: Long? = null, agendadoTitulo: String? = null) {
        val c = achar("canais", id)
        transmitindo?.let { c.put("transmitindo", it) }
        aoVivo?.let { c.put("aoVivo", it) }
        if (agendadoEmMs != null || agendadoTitulo != null) {
            val ag = c.optJSONObject("agendado") ?: JSONObject().put("titulo", "Programa agendado").put("classificacao", "L")
            agendadoEmMs?.let { ag.remove("quandoMin"); ag.remove("quandoSeg"); ag.put("quando", System.currentTimeMillis() + it) }
            agendadoTitulo?.let { ag.put("titulo", it) }
            c.put("agendado", ag)
        }
    }

    @Synchronized fun temEstacao(id: Int) = lista("estacoes").any { it.optInt("id") == id }
    @Synchronized fun temCanal(id: Int) = lista("canais").any { it.optInt("id") == id }
    /** null when the station doesn't exist. */
    @Synchronized fun aoVivo(id: Int): Boolean? = lista("estacoes").firstOrNull { it.optInt("id") == id }?.optBoolean("aoVivo")
    @Synchronized fun recebeLigacoes(id: Int): Boolean? =
        lista("estacoes").firstOrNull { it.optInt("id") == id }?.optBoolean("ligacoes", true)

    /** The /api/estacoes answer, times converted against [agora]; logos starting with "/" get [base] in front. */
    @Synchronized fun json(base: String, agora: Long = System.currentTimeMillis()): JSONObject {
        val estacoes = JSONArray()
        for (e in lista("estacoes")) estacoes.put(JSONObject()
            .put("id", e.optInt("id")).put("nome", e.optString("nome")).put("frequencia", e.optString("frequencia"))
            .put("descricao", e.optString("descricao")).put("cor", e.optInt("cor")).put("aoVivo", e.optBoolean("aoVivo"))
            .put("apresentadores", JSONArray(textos(e.optJSONArray("apresentadores"))))
            .put("autoDj", e.optBoolean("autoDj")).put("tocandoAgora", e.optString("tocandoAgora"))
            .put("ligacoes", e.optBoolean("ligacoes", true)))
        val canais = JSONArray()
        for (c in lista("canais")) {
            val s = JSONObject().put("id", c.optInt("id")).put("numero", c.optInt("numero")).put("nome", c.optString("nome"))
                .put("cor", c.optInt("cor")).put("aoVivo", c.optBoolean("aoVivo")).put("transmitindo", c.optBoolean("transmitindo"))
            for (k in listOf("video", "agora", "proximo", "fora", "letreiro", "classificacao")) s.put(k, c.optString(k))
            s.put("logo", c.optString("logo").let { if (it.startsWith("/")) base + it else it })
            val gc = c.optJSONObject("gc")
            s.put("gc", JSONObject().put("titulo", gc?.optString("titulo").orEmpty()).put("sub", gc?.optString("sub").orEmpty()))
            c.optJSONObject("agendado")?.let { s.put("agendado", agendado(it, agora)) }
            s.put("videoDesde", when {
                c.has("videoDesde") -> c.optLong("videoDesde")
                c.has("videoDesdeSeg") -> agora + c.optLong("videoDesdeSeg") * 1000
                else -> 0L
            })
            val grade = JSONArray()
            objetos(c.optJSONArray("grade")).forEach { grade.put(JSONObject().put("hora", it.optString("hora")).put("titulo", it.optString("titulo"))) }
            s.put("grade", grade)
            s.put("agendaLista", JSONArray().also { a -> objetos(c.optJSONArray("agendaLista")).forEach { a.put(agendado(it, agora)) } })
            canais.put(s)
        }
        return JSONObject().put("estacoes", estacoes).put("canais", canais).put("agora", agora)
            .put("discord", JSONObject().put("servidor", dados.optJSONObject("discord")?.optString("servidor").orEmpty()))
    }

    /** A 64x64 PNG in the channel's colour, for /logos/<id>.png; null for an unknown channel. */
    @Synchronized fun logo(id: Int): ByteArray? = lista("canais").firstOrNull { it.optInt("id") == id }?.let { png(it.optInt("cor")) }

    private fun agendado(o: JSONObject, agora: Long) = JSONObject().put("quando", quando(o, agora))
        .put("titulo", o.optString("titulo")).put("classificacao", o.optString("classificacao"))

    private fun quando(o: JSONObject, agora: Long): Long = when {
        o.has("quando") -> o.optLong("quando")
        o.has("quandoSeg") -> agora + o.optLong("quandoSeg") * 1000
        o.has("quandoMin") -> agora + o.optLong("quandoMin") * 60_000
        o.has("hora") -> LocalDate.now(FUSO).plusDays(o.optLong("dia")).atTime(LocalTime.parse(o.optString("hora")))
            .atZone(FUSO).toInstant().toEpochMilli()
        else -> 0L
    }

    private fun lista(chave: String) = objetos(dados.optJSONArray(chave))
    private fun achar(chave: String, id: Int) =
        lista(chave).firstOrNull { it.optInt("id") == id } ?: throw IllegalArgumentException("$chave: id $id não existe")

    companion object {
        private val FUSO: ZoneId = ZoneId.of("America/Sao_Paulo")

        private fun objetos(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        private fun textos(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

        private fun lerDados(arquivo: File?): String {
            arquivo?.let { return it.readText() }
            System.getProperty("servidor.painel")?.let { return File(it).readText() }
            PainelFalso::class.java.getResourceAsStream("/servidor/painel.json")?.use { return it.readBytes().decodeToString() }
            var dir: File? = File("").absoluteFile
            repeat(2) {
                File(dir, "stubs/servidor/painel.json").takeIf { it.isFile }?.let { return it.readText() }
                dir = dir?.parentFile
            }
            throw IllegalStateException("painel.json não encontrado (stubs/servidor/painel.json)")
        }

        /** A valid solid-colour RGB PNG. */
        fun png(rgb: Int, lado: Int = 64): ByteArray {
            val linha = ByteArray(1 + lado * 3)
            for (x in 0 until lado) {
                linha[1 + 3 * x] = (rgb shr 16).toByte(); linha[2 + 3 * x] = (rgb shr 8).toByte(); linha[3 + 3 * x] = rgb.toByte()
            }
            val idat = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(lado) { z.write(linha) } } }.toByteArray()
            val saida = ByteArrayOutputStream()
            val d = DataOutputStream(saida)
            d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun bloco(tipo: String, corpo: ByteArray) {
                val t = tipo.toByteArray()
                d.writeInt(corpo.size); d.write(t); d.write(corpo)
                d.writeInt(CRC32().apply { update(t); update(corpo) }.value.toInt())
            }
            bloco("IHDR", ByteBuffer.allocate(13).putInt(lado).putInt(lado).put(8).put(2).put(0).put(0).put(0).array())
            bloco("IDAT", idat)
            bloco("IEND", ByteArray(0))
            return saida.toByteArray()
        }
    }
}
