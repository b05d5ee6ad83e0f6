/*
 * At startup, loads Pak with the application context, then ensures push registration.
 */
package net.evtenia.vpn

import android.app.Application
import net.evtenia.vpn.data.Pak
import net.evtenia.vpn.push.PushRegistrar

class AlphaVpnApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Pak.load(this)
        PushRegistrar.ensureRegistered(this)
    }
}
