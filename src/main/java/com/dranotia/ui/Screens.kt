/*
 * Compose screens for the app's two states. ScanScreen renders the scan view model's state in one
 * of three forms: a camera that feeds decoded QR text back, a confirmation of the decoded setup,
 * or an error with a retry button. TunnelScreen collects the tunnel state, RTT history and update
 * state from its view model. It asks for VPN consent before connecting and for notification
 * permission on Android 13 and later. While connected it shows one row per path with a cordon
 * switch, plus an RTT chart. CameraX binding happens only after the camera permission is granted
 * and the provider future completes.
 */
package com.dranotia.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dranotia.provision.ZxingAnalyzer
import com.dranotia.update.UpdateState
import java.util.concurrent.Executors

@Composable
internal fun ScanScreen(scanVm: ScanViewModel, onSaved: () -> Unit) {
    Column(Modifier.padding(16.dp)) {
        // The state is collected on each composition. Only the Scanning branch composes Camera, so
        // moving to Confirm or Error disposes the camera effect and unbinds the provider.
        when (val s = scanVm.state.collectAsState().value) {
            ScanState.Scanning -> {
                Text("Scan the setup code")
                Camera { scanVm.onDecoded(it) }
            }
            is ScanState.Confirm -> {
                Text(s.prov.id, style = MaterialTheme.typography.headlineSmall)
                Text(s.prov.sub)
                s.prov.spokes.forEach { Text("• ${it.name}") }
                Row {
                    // onSaved is passed through, so the switch to the tunnel screen happens in the
                    // caller's state, not here.
                    Button(onClick = { scanVm.confirm(onSaved) }) { Text("Confirm") }
                    TextButton(onClick = scanVm::cancel) { Text("Cancel") }
                }
            }
            is ScanState.Error -> {
                Text(s.message)
                Button(onClick = scanVm::retry) { Text("Retry") }
            }
        }
    }
}

/** Camera preview with QR analysis, once the camera permission is given. */
@Composable
private fun Camera(onDecoded: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The initial value reads the current grant, so a permission given earlier skips the request.
    var granted by remember { mutableStateOf(hasPermission(context, Manifest.permission.CAMERA)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // This runs once when Camera enters composition. A denial sets granted to false and no new
    // request is made until Camera enters composition again.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    // Nothing camera-related is composed until the grant arrives. The permission result recomposes
    // this function through granted.
    if (!granted) return
    // The future is kept across recompositions, so the bind listener and the dispose step refer to
    // the same provider.
    val provider = remember { ProcessCameraProvider.getInstance(context) }
    // Bindings happen only in the listener after the future completes. If the future is still
    // pending at dispose, nothing has been bound yet.
    DisposableEffect(Unit) { onDispose { if (provider.isDone) provider.get().unbindAll() } }
    // factory runs once per view. Binding waits for the provider future and then runs on the main
    // executor.
    AndroidView(factory = { ctx ->
        PreviewView(ctx).also { view ->
            provider.addListener({ bindCamera(provider.get(), owner, view, onDecoded) }, ContextCompat.getMainExecutor(ctx))
        }
    }, modifier = Modifier.fillMaxSize())
}

/**
 * Binds a preview to the view and a QR analyzer on its own single-thread executor, replacing any
 * earlier bindings of this provider.
 */
private fun bindCamera(provider: ProcessCameraProvider, owner: LifecycleOwner, view: PreviewView, onDecoded: (String) -> Unit) {
    // With no camera (as under Robolectric) the screen stays up without a preview.
    if (provider.availableCameraInfos.isEmpty()) return
    val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
    // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so old frames never queue up
    // behind a slow decode.
    val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also { it.setAnalyzer(Executors.newSingleThreadExecutor(), ZxingAnalyzer(onDecoded)) }
    // unbindAll runs first, so a bind from a newly created view replaces any use cases left from
    // an earlier one.
    provider.unbindAll()
    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
}

@Composable
internal fun TunnelScreen(vm: TunnelViewModel) {
    val context = LocalContext.current
    // Three flows drive the screen: state drives the status text and buttons, history drives the
    // chart, and update drives the banner.
    val state by vm.state.collectAsState()
    val history by vm.rttHistory.collectAsState()
    val update by vm.updateState.collectAsState()
    // connect runs only on RESULT_OK. A cancelled consent screen leaves the state unchanged.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) vm.connect()
    }
    // The service's notification, with its Stop action, needs this from Android 13 on.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // This runs once when the screen enters composition. The empty result callback means a denial
    // changes nothing here.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 && !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        UpdateBanner(update, vm)
        Text(state.label(), style = MaterialTheme.typography.headlineSmall)
        (state as? TunnelState.Error)?.let { Text(it.message) }
        // Error also offers Connect, so a failed attempt can be retried. Connecting and Connected
        // show Disconnect instead.
        if (state is TunnelState.Disconnected || state is TunnelState.Error) {
            Button(onClick = {
                // VPN consent first; prepare gives null once it is given.
                val ask = VpnService.prepare(context)
                if (ask == null) vm.connect() else consent.launch(ask)
            }) { Text("Connect") }
        } else {
            Button(onClick = vm::disconnect) { Text("Disconnect") }
        }
        (state as? TunnelState.Connected)?.let { c ->
            Text("Mode: ${c.status.mode}   Flows: ${c.status.flowCount}   Active: ${c.status.activePath}")
            // Each row's switch calls toggleCordoned with its own path. The switch position comes
            // from the next Connected status, not from local state.
            c.paths.forEach { PathRow(it) { vm.toggleCordoned(it) } }
            RttChart(history)
        }
    }
}

