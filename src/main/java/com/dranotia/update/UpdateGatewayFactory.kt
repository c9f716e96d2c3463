/*
 * Chooses the update gateway implementation. The gateway is built on the application context
 * rather than on an activity.
 */
package com.dranotia.update

import android.app.Application

object UpdateGatewayFactory {
    /** The app installs its own updates: a sideload gateway on the application context. */
    fun create(app: Application): UpdateGateway = SideloadUpdateGateway(app.applicationContext)
}
