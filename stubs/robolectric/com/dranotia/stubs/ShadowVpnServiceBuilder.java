/*
 * Stand-in for the VPN interface, a device that Robolectric lacks: a shadow of VpnService.Builder
 * that takes the String overloads (Robolectric can't parse numeric addresses) and establishes
 * one end of a real pipe in place of the tun device. Registered in robolectric.properties.
 */
package com.dranotia.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    /**
     * This always returns a pipe's read end, whereas Android's establish() returns null for an
     * unprepared app.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.createPipe()[0];
    }
}
