/*
 * Renders the app's Compose root: Content reads the view model's ui state and shows either the
 * onboarding screen or a Scaffold whose body is picked by a saved tab index. Tab changes from the
 * nav bar and the onboarding portal buttons go through goToTab, which writes the index and asks
 * the view model to refresh the data behind that tab. The tab index and the plansFirst flag are
 * state objects handed to the action classes, so actions can switch tabs and preset the Account
 * view. The ui error and notice fields drive a single snackbar, and dismissError clears them once
 * it closes.
 */
package net.evtenia.vpn

import android.os.Build
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.evtenia.vpn.ui.AccountScreen
import net.evtenia.vpn.ui.AuthScreen
import net.evtenia.vpn.ui.AxpEmber
import net.evtenia.vpn.ui.AxpNavBar
import net.evtenia.vpn.ui.DiscoverScreen
import net.evtenia.vpn.ui.HomeScreen
import net.evtenia.vpn.ui.OnboardingScreen
import net.evtenia.vpn.ui.ServersScreen
import net.evtenia.vpn.ui.BgDeep

/**
 * The Compose UI root for [MainActivity]:
 *  • onboarding gate → bottom-nav shell → tabbed screens.
 */
@Suppress("MagicNumber", "CyclomaticComplexMethod")
internal class MainActivityContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        // collectAsStateWithLifecycle collects only while the activity is at least started, and
        // each new ui value recomposes this function.
        val ui by activity.vm.ui.collectAsStateWithLifecycle()
        // Restore which tab (and whether the Account screen is showing its
        // full plan grid) across a recreation.
        val tab = rememberSaveable { mutableIntStateOf(0) }   // 0 home 1 servers 2 discover 3 account
        // Only the nav bar clears this flag, and only when a tab other than 3 is selected; its
        // current value is passed to AccountScreen.
        val plansFirst = rememberSaveable { mutableStateOf(false) } // expand straight into the plan grid
        val snackbar = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // Keyed on both fields, so a change to either restarts the effect and cancels a snackbar
        // already showing; when both are set, the error is shown and the notice is not.
        LaunchedEffect(ui.error, ui.notice) {
            val msg = ui.error ?: ui.notice
            if (msg != null) {
                // Flag an active error while the snackbar shows.
                if (ui.error != null) activity.setErrorGlow(true)
                // showSnackbar suspends until the snackbar is dismissed or times out, so the glow
                // stays on for the whole time the error is visible.
                snackbar.showSnackbar(message = msg, withDismissAction = true, duration = SnackbarDuration.Short)
                if (ui.error != null) activity.setErrorGlow(false)
                // Called for notices as well as errors, after the snackbar closes.
                activity.vm.dismissError()
            }
        }
        // Ask once for the notification permission.
        LaunchedEffect(Unit) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the check entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val posted = androidx.core.content.ContextCompat.checkSelfPermission(
                    activity, android.Manifest.permission.POST_NOTIFICATIONS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
                // Keyed on Unit, this runs each time Content enters composition, but the launcher
                // is used only while the permission is still missing.
                if (!posted) activity.requestNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Until onboarding is done, neither the nav bar nor any tab is composed.
        if (!ui.onboarded) {
            // The portal buttons also open the Account tab and start the sign-in there. Skip only
            // marks onboarding done and keeps the saved tab.
            OnboardingScreen(
                ui,
                onPortal = { register -> activity.vm.finishOnboarding(); go(tab, 3); PortalAuthAction(activity)(register) },
                onSkip = { activity.vm.finishOnboarding() },
            )
            // Returning here leaves the Scaffold and its snackbar host out of this composition.
            return
        }
        Scaffold(
            bottomBar = {
                AxpNavBar(tab.intValue, loggedIn = ui.signedIn, onSelect = { t ->
                    go(tab, t)
                    if (t != 3) plansFirst.value = false
                })
            },
            snackbarHost = {
                SnackbarHost(snackbar) { data ->
                    if (ui.error == null) NoticeSnackbar.content(data) else Snackbar(
                        snackbarData = data,
                        containerColor = Color(0xFF231318),
                        contentColor = Color(0xFFFFB4B4),
                        actionColor = AxpEmber,
                        dismissActionContentColor = Color(0xFFFFB4B4),
                        shape = RoundedCornerShape(18.dp),
                    )
                }
            },
            containerColor = BgDeep,
        ) { pad ->
            val m = Modifier.padding(pad)
            // Index mapping: 0 home, 1 servers, 2 discover; any other value, including 3, falls to
            // the account branch.
            when (tab.intValue) {
                // onTapProfile goes to tab 3 with plansFirst cleared, so Account opens on its
                // account segment.
                0 -> HomeScreen(
                    ui, m,
                    onConnect = { activity.requestConnect() },
                    onSelectServer = OpenServersTab(activity, tab),
                    onOpenPlans = PlansFirstOnAction(plansFirst, activity, tab),
                    onRefresh = { activity.vm.refreshFeed() },
                    onTapCrest = PlansFirstOnAction(plansFirst, activity, tab),
                    onTapProfile = PlansFirstOffAction(plansFirst, activity, tab),
                    onOpenDiscover = OpenDiscoverTab(activity, tab),
                )
                1 -> ServersScreen(
                    ui, m,
                    onPick = ChooseServerRef(activity.vm),
                    onRefresh = RefreshServersRef(activity.vm),
                    onGetExtension = OpenAddonPage(activity),
                )
                2 -> DiscoverScreen(
                    ui, m,
                    onOpen = { url -> activity.openInBrowser(url) },
                    onRefresh = { activity.vm.refreshFeed() },
                    onSubscribe = { email -> activity.vm.subscribeNewsletter(email) },
                )
                else -> {
                    // The account tab shows the sign-in screen until ui.signedIn becomes true, and
                    // then shows AccountScreen in the same slot.
                    if (!ui.signedIn) {
                        AuthScreen(ui, m,
                            onPortal = PortalAuthAction(activity),
                            onCancel = CancelPortalAuthRef(activity.vm))
                    } else AccountScreen(
                        ui, m,
                        onPlans = { activity.vm.refreshPlans() },
                        onBuy = CheckoutLauncher(scope, activity),
                        onLogout = LogOutRef(activity.vm),
                        plansFirst = plansFirst.value,
                        onRevoke = RevokeDeviceRef(activity.vm),
                        onRelease = ReleaseDeviceRef(activity.vm),
                        onAutoConnect = AutoConnectRef(activity.vm),
                        onVpnSettings = OpenVpnSettings(activity),
                        onNotificationSettings = OpenNotificationSettings(activity),
                        onSupport = OpenSupportSite(activity),
                        onShare = ShareAppRef(activity),
                        onExtension = OpenAddonLink(activity),
                    )
                }
            }
        }
    }

    /**
     * Delegates to the top-level goToTab so the action classes switch tabs with the same refresh
     * rules.
     */
    private fun go(tab: MutableIntState, t: Int) = goToTab(activity, tab, t)
}

/** The body of [MainActivityContent]'s tab switch, shared with the tab and plans actions. */
internal fun goToTab(activity: MainActivity, tabState: MutableIntState, target: Int) {
    // The index is written first, and the refresh calls follow. For example, target 3 sets the
    // index to 3 and then calls refreshAccount and refreshPlans. Target 0 only changes the index
    // and triggers no refresh.
    tabState.intValue = target
    when (target) {
        1 -> activity.vm.refreshServers()
        2 -> activity.vm.refreshFeed()
        3 -> { activity.vm.refreshAccount(); activity.vm.refreshPlans() }
    }
}

/**
 * Writes the shared flag that Content passes to AccountScreen as plansFirst.
 */
internal fun setPlansFirst(plansFirstState: MutableState<Boolean>, value: Boolean) {
    plansFirstState.value = value
}
