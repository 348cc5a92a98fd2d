/*
 * Runs the device VPN interface and hands it to the native tun2socks engine, which forwards
 * traffic to a local SOCKS port. onStartCommand with the start action stores the service in a weak
 * static reference, and startTunnel launches a worker thread. The worker builds included and
 * excluded route sets, optionally configures and launches pdnsd, establishes the interface and
 * passes its descriptor to Tun2Socks.Start. stopTunnel undoes this by closing the descriptor,
 * stopping the engine, killing pdnsd and interrupting the worker; requestStop and onRevoke call it
 * and then stop the service. The worker's establish step and stopTunnel lock the same monitor, so
 * a stop either prevents the descriptor or closes it afterwards.
 */
package kpn.soft.dev.kpnultimate.cores;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.activities.MainActivity;
import kpn.soft.dev.kpnultimate.natives.Tun2Socks;

public class Tun2SocksService extends VpnService implements ServiceStateNotifier.TunnelStopListener {
    /**
     * Weak, so the static field does not keep a destroyed service alive; stopTunnel clears it, and
     * isRunning drops it once the service is collected.
     */
    private static WeakReference<Tun2SocksService> instance;
    /**
     * Stays -1 until a start request is seen; after that it holds the id passed to stopSelf.
     */
    private int startId = -1;
    private ParcelFileDescriptor tunFd;
    private Process pdnsdProcess;
    private Thread worker;

    /**
     * From API 21, a family with no address, route or DNS server on the interface is blocked
     * unless allowed. Only an IPv4 address is added, so the AF_INET6 call keeps IPv6 traffic from
     * being blocked.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void allowIpFamilies(Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }

    /**
     * Packages the builder cannot find are removed from the set, and the set is saved again at
     * once. The log lists only packages actually applied, and nothing is logged when none were.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyAppRules(Builder builder) {
        Set<String> selectedApps = AppSettings.getSelectedApps();
        Set<String> appsWereAdded = new HashSet<String>();
        boolean excludeApps = AppSettings.isExcludeMode();
        boolean hasApps = false;

        Iterator<String> appIterator = selectedApps.iterator();
        while (appIterator.hasNext()) {
            String app = appIterator.next();
            try {
                if (excludeApps) {
                    builder.addDisallowedApplication(app);
                } else {
                    builder.addAllowedApplication(app);
                }
                appsWereAdded.add(app);
                hasApps = true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // The app is no longer installed: drop it from the saved selection
                appIterator.remove();
                AppSettings.saveSelectedApps(selectedApps);
            }
        }
        if (hasApps) {
            AppLog.log(
                    excludeApps ? R.string.log_exclude_apps : R.string.log_include_apps,
                    TextUtils.join(", ", appsWereAdded));
        }
    }

    /**
     * True only while the weak reference is set and its service is still reachable; a collected
     * reference is cleared on the way.
     */
    public static boolean isRunning() {
        boolean isRunningNow = false;
        if (instance != null) {
            if (instance.get() == null) {
                instance = null;
            } else {
                isRunningNow = true;
            }
        }
        return isRunningNow;
    }

