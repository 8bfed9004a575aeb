package com.syrinix.stream

import android.app.Application

/** Inicializa os serviços do app quando o processo sobe. */
class App : Application() {
    /**
     * Runs once per process, before any activity or service is created.
     */
    override fun onCreate() {
        super.onCreate()
        Api.iniciar(this)
        Rtc.iniciar(this)
        Radio.iniciar(this)
        Ligacao.iniciar(this)
    }
}
