// Stand-in for OpenVPN for Android's remote API (another app's AIDL interface), with only the
// members that OpenVpnBridge calls.
package de.blinkt.openvpn.api;

import android.content.Intent;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    Intent prepare(String packageName);
    Intent prepareVPNService();
    void startVPN(String inlineConfig);
    void disconnect();
    void registerStatusCallback(IOpenVPNStatusCallback cb);
    void unregisterStatusCallback(IOpenVPNStatusCallback cb);
}
