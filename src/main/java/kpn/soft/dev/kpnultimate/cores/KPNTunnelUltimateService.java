/*
 * Runs the foreground service that accepts local HTTP proxy clients, rewrites each client request
 * into a configurable payload for a remote host or upstream proxy, and relays bytes both ways.
 * With SSH tunnelling on, the listener's successful bind posts a message that builds one
 * TunnelSession per enabled profile. Each session connects over SSH through that same local proxy.
 * It then either opens its own dynamic port forwarder (one profile) or registers with a shared
 * SOCKS5 server that spreads CONNECT requests across ready sessions by open-stream count. Once a
 * SOCKS endpoint is up, traffic is routed to it by starting Tun2SocksService or by root iptables
 * rules with an optional pdnsd resolver, and onDestroy stops the monitor, wake lock, SOCKS server,
 * rules, sessions and listener.
 */
package kpn.soft.dev.kpnultimate.cores;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalStreamForwarder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.activities.MainActivity;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.Base64Codec;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.ResultCallback;
import kpn.soft.dev.kpnultimate.system.ShellThread;
import kpn.soft.dev.kpnultimate.system.SshProfile;

import org.connectbot.simplesocks.Socks5Server;

/**
 * Also serves as the callback for mainHandler, so any message it receives, whatever its what
 * value, rebuilds the SSH sessions through initialize().
 */
public class KPNTunnelUltimateService extends Service implements Callback {
   /**
    * Weak, so a destroyed service can still be collected; set when a start command is accepted,
    * cleared by ProxyListener.shutdown, and read by isRunning.
    */
   private static WeakReference<KPNTunnelUltimateService> runningInstance;
   private final Handler mainHandler = new Handler(this);
   /**
    * Live proxy client threads; every add, remove and iteration is done inside
    * synchronized(clientConnections), because the listener, the client threads and shutdown all
    * reach it from different threads.
    */
   private final Vector<ProxyListener.ProxyClientHandler> clientConnections = new Vector<>();
   /**
    * Codes compared only against msg.what by notificationHandler and actionHandler; mainHandler
    * ignores them.
    */
   private final int MSG_SSH_RECONNECT = 701;
   private final int MSG_SSH_LOST = 702;
   private final int MSG_START_TUN = 705;
   private final int MSG_START_IPTABLES = 706;
   private final int MSG_CANCEL_NOTIFICATION = 707;
   private final int MSG_SSH_CONNECTING = 708;
   /**
    * Keeps one notification per profile on this handler's looper. The builder is shared, so title,
    * icon and tap intent come from initialize() and only the text and ticker change per message. A
    * message whose obj is not an SshProfile is left unhandled.
    */
   private final Handler notificationHandler = new Handler(new Callback() {
      @Override
      public boolean handleMessage(Message msg) {
         if (!(msg.obj instanceof SshProfile)) return false;

         SshProfile profile = (SshProfile) msg.obj;
         // Profile id 3 gives notification id 9555, so profiles never overwrite each other's
         // notification.
         int notificationId = 9552 + profile.getId();
         String profileName = profile.getName();

         switch (msg.what) {
            case MSG_SSH_CONNECTING:
               notificationBuilder.setContentText(
                       getString(R.string.notification_ssh_connecting, profileName)
               );
               notificationBuilder.setTicker(
                       getString(R.string.notification_ssh_connecting, profileName)
               );
               break;
            case MSG_SSH_RECONNECT:
               notificationBuilder.setContentText(
                       getString(R.string.notification_ssh_reconnect, profileName)
               );
               notificationBuilder.setTicker(
                       getString(R.string.notification_ssh_reconnect, profileName)
               );
               break;
            case MSG_SSH_LOST:
               notificationBuilder.setContentText(
                       getString(R.string.notification_ssh_lost, profileName)
               );
               notificationBuilder.setTicker(
                       getString(R.string.notification_ssh_lost, profileName)
               );
               break;
            // Returns before notify, so the profile's notification is removed rather than rebuilt;
            // sessions send this once they authenticate.
            case MSG_CANCEL_NOTIFICATION:
               notificationManager.cancel(notificationId);
               return true;
            // Unknown codes are consumed without posting anything.
            default:
               return true;
         }

         // Reached only from the three text cases; posting the same id again replaces that
         // profile's earlier notification.
         notificationManager.notify(notificationId, notificationBuilder.build());
         return true;
      }
   });
   /**
    * Starts routing on this handler's thread rather than on the SSH or SOCKS thread that asked for
    * it: MSG_START_TUN starts Tun2SocksService and MSG_START_IPTABLES applies the root rules. Any
    * other code is consumed and ignored.
    */
   private final Handler actionHandler = new Handler(new Callback() {
      @Override
      public boolean handleMessage(Message msg) {
         switch (msg.what) {
            case MSG_START_TUN:
               startTunService();
               break;
            case MSG_START_IPTABLES:
               applyVpnRules();
               break;
         }
         return true;
      }
   });
   /**
    * Every session that becomes ready sends an empty message here. Messages are handled one at a
    * time on one looper, so the null check and the creation cannot race. With three profiles, the
    * first two ready messages do nothing and the third starts the server.
    */
   private final Handler socksStartHandler = new Handler(new Callback() {
      @Override
      public boolean handleMessage(Message msg) {
         // The shared SOCKS server only starts once every session is ready
         if (socksServer == null && sessionQueue.allReady()) {
            socksServer = new DynamicSocksServer();
            socksServer.setDaemon(true);
            socksServer.start();
         }
         return true;
      }
   });
   /**
    * Created only by socksStartHandler; teardown shuts it down and nulls it, so a later
    * initialize() can create it again.
    */
   private DynamicSocksServer socksServer;
   private Notification.Builder notificationBuilder;
   private ProxyListener proxyListener;
   /**
    * Set only when DNS forwarding starts pdnsd; removeVpnRules destroys it.
    */
   private Process pdnsdProcess;
   private ConnectionWatcher monitor;
   private WakeLock wakeLock;
   /**
    * Set as soon as the rule commands are queued, not when the root shell finishes.
    * startSocksForwarder checks it to avoid applying rules twice, and removeVpnRules flushes only
    * when it is set.
    */
   private boolean vpnRulesApplied;
   private NotificationManager notificationManager;
   /**
    * Enabled profiles from the last initialize(); its size decides whether a session forwards
    * SOCKS itself or joins the shared server.
    */
   private ArrayList<SshProfile> profiles;
   private SessionQueue sessionQueue;

   /**
    * Appends one nat OUTPUT rule per installed app that holds INTERNET, skipping the system uid
    * and this package. In exclude mode listed apps get ACCEPT and the rest are redirected; in
    * include mode it is the other way round. Exclude mode with an empty list adds nothing, because
    * the blanket redirect that follows already covers every app.
    */
   private void buildAppRules(Vector<String> iptablesRules) {
      PackageManager pm = this.getPackageManager();
      Set<String> managedApps = AppSettings.getFilteredApps();
      boolean exclusionMode = AppSettings.isExcludeMode();
      if (!(exclusionMode && managedApps.isEmpty())) {
         List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
         // Stays 0 if the "android" package is not found, and then only apps running as uid 0 are
         // skipped.
         int systemUid = 0;

         try {
            systemUid = pm.getApplicationInfo("android", PackageManager.GET_META_DATA).uid;
         } catch (PackageManager.NameNotFoundException ignored) {
         }

         // Collects only the apps that get the non-default treatment, for one log line when the
         // loop ends.
         Set<String> changedApps = new HashSet<>();
         boolean appsChanged = false;
         String vpnPackageName = this.getPackageName();
         Iterator appIterator = apps.iterator();

         // The nested do-while loops skip apps without INTERNET or with the system uid. The method
         // returns from inside the loop once the iterator is exhausted.
         while (true) {
            ApplicationInfo app;
            String appPackageName;
            do {
               do {
                  if (!appIterator.hasNext()) {
                     if (appsChanged) {
                        AppLog.log(exclusionMode ? R.string.log_exclude_apps : R.string.log_include_apps, TextUtils.join(", ", changedApps));
                     }

                     return;
                  }

                  app = (ApplicationInfo) appIterator.next();
               } while (pm.checkPermission(Manifest.permission.INTERNET, app.packageName) != PackageManager.PERMISSION_GRANTED);
            } while (app.uid == systemUid);

            appPackageName = app.packageName;
            // This package gets no per-app rule in either mode.
            if (!appPackageName.equals(vpnPackageName)) {
               if (exclusionMode) {
                  if (managedApps.contains(appPackageName)) {
                     // In the nat table ACCEPT only stops further matching in this chain, so the
                     // app's packets miss the blanket redirect and leave by the normal route.
                     iptablesRules.add("iptables -t nat -A OUTPUT -m owner --uid-owner " + app.uid + " -j ACCEPT");
                     appsChanged = true;
                     changedApps.add(appPackageName);
                  } else {
                     iptablesRules.add("iptables -t nat -A OUTPUT -p tcp -m owner --uid-owner " + app.uid + " -j REDIRECT --to-ports 8394");
                  }
               } else if (managedApps.contains(appPackageName)) {
                  iptablesRules.add("iptables -t nat -A OUTPUT -p tcp -m owner --uid-owner " + app.uid + " -j REDIRECT --to-ports 8394");
                  appsChanged = true;
                  changedApps.add(appPackageName);
               } else {
                  iptablesRules.add("iptables -t nat -A OUTPUT -m owner --uid-owner " + app.uid + " -j ACCEPT");
               }
            }
         }
      }
   }

