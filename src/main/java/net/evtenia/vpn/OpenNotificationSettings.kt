/*
 * Opens the system notification settings screen for this app, naming the app's own package in the
 * intent extra.
 */
package net.evtenia.vpn

import android.content.Intent
import android.provider.Settings

internal class OpenNotificationSettings(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any exception from startActivity, such as when no activity handles
        // the intent, so the tap quietly does nothing.
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS
                )
                    .putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        activity.packageName
                    )
            )
        }
    }
}
