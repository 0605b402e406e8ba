/*
 * The app's start under Robolectric, the Android host here; not a test (the default `mvn test` skips
 * it). It does the host's part only: launches MainActivity with the session from -D properties, hands
 * the service intent to GarveTiaService as Android would, completes the text-to-speech init as the
 * device's engine would, runs -Dpolls cycles and prints every notification and utterance.
 *   mvn -q test -Dtest=RadarRun [-Dauth_token=] [-Drol=] [-Dregion=] [-Dserver_url=] [-Dpolls=]
 *       [-Dnotify_title= -Dnotify_body=]
 */
package com.garvetia.oficial

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.util.Collections
import java.util.IdentityHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class RadarRun {
    private val app = RuntimeEnvironment.getApplication()
    private val shown = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    private var spoken = 0

    @Test
    fun run() {
        val radar = startRadar(mapOf(
            "auth_token" to "tok-juan", "rol" to "conductor", "region" to "Apurímac",
            "server_url" to "http://127.0.0.1:8765/aplicativo/api.php"
        ).mapValues { (key, default) -> System.getProperty(key, default) })
        val service = radar.get()

        val polls = System.getProperty("polls", "3").toInt()
        for (poll in 1..polls) {
            if (poll == 1) finishPoll(service) else {
                Thread.sleep(2000)
                nextPoll(service)
            }
            report("sondeo $poll")
        }

        val title = System.getProperty("notify_title")
        val body = System.getProperty("notify_body")
        if (title != null && body != null) {
            radar.withIntent(Intent(app, GarveTiaService::class.java)
                .putExtra("notify_title", title).putExtra("notify_body", body)).startCommand(0, 2)
            report("push")
        }

        // "Detener Radar": the action's PendingIntent starts the service, and the host delivers it.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        radar.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        val stopped = shadowOf(service).isStoppedBySelf
        if (stopped) radar.destroy()
        println("Detener Radar: servicio detenido = $stopped")
    }

    private fun report(step: String) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(manager).allNotifications) if (shown.add(n)) {
            println("[$step] notificación: ${n.extras.getString(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val texts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        texts.drop(spoken).forEach { println("[$step] voz: $it") }
        spoken = texts.size
    }
}
