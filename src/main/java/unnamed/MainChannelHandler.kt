/*
 * Routes method calls from the UI side to Android platform features. The index passed at
 * construction fixes which group of methods one instance answers: 0 is game launch and invite
 * links, 1 is notification settings, 2 is app self-update, 3 is the room panel service, 4 is
 * vibration, 5 is overlay and usage-access permissions with the clipboard watcher, and any other
 * index is the VPN service. Most branches reply at once through result. The exceptions are
 * install, which passes result to a background task, and prepareVpn when consent is needed, which
 * stores result on the activity. State shared with the panel, clipboard and VPN services passes
 * through SharedPreferences keys and static members of those services.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService
import com.telravia.lobby.bullet_echo_lobby_manager.ClipboardWatchService
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity
import com.telravia.lobby.bullet_echo_lobby_manager.RoomPanelService

/**
 * index never changes after construction, so one instance serves one method group, and an index
 * outside 0..5 always lands in the VPN group.
 */
class MainChannelHandler(val activity: MainActivity, val index: Int) : MethodCallHandler {
    /**
     * The suppression covers the whole method because several branches keep deprecated calls for
     * older SDK levels: getPackageInfo with int flags, VIBRATOR_SERVICE, allNetworks and
     * startActivityForResult.
     */
    @Suppress("DEPRECATION")
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (index) {
            0 -> when (call.method) {
                "openGame" -> {
                    // Abre el juego si está instalado y habilitado; si no, su ficha en la tienda.
                    val packageManager = activity.packageManager
                    // installed stays false when the lookup throws NameNotFoundException, and that
                    // sends the flow to the store branch.
                    var installed = false
                    try {
                        // On API 33 and above the lookup is delegated to GamePackageLookup with
                        // its default flags. Below that, getPackageInfo is called directly with
                        // flags 0.
                        val applicationInfo =
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                GamePackageLookup.getGamePackageInfo(packageManager, GamePackageLookup.defaultFlags())
                            } else {
                                packageManager.getPackageInfo(TelraViaVpnService.GAME_PKG, 0)
                            }).applicationInfo
                        // The app counts as installed unless an ApplicationInfo exists and is
                        // disabled. A null applicationInfo gives true, an enabled app gives true,
                        // and only a disabled app gives false and falls back to the store.
                        installed = !(applicationInfo != null && !applicationInfo.enabled)
                    } catch (ignored: PackageManager.NameNotFoundException) {
                    }
                    // opened is set only after startActivity returns without throwing. Each branch
                    // uses it to pick between its own two result codes.
                    var opened = false
                    val launchResult =
                        if (!installed) {
                            // The market URI is pinned to the store app's package. If that package
                            // is absent, startActivity throws ActivityNotFoundException and the
                            // reply is STORE_UNAVAILABLE.
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=${TelraViaVpnService.GAME_PKG}"),
                            )
                            intent.setPackage("com.android.vending")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            try {
                                activity.startActivity(intent)
                                opened = true
                            } catch (ignored: ActivityNotFoundException) {
                            }
                            if (opened) GameLaunchResult.OPENED_STORE else GameLaunchResult.STORE_UNAVAILABLE
                        } else {
                            // getLaunchIntentForPackage returns null when the package has no
                            // launchable activity. In that case nothing is started and the reply
                            // is ROOM_UNSUPPORTED.
                            val launchIntent = activity.packageManager
                                .getLaunchIntentForPackage(TelraViaVpnService.GAME_PKG)
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // A SecurityException is also caught here, because starting
                                // another app's activity can be refused. Either failure maps to
                                // ROOM_UNSUPPORTED.
                                try {
                                    activity.startActivity(launchIntent)
                                    opened = true
                                } catch (ignored: ActivityNotFoundException) {
                                } catch (ignored: SecurityException) {
                                }
                            }
                            if (opened) GameLaunchResult.OPENED_ROOM else GameLaunchResult.ROOM_UNSUPPORTED
                        }
                    // Only launchResult.value is sent back, not the enum itself.
                    result.success(launchResult.value)
                }
                "openInvite" -> result.success(AppUtils.resolveLink(activity, call.argument("link")).value)
                else -> result.notImplemented()
            }
            // Every method in this group runs inside one try, so any exception from the
            // notification helpers becomes a single settings_failed error.
            1 -> try {
                when (call.method) {
                    "notificationStatus" -> result.success(NotificationSettingsKt.getNotificationStatus(activity))
                    "appInfo" -> result.success(NotificationSettingsKt.getVersionInfo(activity))
                    "openAppNotificationSettings" -> result.success(
                        NotificationSettingsKt.openNotificationSettings(
                            activity,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // From API 26 the per-app notification screen is listed ahead of
                                // app details. Older levels get only app details, because the
                                // per-app notification settings screen arrived with notification
                                // channels in API 26.
                                listOf(NotificationTarget.APP_NOTIFICATIONS, NotificationTarget.APP_DETAILS)
                            } else {
                                listOf(NotificationTarget.APP_DETAILS)
                            },
                            null,
                        ),
                    )
                    "openChannelSettings" -> {
                        val id = call.argument<String>("channelId")
                        // Only ids listed in CHANNEL_IDS open a settings screen. A missing or
                        // unknown id gets bad_channel and nothing is opened.
                        if (id != null && id in NotificationSettingsKt.CHANNEL_IDS) {
                            result.success(NotificationSettingsKt.openChannelSettings(activity, id))
                        } else {
                            result.error("bad_channel", "Canal desconocido", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            } catch (error: Exception) {
                // Only the exception's simple class name is sent as the message; its text is not
                // forwarded.
                result.error("settings_failed", error.javaClass.simpleName, null)
            }
            // As with index 1, any exception in this group becomes a single update_failed error.
            2 -> try {
                // canInstall is always true below API 26, where no per-app install permission
                // exists. From API 26 it reflects canRequestPackageInstalls.
                when (call.method) {
                    "canInstall" ->
                        result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls())
                    "openInstallSettings" -> {
                        // The per-app unknown-sources screen exists only from API 26. Below that
                        // nothing opens, yet the call still succeeds with null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${activity.packageName}"),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                        result.success(null)
                    }
                    "consumeInstallResult" -> {
                        val prefs =
                            activity.applicationContext.getSharedPreferences(
                                "app_update",
                                Context.MODE_PRIVATE,
                            )
                        // install_result is read and removed in the same step, so each stored
                        // value is delivered once. A second call returns null until the key is
                        // written again.
                        result.success(
                            prefs.getString("install_result", null)?.also { prefs.edit().remove("install_result").apply() },
                        )
                    }
                    "install" -> {
                        val path = call.argument<String>("path")
                        // A missing path answers false and returns at once, so no thread is
                        // started.
                        if (path == null) {
                            result.success(false)
                            return
                        }
                        // result is handed to BackgroundTask on a new thread, so this branch does
                        // not reply; the reply must come from that task.
                        Thread(BackgroundTask(activity, path, result, 6)).start()
                    }
                    "showReadyNotification" -> {
                        // A missing title or body becomes an empty string instead of failing the
                        // call.
                        AppUtils.postNotification(
                            activity.applicationContext,
                            call.argument<String>("title") ?: "",
                            call.argument<String>("body") ?: "",
                        )
                        result.success(null)
                    }
                    "isUnmetered" -> result.success(AppUtils.isUnmetered(activity))
                    else -> result.notImplemented()
                }
            } catch (error: Exception) {
                result.error("update_failed", error.javaClass.simpleName, null)
            }
            3 -> when (call.method) {
                "start" -> {
                    // A missing roomId becomes an empty string after trimming, so the service
                    // always receives a non-null room_id extra.
                    val roomId = call.argument<String>("roomId")?.trim().orEmpty()
                    // Without overlay permission the call answers false, and neither the clipboard
                    // watcher nor the panel is started.
                    if (!Settings.canDrawOverlays(activity)) {
                        result.success(false)
                        return
                    }
                    // The clipboard watcher starts before the panel and keeps running even if the
                    // panel service then fails to start.
                    ClipboardWatchService.start(activity)
                    val intent = Intent(activity, RoomPanelService::class.java)
                    intent.action = "com.telravia.lobby.ROOM_PANEL_START"
                    intent.putExtra("room_id", roomId)
                    var started = false
                    try {
                        // startService can throw, for example when background service starts are
                        // restricted. Any exception just leaves started false.
                        activity.startService(intent)
                        started = true
                    } catch (ignored: Exception) {
                    }
                    result.success(started)
                }
                "stop" -> {
                    // The flag is written to the file and key prefix used by Flutter's
                    // shared_preferences plugin, so the Dart side reads the same value.
                    // RoomPanelPrefs is then saved with enabled false and the panel service is
                    // stopped, while the clipboard watcher is left running.
                    activity.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE,
                    ).edit().putBoolean("flutter.room_panel_await_room", false).apply()
                    RoomPanelPrefs.enabled = false
                    RoomPanelPrefs.save(activity)
                    activity.stopService(Intent(activity, RoomPanelService::class.java))
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            4 -> when (call.method) {
                "vibrate" -> {
                    // kind is matched against each VibrationKind key. An absent or unknown kind
                    // gets bad_kind, and no vibrator is touched.
                    val kind = VibrationKind.entries.firstOrNull { it.key == call.argument<String>("kind") }
                    if (kind == null) {
                        result.error("bad_kind", "Tipo de vibración desconocido", null)
                        return
                    }
                    val ctx = activity.applicationContext
                    var done = false
                    try {
                        // API 31 and above take the default vibrator from VibratorManager, while
                        // older levels use the Vibrator service directly. Either safe cast may
                        // yield null, which skips vibration.
                        val vib =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
                            } else {
                                @Suppress("DEPRECATION")
                                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                            }
                        // done reports true only when a vibrator exists and no call threw. A
                        // missing vibrator or any exception leaves it false.
                        if (vib?.hasVibrator() == true) {
                            // vibrationSpec picks the spec form from the kind and SDK level.
                            // Predefined effects are played only from API 29 and duration effects
                            // only from API 26.
                            when (val spec = AppUtils.vibrationSpec(kind, Build.VERSION.SDK_INT)) {
                                is PredefinedVibrationSpec -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        vib.vibrate(
                                            VibrationEffect.createPredefined(
                                                when (spec.effect) {
                                                    PredefinedVibration.TICK -> VibrationEffect.EFFECT_TICK
                                                    PredefinedVibration.CLICK -> VibrationEffect.EFFECT_CLICK
                                                    PredefinedVibration.HEAVY_CLICK -> VibrationEffect.EFFECT_HEAVY_CLICK
                                                },
                                            ),
                                        )
                                    }
                                }

                                is DurationVibrationSpec -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vib.vibrate(buildEffect(spec.amplitude, spec.duration))
                                    }
                                }

                                is AmplitudeVibrationSpec -> vib.vibrate(spec.effect)
                            }
                            done = true
                        }
                    } catch (ignored: Exception) {
                    }
                    result.success(done)
                }
                else -> result.notImplemented()
            }
            5 -> when (call.method) {
                "requestOverlayPermission" -> {
                    // The settings screen opens only when permission is missing, yet the reply is
                    // true either way. It means the request was handled, not that permission was
                    // granted.
                    if (!Settings.canDrawOverlays(activity)) {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                    }
                    result.success(true)
                }
                "hasOverlayPermission" ->
                    result.success(Settings.canDrawOverlays(activity))
                "hasUsageAccess" -> result.success(ClipboardWatchService.hasAccess(activity))
                "openUsageAccess" -> {
                    // No package URI is attached, so the general usage-access list opens.
                    activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    result.success(true)
                }
                "startCapture" -> {
                    ClipboardWatchService.start(activity)
                    result.success(true)
                }
                "stopCapture" -> {
                    // Unlike the room-panel stop, this clears flutter.room_panel_enabled and stops
                    // both the panel and the clipboard watcher.
                    activity.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE,
                    ).edit().putBoolean("flutter.room_panel_enabled", false).apply()
                    activity.stopService(Intent(activity, RoomPanelService::class.java))
                    activity.stopService(Intent(activity, ClipboardWatchService::class.java))
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            else -> when (call.method) {
                "prepareVpn" -> {
                    // VpnService.prepare returns null when consent is already held, so the service
                    // starts at once. Otherwise it returns the system consent intent.
                    val intent = VpnService.prepare(activity)
                    if (intent == null) {
                        activity.startVpnService()
                        result.success(true)
                    } else {
                        // This branch does not reply. result is stored in permissionCallback on
                        // the activity, and the consent screen is launched under request code
                        // VPN_REQ.
                        activity.permissionCallback = result
                        @Suppress("DEPRECATION")
                        activity.startActivityForResult(intent, MainActivity.VPN_REQ)
                    }
                }
                "startVpn" -> {
                    // startVpn does not call prepare, so it relies on VPN consent having been
                    // granted earlier through prepareVpn.
                    activity.startVpnService()
                    result.success(true)
                }
                "stopVpn" -> {
                    activity.stopService(Intent(activity, TelraViaVpnService::class.java))
                    // instance can be null when no service object is live, and then only
                    // stopService runs.
                    TelraViaVpnService.instance?.apagar()
                    result.success(true)
                }
                "isVpnActive" -> result.success(TelraViaVpnService.isRunning)
                "isOtherVpnActive" -> {
                    // Otra VPN: hay alguna red VPN y la nuestra no está en marcha.
                    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    var otherVpnActive = false
                    if (cm != null) {
                        // The active network is checked first, and the scan over allNetworks runs
                        // only when it is not a VPN. Example: a VPN network present while
                        // isRunning is true still gives false.
                        val vpnActive = cm.getNetworkCapabilities(cm.activeNetwork)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                        if (
                            vpnActive ||
                            cm.allNetworks.any { net ->
                                cm.getNetworkCapabilities(net)
                                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                            }
                        ) {
                            otherVpnActive = !TelraViaVpnService.isRunning
                        }
                    }
                    result.success(otherVpnActive)
                }
                "resendGameState" -> {
                    val reporter = TelraViaVpnService.reporter
                    if (reporter != null) {
                        // Each reporter, when present, gets its task posted to its own handler, so
                        // the resend runs on that handler's thread and this call does not wait for
                        // it.
                        reporter.handler.post(ReporterTask(reporter, 1))
                    }
                    // The phase reporter step is wrapped in runCatching, so a failure there is
                    // dropped and the call still answers true.
                    runCatching {
                        val phaseReporter = PhaseReporterHolder.instance
                        if (phaseReporter != null) {
                            phaseReporter.handler.post(PhaseReporterTask(phaseReporter, 1))
                        }
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
