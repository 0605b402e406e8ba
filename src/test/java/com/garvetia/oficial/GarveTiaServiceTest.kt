/*
 * Checks two behaviours of the radar service under Robolectric. Creating it must register a
 * low-importance background channel and a high-importance alert channel. It must also go
 * foreground with notification 1001, whose only action starts the service again with
 * ACTION_STOP_SERVICE. A start command carrying notify_title and notify_body must post an alert
 * that opens MainActivity and hold a wake lock. Speech waits for a successful text-to-speech init
 * and skips an empty body.
 */
package com.garvetia.oficial

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class GarveTiaServiceTest {

    @Test
    fun radarStartMakesTheChannelsAndTheOngoingNotification() {
        // create() alone runs onCreate, so the channels and the foreground notification must exist
        // before any start command.
        val service = Robolectric.buildService(GarveTiaService::class.java).create().get()
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(GarveTiaService.CHANNEL_BG_ID).importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(GarveTiaService.CHANNEL_ALERT_ID).importance)

        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Taxi Seguro — Radar y Radio Activos", ongoing.extras.getString(Notification.EXTRA_TITLE))
        // single() fails on zero or several actions, so an added action breaks this test.
        val stop = ongoing.actions.single()
        assertEquals("Detener Radar", stop.title)
        val stopIntent = shadowOf(stop.actionIntent)
        assertTrue(stopIntent.isServiceIntent)
        assertEquals(GarveTiaService.ACTION_STOP_SERVICE, stopIntent.savedIntent.action)
        assertEquals(GarveTiaService::class.java.name, stopIntent.savedIntent.component!!.className)
    }

    @Test
    fun pushGivesTheLoudAlertAndSpeechOnlyOnceTtsIsReady() {
        val radar = Robolectric.buildService(GarveTiaService::class.java).create()
        val manager = radar.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This is the engine the service made during create(). Robolectric never runs its init
        // listener by itself, so speech stays unready until onInit is called below.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        fun push(title: String, body: String) = radar.withIntent(
            Intent().putExtra("notify_title", title).putExtra("notify_body", body)).startCommand(0, 1)

        push("Aviso", "Antes de la voz")
        val alert = shadowOf(manager).allNotifications.single { it.channelId == GarveTiaService.CHANNEL_ALERT_ID }
        assertEquals("Aviso", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(tts.spokenTextList.isEmpty())

        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        push("Aviso", "Con voz")
        // An empty body must not reach the engine, so only "Con voz" is spoken.
        push("Aviso", "")
        assertEquals(listOf("Con voz"), tts.spokenTextList)
    }
}
