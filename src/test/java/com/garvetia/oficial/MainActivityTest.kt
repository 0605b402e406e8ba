/*
 * Launches MainActivity with three session extras and checks that they land under the same keys in
 * taxi_seguro_prefs and that the first service it starts is GarveTiaService.
 */
package com.garvetia.oficial

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun keepsTheSessionAndStartsTheRadar() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("auth_token", "tok-1").putExtra("rol", "conductor").putExtra("region", "Cusco")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

        // Mode 0 is MODE_PRIVATE, and the store is shared in memory, so values written with
        // apply() are readable at once.
        val prefs = app.getSharedPreferences("taxi_seguro_prefs", 0)
        assertEquals("tok-1", prefs.getString("auth_token", null))
        assertEquals("conductor", prefs.getString("rol", null))
        assertEquals("Cusco", prefs.getString("region", null))
        assertEquals(GarveTiaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