   /**
    * True while a start command's instance is still reachable. A collected referent clears the
    * stale reference, so later calls skip the get().
    */
   public static boolean isRunning() {
      if (runningInstance != null) {
         if (runningInstance.get() == null) {
            runningInstance = null;
         } else {
            return true;
         }
      }

      return false;
   }

   /**
    * Called through actionHandler when the route mode is "1"; the action string is the same one
    * onStartCommand accepts.
    */
   private void startTunService() {
      Intent intent = new Intent(this, Tun2SocksService.class);
      intent.setAction("kpn.soft.dev.kpnultimate.START_SERVICE");
      this.startService(intent);
   }

   /**
    * Rebuilds the SSH side. Previous sessions are stopped first, so a repeated listener start does
    * not leave duplicate connections. Then one TunnelSession per enabled profile is queued and
    * started. The shared notification builder is set up here before any session posts a
    * notification message. With no enabled profiles the queue stays empty and nothing connects.
    */
   private void initialize() {
      // Forces English for the getString and String.format calls made afterwards.
      Locale.setDefault(Locale.ENGLISH);

      ProfileStore profileStore = new ProfileStore(this);
      if (sessionQueue != null) {
         sessionQueue.stopAll();
      }
      sessionQueue = new SessionQueue();
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      Intent targetIntent = new Intent(this, MainActivity.class);
      targetIntent.setAction(Intent.ACTION_MAIN);
      targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, 0);
      notificationBuilder = new Notification.Builder(this);
      notificationBuilder.setContentTitle(this.getString(R.string.ssh_tunnel));
      notificationBuilder.setSmallIcon(R.drawable.ic_ssh_service);
      notificationBuilder.setOngoing(false);
      notificationBuilder.setContentIntent(contentIntent);
      profiles = profileStore.getEnabledProfiles();

