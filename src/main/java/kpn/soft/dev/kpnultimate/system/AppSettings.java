/*
 * Wraps one static SharedPreferences in named getters and setters, one key per setting. Every
 * String setter goes through putString, which turns null into "" and applies in the background.
 * Int settings kept as text go through parseInt, and DNS servers through getNonEmpty. Many getters
 * are aliases that return another getter's value, so callers using different names read the same
 * key. init must have set the static field before any accessor runs.
 */
package kpn.soft.dev.kpnultimate.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Typed access to the app's default SharedPreferences. App calls init once; after that every
 * screen and service reads and writes its settings through the static accessors here.
 *
 * Types follow the widgets that share the keys: checkboxes store booleans, and text fields and
 * lists store Strings. Numbers typed into fields are kept as the typed String and parsed by the
 * int getters, where empty or bad text gives the default. Imported configs restore every key as a
 * String except INJECTOR_LOCKPAYLOAD, INJECTOR_LOCKREMOTE (booleans) and INJECTOR_PROXY_TYPE (int).
 */
public class AppSettings {

    /**
     * Null until init runs; any accessor called earlier throws NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Keeps the default SharedPreferences of the application context.
     */
    public void init(Context context) {
        // An instance method that sets the shared static field; calling it again replaces the
        // preferences object.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The raw object, used where all keys are needed at once, as ExportActivity does to copy every
     * SSH_ String.
     */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    // ---- helpers ----

    private static String getString(String key, String defaultValue) {
        // getString throws ClassCastException when the key holds a non-String value; none of the
        // getters here catch it.
        return preferences.getString(key, defaultValue);
    }

    private static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get that follows already sees the new value.
        preferences.edit().putString(key, value == null ? "" : value).apply();
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A number stored as the String typed in its field: empty or bad text gives the default.
     */
    private static int parseInt(String key, int defaultValue) {
        try {
            // The text is trimmed, then parsed: " 8080 " gives 8080, while "", "abc" or
            // "99999999999" (beyond int range) throw NumberFormatException and give the default.
            // Negative text such as "-1" is returned as it is.
            return Integer.parseInt(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A text value that makes no sense empty (a DNS server) falls back to its default.
     */
    private static String getNonEmpty(String key, String defaultValue) {
        String value = getString(key, defaultValue);
        // getString already gives the default for a missing key; this also maps a stored "" or
        // null to it.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    // ---- injector ----

    public static String getPayload() {
        return getString("INJECTOR_PAYLOAD", "");
    }

    public static void setPayload(String payload) {
        putString("INJECTOR_PAYLOAD", payload);
    }

    public static String getRemoteServer() {
        return getString("INJECTOR_REMOTE_SERVER", "");
    }

    /**
     * The remote proxy the injector connects through: the remote server setting.
     */
    public static String getRemoteProxy() {
        return getRemoteServer();
    }

    public static void setRemoteServer(String server) {
        putString("INJECTOR_REMOTE_SERVER", server);
    }

    /**
     * Spinner position of the proxy type: 0 direct, 1 through the remote proxy. Stored as an int,
     * as ConfigImporter restores it.
     */
    public static int getProxyType() {
        // Read with getInt, so the key must hold an int; setProxyType writes one.
        return preferences.getInt("INJECTOR_PROXY_TYPE", 0);
    }

    public static void setProxyType(int type) {
        preferences.edit().putInt("INJECTOR_PROXY_TYPE", type).apply();
    }

    public static int getLocalPort() {
        // Empty or non-numeric text gives 8080.
        return parseInt("INJECTOR_LOCAL_PORT", 8080);
    }

    public static void setLocalPort(String port) {
        // Stored as typed; the text is only checked when getLocalPort parses it.
        putString("INJECTOR_LOCAL_PORT", port);
    }

    public static boolean isPayloadLocked() {
        // Boolean settings are false when unset unless a getter passes another default.
        return getBoolean("INJECTOR_LOCKPAYLOAD", false);
    }

    /**
     * A locked payload is also kept out of the log.
     */
    public static boolean isPayloadHidden() {
        // The same flag as isPayloadLocked under a second name.
        return isPayloadLocked();
    }

    public static boolean isServerLocked() {
        return getBoolean("INJECTOR_LOCKREMOTE", false);
    }

    /**
     * A locked remote server is also masked in the log.
     */
    public static boolean isServerHidden() {
        return isServerLocked();
    }

    public static String getConfigMessage() {
        return getString("LOCK_MSG", "");
    }

    public static boolean isSshTunnelEnabled() {
        return getBoolean("INJECTOR_SSH_TUNNEL", false);
    }

    public static boolean isSshEnabled() {
        // Alias of isSshTunnelEnabled; both read INJECTOR_SSH_TUNNEL.
        return isSshTunnelEnabled();
    }

    public static boolean isLogSocketData() {
        return getBoolean("INJECTOR_DEBUG", false);
    }

    public static boolean isWakeLockEnabled() {
        return getBoolean("INJECTOR_WAKELOCK", false);
    }

    public static boolean isDirectClientEnabled() {
        return getBoolean("INJECTOR_ESTABLISHED", false);
    }

    public static boolean isConnectionCheckEnabled() {
        return getBoolean("INJECTOR_AUTO_RECONNECT", false);
    }

    /**
     * Seconds between the network checks of the connection watcher.
     */
    public static int getTimer() {
        // Default 10 seconds; ConnectionWatcher raises values below 1 to 1.
        return parseInt("INJECTOR_TIMER", 10);
    }

    public static void setTimer(String seconds) {
        // Stored as typed, so a non-numeric timer is kept and only falls back to 10 when read.
        putString("INJECTOR_TIMER", seconds);
    }

    public static boolean isAutoClearLog() {
        return getBoolean("INJECTOR_AUTO_CLEAR_LOG", false);
    }

    public static int getSendBuffer() {
        // Default 16384 bytes; getUploadBufferSize reads the same key.
        return parseInt("INJECTOR_SEND_BUFFER", 16384);
    }

    public static int getUploadBufferSize() {
        return getSendBuffer();
    }

    public static void setSendBuffer(String size) {
        putString("INJECTOR_SEND_BUFFER", size);
    }

    public static int getReceiveBuffer() {
        // Default 32768 bytes; getDownloadBufferSize reads the same key.
        return parseInt("INJECTOR_RECEIVE_BUFFER", 32768);
    }

    public static int getDownloadBufferSize() {
        return getReceiveBuffer();
    }

    public static void setReceiveBuffer(String size) {
        putString("INJECTOR_RECEIVE_BUFFER", size);
    }

    // ---- tools ----

    /**
     * The host checker's request, "METHOD url".
     */
    public static String getHostCheckerUrl() {
        return getString("HOSTCHECKER_URL", "");
    }

    public static void setHostCheckerUrl(String url) {
        putString("HOSTCHECKER_URL", url);
    }

    /**
     * The host checker's optional proxy, "host:port".
     */
    public static String getHostCheckerRemote() {
        return getString("HOSTCHECKER_REMOTE", "");
    }

    public static void setHostCheckerRemote(String remote) {
        putString("HOSTCHECKER_REMOTE", remote);
    }

    public static String getIpFinderKeyword() {
        return getString("IPFINDER_KEYWORD", "");
    }

    public static void setIpFinderKeyword(String keyword) {
        putString("IPFINDER_KEYWORD", keyword);
    }

    // ---- SSH connection ----

    public static boolean isSshReconnect() {
        // Unlike the other SSH booleans this one defaults to true, so reconnecting is on until it
        // is turned off.
        return getBoolean("SSH_RECONNECT", true);
    }

    public static boolean isAutoReconnectEnabled() {
        return isSshReconnect();
    }

    public static void setSshReconnect(boolean reconnect) {
        putBoolean("SSH_RECONNECT", reconnect);
    }

    public static boolean isSshCompression() {
        return getBoolean("SSH_COMPRESSION", false);
    }

    public static boolean isCompressionEnabled() {
        return isSshCompression();
    }

    public static void setSshCompression(boolean compression) {
        putBoolean("SSH_COMPRESSION", compression);
    }

    /**
     * The host the SSH pinger requests over the tunnel; empty means no pinger.
     */
    public static String getSshPinger() {
        return getString("SSH_PINGER", "");
    }

    public static String getPingHost() {
        return getSshPinger();
    }

    public static void setSshPinger(String host) {
        putString("SSH_PINGER", host);
    }

    public static int getSshSocks() {
        // Default 1080 when empty or non-numeric; getSocksPort reads the same key.
        return parseInt("SSH_SOCKS", 1080);
    }

    public static int getSocksPort() {
        return getSshSocks();
    }

    public static void setSshSocks(String port) {
        putString("SSH_SOCKS", port);
    }

    /**
     * Connect timeout in seconds; empty gives 0, no timeout.
     */
    public static int getSshTimeout() {
        // Both "0" and "" give 0.
        return parseInt("SSH_TIMEOUT", 0);
    }

    public static int getTimeout() {
        return getSshTimeout();
    }

    public static void setSshTimeout(String seconds) {
        putString("SSH_TIMEOUT", seconds);
    }

    /**
     * The badvpn-udpgw port on the server side, as text; empty means no udpgw.
     */
    public static String getSshUdpgw() {
        // Kept as raw text without parsing, unlike the other port settings.
        return getString("SSH_UDPGW", "");
    }

    public static void setSshUdpgw(String port) {
        putString("SSH_UDPGW", port);
    }

    // ---- SSH advanced ----

    /**
     * Forward mode: "0" none, "1" VPN (tun2socks), "2" iptables (root).
     */
    public static String getSshForward() {
        // Returned as a String; getRouteMode, getTunnelMode and getTun2SocksMode all return this
        // same value.
        return getString("SSH_FORWARD", "0");
    }

    public static String getRouteMode() {
        return getSshForward();
    }

    public static String getTunnelMode() {
        return getSshForward();
    }

    public static String getTun2SocksMode() {
        return getSshForward();
    }

    public static void setSshForward(String mode) {
        putString("SSH_FORWARD", mode);
    }

    /**
     * DNS forwarding through pdnsd.
     */
    public static boolean isSshDns() {
        return getBoolean("SSH_DNS", false);
    }

    /**
     * isDnsForwardEnabled and isPdnsdEnabled both read SSH_DNS through isSshDns.
     */
    public static boolean isDnsForwardEnabled() {
        return isSshDns();
    }

    public static boolean isPdnsdEnabled() {
        return isSshDns();
    }

    public static void setSshDns(boolean enabled) {
        putBoolean("SSH_DNS", enabled);
    }

    public static boolean isSshCustomDns() {
        return getBoolean("SSH_CUSTOM_DNS", false);
    }

    public static boolean isCustomDnsEnabled() {
        return isSshCustomDns();
    }

    public static boolean isCustomDns() {
        return isSshCustomDns();
    }

    public static void setSshCustomDns(boolean enabled) {
        putBoolean("SSH_CUSTOM_DNS", enabled);
    }

    public static String getSshPrimaryDns() {
        return getNonEmpty("SSH_PRIMARY_DNS", "8.8.8.8");
    }

    public static String getPrimaryDns() {
        return getSshPrimaryDns();
    }

    public static String getDnsServer1() {
        return getSshPrimaryDns();
    }

    public static void setSshPrimaryDns(String server) {
        putString("SSH_PRIMARY_DNS", server);
    }

    public static String getSshSecondaryDns() {
        return getNonEmpty("SSH_SECONDARY_DNS", "8.8.4.4");
    }

    public static String getSecondaryDns() {
        return getSshSecondaryDns();
    }

    public static String getDnsServer2() {
        return getSshSecondaryDns();
    }

    public static void setSshSecondaryDns(String server) {
        putString("SSH_SECONDARY_DNS", server);
    }

    /**
     * Routes sent through the VPN, ';'-separated; empty means all IPv4 traffic.
     */
    public static String getSshDefaultRoute() {
        return getString("SSH_DEFAULT_ROUTE", "");
    }

    public static String getDefaultRoute() {
        return getSshDefaultRoute();
    }

    public static void setSshDefaultRoute(String routes) {
        putString("SSH_DEFAULT_ROUTE", routes);
    }

    /**
     * Routes kept out of the VPN, ';'-separated.
     */
    public static String getSshExcludedIp() {
        return getString("SSH_EXCLUDED_IP", "");
    }

    public static String getExcludedRoutes() {
        return getSshExcludedIp();
    }

    public static void setSshExcludedIp(String routes) {
        putString("SSH_EXCLUDED_IP", routes);
    }

    // ---- allowed apps ----

    /**
     * The package names checked in the allowed-apps tab. They are kept as one ';'-separated
     * String, so the key has the String type every other imported or reset SSH_ key has. A new
     * set is returned each call: callers change it and store it back.
     */
    public static Set<String> getAllowedApps() {
        Set<String> apps = new LinkedHashSet<>();
        // The text is split on ';' and each part trimmed, with empty parts skipped: "a; b;;a"
        // gives {a, b} in that order, and "" gives an empty set.
        for (String app : getString("SSH_ALLOWED_APPS", "").split(";")) {
            if (!app.trim().isEmpty()) {
                apps.add(app.trim());
            }
        }
        return apps;
    }

    public static Set<String> getSelectedApps() {
        return getAllowedApps();
    }

    public static Set<String> getFilteredApps() {
        return getAllowedApps();
    }

    public static void setAllowedApps(Set<String> apps) {
        // Joined with ';', e.g. {a, b} gives "a;b"; null or an empty set stores "".
        putString("SSH_ALLOWED_APPS", apps == null ? "" : TextUtils.join(";", apps));
    }

    public static void saveSelectedApps(Set<String> apps) {
        setAllowedApps(apps);
    }

    /**
     * True when every app uses the tunnel except the checked ones (the checked apps are excluded);
     * false when only the checked apps use it.
     */
    public static boolean isDefaultAllow() {
        // Defaults to false, so while nothing is set only the checked apps use the tunnel.
        return getBoolean("SSH_DEFAULT_ALLOW", false);
    }

    public static boolean isExcludeMode() {
        return isDefaultAllow();
    }

    public static void setDefaultAllow(boolean allow) {
        putBoolean("SSH_DEFAULT_ALLOW", allow);
    }
}
