/*
 * Launches MainActivity from the package's launcher intent under Robolectric and checks what its
 * start sets up: the method channels in the order of MainActivity.CHANNELS, three streams, and
 * exactly five notification channels with their names. A channel with the id room_panel_fgs is
 * created first, so the test also shows that the start deletes it.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start: MainActivity launched from its launcher intent, as the README runs it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersChannelsStreamsAndNotificationChannels() {
        val context = RuntimeEnvironment.getApplication()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The name viejo is only a label; what matters is that this id exists before MainActivity
        // starts.
        nm.createNotificationChannel(NotificationChannel("room_panel_fgs", "viejo", 2))
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        println("Canales: " + activity.channels.keys)
        println("Streams: " + activity.streams.keys)
        println("Canales de notificación: " + nm.notificationChannels.map { "${it.id} (${it.name})" })
        // Comparing lists also checks order, so this fails if the channels come in another order
        // than CHANNELS.
        assertEquals(MainActivity.CHANNELS, activity.channels.keys.toList())
        assertEquals(3, activity.streams.size)
        assertEquals(
            mapOf(
                "novedades" to "Novedades", "streaming" to "Directos", "guides" to "Guías",
                "mentions" to "Menciones", "app_update" to "Actualizaciones",
            ),
            nm.notificationChannels.associate { it.id to it.name.toString() },
        )
        assertNull(nm.getNotificationChannel("room_panel_fgs"))
    }
}
