/*
 * Shared native helpers for opening the game from invite links, posting notifications, choosing
 * network and vibration behaviour by API level, signing backend request bodies and installing an
 * update APK. resolveLink filters a link through ClipLinkParser and reports the outcome as a
 * GameLaunchResult. BackgroundTask streams the APK into a PackageInstaller session and commits it
 * with a broadcast to InstallResultReceiver. It then posts whether the commit happened to the main
 * handler; the install outcome itself arrives later through that receiver.
 */
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import com.telravia.lobby.bullet_echo_lobby_manager.InstallResultReceiver
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity
import com.telravia.lobby.bullet_echo_lobby_manager.R
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

enum class GameLaunchResult(val value: String) {
    OPENED_ROOM("opened_room"),
    ROOM_UNSUPPORTED("room_unsupported"),
    OPENED_STORE("opened_store"),
    STORE_UNAVAILABLE("store_unavailable"),
    INVALID_LINK("invalid_link"),
}

object GamePackageLookup {
    fun getGamePackageInfo(pm: PackageManager, flags: PackageManager.PackageInfoFlags) =
        pm.getPackageInfo(TelraViaVpnService.GAME_PKG, flags)

    @JvmStatic
    fun defaultFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}

/** Settings screens that openNotificationSettings can open. */
enum class NotificationTarget(@JvmField val key: String) {
    CHANNEL("channel"),
    APP_NOTIFICATIONS("app_notifications"),
    APP_DETAILS("app_details"),
}

enum class PredefinedVibration { TICK, CLICK, HEAVY_CLICK }

/**
 * Amplitude runs from 1 to 255, where 255 is the strongest. Duration is in milliseconds.
 */
enum class VibrationKind(val key: String, val effect: PredefinedVibration, val amplitude: Int, val duration: Long) {
    SELECTION("selection", PredefinedVibration.TICK, 60, 10L),
    LIGHT("light", PredefinedVibration.CLICK, 120, 20L),
    HEAVY("heavy", PredefinedVibration.HEAVY_CLICK, 255, 40L),
}

sealed interface VibrationSpec

class PredefinedVibrationSpec(val effect: PredefinedVibration) : VibrationSpec

class DurationVibrationSpec(val amplitude: Int, val duration: Long) : VibrationSpec

/** Below API 26 only a length in ms can be played. */
class AmplitudeVibrationSpec(val effect: Long) : VibrationSpec

/**
 * The platform call takes duration first, so the arguments are swapped here. An amplitude outside
 * 1..255 (other than the platform default) makes createOneShot throw IllegalArgumentException.
 */
fun buildEffect(amplitude: Int, duration: Long): VibrationEffect = VibrationEffect.createOneShot(duration, amplitude)

object RoomPanelPrefs {
    @JvmField
    var enabled = false

    // Written under the "flutter." prefix so the UI's preferences read it. apply writes to disk
    // asynchronously.
    fun save(context: Context) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.room_panel_enabled", enabled).apply()
    }
}

object AppUtils {
    /** Opens an invite link of the game's in the game. */
    fun resolveLink(context: Context, link: String?): GameLaunchResult {
        val url = link?.let(ClipLinkParser::extractLink) ?: return GameLaunchResult.INVALID_LINK
        // setPackage limits resolution to the game. NEW_TASK lets a non-Activity context start the
        // activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(TelraViaVpnService.GAME_PKG)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            GameLaunchResult.OPENED_ROOM
        } catch (e: ActivityNotFoundException) {
            // The game is not installed, or it has no handler for this URL.
            GameLaunchResult.ROOM_UNSUPPORTED
        }
    }

    fun postNotification(context: Context, title: String, body: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed ID means each new update notice replaces the previous one.
        nm.notify(
            UPDATE_NOTIF_ID,
            notificationBuilder(context, "app_update").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(body).setAutoCancel(true).build(),
        )
    }

    /** A builder on [channelId]; below API 26 there are no channels, as in the manifest's minSdk 24. */
    fun notificationBuilder(context: Context, channelId: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

    /**
     * A missing ConnectivityManager, or no capabilities for the active network, counts as metered.
     */
    fun isUnmetered(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    }

    /**
     * API 29 and up uses predefined effects, 26 to 28 uses amplitude and duration, and older
     * versions use duration alone. For example, HEAVY on API 27 gives DurationVibrationSpec(255,
     * 40).
     */
    fun vibrationSpec(kind: VibrationKind, sdk: Int): VibrationSpec = when {
        sdk >= Build.VERSION_CODES.Q -> PredefinedVibrationSpec(kind.effect)
        sdk >= Build.VERSION_CODES.O -> DurationVibrationSpec(kind.amplitude, kind.duration)
        else -> AmplitudeVibrationSpec(kind.duration)
    }

    /** JSON body for the backend's RPCs, signed with HMAC-SHA256 of the device secret. */
    fun buildSignedBody(deviceId: String, secret: String, state: String, roundTs: Long? = null): String {
        // The same millisecond timestamp goes into both the signature and p_ts.
        val ts = System.currentTimeMillis()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        // The signed text is deviceId|state|roundTs|ts, with an empty slot when roundTs is null,
        // as in "dev|open||ts". Each byte becomes two lowercase hex digits, so the signature is 64
        // characters long.
        val sig = mac.doFinal("$deviceId|$state|${roundTs ?: ""}|$ts".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val body = JSONObject().put("p_device_id", deviceId).put("p_state", state)
        // p_round_ts is added only when it is also part of the signed text.
        if (roundTs != null) body.put("p_round_ts", roundTs)
        return body.put("p_ts", ts).put("p_sig", sig).toString()
    }

    private const val UPDATE_NOTIF_ID = 7403
}

/** kind 6: installs the APK at [path] and answers on the main thread whether the session was committed. */
class BackgroundTask(val activity: Activity, val path: String, val result: MethodResult, val kind: Int) : Runnable {
    override fun run() {
        val installer = activity.packageManager.packageInstaller
        // Tracks whether a session was created, so the catch block abandons only a session that
        // exists.
        var created: Int? = null
        val ok = try {
            // MODE_FULL_INSTALL installs a complete APK rather than a split.
            val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            created = id
            installer.openSession(id).use { session ->
                File(path).inputStream().use { input ->
                    session.openWrite("update.apk", 0, -1).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val done = Intent(activity, InstallResultReceiver::class.java)
                // The session ID is used as the request code, giving each session its own
                // PendingIntent. FLAG_MUTABLE lets the installer add EXTRA_STATUS to the
                // broadcast.
                session.commit(
                    PendingIntent.getBroadcast(activity, id, done, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                        .intentSender,
                )
            }
            // true means only that the commit was sent, not that the install succeeded.
            true
        } catch (e: Exception) {
            // A session left uncommitted (say, the file is missing) is abandoned rather than kept.
            created?.let { runCatching { installer.abandonSession(it) } }
            false
        }
        // The result is posted so the MethodResult is answered on the main thread.
        MainActivity.mainHandler.post(DispatchRunnable(result, ok))
    }
}
