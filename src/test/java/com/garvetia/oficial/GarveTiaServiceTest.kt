package com.garvetia.oficial

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarveTiaServiceTest {

    @Test
    fun radarStartMakesTheChannelsAndTheOngoingNotification() {
        val service = Robolectric.buildService(GarveTiaService::class.java).create().get()
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(GarveTiaService.CHANNEL_BG_ID).importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(GarveTiaService.CHANNEL_ALERT_ID).importance)

        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Taxi Seguro — Radar y Radio Activos", ongoing.extras.getString(Notification.EXTRA_TITLE))
        val stop = ongoing.actions.single()
        assertEquals("Detener Radar", stop.title)
        val stopIntent = shadowOf(stop.actionIntent)
        assertTrue(stopIntent.isServiceIntent)
        assertEquals(GarveTiaService.ACTION_STOP_SERVICE, stopIntent.savedIntent.action)
        assertEquals(GarveTiaService::class.java.name, stopIntent.savedIntent.component!!.className)
    }
}
