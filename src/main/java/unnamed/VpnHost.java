package unnamed;

import world.awei.awvpn.vpncore.VpnController;

/** An activity that holds the VpnController its fragments use. */
public interface VpnHost {
    VpnController getVpnController();
}
