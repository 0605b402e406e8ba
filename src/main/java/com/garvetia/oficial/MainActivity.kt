/*
 * Launcher screen and the target of every notification tap. It keeps the session that its launching
 * intent carries in taxi_seguro_prefs, where GarveTiaService reads it on every poll, asks for the
 * notification permission on Android 13+ and starts the radar as a foreground service. The service
 * itself checks the token and role, so the screen has no checks of its own.
 */
package com.garvetia.oficial

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Guardar la sesión recibida (solo los extras presentes)
        val editor = getSharedPreferences("taxi_seguro_prefs", MODE_PRIVATE).edit()
        for (key in listOf("auth_token", "rol", "region", "server_url")) {
            intent.getStringExtra(key)?.let { editor.putString(key, it) }
        }
        editor.apply()

        // 2. Pedir permiso de notificaciones en Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // 3. Arrancar el radar como Foreground Service
        ContextCompat.startForegroundService(this, Intent(this, GarveTiaService::class.java))

        setContentView(TextView(this).apply {
            text = "Escuchando solicitudes de pasajeros y alertas de emergencia"
        })
    }
}
