package com.velvavan.guard.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.vpn.DeadManVpnService
import java.util.Calendar

/**
 * Signals the VPN to reload when power is connected during the configured
 * Night Light hours.
 */
class PowerReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PowerReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is ignored.
        val action = intent.action ?: return
        val secureStorage = SecureStorage(context)

        when (action) {
            Intent.ACTION_POWER_CONNECTED -> {
                if (!secureStorage.nightLightEnabled) return

                val hour = Calendar.getInstance()
                    .get(Calendar.HOUR_OF_DAY)
                // Only the first two characters are parsed, so minutes are ignored: "22:30" starts
                // the window at hour 22.
                val nightStart = secureStorage.nightLightStartTime?.take(2)?.toIntOrNull() ?: 22
                val nightEnd = secureStorage.nightLightEndTime?.take(2)?.toIntOrNull() ?: 6
                // The window may wrap past midnight (e.g. 22 → 6).
                val isNightWindow = if (nightStart <= nightEnd) {
                    // The end hour is excluded. Equal start and end give an empty window.
                    hour >= nightStart && hour < nightEnd
                } else {
                    // With start 22 and end 6, hours 23 and 5 are inside, and 6 is outside.
                    hour >= nightStart || hour < nightEnd
                }

                // A manual override suppresses auto-activation even inside the window.
                if (isNightWindow && !secureStorage.nightLightManualOverride) {
                    Log.i(TAG, "Power connected during Night Light window — auto-activating")
                    // Signal the VPN to reload if running so it re-evaluates Night Light.
                    if (DeadManVpnService.isRunning()) {
                        // A VPN that is not running is not started here; only a running one is
                        // reloaded.
                        context.startService(Intent(context, DeadManVpnService::class.java)
                            .setAction("com.velvavan.guard.vpn.RELOAD"))
                    }
                }
            }

            Intent.ACTION_POWER_DISCONNECTED -> {
                // Nothing is done on disconnect.
            }
        }
    }
}
