// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

class RTCStats(private val instanteUs: Long, val type: String, val id: String, val members: Map<String, Any>) {
    val timestampUs: Double get() = instanteUs.toDouble()
    override fun toString() = "{ timestampUs: $instanteUs, type: $type, id: $id, $members }"
}

class RTCStatsReport(private val instanteUs: Long, val statsMap: Map<String, RTCStats>) {
    val timestampUs: Double get() = instanteUs.toDouble()
    override fun toString() = "{ timestampUs: $instanteUs, stats: [ ${statsMap.values.joinToString()} ] }"
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
