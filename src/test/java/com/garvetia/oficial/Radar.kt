package com.garvetia.oficial

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Opens MainActivity with the session as intent extras and hands the service intent that it started
 * to the radar as Android would (create, then start command); the speech engine's init succeeds.
 */
fun startRadar(session: Map<String, String>): ServiceController<GarveTiaService> {
    val app = RuntimeEnvironment.getApplication()
    val launch = Intent(app, MainActivity::class.java)
    session.forEach { (key, value) -> launch.putExtra(key, value) }
    Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val radar = Robolectric.buildService(GarveTiaService::class.java, shadowOf(app).nextStartedService)
    radar.create().startCommand(0, 1)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    return radar
}

/** The service's worker thread, which runs each poll. */
fun worker(service: GarveTiaService) =
    GarveTiaService::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(service) as ExecutorService

/** Waits for the poll that the service's worker thread runs, then delivers what it posted back. */
fun finishPoll(service: GarveTiaService) {
    worker(service).submit {}.get(20, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets Robolectric's clock reach the next 6-second poll and finishes it. */
fun nextPoll(service: GarveTiaService) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    finishPoll(service)
}
