// Stand-in for the Z9 platform's class: Wi-Fi security types.
package z9.om.network;

public enum WifiSecurityType {
    UNSECURED, WEP, WPA, WPA2, WPA_ENTERPRISE, WPA2_ENTERPRISE
}
