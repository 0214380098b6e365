// STAND-IN for the parts of a phone that Robolectric does not play by itself: it boots the app's
// process as Android would (the in-memory Keystore, then the manifest's androidx.startup provider,
// which initializes WorkManager) and runs the services that the app starts, one instance at a time,
// as Android's service manager does.
package com.velvavan.guard.stubs

import android.content.Intent
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.velvavan.guard.vpn.DeadManVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private var shield: ServiceController<DeadManVpnService>? = null
    private var startId = 0

    /** A fresh process: Keystore, WorkManager through the startup provider, no shield running. */
    fun boot() {
        InMemoryAndroidKeyStore.install()
        shield?.destroy()
        shield = null
        VpnTunnel.reset()
        // A JVM runs many "processes" here; the process-wide singletons of startup and WorkManager
        // must start over.
        for ((owner, field) in listOf(AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.velvavan.guard.androidx-startup")
    }

    /** Runs every service intent the app has started since the last call; returns them. */
    fun runStartedServices(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val delivered = mutableListOf<Intent>()
        while (true) {
            val intent = app.nextStartedService ?: break
            delivered += intent
            if (intent.component?.className != DeadManVpnService::class.java.name) continue
            val controller = shield ?: Robolectric.buildService(DeadManVpnService::class.java, intent).create()
            shield = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                shield = null
            }
        }
        return delivered
    }
}
