package com.dranotia.update

import kotlinx.coroutines.flow.StateFlow

/**
 * Self-update facade.
 */
interface UpdateGateway {
    val state: StateFlow<UpdateState>

    /** Fire-and-forget check; a fresh, un-snoozed update surfaces as [UpdateState.Available]. */
    fun checkInBackground()

    /**
     * Acts only on the update currently shown as Available.
     */
    fun startUpdate()

    /**
     * Saves the offered version code as snoozed and resets to Idle.
     */
    fun snoozeCurrent()
}