    private void startTunnel() {
        worker = new Thread() {
            public void run() {
                // Each failure below is thrown with a readable message and ends in the single
                // catch at the bottom, which logs it and leaves no tunnel running.
                try {
                    // Must already hold at least one address; user exclusions from settings are
                    // added to it further down.
                    LinkedHashSet<String> excludedIps =
                            ServiceStateNotifier.getExcludedIps();
                    if (excludedIps.isEmpty()) {
                        throw new Exception(
                                getString(R.string.log_vpn_excluded_ip_error));
                    }
                    LinkedHashSet<String> defaultRoutes = new LinkedHashSet<String>();
                    TunParams tunParams = new TunParams();
                    RouteSet tun2socksRoutes = new RouteSet();
                    String tunGateway = tunParams.getAddress();
                    int cidr = tunParams.getPrefix();
                    VpnService.Builder builder = Tun2SocksService.this.new Builder();
                    builder.setSession("BadVPN-Tun2Socks");
                    // The same 7300 is passed as the MTU to Tun2Socks.Start, so the two values are
                    // kept equal.
                    builder.setMtu(7300);
                    builder.addAddress(tunGateway, cidr);
                    String defaultRoute = AppSettings.getDefaultRoute();
                    if (!NetworkUtils.areValidRoutes(null, defaultRoute)) {
                        throw new Exception(getString(
                                R.string.log_vpn_unknown_default_ip_route, defaultRoute));
                    }
                    if (defaultRoute.contains(";")) {
                        for (String s : defaultRoute.split(";")) {
                            if (!s.isEmpty()) {
                                if (NetworkUtils.isValidRoute(null, s)) {
                                    defaultRoutes.add(s);
                                } else {
                                    throw new Exception(getString(
                                            R.string.log_vpn_unknown_default_ip_route,
                                            s));
                                }
                            }
                        }
                    } else {
                        if (defaultRoute.isEmpty()) {
                            defaultRoutes.add("0.0.0.0/0");
                        } else {
                            if (NetworkUtils.isValidRoute(null, defaultRoute)) {
                                defaultRoutes.add(defaultRoute);
                            } else {
                                throw new Exception(getString(
                                        R.string.log_vpn_unknown_default_ip_route,
                                        defaultRoute));
                            }
                        }
                    }
                    // These are the upstream servers unless custom DNS is on; only in that case
                    // are DNS servers added to the builder.
                    String pdnsServer1 = "8.8.8.8";
                    String pdnsServer2 = "8.8.4.4";
                    if (AppSettings.isPdnsdEnabled()) {
                        if (AppSettings.isCustomDns()) {
                            pdnsServer1 = AppSettings.getDnsServer1();
                            pdnsServer2 = AppSettings.getDnsServer2();
                            builder.addDnsServer(pdnsServer1);
                            builder.addDnsServer(pdnsServer2);
                            AppLog.log(R.string.log_vpn_custom_dns, pdnsServer1,
                                    pdnsServer2);
                        }
                        try {
                            // The cache file is deleted and recreated empty on every start.
                            String filesPath = getFilesDir().getAbsolutePath() + "/";
                            String cachePath =
                                    getCacheDir().getAbsolutePath();
                            File cacheFile =
                                    new File(cachePath + "/pdnsd.cache");
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }
                            cacheFile.createNewFile();
                            String pdnsConfigTemplate = NetworkUtils.readRawResource(
                                    Tun2SocksService.this, R.raw.pdnsd_conf);
                            String pdnsConfig = String.format(Locale.ENGLISH,
                                    pdnsConfigTemplate, cachePath, "0.0.0.0",
                                    pdnsServer1, pdnsServer2);
                            try (FileOutputStream configOutput =
                                    openFileOutput("pdnsd.conf", Context.MODE_PRIVATE)) {
                                configOutput.write(pdnsConfig.getBytes());
                            }
                            // pdnsd runs as a child process from the app's files directory using
                            // the config just written. Its handle is kept so stopTunnel can
                            // destroy it.
                            String[] command = {filesPath + "pdnsd", "-c",
                                    filesPath + "pdnsd.conf"};
                            pdnsdProcess = new ProcessBuilder().redirectErrorStream(false)
                                    .command(command).start();
                        } catch (Exception e) {
                            // Any pdnsd setup failure is rewrapped with a "Pdnsd: " prefix and
                            // aborts the worker.
                            throw new Exception("Pdnsd: " + e.getLocalizedMessage());
                        }
                        AppLog.log(R.string.log_vpn_pdnsd_running);
                        // Host routes to both upstream servers send their traffic through the
                        // interface even when the default routes don't cover them.
                        defaultRoutes.add(pdnsServer1 + "/32");
                        defaultRoutes.add(pdnsServer2 + "/32");
                    }
                    for (String addr : defaultRoutes) {
                        // Each entry is split at '/' and needs a prefix part; a bare address would
                        // throw here and end the worker through the outer catch.
                        String[] sections = addr.split("/");
                        tun2socksRoutes.add(
                                new Ipv4Cidr(sections[0], Integer.valueOf(sections[1])),
                                true);
                    }
                    AppLog.log(R.string.log_vpn_default_route,
                            TextUtils.join(", ", defaultRoutes));
                    // Parsed like the default routes and merged into excludedIps, a LinkedHashSet
                    // that keeps first-seen order and drops repeated strings.
                    String excludedRoutes = AppSettings.getExcludedRoutes();
                    if (excludedRoutes.contains(";")) {
                        for (String s : excludedRoutes.split(";")) {
                            if (!s.isEmpty()) {
                                if (NetworkUtils.isValidRoute(null, s)) {
                                    excludedIps.add(s);
                                } else {
                                    throw new Exception(getString(
                                            R.string.log_vpn_unknown_excluded_route_format,
                                            s));
                                }
                            }
                        }
                    } else if (!excludedRoutes.isEmpty()) {
                        if (NetworkUtils.isValidRoute(null, excludedRoutes)) {
                            excludedIps.add(excludedRoutes);
                        } else {
                            throw new Exception(getString(
                                    R.string.log_vpn_unknown_excluded_route_format,
                                    excludedRoutes));
                        }
                    }
                    Iterator<String> i = excludedIps.iterator();
                    while (i.hasNext()) {
                        String excluded = i.next();
                        // Bare addresses become /32. An exclusion whose text equals a default
                        // route is dropped, so the include wins; the match compares strings.
                        if (!excluded.contains("/")) {
                            excluded += "/32";
                        }
                        if (defaultRoutes.contains(excluded)) {
                            i.remove();
                        } else {
                            String[] sections = excluded.split("/");
                            tun2socksRoutes
                                    .add(new Ipv4Cidr(sections[0],
                                                    Integer.valueOf(sections[1])),
                                            false);
                        }
                    }
                    if (!excludedIps.isEmpty()) {
                        AppLog.log(R.string.log_vpn_excluded_ip_route,
                                TextUtils.join(", ", excludedIps));
                    }
                    if (NetworkUtils.isLollipopOrLater) {
                        Tun2SocksService.this.allowIpFamilies(builder);
                        Tun2SocksService.this.applyAppRules(builder);
                    }
                    LinkedHashSet<String> installedRoutes = new LinkedHashSet<String>();
                    // Routes lying inside 224.0.0.0/3 are not installed
                    RouteSet.RouteEntry multicast = new RouteSet.RouteEntry(
                            new Ipv4Cidr("224.0.0.0", 3), true);
                    // A failure on one route is swallowed so the others are still added, and only
                    // routes actually handed to the builder are logged.
                    for (RouteSet.RouteEntry entry : tun2socksRoutes.getRoutes()) {
                        try {
                            if (!multicast.contains(entry)) {
                                String ip = entry.toIpv4String();
                                builder.addRoute(ip, entry.prefix);
                                installedRoutes.add(ip + "/" + entry.prefix);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    AppLog.log(R.string.log_vpn_installed_routes,
                            TextUtils.join(", ", installedRoutes));
                    Intent configure = new Intent(Tun2SocksService.this,
                            MainActivity.class);
                    configure.setAction(Intent.ACTION_MAIN);
                    configure.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The platform's VPN entry uses this intent to open the launcher activity.
                    builder.setConfigureIntent(PendingIntent.getActivity(
                            Tun2SocksService.this, 0, configure, 0));
                    // Any earlier descriptor is closed before a new interface is established. A stop
                    // requested meanwhile ends the worker instead.
                    synchronized (Tun2SocksService.this) {
                        // This is the worker's own interrupt flag, which stopTunnel sets while
                        // holding the same lock. A stop therefore lands either before this check
                        // or after establish, and in that case it closes the new descriptor.
                        if (isInterrupted()) {
                            return;
                        }
                        closeTunFd();
                        tunFd = builder.establish();
                    }
                    if (tunFd == null) {
                        throw new Exception(
                                getString(R.string.log_vpn_establish_vpn_failed));
                    }
                    // The route data is no longer needed once the interface exists.
                    tun2socksRoutes.clear();
                    defaultRoutes.clear();
                    excludedIps.clear();
                    installedRoutes.clear();
                    String pdnsdListenAddress = "0.0.0.0:0";
                    if (AppSettings.isPdnsdEnabled()) {
                        pdnsdListenAddress = tunGateway + ":" + "8395";
                    }
                    // An empty udpgw setting falls back to the DNS address.
                    String udpgwServerAddress = AppSettings.getSshUdpgw().isEmpty()
                            ? pdnsdListenAddress
                            : "127.0.0.1:" + AppSettings.getSshUdpgw();
                    // Starts the native engine on the descriptor with the loopback SOCKS port from
                    // settings; when this call returns or throws, control reaches the interrupt
                    // below.
                    Tun2Socks.Start(tunFd, 7300, tunParams.getBindAddress(),
                            "255.255.255.0", "127.0.0.1:" + AppSettings.getSocksPort(),
                            udpgwServerAddress, pdnsdListenAddress, true);
                } catch (Exception e) {
                    AppLog.log(R.string.log_vpn_service, e.getLocalizedMessage());
                }
                // Marks the worker interrupted once it has left the tunnel code.
                if (isAlive()) {
                    interrupt();
                }
            }
        };
        worker.start();
    }

    /**
     * Exceptions are ignored, including the one from a null descriptor before the first establish.
     */
    private void closeTunFd() {
        try {
            tunFd.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each step tolerates missing state: a null process or worker is skipped, and closeTunFd
     * swallows errors.
     */
    private synchronized void stopTunnel() {
        closeTunFd();
        Tun2Socks.Stop();
        if (pdnsdProcess != null) {
            pdnsdProcess.destroy();
            pdnsdProcess = null;
            AppLog.log(R.string.log_vpn_pdnsd_killed);
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        instance = null;
    }

    /**
     * stopSelf(startId) stops the service only if no newer start request has arrived since that
     * id.
     */
    @Override
    public void requestStop() {
        stopTunnel();
        if (startId != -1) {
            stopSelf(startId);
        } else {
            stopSelf();
        }
    }

    /**
     * Called by the platform when the VPN permission is revoked. Besides the local teardown, it
     * also stops KPNTunnelUltimateService if that is running.
     */
    public void onRevoke() {
        super.onRevoke();
        stopTunnel();
        if (KPNTunnelUltimateService.isRunning()) {
            Intent stopIntent = new Intent(this, KPNTunnelUltimateService.class);
            stopService(stopIntent);
        }
        if (startId != -1) {
            stopSelf(startId);
        } else {
            stopSelf();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which starts nothing and returns
        // START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("kpn.soft.dev.kpnultimate.START_SERVICE")) {
                ServiceStateNotifier.register(this);
                // Sets the process-wide default locale, which affects every formatting call made
                // without an explicit locale.
                Locale.setDefault(Locale.ENGLISH);
                instance = new WeakReference<>(this);
                this.startId = startId;
                startTunnel();
                // START_STICKY asks the platform to recreate the service if its process is killed.
                return Service.START_STICKY;
            }
        }
        return Service.START_NOT_STICKY;
    }
}
