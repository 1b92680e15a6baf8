/*
 * Answers method calls from the room panel UI, dispatching on the index given at construction.
 * Index 0 reads and changes state on the owning RoomPanelService. Any other index opens the game
 * or an invite link with the same rules as the main activity's handler. close, minimize and
 * copyTeamId reply first and then post a PanelAction to the service's handler, so the caller gets
 * its answer before the action runs. pendingCode is a one-shot draft: whichever of getConfig or
 * panelReady reads it first takes it and leaves an empty string.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.telravia.lobby.bullet_echo_lobby_manager.RoomPanelService
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService

class RoomPanelChannelHandler(val service: RoomPanelService, val index: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (index) {
            0 -> {
                // The handler is read once per call, and each PanelAction is posted only after
                // result has replied.
                val mainHandler = service.handler
                when (call.method) {
                    "getConfig" -> {
                        val draft = service.pendingCode
                        // The draft is cleared as it is read, so a second getConfig returns an
                        // empty code.
                        service.pendingCode = ""
                        result.success(mapOf("roomId" to service.roomId, "code" to draft))
                    }
                    "panelReady" -> {
                        // panelReady takes the same one-shot draft as getConfig and also marks the
                        // panel ready.
                        service.panelReady = true
                        val draft = service.pendingCode
                        service.pendingCode = ""
                        result.success(draft)
                    }
                    "close" -> {
                        result.success(null)
                        mainHandler.post(PanelAction(service, 0))
                    }
                    "minimize" -> {
                        // Only an explicit true sets awaitRoom; a missing or false argument clears
                        // it. The value is mirrored under the same preferences key that the main
                        // handler's stop resets.
                        service.awaitRoom = call.argument<Boolean>("awaitRoom") == true
                        service.prefs().edit()
                            .putBoolean("flutter.room_panel_await_room", service.awaitRoom).apply()
                        result.success(null)
                        mainHandler.post(PanelAction(service, 2))
                    }
                    "copyTeamId" -> {
                        // If the clip cannot be set, the reply is false, and awaitRoom and the
                        // panel action are left untouched.
                        try {
                            val clipboard = service.getSystemService(
                                Context.CLIPBOARD_SERVICE,
                            ) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("EchoRoom", "/teamid"))
                        } catch (e: Exception) {
                            result.success(false)
                            return
                        }
                        // After a successful copy the panel waits for a room, and the wait is
                        // saved to preferences as in minimize.
                        service.awaitRoom = true
                        service.prefs().edit()
                            .putBoolean("flutter.room_panel_await_room", true).apply()
                        result.success(true)
                        mainHandler.post(PanelAction(service, 1))
                    }
                    "keyboardFocus" -> {
                        // Only an explicit true counts as focused.
                        service.updateKeyboardFocus(call.argument<Boolean>("focused") == true)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

            else -> when (call.method) {
                "openGame" -> {
                    // Abre el juego si está instalado y habilitado; si no, su ficha en la tienda.
                    val packageManager = service.packageManager
                    // This is the same lookup and fallback as the main handler's openGame, but the
                    // activities are started from a service context.
                    var installed = false
                    try {
                        val applicationInfo =
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                GamePackageLookup.getGamePackageInfo(packageManager, GamePackageLookup.defaultFlags())
                            } else {
                                packageManager.getPackageInfo(TelraViaVpnService.GAME_PKG, 0)
                            }).applicationInfo
                        // A null applicationInfo counts as installed, and only a disabled app goes
                        // to the store.
                        installed = !(applicationInfo != null && !applicationInfo.enabled)
                    } catch (ignored: PackageManager.NameNotFoundException) {
                    }
                    var opened = false
                    val launchResult =
                        if (!installed) {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=${TelraViaVpnService.GAME_PKG}"),
                            )
                            intent.setPackage("com.android.vending")
                            // NEW_TASK is required here, because an activity started from a
                            // Service context has no task to join.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            try {
                                service.startActivity(intent)
                                opened = true
                            } catch (ignored: ActivityNotFoundException) {
                            }
                            if (opened) GameLaunchResult.OPENED_STORE else GameLaunchResult.STORE_UNAVAILABLE
                        } else {
                            val launchIntent = service.packageManager
                                .getLaunchIntentForPackage(TelraViaVpnService.GAME_PKG)
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                try {
                                    service.startActivity(launchIntent)
                                    opened = true
                                } catch (ignored: ActivityNotFoundException) {
                                } catch (ignored: SecurityException) {
                                }
                            }
                            if (opened) GameLaunchResult.OPENED_ROOM else GameLaunchResult.ROOM_UNSUPPORTED
                        }
                    result.success(launchResult.value)
                }
                "openInvite" -> result.success(AppUtils.resolveLink(service, call.argument("link")).value)
                else -> result.notImplemented()
            }
        }
    }
}
