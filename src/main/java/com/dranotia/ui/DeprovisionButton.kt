/*
 * Renders a text button that clears the deprovision confirmation flag and then deprovisions.
 */
package com.dranotia.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DeprovisionButton(
    connected: Boolean,
    vm: TunnelViewModel,
    onDeprovision: () -> Unit,
    confirmDeprovision: MutableState<Boolean>,
) {
    // The tunnel is disconnected before onDeprovision runs, and only when connected.
    TextButton(onClick = {
        confirmDeprovision.value = false
        if (connected) vm.disconnect()
        onDeprovision()
    }) { Text("Deprovision") }
}
