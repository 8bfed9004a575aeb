/*
 * Keeps a call running as a foreground service and also handles its hang-up. A start with the
 * "DESLIGAR" action calls Ligacao.desligar and stops there. Any other start ensures the
 * notification channel exists, builds an ongoing call notification with an open-app tap and a
 * hang-up action, then enters the foreground. The hang-up button sends its intent back into
 * onStartCommand, so both paths share one entry point.
 */
package com.syrinix.stream

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.compose.ui.graphics.toArgb

/**
 * Serviço em primeiro plano que mantém a ligação viva com a tela
 * bloqueada ou o app em segundo plano.
 *
 * Tem uma única ação: "DESLIGAR" (do botão "Desligar" da notificação).
 */
class LigacaoServico : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "DESLIGAR") {
            Ligacao.desligar()
            // Returns before startForeground, so a hang-up start never posts a notification.
            return START_NOT_STICKY
        }

        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CANAL,
                    getString(R.string.canal_ligacao),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }

        val abrir = PendingIntent.getActivity(
            this, 1,
            Intent(this, Principal::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Targets this same service with the "DESLIGAR" action, which the first branch of
        // onStartCommand catches.
        val desligar = PendingIntent.getService(
            this, 2,
            Intent(this, LigacaoServico::class.java).setAction("DESLIGAR"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The station name is read once here, so the text stays fixed until the service is started
        // again.
        val notificacao = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setColor(Cor.laranja.toArgb())
            .setContentTitle("Ligação com a rádio")
            .setContentText(Ligacao.estado.value.nomeEstacao)
            .setContentIntent(abrir)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .addAction(Notification.Action.Builder(null, "Desligar", desligar).build())
            .build()

        // The typed startForeground overload, with the microphone type, exists only from API 30
        // (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(9, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(9, notificacao)
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CANAL = "ligacao"
    }
}