      if (this.profiles != null && this.profiles.size() > 0) {
         for (int i = 0; i < this.profiles.size(); i++) {
            sessionQueue.add(new TunnelSession(this.profiles.get(i)));
         }

         sessionQueue.startAll();
      }
   }

   /**
    * Order: shared SOCKS server, routing rules and pdnsd, then every session, the profile list and
    * all notifications. Each step checks for null, so this also runs when initialize() never did.
    */
   private void teardown() {
      if (socksServer != null) {
         socksServer.shutdown();
         socksServer = null;
      }

      removeVpnRules();
      if (sessionQueue != null) {
         sessionQueue.stopAll();
      }

      if (this.profiles != null) {
         this.profiles.clear();
      }

      if (notificationManager != null) {
         notificationManager.cancelAll();
      }
   }

   /**
    * Builds a list of root shell commands and runs them on a ShellThread, so the call returns
    * before the rules exist. nat OUTPUT rules match top to bottom. Loopback and tunnel server
    * addresses leave first, then TCP DNS, then per-app choices, then the blanket TCP redirect, and
    * finally UDP DNS to pdnsd when forwarding is on. A pdnsd failure logs and returns before any
    * command runs, leaving vpnRulesApplied false.
    */
   private void applyVpnRules() {
      Vector<String> iptablesRules = new Vector<>();
      String filesDir = this.getFilesDir().getAbsolutePath() + "/";
      boolean dnsForwarding = AppSettings.isDnsForwardEnabled();
      // A first command that only prints the shell's identity and changes nothing.
      iptablesRules.add("id");

      if (dnsForwarding) {
         try {
            String cacheDir = this.getCacheDir().getAbsolutePath();
            // The cache file is recreated empty on every start, so pdnsd begins without entries
            // from an earlier run.
            File cacheFile = new File(cacheDir + "/pdnsd.cache");
            if (cacheFile.exists()) {
               cacheFile.delete();
            }

            cacheFile.createNewFile();
            String pdnsdConfig = NetworkUtils.readRawResource(this, R.raw.pdnsd_conf);
            boolean customResolver = AppSettings.isCustomDnsEnabled();
            // Used unless custom DNS is enabled, in which case both servers come from settings.
            String primaryNs = "8.8.8.8";
            String secondaryNs = "8.8.4.4";
            if (customResolver) {
               primaryNs = AppSettings.getPrimaryDns();
               secondaryNs = AppSettings.getSecondaryDns();
            }

            // The four arguments fill the raw template's format specifiers in this order: cache
            // directory, bind address, primary server, secondary server. The template must keep
            // that order.
            pdnsdConfig = String.format(Locale.ENGLISH, pdnsdConfig, cacheDir, "127.0.0.1", primaryNs, secondaryNs);
            FileOutputStream outputStream = openFileOutput("pdnsd.conf", MODE_PRIVATE);
            outputStream.write(pdnsdConfig.getBytes());
            outputStream.close();
            String[] startPdnsd = new String[]{filesDir + "pdnsd", "-c", filesDir + "pdnsd.conf"};
            ProcessBuilder pdnsdServiceBuilder = new ProcessBuilder();
            pdnsdServiceBuilder.redirectErrorStream(false);
            pdnsdServiceBuilder.command(startPdnsd);
            // pdnsd runs as a child of this app process, not through the root shell, and the
            // handle is kept so removeVpnRules can destroy it.
            pdnsdProcess = pdnsdServiceBuilder.start();
         } catch (Exception e) {
            AppLog.log("Pdnsd: " + e.getLocalizedMessage());
            return;
         }

         AppLog.log(R.string.log_vpn_pdnsd_running);
      }

      // The helper script is started with the same SOCKS port the sessions or the shared server
      // listen on.
      iptablesRules.add(filesDir + "redsocks.sh start " + AppSettings.getSocksPort());
      iptablesRules.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
      // Addresses recorded by proxy clients after they connect are exempted, so the proxy's own
      // outbound connections are not redirected back into the local chain.
      Iterator<String> addressIterator = ServiceStateNotifier.getBypassAddresses().iterator();

      while (addressIterator.hasNext()) {
         String address = addressIterator.next();
         if (address != null) {
            iptablesRules.add("iptables -t nat -A OUTPUT -d " + address + " -j ACCEPT");
         }
      }

      // TCP DNS stays unredirected; only UDP DNS is sent to pdnsd below.
      iptablesRules.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
      // Per-app rules come before the blanket redirect, which ends the chain for all TCP
      this.buildAppRules(iptablesRules);
      iptablesRules.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");

      // Only added when pdnsd was started above.
      if (dnsForwarding) {
         iptablesRules.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");
      }

      ShellThread iptablesThread = new ShellThread(new ResultCallback() {
         @Override
         public void onResult(boolean success, boolean done, String output, String error) {
            if (success) {
               AppLog.log(R.string.log_iptables_configured, output);
            } else {
               AppLog.log(R.string.log_ssh_tunnel, "iptables", error.isEmpty() ? "Unknown Iptables Error" : error);
            }

         }
      });
      iptablesThread.setRooted(true);
      // toArray copies the commands, so clearing the vector afterwards does not change what the
      // thread runs.
      iptablesThread.setCommands(iptablesRules.toArray());
      iptablesThread.start();
      iptablesRules.clear();
      vpnRulesApplied = true;
   }

   /**
    * Does nothing unless rules were applied; the flag is cleared first, so a second call is a
    * no-op. The flush removes every rule in nat OUTPUT, not only the ones added here, and then the
    * helper script is stopped.
    */
   private void removeVpnRules() {
      if (vpnRulesApplied) {
         vpnRulesApplied = false;
         if (pdnsdProcess != null) {
            pdnsdProcess.destroy();
            pdnsdProcess = null;
            AppLog.log(R.string.log_vpn_pdnsd_killed);
         }

         ShellThread iptablesThread = new ShellThread(new ResultCallback() {
            @Override
            public void onResult(boolean success, boolean done, String output, String error) {
               AppLog.log(R.string.log_iptables_flushed);
            }
         });
         iptablesThread.setRooted(true);
         iptablesThread.setCommands("iptables -t nat -F OUTPUT", this.getFilesDir().getAbsolutePath() + "/redsocks.sh stop");
         iptablesThread.start();
      }

   }

   /**
    * mainHandler's only sender is ProxyListener.run, after the listening socket is bound. Sessions
    * reach their server through that local proxy, so they start only once it can accept.
    */
   @Override
   public boolean handleMessage(Message msg) {
      this.initialize();
      return true;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      ServiceStateNotifier.setRunning(true);
   }

   /**
    * Stops the connection monitor and wake lock, then SSH and routing through teardown, then the
    * proxy listener, which also closes every open client. Bypass addresses are cleared so the next
    * start does not exempt stale servers.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (monitor != null) {
         monitor.shutdown();
         monitor = null;
      }

      if (wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
         AppLog.log(R.string.log_wakelock_released);
         wakeLock = null;
      }

      teardown();
      if (proxyListener != null) {
         proxyListener.shutdown();
         proxyListener = null;
      }

      ServiceStateNotifier.clearBypassAddresses();
      stopForeground(true);
      ServiceStateNotifier.setRunning(false);
      AppLog.flushLog();
   }

   /**
    * Only the START_SERVICE action starts work; any other start returns NOT_STICKY and does
    * nothing. A repeated start replaces the listener and the monitor instead of adding new ones.
    * STICKY asks the system to restart the service if it is killed.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && intent.getAction().equals("kpn.soft.dev.kpnultimate.START_SERVICE")) {
         Locale.setDefault(Locale.ENGLISH);
         Notification.Builder notification = new Notification.Builder(this);
         notification.setContentTitle(this.getString(R.string.app_name));
         if (AppSettings.isSshTunnelEnabled()) {
            notification.setContentText(this.getString(R.string.notification_inject_ssh_tunnel));
            notification.setTicker(this.getString(R.string.notification_inject_ssh_tunnel));
         } else {
            notification.setContentText(this.getString(R.string.notification_injection));
            notification.setTicker(this.getString(R.string.notification_injection));
         }

         notification.setOngoing(true);
         notification.setSmallIcon(R.drawable.ic_proxy_service);
         Intent targetIntent = new Intent(this, MainActivity.class);
         targetIntent.setAction(Intent.ACTION_MAIN);
         targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         notification.setContentIntent(PendingIntent.getActivity(this, 0, targetIntent, 0));
         // The service goes foreground with id 6711 before any socket work.
         this.startForeground(6711, notification.build());
         // Shutdown closes the old listening socket, so its blocked accept throws and the thread
         // can end.
         if (proxyListener != null) {
            proxyListener.shutdown();
            // The port is free only once the old accept has returned
            try {
               proxyListener.join();
            } catch (InterruptedException ignored) {
            }
         }
         // Set after the old listener's shutdown, which clears it, and before the new listener
         // starts.
         runningInstance = new WeakReference<>(this);

         if (AppSettings.isWakeLockEnabled()) {
            if (wakeLock == null) {
               wakeLock = ((PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KPNTunnel Ultimate");
               // Not reference counted, so any number of acquire calls across restarts is undone
               // by the single release in onDestroy.
               wakeLock.setReferenceCounted(false);
            }

            wakeLock.acquire();
            AppLog.log(R.string.log_wakelock_acquired);
         }

         // The new listener binds the local port and, with SSH tunnelling on, triggers
         // initialize() once bound.
         proxyListener = new ProxyListener();
         proxyListener.setDaemon(true);
         proxyListener.start();
         // A previous monitor is always shut down; a new one is created only when connection
         // checking is enabled.
         if (monitor != null) {
            monitor.shutdown();
         }
         if (AppSettings.isConnectionCheckEnabled()) {
            monitor = new ConnectionWatcher(this);
            monitor.start();
         }

         return START_STICKY;
      } else {
         return START_NOT_STICKY;
      }
   }

   /**
    * Accept loop for the local HTTP proxy port; each client gets its own ProxyClientHandler. The
    * payload counters live here, so [repeat] and [rotate=] choices advance across all clients of
    * one listener and reset when it shuts down.
    */
   private class ProxyListener extends Thread {
      private final Random random = new Random();
      private ServerSocket serverSocket;
      private Socket currentSocket;
      private int repeatIndex = 0;
      private int rotateIndex = 0;
      private boolean running = true;
      /**
       * Created by the first client that needs to protect its socket in route mode "1", then
       * reused by later clients.
       */
      private Tun2SocksService tunService;

      /**
       * Closes every client, then the last accepted socket and the server socket; closing the
       * server socket makes a blocked accept throw, which ends run(). It also clears
       * runningInstance, so isRunning reports false from then on.
       */
      private synchronized void shutdown() {
         synchronized (KPNTunnelUltimateService.this.clientConnections) {
            Iterator<ProxyClientHandler> clientIterator = KPNTunnelUltimateService.this.clientConnections.iterator();

            while (clientIterator.hasNext()) {
               ProxyClientHandler proxyClient = clientIterator.next();
               proxyClient.shutdown();
            }

            KPNTunnelUltimateService.this.clientConnections.clear();

            try {
               currentSocket.close();
            } catch (Exception ignored) {
            }

            currentSocket = null;

            try {
               serverSocket.close();
            } catch (Exception ignored) {
            }

            running = false;
            repeatIndex = 0;
            rotateIndex = 0;
            KPNTunnelUltimateService.runningInstance = null;
            if (isAlive()) {
               interrupt();
            }

         }
      }

      @Override
      public void run() {
         try {
            // A bind failure, such as a port still in use, is logged by the catch below, and the
            // thread ends without starting sessions.
            serverSocket = new ServerSocket(AppSettings.getLocalPort());
            AppLog.log(R.string.log_listening_to, serverSocket.getLocalPort());
            if (AppSettings.isSshTunnelEnabled()) {
               // Code 1 is none of the named codes; mainHandler treats every message the same and
               // calls initialize().
               KPNTunnelUltimateService.this.mainHandler.sendEmptyMessage(1);
            }

            while (this.running) {
               // The accepted socket is stored so shutdown can close it; the check below skips one
               // already closed in between.
               currentSocket = serverSocket.accept();
               synchronized (KPNTunnelUltimateService.this.clientConnections) {
                  if (currentSocket != null && !currentSocket.isClosed()) {
                     ProxyListener.ProxyClientHandler proxyClientHandler = new ProxyListener.ProxyClientHandler(currentSocket);
                     proxyClientHandler.setDaemon(true);
                     proxyClientHandler.start();
                     KPNTunnelUltimateService.this.clientConnections.add(proxyClientHandler);
                  }
               }
            }
         } catch (Exception e) {
            AppLog.log(R.string.log_proxy_handler, e.getLocalizedMessage());
         }

         if (isAlive()) {
            interrupt();
         }

      }

      /**
       * Serves one proxy client. It reads the request headers, builds and sends the payload to the
       * remote host or upstream proxy, then relays the remote's replies to the client while a
       * RequestPump copies the client's bytes upstream. It removes itself from clientConnections
       * when it ends.
       */
      private class ProxyClientHandler extends Thread {
         private final Socket clientSocket;
         private RemoteConnection tunnelConnection;
         private String targetHost;
         private int targetPort;

         private ProxyClientHandler(Socket socketForClient) {
            this.clientSocket = socketForClient;
         }

         // Returns the first of the given tags found in data, also matching numbered variants
         private String matchTag(String data, String... tags) {
            // Walks bracketed tags left to right. Each step takes the text from the first '[' to
            // the first ']' and, if that tag is not wanted, drops everything up to that ']'. For
            // "A[crlf]B[split]C" with "[split]", the first step sees "[crlf]" and the second finds
            // "[split]". It returns null when no complete bracket pair remains or the client
            // socket closes.
            while (!clientSocket.isClosed()) {
               int crochetStart = data.indexOf("[");
               int crochetEnd = data.indexOf("]");
               if (crochetStart < 0 || crochetEnd < 0) return null;

               String tag = data.substring(crochetStart, crochetEnd + 1);
               for (String splitTag : tags) {
                  // Numbered variants: with "[split_delay=" the pattern accepts a tag such as
                  // "[split_delay=3]", and the caller gets back the prefix it passed.
                  if (tag.equals(splitTag) ||
                          Pattern.compile(Pattern.quote(splitTag) + "+[0-9]+\\]").matcher(tag).matches()) {
                     return splitTag;
                  }
               }

               data = data.substring(crochetEnd + 1);
               if (data.length() <= 0) return null;
            }

            return null;
         }

         /**
          * tunnelConnection is still null when openTunnel failed before creating it; the catch
          * absorbs that.
          */
         private void closeSockets() {
            try {
               clientSocket.close();
            } catch (Exception ignored) {
            }

            try {
               tunnelConnection.close();
            } catch (Exception ignored) {
            }

         }

         /**
          * Full headers are logged with CR and LF shown escaped, unless payload hiding is on and
          * the data is an HTTP response; then only its status line is logged. Data without a blank
          * line is logged as at most 50 characters with line breaks removed.
          */
         private void logTraffic(String data, boolean isResponse) {
            int msgLog;
            if (isResponse) {
               msgLog = R.string.log_receive_response;
            } else {
               msgLog = R.string.log_send_request;
            }

            if (data.contains("\r\n\r\n")) {
               if (!AppSettings.isPayloadHidden() || !data.contains("\r\n") || !data.regionMatches(true, 0, "http/", 0, 5)) {
                  data = (data.split("\r\n\r\n")[0] + "\r\n\r\n").replace("\r", "\\r").replace("\n", "\\n");
                  AppLog.log(msgLog, data);
                  return;
               }

               data = data.split("\r\n")[0];
               AppLog.log(msgLog, data);
            } else if (data.length() >= 50) {
               AppLog.log(msgLog, data.substring(0, 50).replace("\r", "").replace("\n", ""));
            } else {
               AppLog.log(msgLog, data.replace("\r", "").replace("\n", ""));
            }

         }

         /**
          * Splits the first line on spaces, choosing the line break by these checks in order:
          * CRLF, CR, LF. "HTTP/1.1 403 Forbidden\r\n..." gives ["HTTP/1.1", "403", "Forbidden"].
          * Returns null when there is no space or no line break.
          */
         private String[] parseRequestLine(String data) {
            String crlf = null;
            String[] arr = null;

            if (data.contains(" ")) {
               if (data.contains("\r\n")) {
                  crlf = "\r\n";
               } else if (data.contains("\r")) {
                  crlf = "\r";
               } else if (data.contains("\n")) {
                  crlf = "\n";
               }

               if (crlf != null) {
                  arr = data.split(crlf)[0].split(" ");
               }
            }

            return arr;
         }

         private String[] resolveHostPort(String protocol, String original) throws Exception {
            boolean isConnect = protocol.equalsIgnoreCase("connect");
            String real = original;
            if (real.contains("://")) {
               real = real.split("://")[1];
            }

            if (real.contains("/")) {
               real = real.split("/")[0];
            }

            if (real.contains("?")) {
               real = real.split(Pattern.quote("?"))[0];
            }

            String host;
            String port;
            if (real.contains(":")) {
               String[] parts = real.split(":");
               port = parts[1];
               host = parts[0];
               if (port.isEmpty()) {
                  if (isConnect) {
                     port = "443";
                  } else {
                     port = "80";
                  }
               }
            } else {
               host = real;
               if (isConnect) {
                  port = "443";
               } else {
                  port = "80";
               }
            }

            if (host == null)
               throw new Exception(KPNTunnelUltimateService.this.getString(R.string.log_unknown_request_error));

            return new String[]{host, port};
         }

         // Fills the configured payload template with values from the client's request
         private String buildPayload(String request, String auth) {
            String payloadData = null;

            try {
               // Only the request line feeds the method and target placeholders. A line with too
               // few space-separated fields throws inside this try and makes the method return
               // null.
               String netData = request.split("\r\n")[0];
               String[] lineParts = netData.split(" ");
               String[] hostPort = resolveHostPort(lineParts[0], lineParts[1]);
               // Set even when the payload is empty, because openTunnel connects to these.
               targetHost = hostPort[0];
               targetPort = Integer.valueOf(hostPort[1]);
               payloadData = AppSettings.getPayload();
               // An empty payload is returned as is; openTunnel then sends nothing before
               // relaying.
               if (!payloadData.isEmpty()) {
                  // [real_raw] and [realData] insert the whole header block, while [raw] and
                  // [netData] insert only the request line. The typed two-character escapes \r and
                  // \n are turned into real line breaks last, so escapes inside inserted request
                  // text are converted too.
                  payloadData = payloadData.replace("[real_raw]", request)
                          .replace("[raw]", netData)
                          .replace("[netData]", netData)
                          .replace("[realData]", request)
                          .replace("[method]", lineParts[0])
                          .replace("[host_port]", lineParts[1])
                          .replace("[protocol]", lineParts[2])
                          .replace("[host]", targetHost)
                          .replace("[port]", String.valueOf(targetPort))
                          .replace("[crlf]", "\r\n")
                          .replace("[cr]", "\r")
                          .replace("[lf]", "\n")
                          .replace("[lfcr]", "\n\r")
                          .replace("[ua]", NetworkUtils.getUserAgent())
                          .replace("[auth]", auth)
                          .replace("\\r", "\r")
                          .replace("\\n", "\n");

                  String tagName;
                  String tagRepeat;
                  StringBuilder sb;
                  // Expands repeated line breaks such as [crlf*2]
                  Pattern pattern = Pattern.compile("\\[(cr|lf|lfcr|crlf)\\*(.*?[0-9])\\]");
                  Matcher matcher = pattern.matcher(payloadData);
                  // "[crlf*2]" has tagName crlf and tagRepeat 2, giving "\r\n\r\n"; lfcr becomes
                  // "\n\r" because cr is replaced before lf. Each distinct tag text is replaced
                  // everywhere at once, while the matcher keeps scanning the string as it was
                  // before.
                  while (matcher.find()) {
                     tagName = matcher.group(1);
                     tagRepeat = matcher.group(2);
                     sb = new StringBuilder();
                     for (int i = 0; i < Integer.valueOf(tagRepeat); i++) {
                        sb.append(tagName
                                .replace("cr", "\r")
                                .replace("lf", "\n")
                        );
                     }

                     payloadData = payloadData.replace("[" + tagName + "*" + tagRepeat + "]", sb.toString());
                  }
               }
            } catch (Exception e) {
               // Any parse failure is logged and returns null, which makes openTunnel give up.
               AppLog.log(R.string.log_proxy_handler, e.getLocalizedMessage());
               payloadData = null;
            }
            return payloadData;
         }

         private synchronized void shutdown() {
            closeSockets();
         }

         /**
          * Returns true only when the remote connection is up, the payload has been written and
          * the client is still open. Header lines are collected up to the first empty line, each
          * rejoined with CRLF. A stream that ends before that blank line counts as no request.
          */
         private boolean openTunnel() {
            boolean result = false;
            try {
               BufferedReader headerReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
               String line;
               StringBuilder requestData = new StringBuilder();
               while ((line = headerReader.readLine()) != null) {
                  if (line.length() <= 0) break;
                  requestData.append(line);
                  requestData.append("\r\n");
               }

               if (line == null || requestData.toString().isEmpty()) {
                  throw new Exception(getString(R.string.log_request_data_not_found));
               }

               String payloadData;
               String remoteServer = AppSettings.getRemoteProxy();
               int proxyType = AppSettings.getProxyType();
               String authorization = "";

               // An upstream proxy written as proxy@user:pass (with '@' not first) is split. The
               // credentials become Basic auth for [auth], and a Proxy-Authorization header is
               // appended unless the client already sent one.
               if (proxyType == 1 && remoteServer.indexOf("@") > 0) {
                  String[] logins = remoteServer.split("@");
                  remoteServer = logins[0];
                  String authData = logins[1];
                  if (!authData.contains(":")) {
                     throw new Exception(getString(R.string.invalid_msg_remote_server));
                  }

                  authData = Base64Codec.encode(authData.getBytes());
                  authorization = "Basic " + authData;
                  if (!requestData.toString().contains("Proxy-Authorization: Basic ")) {
                     requestData.append("Proxy-Authorization: Basic ");
                     requestData.append(authData);
                     requestData.append("\r\n");
                  }
               }

               // The final CRLF closes the header block before it is inserted as [real_raw].
               payloadData = buildPayload(requestData.append("\r\n").toString(), authorization);
               if (payloadData == null) return false;

               tunnelConnection = new RemoteConnection(clientSocket, targetHost, targetPort);
               if (proxyType == 1) {
                  // The proxy address may contain [host] and [port], which take the client's
                  // target: "[host]:8080" with target example.com connects to example.com:8080.
                  if (NetworkUtils.isValidRemoteServer(null, remoteServer)) {
                     String[] addr = remoteServer.split(":");
                     tunnelConnection.setProxy(
                             addr[0].replace("[host]", targetHost),
                             Integer.valueOf(addr[1].replace("[port]", String.valueOf(targetPort)))
                     );
                  } else {
                     throw new Exception(getString(R.string.invalid_msg_remote_server));
                  }
               }

               String server = tunnelConnection.getServerAddress();
               AppLog.log(R.string.log_connecting_to, AppSettings.isServerHidden() ? NetworkUtils.maskString(server) : server);

               // The timeout setting is in seconds and applies only with SSH tunnelling on and a
               // positive value; otherwise 0 is passed.
               boolean hasTimeout = AppSettings.isSshTunnelEnabled() && AppSettings.getTimeout() > 0;
               if (!clientSocket.isClosed()) {
                  // In route mode "1" the outbound socket is passed to a Tun2SocksService instance
                  // to protect before connecting.
                  if (AppSettings.isSshTunnelEnabled() && AppSettings.getRouteMode().equals("1")) {
                     if (tunService == null) tunService = new Tun2SocksService();

                     if (tunnelConnection.protect(tunService)) {
                        AppLog.log(R.string.log_vpn_socket_protect);
                     }
                  }

                  tunnelConnection.connect(hasTimeout ? AppSettings.getTimeout() * 1000 : 0);
                  // The client may have gone away during a slow connect; then nothing is sent.
                  if (clientSocket.isClosed()) {
                     return false;
                  }

                  // Recorded so applyVpnRules exempts this remote address from redirection.
                  ServiceStateNotifier.addBypassAddress(tunnelConnection.getRemoteAddress());
                  if (!payloadData.isEmpty()) {
                     OutputStream remoteOut = tunnelConnection.getOutputStream();
                     String token;
                     String[] arr;
                     boolean end = false;

                     // [random] picks one whole alternative per connection. [repeat] cycles
                     // through them, so with "A[repeat]B" successive connections send A, B, then A
                     // again. Only one form is applied, and [random] wins when both appear.
                     if (payloadData.contains("[random]")) {
                        arr = payloadData.split(Pattern.quote("[random]"));
                        payloadData = arr[random.nextInt(arr.length)];
                     } else if (payloadData.contains("[repeat]")) {
                        arr = payloadData.split(Pattern.quote("[repeat]"));
                        if (repeatIndex > arr.length - 1) {
                           repeatIndex = 0;
                        }
                        payloadData = arr[repeatIndex];
                        repeatIndex++;
                     }

                     Pattern pattern;
                     Matcher matcher;
                     // Every [rotate=...] tag in one payload uses the same index, which then
                     // advances once per connection: "[rotate=a;b]" gives a, then b, then a. Lists
                     // of different lengths share the index, and a list shorter than it resets it
                     // to 0.
                     if (payloadData.contains("[rotate=")) {
                        pattern = Pattern.compile(".*?\\[rotate=(.*?)\\].*?");
                        matcher = pattern.matcher(payloadData);
                        while (matcher.find()) {
                           token = matcher.group(1);
                           arr = token.split(";");
                           if (rotateIndex + 1 > arr.length) {
                              rotateIndex = 0;
                           }
                           payloadData = payloadData.replace("[rotate=" + token + "]", arr[rotateIndex]);
                        }
                        rotateIndex++;
                     }
                     // Each [random=a;b;c] tag is replaced by one item chosen independently.
                     if (payloadData.contains("[random=")) {
                        pattern = Pattern.compile(".*?\\[random=(.*?)\\].*?");
                        matcher = pattern.matcher(payloadData);
                        while (matcher.find()) {
                           token = matcher.group(1);
                           arr = token.split(";");
                           payloadData = payloadData.replace("[random=" + token + "]", arr[random.nextInt(arr.length)]);
                        }
                     }

                     // Sends the payload in parts, split at [split] and [split_delay] tags
                     while (!end) {
                        // Returns "[split_delay=" for numbered delays, which the default branch
                        // below resolves.
                        token = this.matchTag(payloadData, "[split]", "[split_delay]", "[split_delay=");
                        if (clientSocket.isClosed()) {
                           return false;
                        }
                        if (token != null) {
                           int splitDelay = 0;

                           // [split] sends with no pause, [split_delay] waits one second, and
                           // "[split_delay=3]" waits 3000 ms. For the numbered form the token is
                           // rebuilt with its number, so the split below removes the whole tag.
                           switch (token) {
                              case "[split]":
                                 splitDelay = 0;
                                 break;
                              case "[split_delay]":
                                 splitDelay = 1000;
                                 break;
                              default:
                                 pattern = Pattern.compile(".*?" + Pattern.quote("[split_delay=") + "(.*?[0-9])\\].*?");
                                 matcher = pattern.matcher(payloadData);
                                 if (matcher.find()) {
                                    String splitDelayStr = matcher.group(1);
                                    splitDelay = Integer.valueOf(splitDelayStr) * 1000;
                                    token = "[split_delay=" + splitDelayStr + "]";
                                 }
                                 break;
                           }

                           // A limit of 2 keeps any later tags in the remainder for the next
                           // round.
                           String[] parts = payloadData.split(Pattern.quote(token), 2);
                           String logData = parts[0].replace("\r", "\\r").replace("\n", "\\n");

                           AppLog.log(R.string.log_send_payload, AppSettings.isPayloadHidden() ? NetworkUtils.maskString(logData) : logData);
                           remoteOut.write(parts[0].getBytes());
                           remoteOut.flush();
                           if (splitDelay > 0) {
                              AppLog.log(R.string.log_send_payload_delay, String.valueOf(splitDelay / 1000));
                              Thread.sleep(splitDelay);
                           }
                           payloadData = parts[1];
                        } else {
                           end = true;
                           String logData = payloadData.replace("\r", "\\r").replace("\n", "\\n");

                           AppLog.log(R.string.log_send_payload, AppSettings.isPayloadHidden() ? NetworkUtils.maskString(logData) : logData);
                           remoteOut.write(payloadData.getBytes());
                           remoteOut.flush();
                        }
                     }
                  }

                  if (tunnelConnection.enableDirectClient(AppSettings.isDirectClientEnabled())) {
                     AppLog.log(R.string.log_direct_client);
                  }
                  return !clientSocket.isClosed() && tunnelConnection.isConnected();
               }

               return false;
            } catch (Exception e) {
               String msg = e.getLocalizedMessage();
               // With server hiding on, the text before the first colon is dropped from the logged
               // message.
               AppLog.log(R.string.log_proxy_handler, AppSettings.isServerHidden() && msg.contains(":") ? msg.split(":", 2)[1] : msg);
            }

            return result;
         }

         /**
          * After a successful openTunnel, a RequestPump copies client bytes upstream while this
          * thread copies remote bytes to the client. The first chunk starting with "HTTP/" is
          * treated as the tunnel's handshake reply. Later chunks starting that way are logged and
          * dropped.
          */
         @Override
         public void run() {
            try {
               if (openTunnel()) {
                  this.clientSocket.setKeepAlive(true);
                  tunnelConnection.setSoTimeout(0);
                  tunnelConnection.setKeepAlive(true);
                  boolean logSocketData = AppSettings.isLogSocketData();
                  InputStream inFromRemote = tunnelConnection.getInputStream();
                  OutputStream outToClient = this.clientSocket.getOutputStream();
                  // Download buffer size from settings, or 32768 bytes when the setting is not
                  // positive.
                  byte[] dataBuffer = new byte[AppSettings.getDownloadBufferSize() > 0 ? AppSettings.getDownloadBufferSize() : 32768];
                  KPNTunnelUltimateService.ProxyListener.ProxyClientHandler.RequestPump requestPump = new KPNTunnelUltimateService.ProxyListener.ProxyClientHandler.RequestPump(this.clientSocket.getInputStream(), tunnelConnection.getOutputStream(), logSocketData);
                  requestPump.setDaemon(true);
                  requestPump.start();
                  boolean tunnelCreated = false;

                  int len;
                  // Each read is treated as one message; the HTTP check looks only at the start of
                  // a chunk.
                  while ((len = inFromRemote.read(dataBuffer)) != -1) {
                     String data = new String(dataBuffer, 0, len);
                     String[] statusTokens;
                     if (data.regionMatches(true, 0, "http/", 0, 5)) {
                        if (tunnelCreated) {
                           this.logTraffic(data, true);
                           // Bytes already buffered behind a dropped reply are skipped as well.
                           long n = inFromRemote.available();
                           if (n > 0L) {
                              inFromRemote.skip(n);
                              continue;
                           } else continue;
                        }

                        statusTokens = this.parseRequestLine(data);
                        // A reply that cannot be parsed ends the handshake phase and is forwarded
                        // unchanged below.
                        if (statusTokens == null) {
                           tunnelCreated = true;
                        } else {
                           String tunnelSuccessfulResponse = "HTTP/1.0 200 Connection Established\r\n\r\n";
                           if (statusTokens[1].equals("200")) {
                              outToClient.write(dataBuffer, 0, len);
                              outToClient.flush();
                              this.logTraffic(data, true);
                              tunnelCreated = true;
                              continue;
                           }

                           // Any other status is replaced by a successful tunnel response
                           this.logTraffic(data, true);
                           AppLog.log(R.string.log_replace_response, tunnelSuccessfulResponse.replace("\r\n", "\\r\\n"));
                           outToClient.write(tunnelSuccessfulResponse.getBytes());
                           outToClient.flush();
                           tunnelCreated = true;
                           continue;
                        }
                     }

                     outToClient.write(dataBuffer, 0, len);
                     outToClient.flush();
                     if (logSocketData) {
                        this.logTraffic(data, true);
                     }
                  }
               }
            } catch (Exception e) {
               AppLog.log(R.string.log_proxy_server, e.getLocalizedMessage());
            }

            // Runs after both normal and exception exits of the relay, so the sockets are closed
            // and the handler leaves the list.
            closeSockets();
            synchronized (KPNTunnelUltimateService.this.clientConnections) {
               KPNTunnelUltimateService.this.clientConnections.remove(this);
            }
            if (isAlive()) {
               interrupt();
            }
         }

         /**
          * Copies client bytes to the remote until the client's stream ends or fails, then closes
          * both streams it was given.
          */
         private class RequestPump extends Thread {
            private final InputStream input;
            private final OutputStream output;
            private final boolean logRequests;

            RequestPump(InputStream input, OutputStream output, boolean logRequests) {
               this.input = input;
               this.output = output;
               this.logRequests = logRequests;
            }

            @Override
            public void run() {
               try {
                  // Upload buffer size from settings, or 16384 bytes when the setting is not
                  // positive.
                  byte[] dataBuffer = new byte[AppSettings.getUploadBufferSize() > 0 ? AppSettings.getUploadBufferSize() : 16384];

                  int len;
                  while ((len = input.read(dataBuffer)) != -1) {
                     output.write(dataBuffer, 0, len);
                     output.flush();
                     if (logRequests) {
                        String data = new String(dataBuffer, 0, len);
                        logTraffic(data, false);
                     }
                  }
               } catch (Exception e) {
                  AppLog.log(R.string.log_proxy_thread, e.getMessage());
               } finally {
                  try {
                     this.input.close();
                  } catch (Exception ignored) {
                  }

                  try {
                     this.output.close();
                  } catch (Exception ignored) {
                  }

                  if (this.isAlive()) {
                     this.interrupt();
                  }
               }
            }
         }
      }
   }

   /**
    * Holds the TunnelSessions of one initialize() call. SOCKS worker threads read it to choose a
    * session per client, and load counts are changed under each session's own monitor.
    */
   private class SessionQueue {
      private final ArrayDeque<TunnelSession> sessions;

      SessionQueue() {
         sessions = new ArrayDeque<>();
      }

      /**
       * Each start posts a notification message and launches a connector thread, so this returns
       * before any session connects.
       */
      void startAll() {
         for (TunnelSession session : sessions) {
            if (session == null) continue;
            session.start();
         }
      }

      void add(TunnelSession session) {
         sessions.add(session);
      }

      /**
       * stop() works on its own threads, so sessions may still be disconnecting after the deque is
       * cleared.
       */
      void stopAll() {
         for (TunnelSession session : sessions) {
            if (session == null) continue;
            session.stop();
         }

         try {
            sessions.clear();
         } catch (Exception ignored) {
         }

      }

      /**
       * False for an empty queue, so the shared SOCKS server never starts without sessions;
       * otherwise every session must be ready.
       */
      boolean allReady() {
         if (!sessions.isEmpty()) {
            Iterator iterator = sessions.iterator();
            while (iterator.hasNext()) {
               TunnelSession session = (TunnelSession) iterator.next();
               if (session == null) {
                  return false;
               }

               if (!session.isReady()) {
                  return false;
               }
            }
            return true;
         } else {
            return false;
         }
      }

      boolean isEmpty() {
         return sessions.isEmpty();
      }

      /**
       * Chooses the lowest-load session and counts the new stream on it before returning, or
       * returns null when even the best one is not ready. An empty deque makes Collections.min
       * throw, which the SOCKS handler catches and retries after a second.
       */
      TunnelSession pickLeastLoaded() {
         TunnelSession session = this.min();
         if (session.isReady()) {
            synchronized (session) {
               // Capped so the count cannot wrap to a negative value.
               if (session.load < Integer.MAX_VALUE) session.load += 1;
            }
         } else {
            session = null;
         }
         return session;
      }

      // Ready sessions with the fewest open streams come first
      private TunnelSession min() {
         // With A ready at 2 streams, B ready at 0 and C not ready, the result is B; not-ready
         // sessions always sort after ready ones.
         return Collections.min(sessions, new Comparator<TunnelSession>() {
            public int compareSessions(TunnelSession a, TunnelSession b) {
               if (a.isReady() && b.isReady()) {
                  return Double.compare(a.load, b.load);
               } else if (!a.isReady()) {
                  return 1;
               } else {
                  return !b.isReady() ? -1 : 0;
               }
            }

            @Override
            public int compare(TunnelSession x, TunnelSession y) {
               return compareSessions(x, y);
            }
         });
      }
   }

   /**
    * One SSH connection for one profile. It connects on its own connector thread, then either
    * opens its own forwarder or marks itself ready for the shared SOCKS server. When
    * auto-reconnect is on, connectionLost reconnects it. lock serializes that reconnect step with
    * stop(), so once stopped is set that block never starts a new connector.
    */
   private class TunnelSession {
      private final Object lock = new Object();
      private final SshProfile profile;
      private boolean connected = false;
      private boolean reconnectEnabled = false;
      private boolean stopped = false;
      /**
       * Open SOCKS streams on this session: pickLeastLoaded raises it, and it is lowered when a
       * stream or its setup ends, always under the session's monitor in the SOCKS code.
       */
      private int load = 0;
      /**
       * Set only on the multi-profile path and cleared on connection loss; pickLeastLoaded skips
       * sessions where it is false.
       */
      private boolean ready = false;
      private Connection sshClient;
      private DynamicPortForwarder socksForwarder;
      private SshPinger pinger;
      private Thread retryThread;
      private final ConnectionMonitor connectionListener = new ConnectionMonitor() {
         @Override
         public void connectionLost(Throwable cause) {
            // Cleared first so the SOCKS server stops choosing this session at once.
            ready = false;
            String reason = cause.getLocalizedMessage();
            // Masks the host and port inside the error text when the profile asks for that.
            if (profile.isHostHidden()) {
               String profileHost = profile.getHost();
               String profilePort = String.valueOf(profile.getPort());
               reason = reason
                       .replace(profileHost, NetworkUtils.maskString(profileHost))
                       .replace(profilePort, NetworkUtils.maskString(profilePort));
            }

            AppLog.log(R.string.log_ssh_tunnel, profile.getName(), reason);

            try {
               // Waits a second before notifying and reconnecting; an interrupt here skips both.
               Thread.sleep(1000L);
               synchronized (lock) {
                  if (!stopped) {
                     Message msg = notificationHandler.obtainMessage(MSG_SSH_LOST, profile);
                     notificationHandler.sendMessage(msg);
                  }

                  if (reconnectEnabled && !stopped) {
                     Message msg = notificationHandler.obtainMessage(MSG_SSH_RECONNECT, profile);
                     notificationHandler.sendMessage(msg);
                     AppLog.log(R.string.log_ssh_reconnecting, profile.getName());
                     // disconnect() clears reconnectEnabled, and the new connector thread reads it
                     // from settings again before connecting.
                     disconnect();
                     startConnectorThread();
                  }
               }
            } catch (Exception ignored) {
            }
         }
      };

      TunnelSession(SshProfile profile) {
         this.profile = profile;
      }

      private void start() {
         Message msg = notificationHandler.obtainMessage(MSG_SSH_CONNECTING, profile);
         notificationHandler.sendMessage(msg);
         AppLog.log(R.string.log_ssh_start, profile.getName());
         startConnectorThread();
      }

      /**
       * Replaces any earlier connector. The old thread is only interrupted, which ends it if it is
       * sleeping in the network wait.
       */
      private void startConnectorThread() {
         if (retryThread != null) {
            retryThread.interrupt();
            retryThread = null;
         }

         retryThread = new Thread() {
            @Override
            public void run() {
               try {
                  if (!stopped) {
                     AppLog.log(R.string.log_ssh_waiting_netowrk, profile.getName());

                     // Polls once a second until the device reports a network, with no upper
                     // limit.
                     while (!NetworkUtils.isNetworkConnected(KPNTunnelUltimateService.this)) {
                        Thread.sleep(1000L);
                     }

                     reconnectEnabled = AppSettings.isAutoReconnectEnabled();
                     // Records whether the transport came up; disconnect() closes the client only
                     // when this is true.
                     connected = connectSsh();
                     if (connected) {
                        if (authenticate()) {
                           // A single profile forwards directly, several share the load-balancing SOCKS server
                           if (profiles.size() == 1) {
                              startSocksForwarder();
                           } else {
                              load = 0;
                              ready = true;
                              AppLog.log(R.string.log_ssh_registered_load_balancer, profile.getName());
                              // The handler starts the shared server only after every session has
                              // reported ready.
                              socksStartHandler.sendEmptyMessage(0);
                           }

                           // Removes this profile's notification once it has authenticated.
                           Message msg = notificationHandler.obtainMessage(MSG_CANCEL_NOTIFICATION, profile);
                           notificationHandler.sendMessage(msg);
                           // A pinger is made once per connection and only when a ping host is
                           // set; disconnect() clears it, so a reconnect makes a new one.
                           if (pinger == null) {
                              if (!AppSettings.getPingHost().isEmpty()) {
                                 pinger = new SshPinger(profile, sshClient);
                                 pinger.start();
                              }
                           }
                        }
                     }
                  }
               } catch (Exception ignored) {
               }

            }
         };
         retryThread.start();
      }

      /**
       * In single-profile mode the SSH library's dynamic forwarder listens on the SOCKS port.
       * Routing starts here unless TUN is already running or rules are already applied. Route
       * modes other than "1" and "2" start nothing.
       */
      private void startSocksForwarder() {
         try {
            socksForwarder = sshClient.createDynamicPortForwarder(AppSettings.getSocksPort());
            AppLog.log(R.string.log_ssh_socks_started, AppSettings.getSocksPort());
            if (!Tun2SocksService.isRunning() && !vpnRulesApplied) {
               switch (AppSettings.getRouteMode()) {
                  case "1":
                     actionHandler.sendEmptyMessage(MSG_START_TUN);
                     break;
                  case "2":
                     actionHandler.sendEmptyMessage(MSG_START_IPTABLES);
                     break;
               }
            }
         } catch (Exception e) {
            AppLog.log(R.string.log_ssh_dynamic_exception, e.getLocalizedMessage());
         }

      }

      private boolean connectSsh() {
         boolean result = false;
         try {
            int connectTimeout = AppSettings.getTimeout() * 1000;
            sshClient = new Connection(profile.getHost(), profile.getPort());
            sshClient.setProxyData(new HTTPProxyData("127.0.0.1", AppSettings.getLocalPort()));
            sshClient.addConnectionMonitor(connectionListener);

            // A compression failure is logged, and the connection goes ahead without compression.
            if (AppSettings.isCompressionEnabled()) {
               try {
                  sshClient.setCompression(true);
                  AppLog.log(R.string.log_ssh_compression, profile.getName());
               } catch (Exception e) {
                  AppLog.log(R.string.log_ssh_compression_unsupport, profile.getName(), e.getLocalizedMessage());
               }
            }

            ConnectionInfo connectionInfo = sshClient.connect(null, connectTimeout, connectTimeout);
            String server = profile.getHost() + ":" + profile.getPort();
            server = profile.isHostHidden() ? NetworkUtils.maskString(server) : server;
            // Logs the host key algorithm, the key's hex fingerprint and the key exchange
            // algorithm.
            AppLog.log(
                    R.string.log_ssh_serverhostkey,
                    profile.getName(),
                    server,
                    connectionInfo.serverHostKeyAlgorithm,
                    KnownHosts.createHexFingerprint(connectionInfo.serverHostKeyAlgorithm, connectionInfo.serverHostKey),
                    connectionInfo.keyExchangeAlgorithm
            );
            result = true;
         } catch (Exception e) {
            String error = e.getLocalizedMessage();
            if (profile.isHostHidden()) {
               String profileHost = profile.getHost();
               String profilePort = String.valueOf(profile.getPort());
               error = error
                       .replace(profileHost, NetworkUtils.maskString(profileHost))
                       .replace(profilePort, NetworkUtils.maskString(profilePort));
            }

            AppLog.log(R.string.log_ssh_tunnel, profile.getName(), error);
         }

         return result;
      }

      /**
       * Makes at most two rounds. Each round tries none, then public key when the profile uses a
       * key and the server offers it, then password, then keyboard-interactive, and stops at the
       * first success. isAuthenticationComplete decides the result afterwards; a failure is logged
       * and returns false.
       */
      private boolean authenticate() {
         boolean result = false;
         try {
            int tries = 0;
            while (!sshClient.isAuthenticationComplete() && tries < 2) {
               if (sshClient.authenticateWithNone(profile.getUsername())) {
                  AppLog.log(R.string.log_ssh_none_authenticate);
                  break;
               }

               if (profile.isPrivateKeyAuth()) {
                  if (!profile.getPrivateKey().isEmpty() && sshClient.isAuthMethodAvailable(profile.getUsername(), "publickey")) {
                     // An empty password means the key has no passphrase, and null is passed.
                     if (sshClient.authenticateWithPublicKey(profile.getUsername(), profile.getPrivateKey().toCharArray(),
                             profile.getPassword().equals("") ? null : profile.getPassword())) {
                        AppLog.log(R.string.log_ssh_publickey_authenticate, profile.getName());
                        break;
                     }
                  }
               }

               if (sshClient.isAuthMethodAvailable(profile.getUsername(), "password")) {
                  if (sshClient.authenticateWithPassword(profile.getUsername(), profile.getPassword())) {
                     AppLog.log(R.string.log_ssh_password_authenticate, profile.getName());
                     break;
                  }
               }

               if (sshClient.isAuthMethodAvailable(profile.getUsername(), "keyboard-interactive")) {
                  if (sshClient.authenticateWithKeyboardInteractive(profile.getUsername(), new InteractiveCallback() {
                     @Override
                     public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
                        // Only prompts whose text contains "password" get an answer; other entries
                        // stay null.
                        String[] responses = new String[numPrompts];
                        for (int i = 0; i < numPrompts; i++) {
                           if (prompt[i].toLowerCase().contains("password")) {
                              responses[i] = profile.getPassword();
                           }
                        }
                        return responses;
                     }
                  })) {
                     AppLog.log(R.string.log_ssh_keyboard_authenticate, profile.getName());
                     break;
                  }
               }
               tries++;
            }

            if (sshClient.isAuthenticationComplete()) {
               result = true;
            } else {
               throw new Exception(getString(R.string.log_ssh_invalid_authenticate_method, profile.getName()));
            }
         } catch (Exception e) {
            String error = e.getLocalizedMessage();
            if (profile.isHostHidden()) {
               String profileHost = profile.getHost();
               String profilePort = String.valueOf(profile.getPort());
               error = error
                       .replace(profileHost, NetworkUtils.maskString(profileHost))
                       .replace(profilePort, NetworkUtils.maskString(profilePort));
            }

            AppLog.log(R.string.log_ssh_tunnel, profile.getName(), error);
         }

         return result;
      }

      /**
       * Clears reconnectEnabled, then stops the pinger, closes the forwarder and, if the transport
       * was up, closes the SSH client. ready is left unchanged here.
       */
      private void disconnect() {
         reconnectEnabled = false;
         if (pinger != null) {
            pinger.shutdown();
            pinger = null;
         }

         if (socksForwarder != null) {
            try {
               socksForwarder.close();
            } catch (Exception ignored) {
            }

            socksForwarder = null;
         }

         if (connected) {
            connected = false;

            try {
               sshClient.close();
            } catch (Exception ignored) {
            }

            sshClient = null;
         }

      }

      boolean isReady() {
         return ready;
      }

      /**
       * Returns at once; the stop runs on a new thread under lock. It sets stopped, so
       * connectionLost neither notifies nor reconnects, then interrupts any connector and
       * disconnects.
       */
      synchronized void stop() {
         (new Thread() {
            @Override
            public void run() {
               synchronized (lock) {
                  stopped = true;
                  if (retryThread != null) {
                     retryThread.interrupt();
                     retryThread = null;
                  }

                  AppLog.log(R.string.log_ssh_stop, profile.getName());
                  disconnect();
               }

            }
         }).start();
      }
   }

   /**
    * Shared SOCKS5 endpoint used when several profiles are enabled. Binding the SOCKS port starts
    * routing, and each accepted client goes to a cached pool where SocksClientHandler picks a
    * session for it.
    */
   private class DynamicSocksServer extends Thread {
      private ServerSocket listenSocket;
      private ExecutorService workers;
      private Socket acceptedSocket;
      private boolean running = true;

      /**
       * Closing the listening socket makes a blocked accept throw, which ends run(); shutdownNow
       * interrupts the workers. Only the most recently accepted socket is closed here.
       */
      public synchronized void shutdown() {
         running = false;

         try {
            acceptedSocket.close();
         } catch (Exception ignored) {
         }

         try {
            workers.shutdownNow();
         } catch (Exception ignored) {
         }

         try {
            listenSocket.close();
         } catch (Exception ignored) {
         }

      }

      @Override
      public void run() {
         try {
            listenSocket = new ServerSocket(AppSettings.getSocksPort());
            AppLog.log(R.string.log_ssh_socks_started, listenSocket.getLocalPort());

            // Routing starts as soon as the port is bound, before any client is accepted.
            switch (AppSettings.getRouteMode()) {
               case "1":
                  actionHandler.sendEmptyMessage(MSG_START_TUN);
                  break;
               case "2":
                  actionHandler.sendEmptyMessage(MSG_START_IPTABLES);
                  break;
            }

            workers = Executors.newCachedThreadPool();
            while (running) {
               acceptedSocket = listenSocket.accept();
               workers.execute(new SocksClientHandler(acceptedSocket));
            }
         } catch (Exception e) {
            AppLog.log(R.string.log_ssh_dynamic_exception, e.getLocalizedMessage());
         }

         interrupt();
      }

      /**
       * Run by the pool as a Runnable, not started as its own thread.
       */
      private class SocksClientHandler extends Thread {

         private final Socket clientSocket;
         private InputStream clientIn;
         private OutputStream clientOut;

         SocksClientHandler(Socket acceptedSocket) {
            this.clientSocket = acceptedSocket;
         }

         /**
          * Opens a forwarded channel on the chosen session to the requested host name, or the IP
          * when no name was sent. If that fails, GENERAL_FAILURE is replied; otherwise SUCCESS is
          * sent and one forwarder starts in each direction. Only the client-to-SSH forwarder gets
          * the session and the peer, so it alone releases the channel, socket and load once both
          * directions end.
          */
         private void connectThroughTunnel(TunnelSession session, Socks5Server socksRequest) throws Exception {
            String hostToConnect = socksRequest.getHostName();
            String remoteHost = hostToConnect == null ? socksRequest.getAddress().getHostAddress() : hostToConnect;
            LocalStreamForwarder channel;
            try {
               channel = session.sshClient.createLocalStreamForwarder(remoteHost, socksRequest.getPort());
            } catch (Exception exception) {
               try {
                  socksRequest.sendReply(Socks5Server.ResponseCode.GENERAL_FAILURE);
               } catch (Exception ignored) {
               }
               throw new Exception("Socks5: General Failure");
            }
            socksRequest.sendReply(Socks5Server.ResponseCode.SUCCESS);
            try {
               StreamForwarder fromSocksToSsh;
               StreamForwarder fromSshToSocks = new StreamForwarder(channel, null, null, clientSocket, channel.getInputStream(), clientOut);
               fromSocksToSsh = new StreamForwarder(channel, session, fromSshToSocks, clientSocket, clientSocket.getInputStream(), channel.getOutputStream());
               fromSshToSocks.start();
               fromSocksToSsh.start();
               return;
            } catch (Exception exception) {
               try {
                  channel.close();
               } catch (Exception ignored) {
               }
               throw new Exception("Socks5: Weird error during creation of StreamForwarder");
            }
         }

         /**
          * Picks a session, waiting a second at a time while none is ready, then completes the
          * SOCKS5 handshake and serves only CONNECT. abort decides whether the client socket is
          * closed here. It stays open when the forwarders took it over, when it is already closed,
          * or when the server has stopped.
          */
         @Override
         public void run() {
            boolean abort = true;
            while (true) {
               if (!running) {
                  abort = false;
                  break;
               }
               // No sessions at all ends the attempt, and the client socket is closed below.
               if (sessionQueue.isEmpty()) break;
               try {
                  if (clientSocket.isClosed()) {
                     abort = false;
                     break;
                  }
               } catch (Exception ignored) {
                  break;
               }
               TunnelSession session;
               try {
                  // pickLeastLoaded has already added one to the session's load; the catch below
                  // removes it again on any failure.
                  session = sessionQueue.pickLeastLoaded();
                  if (session == null) {
                     Thread.sleep(1000L);
                     continue;
                  }
               } catch (Exception ignored) {
                  try {
                     Thread.sleep(1000L);
                     continue;
                  } catch (Exception ignored2) {
                     break;
                  }
               }

               try {
                  clientIn = clientSocket.getInputStream();
                  clientOut = clientSocket.getOutputStream();
                  Socks5Server socksRequest = new Socks5Server(clientIn, clientOut);
                  try {
                     if (!socksRequest.acceptAuthentication() || !socksRequest.readRequest()) {
                        AppLog.log("Socks5: Could not start SOCKS session");
                        throw new Exception("Socks5: Could not start SOCKS session");
                     }
                  } catch (Exception e) {
                     socksRequest.sendReply(Socks5Server.ResponseCode.GENERAL_FAILURE);
                     throw new Exception("Socks5: General Failure");
                  }
                  Socks5Server.Command command = socksRequest.getCommand();
                  if (command == Socks5Server.Command.CONNECT) {
                     connectThroughTunnel(session, socksRequest);
                  } else {
                     socksRequest.sendReply(Socks5Server.ResponseCode.COMMAND_NOT_SUPPORTED);
                     throw new Exception("Socks5: Command not supported");
                  }
                  abort = false;
                  break;
               } catch (Exception ignore) {
                  // Undoes the count added by pickLeastLoaded, never going below 0.
                  synchronized (session) {
                     if (session.load > 0) --session.load;
                  }
               }
               break;
            }

            if (abort) {
               try {
                  clientSocket.close();
               } catch (Exception ignored) {
               }
            }
         }

         /**
          * Copies one direction of a SOCKS stream in 8192-byte reads until end of stream or an
          * error; an error also closes the channel.
          */
         private class StreamForwarder
                 extends Thread {

            private final LocalStreamForwarder channel;
            private final InputStream input;
            private final OutputStream output;
            private final StreamForwarder peer;
            private final Socket socket;
            private final TunnelSession session;

            StreamForwarder(LocalStreamForwarder channel, TunnelSession session, StreamForwarder peer, Socket socket, InputStream input, OutputStream output) {
               this.channel = channel;
               this.session = session;
               this.peer = peer;
               this.socket = socket;
               this.input = input;
               this.output = output;
            }

            @Override
            public void run() {
               try {
                  byte[] buffer = new byte[8192];
                  int length;
                  // A read of zero bytes also ends the copy.
                  while ((length = input.read(buffer)) > 0) {
                     output.write(buffer, 0, length);
                     output.flush();
                  }
               } catch (Exception ex) {
                  try {
                     channel.close();
                  } catch (Exception ignored) {
                  }
               } finally {
                  try {
                     output.close();
                  } catch (Exception ignored) {
                  }
                  try {
                     input.close();
                  } catch (Exception ignored) {
                  }
                  // Only the forwarder that has a peer releases the channel, the socket and the session load
                  if (peer != null) {
                     // Waits for the other direction to finish first, so the channel and socket
                     // are closed only after both copies have stopped.
                     while (peer.isAlive()) {
                        try {
                           peer.join();
                        } catch (Exception ignored) {
                        }
                     }
                     try {
                        channel.close();
                     } catch (Exception ignored) {
                     }
                     try {
                        if (socket != null) {
                           socket.close();
                        }
                     } catch (Exception ignored) {
                     }
                     // Releases the stream counted by pickLeastLoaded, so the load matches the
                     // streams still open.
                     synchronized (session) {
                        if (session.load > 0) --session.load;
                     }
                  }
               }
               if (this.isAlive()) {
                  this.interrupt();
               }
            }
         }
      }
   }
}
