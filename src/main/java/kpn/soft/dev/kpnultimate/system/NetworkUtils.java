/*
 * Static helpers whose only shared state is a set of precompiled patterns and two SDK flags read
 * once at class load. Each validator returns true for an accepted value. On rejection it calls
 * toast, which does nothing for a null Context, so the same checks work with or without a UI. The
 * optional fields (remote server, port, routes, private key) accept empty input. The required ones
 * (local port, IPv4 address, single route, number) reject it.
 */
package kpn.soft.dev.kpnultimate.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

import kpn.soft.dev.kpnultimate.R;

/**
 * Network helpers and the validators of the typed settings. A validator given a Context shows a
 * toast when it rejects a value; given null (the services) it only answers.
 */
public class NetworkUtils {
    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= 21;
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= 23;

    /**
     * Matches one decimal octet from 0 to 255 with no leading zero: 255 and 7 match, while 256 and
     * 07 do not.
     */
    private static final String IPV4_PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile(
            IPV4_PART + "\\." + IPV4_PART + "\\." + IPV4_PART + "\\." + IPV4_PART);
    private static final Pattern ROUTE = Pattern.compile(
            IPV4.pattern() + "(/(3[0-2]|[12]?[0-9]))?");
    // host:port where either side may be the tag filled in per request, then an optional
    // @user:pass (the service splits at '@' and needs the ':' in the credentials)
    private static final Pattern REMOTE_SERVER = Pattern.compile(
            "(\\[host\\]|[A-Za-z0-9._-]+):(\\[port\\]|[0-9]{1,5})(@[^:@]+:[^@]*)?");
    /**
     * DOTALL lets .+ span the lines of the key body, and the outer \s* allows spaces or blank
     * lines around the block.
     */
    private static final Pattern PRIVATE_KEY = Pattern.compile(
            "\\s*-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----.+-----END [A-Z0-9 ]*PRIVATE KEY-----\\s*",
            Pattern.DOTALL);

