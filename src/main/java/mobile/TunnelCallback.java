package mobile;

/**
 * Callback interface that Android implements and passes to the mobile core.
 * Allows the mobile core to protect its outbound sockets from the VPN
 * capture loop.
 */
public interface TunnelCallback {

    /**
     * Protect a socket fd from the VPN tunnel.
     *
     * @param fd  The raw socket file descriptor.
     * @return    true on success, false on failure.
     */
    boolean protectSocket(int fd);

    /**
     * Called when tunnel state changes.
     *
     * @param state  New tunnel state
     * @param detail Human readable detail
     */
    void onStateChanged(int state, String detail);
}
