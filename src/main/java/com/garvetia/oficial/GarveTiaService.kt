/*
 * Runs as a foreground service that polls a server every six seconds for the logged-in driver's
 * region. New S.O.S. alerts and nearby ride requests become a loud alert made of the system
 * ringtone, spoken text and a high-priority notification. The main-thread handler drives the loop,
 * a single background thread does the HTTP work, and each result is posted back to the handler
 * before alerting. The seen-ID sets and the first-sync flag live in the companion object, so they
 * outlive any one service instance within the process. Speech is used only after the asynchronous
 * text-to-speech init has succeeded.
 */
package com.garvetia.oficial

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class GarveTiaService : Service(), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    /**
     * Set to true only in onInit on success. Until then, and forever if init fails, alerts still
     * ring and notify but are not spoken.
     */
    private var ttsReady = false
    /**
     * One worker thread, so polls run one at a time in order. A slow request, allowed up to 5 s to
     * connect plus 5 s to read, makes later polls wait behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    // Bucle de consulta en segundo plano al servidor cada 6 segundos
    private val pollRunnable = object : Runnable {
        // Runs on the main looper and returns quickly because the network work is handed to the
        // executor. It reschedules itself 6000 ms after each run until onDestroy removes the
        // callback.
        override fun run() {
            checkServerInBackground()
            handler.postDelayed(this, 6000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before the foreground notification is built, because on API 26+ a
        // notification is posted to its channel ID.
        createNotificationChannels()

        // 1. Inicializar el Motor de Voz Nativo
        tts = TextToSpeech(this, this)

        // 2. Arrancar la notificación persistente del Foreground Service
        val notification = buildForegroundNotification()
        // From API 29 the foreground service type is passed explicitly as media playback. Older
        // versions use the two-argument form with the same notification ID 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(1001, notification)
        }

        // 3. Iniciar el polling en hilos secundarios
        handler.post(pollRunnable)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Speech is set to Peruvian Spanish and routed as navigation guidance, not media or
            // notification audio.
            tts?.language = Locale.forLanguageTag("es-PE")
            
            // Configurar voz con atributos de guía de navegación
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            tts?.setAudioAttributes(audioAttrs)
            
            ttsReady = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "Detener Radar" action from buildForegroundNotification arrives here. It removes the
        // ongoing notification and stops the service without asking for a restart.
        if (intent?.action == ACTION_STOP_SERVICE) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Alerta recibida a través de los extras del Intent
        val pushTitle = intent?.getStringExtra("notify_title")
        val pushBody = intent?.getStringExtra("notify_body")
        // Both extras must be non-empty to alert. A null intent, as on a sticky restart, simply
        // falls through.
        if (!pushTitle.isNullOrEmpty() && !pushBody.isNullOrEmpty()) {
            triggerLoudDriverAlert(pushTitle, pushBody)
        }

        return START_STICKY // Se reinicia automáticamente si Android lo mata por poca memoria RAM
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // Bucle en segundo plano que consulta el servidor cada cierto tiempo
    private fun checkServerInBackground() {
        // The region falls back to "Apurímac" when none is stored. Polling is skipped unless a
        // token exists and the role is exactly "conductor" or "superadmin". The next scheduled
        // poll checks again, so logging in later takes effect without a restart.
        val prefs = getSharedPreferences("taxi_seguro_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", "") ?: ""
        val rol = prefs.getString("rol", "") ?: ""
        val cachedRegion = prefs.getString("region", "Apurímac") ?: "Apurímac"

        // Solo vigilamos si está logueado y es conductor o superadmin
        if (token.isEmpty() || (rol != "conductor" && rol != "superadmin")) return

        executor.execute {
            var httpCon: HttpURLConnection? = null
            try {
                // Only the region is URL-encoded, so accented names like "Apurímac" become valid
                // query text.
                val encodedRegion = URLEncoder.encode(cachedRegion, "UTF-8")
                val baseUrl = prefs.getString("server_url", null) ?: "https://api-server.example/aplicativo/api.php"
                val urlToFetch = "$baseUrl?action=poll_state&auth_token=$token&region=$encodedRegion"
                val url = URL(urlToFetch)

                httpCon = url.openConnection() as HttpURLConnection
                httpCon.requestMethod = "GET"
                httpCon.connectTimeout = 5000
                httpCon.readTimeout = 5000

                // Any status other than 200, or an "ok" that is false, skips all parsing. It also
                // leaves firstSyncDone unchanged, so the first successful poll still counts as the
                // initial sync.
                if (httpCon.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = httpCon.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)

                    if (json.optBoolean("ok", false)) {
                        // A missing user object gives 0, which then only matches alerts whose
                        // conductor_id is also missing or 0.
                        val myUserId = json.optJSONObject("user")?.optInt("id", 0) ?: 0

                        // 1. Capturar Alertas S.O.S. de Colegas
                        val alertsArr = json.optJSONArray("alertas_activas")
                        if (alertsArr != null && alertsArr.length() > 0) {
                            // Only the first element of alertas_activas is examined each poll. For
                            // [id 7, id 9], only 7 is considered, and 9 is seen only once it comes
                            // first.
                            val alert = alertsArr.getJSONObject(0)
                            val alertId = alert.optInt("id", 0)
                            val conductorId = alert.optInt("conductor_id", 0)

                            // Unlike rides, alerts are announced even on the first sync. The ID is
                            // recorded before the sender check, so the driver's own alert is
                            // marked seen and never announced.
                            if (alertId > 0 && !seenAlertIds.contains(alertId)) {
                                seenAlertIds.add(alertId)

                                // Si la alerta S.O.S. emitida no la mandé yo, avisamos a todos los conductores
                                if (conductorId != myUserId) {
                                    val nombre = alert.optString("nombre_conductor", "Conductor")
                                    val placa = alert.optString("placa", "")
                                    val distrito = alert.optString("distrito", "")
                                    val mensaje = alert.optString("mensaje", "")

                                    val vozMensaje = if (mensaje.isNotEmpty()) {
                                        "¡Atención emergencia S O S! $mensaje. Se requiere apoyo inmediato."
                                    } else {
                                        "¡Alerta de emergencia! El conductor $nombre, placa $placa, solicita apoyo inmediato en $distrito."
                                    }

                                    // The alert is moved to the main thread. The sets and flag,
                                    // however, are only touched on the executor thread.
                                    handler.post {
                                        triggerLoudDriverAlert(
                                            "🚨 EMERGENCIA S.O.S. ($nombre - $placa)",
                                            vozMensaje
                                        )
                                    }
                                }
                            }
                        }

                        // 2. Capturar Viajes Solicitados en la Zona de los Pasajeros
                        val reqsArr = json.optJSONArray("solicitudes_zona")
                        if (reqsArr != null) {
                            for (i in 0 until reqsArr.length()) {
                                val trip = reqsArr.getJSONObject(i)
                                val tripId = trip.optInt("id", 0)

                                // Every new ID is recorded, but it is announced only after the
                                // first sync. If the first poll returns 3 and 4, both are stored
                                // silently. If the next returns 3, 4 and 5, only 5 triggers an
                                // alert.
                                if (tripId > 0 && !seenRideIds.contains(tripId)) {
                                    seenRideIds.add(tripId)

                                    // Solo avisamos si ya terminó de cargar la primera sincronización (evitar spam de viejas al abrir la App)
                                    if (firstSyncDone) {
                                        val recojo = trip.optString("origen_texto", "Punto de recojo")
                                        val destino = trip.optString("destino_texto", "Destino")
                                        // A missing price is spoken and shown as "10.00".
                                        val precio = trip.optString("precio_sugerido", "10.00")
                                        val distrito = trip.optString("distrito", "")

                                        val mensajeZona = "Nueva carrera en $distrito. Recojo en $recojo, hacia $destino. Oferta $precio soles."

                                        handler.post {
                                            triggerLoudDriverAlert(
                                                "🚖 Nueva Carrera Solicitada (S/ $precio)",
                                                mensajeZona
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Marcar que la primera sincronización ha terminado (y no repetiremos avisos de viejos turnos)
                        firstSyncDone = true
                    }
                }
            } catch (e: Exception) {
                // Fallos de red mudos / silenciosos en background
            } finally {
                // Runs after the 200 and non-200 paths and after any exception, whether network,
                // JSON or other, which is swallowed; the next scheduled poll tries again.
                httpCon?.disconnect()
            }
        }
    }

    // Función maestra que mantiene activo el celular / suena fuerte / habla
    private fun triggerLoudDriverAlert(title: String, message: String) {
        // 1. Mantener la CPU activa por 10 segundos con un WakeLock transitorio
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Each alert creates a new non-reference-counted partial wake lock. The 10000 ms
            // timeout releases it without an explicit release call. Failures are ignored so the
            // sound and notification still happen.
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GarveTia:VoiceAlertLock")
            wl.setReferenceCounted(false)
            wl.acquire(10000)
        } catch (e: Exception) {}

        // 2. Reproducir el Tono de Campana / Notificación de Sistema
        try {
            // Plays the default notification tone directly, in addition to whatever sound the
            // alert channel itself plays.
            val notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(applicationContext, notificationUri)
            r?.play()
        } catch (e: Exception) {}

        // 3. Motor de Voz hablando en voz alta
        if (ttsReady) {
            // QUEUE_ADD makes back-to-back alerts speak in order instead of interrupting each
            // other. The utterance ID is made unique by the current time.
            tts?.speak(message, TextToSpeech.QUEUE_ADD, null, "ts_alert_${System.currentTimeMillis()}")
        }

        // 4. Notificación heads-up de alta prioridad en Android
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 2002 with FLAG_UPDATE_CURRENT means every alert notification shares and
        // refreshes one PendingIntent to MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            2002,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ALERT_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The notification ID is the current millis mod 10000, in the range 0 to 9999. For
        // example, 1700000012345 gives 2345, so alerts at different moments usually stack as
        // separate notifications.
        manager.notify((System.currentTimeMillis() % 10000).toInt(), notification)
    }

    private fun buildForegroundNotification(): Notification {
        val tapIntent = Intent(this, MainActivity::class.java)
        // The tap and stop PendingIntents use distinct request codes 1001 and 1002. The stop
        // intent targets this service, and onStartCommand handles its action.
        val tapPendingIntent = PendingIntent.getActivity(
            this, 1001, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, GarveTiaService::class.java).apply {
            action = ACTION_STOP_SERVICE
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 1002, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_BG_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Taxi Seguro — Radar y Radio Activos")
            .setContentText("Escuchando solicitudes de pasajeros y alertas de emergencia")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(tapPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener Radar", stopPendingIntent)
            .build()
    }

    private fun createNotificationChannels() {
        // Below API 26 there are no channels, and the builders' priority settings apply instead.
        // Creating a channel ID that already exists does not change its importance or sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Canal 1: Aviso Persistente Tranquilo
            val bgChannel = NotificationChannel(
                CHANNEL_BG_ID,
                "Radar y Radio de Conductor",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(bgChannel)

            // Canal 2: Avisos Importantes por Sonido / Voz en Voz Alta
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // High importance with sound and vibration lets alert notifications show heads-up. The
            // background channel stays low so the ongoing notice is quiet.
            val alertChannel = NotificationChannel(
                CHANNEL_ALERT_ID,
                "Avisos de Carreras y Emergencias S.O.S.",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
                setSound(defaultSoundUri, audioAttributes)
            }
            notificationManager.createNotificationChannel(alertChannel)
        }
    }

    override fun onDestroy() {
        // Removing the callback stops pollRunnable from rescheduling itself, and the executor's
        // thread ends once its queue is done. A request already queued on the executor may still
        // complete and post an alert afterwards.
        handler.removeCallbacks(pollRunnable)
        executor.shutdown()
        tts?.shutdown()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_BG_ID = "taxi_seguro_bg_channel"
        const val CHANNEL_ALERT_ID = "taxi_seguro_sound_alerts"
        const val ACTION_STOP_SERVICE = "com.garvetia.oficial.STOP_SERVICE"

        // Sets para evitar duplicar avisos y voces de los mismos eventos
        private var firstSyncDone = false
        /**
         * These sets only grow. They hold every ride and alert ID seen in the process, which is
         * how repeats across polls are suppressed.
         */
        private val seenRideIds = mutableSetOf<Int>()
        private val seenAlertIds = mutableSetOf<Int>()
    }
}