private fun hasPermission(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@Composable
private fun PathRow(p: PathInfo, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // For example, a path named mobile/spoke-0/masque with protocol masque, state up and
            // active renders as "mobile/spoke-0/masque (masque) up, active".
            Text("${p.name} (${p.protocol}) ${p.state}${if (p.active) ", active" else ""}${if (p.cordoned) ", cordoned" else ""}")
            Text(
                "RTT %.1f ms, jitter %.1f ms, sent %s, received %s"
                    .format(p.rttMs, p.jitterMs, formatBytes(p.bytesTx), formatBytes(p.bytesRx)),
            )
        }
        // On while the path may carry traffic; off cordons it.
        Switch(
            checked = !p.cordoned,
            onCheckedChange = { onToggle() },
            modifier = Modifier.semantics { contentDescription = "Use ${p.name}" },
        )
    }
}

/**
 * Series take colours by colorIndex modulo four, so index 4 reuses the first colour.
 */
private val seriesColors = listOf(Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00))

/** One line a path, RTT over the samples kept. */
@Composable
private fun RttChart(history: List<PathSeries>) {
    if (history.isEmpty()) return
    Text("RTT history")
    Canvas(Modifier.fillMaxWidth().height(120.dp).semantics { contentDescription = "RTT history chart" }) {
        // The y scale is the largest RTT across all series, floored at 1. This keeps an all-zero
        // history from dividing by zero.
        val max = history.flatMap { it.rttMs }.maxOrNull()?.coerceAtLeast(1f) ?: 1f
        // The step is the width divided by one less than the longest series' sample count, with a
        // minimum divisor of 1. For example, 300 px with 11 samples gives 30 px per sample.
        // Shorter series end early instead of stretching.
        val step = size.width / maxOf(history.maxOf { it.rttMs.size } - 1, 1)
        for (s in history) {
            val line = Path()
            s.rttMs.forEachIndexed { i, v ->
                val y = size.height * (1 - v / max)
                if (i == 0) line.moveTo(0f, y) else line.lineTo(i * step, y)
            }
            drawPath(line, seriesColors[s.colorIndex % seriesColors.size], style = Stroke(2.dp.toPx()))
        }
    }
}

@Composable
private fun UpdateBanner(update: UpdateState, vm: TunnelViewModel) {
    // Idle returns before the card is composed, so the banner takes no space. Every other state
    // produces one line of text.
    val text = when (update) {
        UpdateState.Idle -> return
        is UpdateState.Available -> "Version ${update.info.versionName} is available"
        is UpdateState.Downloading -> "Downloading the update: ${update.pct}%"
        is UpdateState.ReadyToInstall -> "Version ${update.info.versionName} is ready to install"
        is UpdateState.Failed -> "Update failed: ${update.reason}"
    }
    Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(text)
            Row {
                // Update appears only for Available, and Dismiss appears for Available and Failed.
                // Downloading and ReadyToInstall show text with no buttons.
                if (update is UpdateState.Available) Button(onClick = vm::onUpdateClicked) { Text("Update") }
                if (update is UpdateState.Available || update is UpdateState.Failed) {
                    TextButton(onClick = vm::onUpdateDismissed) { Text("Dismiss") }
                }
            }
        }
    }
}
