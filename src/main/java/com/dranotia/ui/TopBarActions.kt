/*
 * Adds an overflow menu to a top app bar row: the icon opens the dropdown, and each item closes it
 * before acting. The items rescan for servers, show app info, or raise the deprovision
 * confirmation through state flags the caller owns and reads.
 */
package com.dranotia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TopBarActions(
    menuOpen: MutableState<Boolean>,
    connected: Boolean,
    vm: TunnelViewModel,
    onRescan: () -> Unit,
    showInfo: MutableState<Boolean>,
    confirmDeprovision: MutableState<Boolean>,
) {
    IconButton(onClick = { menuOpen.value = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "More options")
    }
    // Dismissing by tapping outside or pressing back clears the same flag, so the menu closes.
    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
        DropdownMenuItem(text = { Text("Check for new servers") }, onClick = {
            menuOpen.value = false
            // Tear down any live tunnel first.
            if (connected) vm.disconnect()
            onRescan()
        })
        DropdownMenuItem(text = { Text("Show app info") }, onClick = {
            menuOpen.value = false
            showInfo.value = true
        })
        // Only sets the confirmation flag; nothing is disconnected or deprovisioned here.
        DropdownMenuItem(text = { Text("Deprovision") }, onClick = {
            menuOpen.value = false
            confirmDeprovision.value = true
        })
    }
}