    private static void toast(Context context, int resId, Object... args) {
        if (context != null) {
            // Without arguments the text is used as written, so a '%' in it is not a format
            CharSequence text = args.length == 0 ? context.getText(resId) : context.getString(resId, args);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null when there is
     * none (no network).
     */
    public static String getLocalIpAddress() {
        try {
            // Returns on the first match, so the order in which NetworkInterface lists interfaces
            // decides which address wins. Any exception from the interface query yields null.
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as not connected rather than throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Turns mobile data on or off and tells whether the request went through. From Lollipop the
     * hidden ConnectivityManager call is gone for apps, so root's "svc data" does it.
     */
    public static boolean setMobileDataEnabled(Context context, boolean enabled) {
        if (isLollipopOrLater) {
            ShellCommand shell = new ShellCommand();
            shell.runAsRoot("svc data " + (enabled ? "enable" : "disable"));
            return shell.isSuccess();
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception from the method lookup or the invoke returns false, including an
            // InvocationTargetException that wraps a permission error.
            Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(cm, enabled);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The platform's HTTP user agent (what [ua] becomes), or one built from the device when the
     * runtime sets none.
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.isEmpty()) {
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; "
                    + Build.MODEL + " Build/" + Build.ID + ")";
        }
        return agent;
    }

    public static String readRawResource(Context context, int resId) throws IOException {
        InputStream input = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            // The bytes are decoded as UTF-8 only after the whole resource is read, so a multibyte
            // character split across two 4096-byte reads still decodes correctly.
            return bytes.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    /**
     * Hides locked server or payload text in the log: every character but the line breaks
     * becomes '*', so the length still shows.
     */
    public static String maskString(String text) {
        if (text == null) return "";
        // Example: "ab\ncd" becomes "**\n**".
        return text.replaceAll("[^\\r\\n]", "*");
    }

    /**
     * A non-negative whole number typed as digits only, or -1 for anything else.
     */
    public static int parseInteger(Context context, String text) {
        // Only ASCII digits pass, so signs, spaces and decimals are rejected. 2147483648 passes
        // the pattern but overflows parseInt and is rejected too; 0 is accepted.
        if (text != null && text.matches("[0-9]+")) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                // too large for an int: falls through to the rejection
            }
        }
        // -1 cannot collide with a valid result, because a negative number never passes the digit
        // check.
        toast(context, R.string.toast_invalid_number, text);
        return -1;
    }

    public static boolean isValidRemoteServer(Context context, String server) {
        if (server == null || server.isEmpty() || isRemoteServer(server)) return true;
        toast(context, R.string.invalid_msg_remote_server);
        return false;
    }

    public static boolean isValidRemoteProxy(Context context, String proxy) {
        return isValidRemoteServer(context, proxy);
    }

    private static boolean isRemoteServer(String server) {
        if (!REMOTE_SERVER.matcher(server).matches()) return false;
        // Splitting relies on the pattern having matched. The host class excludes ':' and the
        // credentials exclude '@', so the part before '@' holds exactly one ':'. Example:
        // "example.com:8080@u:p" gives "8080". The pattern allows up to 99999, so the range check
        // is what rejects 70000.
        String port = server.split("@")[0].split(":")[1];
        return port.equals("[port]") || isPortNumber(port);
    }

    private static boolean isPortNumber(String text) {
        // The five-digit limit keeps parseInt far from int overflow. Leading zeros pass, so 08080
        // counts as 8080.
        if (!text.matches("[0-9]{1,5}")) return false;
        int port = Integer.parseInt(text);
        return port >= 1 && port <= 65535;
    }

    /**
     * The port the injector listens on: it must be given, and an app without root can only listen
     * above the privileged ports.
     */
    public static boolean isValidLocalPort(Context context, String port) {
        // Example: 8080 passes, while 80 and 0 fail. A null port fails before isPortNumber is
        // called.
        if (port != null && isPortNumber(port) && Integer.parseInt(port) >= 1024) return true;
        toast(context, R.string.toast_invalid_local_port, port);
        return false;
    }

    /**
     * A port from 1 to 65535; an empty field is allowed and means the setting's default.
     */
    public static boolean isValidPort(Context context, String port) {
        if (port == null || port.isEmpty() || isPortNumber(port)) return true;
        toast(context, R.string.toast_invalid_port, port);
        return false;
    }

    public static boolean isValidIpv4(Context context, String address) {
        // The whole string must match, so leading or trailing spaces fail.
        if (address != null && IPV4.matcher(address).matches()) return true;
        toast(context, R.string.toast_invalid_ipv4, address);
        return false;
    }

    /**
     * One route: a.b.c.d or a.b.c.d/n with n from 0 to 32.
     */
    public static boolean isValidRoute(Context context, String route) {
        if (route != null && ROUTE.matcher(route).matches()) return true;
        toast(context, R.string.toast_invalid_route, route);
        return false;
    }

    /**
     * Routes separated by ';'. Empty text, and empty pieces such as a trailing ';', are allowed as
     * Tun2SocksService skips them; the first bad route is the one reported.
     */
    public static boolean areValidRoutes(Context context, String routes) {
        if (routes == null) return true;
        // split drops trailing empty strings, and an empty text yields one empty piece. A leading
        // ';' or ";;" gives empty pieces too, and the isEmpty check skips all of them.
        for (String route : routes.split(";")) {
            if (!route.isEmpty() && !isValidRoute(context, route)) return false;
        }
        return true;
    }

    /**
     * Empty (no key) or a PEM private key block.
     */
    public static boolean isValidPrivateKey(Context context, String key) {
        if (key == null || key.isEmpty() || PRIVATE_KEY.matcher(key).matches()) return true;
        toast(context, R.string.toast_invalid_private_key);
        return false;
    }

    /**
     * Type 0 (flush only) needs no tether. Type 1 (Wi-Fi) and 2 (USB) need that tether's interface
     * up. The caller tells the user when it is not, so no toast here.
     */
    public static boolean isTetherActive(Context context, int type) {
        if (type == 0) return true;
        try {
            // The system's own list of tethered interfaces and the name patterns of each kind
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // These ConnectivityManager methods are looked up by name at runtime. Any reflection
            // failure, including refused access, falls back to the interface-name check.
            String[] tethered = (String[]) ConnectivityManager.class.getMethod("getTetheredIfaces").invoke(cm);
            // Any type other than 0 and 1 uses the USB patterns here.
            String[] regexs = (String[]) ConnectivityManager.class.getMethod(
                    type == 1 ? "getTetherableWifiRegexs" : "getTetherableUsbRegexs").invoke(cm);
            // An interface counts only if it is tethered now and its name fits one of the kind's
            // patterns. An empty tethered list therefore means false.
            for (String iface : tethered) {
                for (String regex : regexs) {
                    if (iface.matches(regex)) return true;
                }
            }
            return false;
        } catch (Exception e) {
            return isTetherInterfaceUp(type);
        }
    }

    /**
     * Fallback when the system does not answer: the usual interface names. wlan0 alone is also the
     * Wi-Fi client, so it only counts as a hotspot with the hotspot's address 192.168.43.1.
     */
    private static boolean isTetherInterfaceUp(int type) {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp()) continue;
                String name = iface.getName();
                // Any up interface named rndis* or usb* counts, without checking its addresses.
                if (type == 2 && (name.startsWith("rndis") || name.startsWith("usb"))) return true;
                if (type == 1) {
                    if (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap")) return true;
                    if (name.startsWith("wlan")) {
                        for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                            // Only that exact address counts, so a client wlan0 with any other
                            // address is not taken for a hotspot.
                            if (address.getHostAddress().equals("192.168.43.1")) return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
