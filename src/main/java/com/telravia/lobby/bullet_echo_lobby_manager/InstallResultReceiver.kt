package com.telravia.lobby.bullet_echo_lobby_manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the install session's status: asks the user when needed, else keeps the result for "consumeInstallResult". */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The untyped getParcelableExtra works on every API level the app runs on (minSdk 24).
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit()
            .putString("install_result", if (status == PackageInstaller.STATUS_SUCCESS) "success" else "error").apply()
    }
}
