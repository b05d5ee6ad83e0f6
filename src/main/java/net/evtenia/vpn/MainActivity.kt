/*
 * Hosts the Compose UI, overlays an ember border while the error glow flag is on, and turns the
 * view model's connect requests into system intents. VPN consent arrives by two routes:
 * requestConnect launches the system consent directly, and the collector started in onCreate
 * launches any consent intent the view model holds whenever its state asks for one. Each result
 * goes back to the view model through connect. The public helpers start outside activities and
 * swallow any failure to start them.
 */
package net.evtenia.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.evtenia.vpn.data.FeedApi
import net.evtenia.vpn.ui.AlphaVpnTheme
import net.evtenia.vpn.ui.AxpEmber

/** The app's one activity: hosts the Compose UI and the intents it starts. */
class MainActivity : ComponentActivity() {

    /** The activity's view model, as `viewModels()` builds it. */
    val vm: VpnViewModel by ViewModelLazy(
        VpnViewModel::class,
        viewModelStoreProducer(this),
        defaultViewModelFactoryProducer(this),
        creationExtrasProducer(null, this),
    )

    /**
     * The result is ignored: the request only asks for the permission.
     */
    val requestNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** The system VPN consent; connects with its outcome. */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Passes whether the user granted the consent, so the view model also hears about a
        // refusal.
        vm.connect(it.resultCode == RESULT_OK)
    }

    /** OpenVPN for Android's consent; connects again once granted. */
    private val openVpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A refusal is dropped here and no connect is attempted.
        if (it.resultCode == RESULT_OK) vm.connect()
    }

    /**
     * Held as Compose state so that setErrorGlow recomposes the overlay drawn in onCreate.
     */
    private val errorGlow = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AlphaVpnTheme {
                Box(Modifier.fillMaxSize()) {
                    MainActivityContent(this@MainActivity).Content()
                    // Drawn after the content in the same Box, so the border sits on top of every
                    // screen.
                    if (errorGlow.value) Box(Modifier.fillMaxSize().border(3.dp, AxpEmber.copy(alpha = 0.7f)))
                }
            }
        }
        // VpnService.prepare returns null once the user has already granted VPN consent, so
        // auto-connect learns whether it can go ahead without a dialog.
        vm.autoConnectIfWanted(VpnService.prepare(this) == null)
        lifecycleScope.launch {
            // Emissions without the consent flag are skipped. With the flag, any pending intent is
            // marked consumed before it is launched, and the flag is reported handled even when no
            // intent was pending.
            vm.ui.collect { st ->
                if (!st.needsVpnConsent) return@collect
                vm.pendingConsent?.let { vm.consentConsumed(); openVpnConsent.launch(it) }
                vm.consentHandled()
            }
        }
    }

    /** Home's connect button: off when connected, else connect after the system's VPN consent. */
    fun requestConnect() {
        // While connected, the button only toggles the connection off and asks for no consent.
        if (vm.ui.value.conn == Conn.ON) { vm.toggle(); return }
        val consent = VpnService.prepare(this)
        // A non-null intent means consent is still needed, and connect then runs from the
        // vpnConsent callback.
        if (consent != null) vpnConsent.launch(consent) else vm.connect()
    }

    fun openInBrowser(url: String) {
        // runCatching swallows the failure when no app can open the link, so the tap does nothing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
    }

    fun openSettings(action: String) {
        // The action string comes from the caller, and an unhandled action fails silently.
        runCatching { startActivity(Intent(action)) }
    }

    fun shareApp() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} — ${FeedApi.site}")
        // The null title leaves the chooser with the system's default heading.
        runCatching { startActivity(Intent.createChooser(send, null)) }
    }

    fun setErrorGlow(on: Boolean) { errorGlow.value = on }
}
