package com.garvetia.oficial

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The poll against a small server on 127.0.0.1, with the session that MainActivity keeps. */
@RunWith(RobolectricTestRunner::class)
class PollTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Consumed one per request; when it is empty the handler answers ok:false, which announces
     * nothing.
     */
    private val answers = LinkedBlockingQueue<Pair<Int, String>>()
    /**
     * Written on the server's thread while the test thread reads it.
     */
    private val queries = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/aplicativo/api.php") { exchange ->
            queries += exchange.requestURI.rawQuery
            val (status, body) = answers.poll() ?: (200 to """{"ok":false}""")
            val bytes = body.toByteArray()
            // The length is counted in bytes, not characters, so bodies with multibyte text
            // declare the right size.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun answer(vararg bodies: String) = bodies.forEach { answers += 200 to it }

    /**
     * user.id 12 is the driver of the default session, so an alert whose conductor_id is 12 counts
     * as the driver's own.
     */
    private fun state(alert: String = "", rides: String = "") =
        """{"ok":true,"user":{"id":12},"alertas_activas":[$alert],"solicitudes_zona":[$rides]}"""

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun alertTitles(): List<String?> {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications
            .filter { it.channelId == GarveTiaService.CHANNEL_ALERT_ID }.map { it.extras.getString(Notification.EXTRA_TITLE) }
    }

    /** Opens the app with a session and runs the radar's first poll, speech ready. */
    private fun radar(token: String = "tok-12", rol: String = "conductor"): GarveTiaService {
        val service = startRadar(mapOf("auth_token" to token, "rol" to rol, "region" to "Apurímac",
            "server_url" to "http://127.0.0.1:${server.address.port}/aplicativo/api.php")).get()
        finishPoll(service)
        return service
    }

    /** The first-sync flag is process-wide: a test of the first sync starts as a new process would. */
    private fun newProcess() =
        GarveTiaService::class.java.getDeclaredField("firstSyncDone").apply { isAccessible = true }.setBoolean(null, false)

    @Test
    fun colleagueAlertIsAnnouncedWithItsMessageOrTheDefaultSentence() {
        answer(state("""{"id":9001,"conductor_id":11,"nombre_conductor":"Rosa","placa":"ABC-123","distrito":"Abancay"}"""),
            state("""{"id":9002,"conductor_id":11,"nombre_conductor":"Rosa","placa":"ABC-123","mensaje":"Asalto en el grifo"}"""))
        val service = radar()
        // Exactly one request after the first poll, with the region percent-encoded as UTF-8: í
        // becomes %C3%AD.
        assertEquals("action=poll_state&auth_token=tok-12&region=Apur%C3%ADmac", queries.single())
        assertTrue(alertTitles().contains("🚨 EMERGENCIA S.O.S. (Rosa - ABC-123)"))
        // With no mensaje, the default sentence names the driver, the plate and the distrito; the
        // next answer's mensaje replaces it.
        assertEquals("¡Alerta de emergencia! El conductor Rosa, placa ABC-123, solicita apoyo inmediato en Abancay.", spoken().last())

        nextPoll(service)
        assertEquals("¡Atención emergencia S O S! Asalto en el grifo. Se requiere apoyo inmediato.", spoken().last())
    }

    @Test
    fun repeatedAndOwnAlertsStaySilent() {
        val colleague = """{"id":9011,"conductor_id":11}"""
        // Three polls: 9011 twice, then the driver's own 9012. Only the first sight of 9011 is
        // spoken.
        answer(state(colleague), state(colleague), state("""{"id":9012,"conductor_id":12}"""))
        val service = radar()
        nextPoll(service)
        nextPoll(service)
        assertEquals(3, queries.size)
        assertEquals(1, spoken().size)
    }

    @Test
    fun firstSyncRidesStaySilentAndNewRidesAreAnnounced() {
        newProcess()
        val rides = """{"id":9101},{"id":9102}"""
        // The first sync brings 9101 and 9102 silently. 9103 is new and is spoken with its
        // district, pickup, destination and offer 12.50. 9104 has no price, and its title shows S/
        // 10.00.
        answer(state(rides = rides),
            state(rides = """$rides,{"id":9103,"precio_sugerido":"12.50","distrito":"Abancay","origen_texto":"Plaza","destino_texto":"Mercado"}"""),
            state(rides = """{"id":9104}"""))
        val service = radar()
        assertEquals(0, spoken().size)

        nextPoll(service)
        assertEquals(listOf("Nueva carrera en Abancay. Recojo en Plaza, hacia Mercado. Oferta 12.50 soles."), spoken())
        assertTrue(alertTitles().contains("🚖 Nueva Carrera Solicitada (S/ 12.50)"))

        nextPoll(service)
        assertTrue(alertTitles().contains("🚖 Nueva Carrera Solicitada (S/ 10.00)"))
    }

    @Test
    fun failedAnswersAnnounceNothingAndLeaveTheFirstSyncPending() {
        newProcess()
        // Status 500 with a good body, then 200 with ok:false, then a ride on the first accepted
        // answer. That ride staying silent shows neither failure counted as the first sync.
        answers += 500 to state("""{"id":9201,"conductor_id":11}""", """{"id":9202}""")
        answer("""{"ok":false,"alertas_activas":[{"id":9203,"conductor_id":11}],"solicitudes_zona":[{"id":9204}]}""",
            state(rides = """{"id":9205}"""))
        val service = radar()
        nextPoll(service)
        nextPoll(service)
        assertEquals(3, queries.size)
        assertEquals(0, spoken().size)
    }

    @Test
    fun onlyADriverOrSuperadminWithATokenPolls() {
        // An empty token and the pasajero role send no request, while superadmin sends one. Each
        // call relaunches and overwrites the stored session.
        radar(token = "")
        radar(rol = "pasajero")
        assertEquals(0, queries.size)
        radar(rol = "superadmin")
        assertEquals(1, queries.size)
    }

    @Test
    fun stopActionStopsTheServiceAndThePolling() {
        val service = radar()
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single().actionIntent).savedIntent
        // The action's saved intent must return START_NOT_STICKY and make the service stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Robolectric does not destroy a service on stopSelf, so onDestroy is called here.
        service.onDestroy()
        // Six seconds covers the next scheduled poll; the count below proves that none ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(worker(service).awaitTermination(5, TimeUnit.SECONDS))
        assertEquals(1, queries.size)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }
}
