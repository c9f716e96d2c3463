/*
 * Hosts the app's single activity. It creates the notification channel the VPN service posts on,
 * then renders a Compose scaffold that switches between scanning a setup code and the tunnel
 * screen. Both view models are scoped to the activity, and the provisioning store decides which
 * screen comes first. Menu actions in the top bar set shared flags that open an info dialog or a
 * deprovision confirmation. Deprovisioning clears the store and returns to scanning through the
 * same rescan path the menu uses.
 */
package com.dranotia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dranotia.provision.ProvisioningStore
import com.dranotia.ui.DeprovisionButton
import com.dranotia.ui.ScanScreen
import com.dranotia.ui.ScanViewModel
import com.dranotia.ui.TopBarActions
import com.dranotia.ui.TunnelScreen
import com.dranotia.ui.TunnelState
import com.dranotia.ui.TunnelViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TunnelVpnService posts its foreground notification on this channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("vpn_service", getString(R.string.channel_vpn), NotificationManager.IMPORTANCE_LOW),
        )
        // Content is set only after the channel exists. Creating a channel with the same id again
        // on each onCreate is allowed by the platform.
        setContent { MaterialTheme { App() } }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun App() {
        // viewModel() scopes both view models to this activity, so they survive recreation. They
        // are the same instances the tests fetch with ViewModelProvider(activity).
        val scanVm: ScanViewModel = viewModel()
        val vm: TunnelViewModel = viewModel()
        // One store is kept for the composition. It is read for the starting screen and the info
        // dialog, and it is cleared on deprovision.
        val store = remember { ProvisioningStore(this) }
        // One screen a state: scanning until a setup is stored, the tunnel after.
        var scanning by remember { mutableStateOf(!store.isProvisioned()) }
        // This is recomputed on each recomposition from the tunnel state flow. Only Connected
        // counts, so Connecting and Error pass false to the menu and the deprovision button.
        val connected = vm.state.collectAsState().value is TunnelState.Connected
        // These are plain MutableState holders, not delegated properties, because TopBarActions
        // and DeprovisionButton receive them and set them directly.
        val menuOpen = remember { mutableStateOf(false) }
        val showInfo = remember { mutableStateOf(false) }
        val confirmDeprovision = remember { mutableStateOf(false) }
        // The scan view model is reset before the screen switches, so a leftover Confirm or Error
        // state is not shown on return. Both the menu and deprovision use this path.
        val rescan = { scanVm.reset(); scanning = true }

        Scaffold(topBar = {
            TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = {
                TopBarActions(
                    menuOpen = menuOpen, connected = connected, vm = vm, onRescan = rescan,
                    showInfo = showInfo, confirmDeprovision = confirmDeprovision,
                )
            })
        }) { padding ->
            Box(Modifier.padding(padding)) {
                // onSaved is the only way from scanning to the tunnel screen. A setup already
                // stored at start skips scanning entirely.
                if (scanning) ScanScreen(scanVm, onSaved = { scanning = false }) else TunnelScreen(vm)
            }
        }

        if (showInfo.value) {
            // remember sits inside the if, so the store is read once while the dialog is open and
            // read again each time the dialog is reopened.
            val prov = remember { store.load() }
            AlertDialog(
                onDismissRequest = { showInfo.value = false },
                title = { Text(stringResource(R.string.app_name)) },
                text = {
                    Column {
                        // The version is read from the package manager on each recomposition, the
                        // same source DefaultConfig uses.
                        Text("Version ${packageManager.getPackageInfo(packageName, 0).versionName}")
                        // With no stored setup, only the version line appears.
                        prov?.let { Text("Setup: ${it.id}"); Text(it.sub) }
                    }
                },
                confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("Close") } },
                dismissButton = {
                    TextButton(onClick = { vm.checkForUpdate(); showInfo.value = false }) { Text("Check for updates") }
                },
            )
        }
        // The confirm button is DeprovisionButton, given the connection flag and the view model.
        // Its onDeprovision callback clears the stored setup and then runs rescan, which lands on
        // the scan screen.
        if (confirmDeprovision.value) {
            AlertDialog(
                onDismissRequest = { confirmDeprovision.value = false },
                title = { Text("Deprovision?") },
                text = { Text("The stored setup is deleted; a new setup code is needed to connect.") },
                confirmButton = {
                    DeprovisionButton(connected, vm, onDeprovision = { store.clear(); rescan() }, confirmDeprovision)
                },
                dismissButton = { TextButton(onClick = { confirmDeprovision.value = false }) { Text("Cancel") } },
            )
        }
    }
}
