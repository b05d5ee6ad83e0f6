// Stand-in for OpenVPN for Android's status callback (another app's AIDL API), with only the
// member that OpenVpnBridge implements.
package de.blinkt.openvpn.api;

interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
}
