package com.garvetia.oficial

import android.os.Looper
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** Waits for the poll that the service's worker thread runs, then delivers what it posted back. */
fun finishPoll(service: GarveTiaService) {
    val worker = GarveTiaService::class.java.getDeclaredField("executor").apply { isAccessible = true }
    (worker.get(service) as ExecutorService).submit {}.get(20, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets Robolectric's clock reach the next 6-second poll and finishes it. */
fun nextPoll(service: GarveTiaService) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    finishPoll(service)
}
