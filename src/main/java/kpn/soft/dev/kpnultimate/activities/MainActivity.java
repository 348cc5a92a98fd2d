/*
 * Hosts the main tabbed screen, starts and stops the tunnel services, and copies helper
 * executables from the app's assets into its private files directory. onCreate builds four tabs,
 * then on Android 6.0 and later asks for storage read permission, and onRequestPermissionsResult
 * runs LibraryInstaller once it is granted; older versions run the installer directly.
 * toggleService(true) first stops any running service through toggleService(false) and then sends
 * a start intent. The back key opens a dialog whose exit button stops the services and kills the
 * process once both report stopped.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.fragments.AboutFragment;
import kpn.soft.dev.kpnultimate.fragments.InjectorSettingsFragment;
import kpn.soft.dev.kpnultimate.fragments.LogFragment;
import kpn.soft.dev.kpnultimate.fragments.MainFragment;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppPaths;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.system.ShellCommand;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.cores.ServiceStateNotifier;
import kpn.soft.dev.kpnultimate.cores.Tun2SocksService;
import kpn.soft.dev.kpnultimate.views.SlidingTabLayout;
import kpn.soft.dev.kpnultimate.views.TabPagerAdapter;
import kpn.soft.dev.kpnultimate.views.v4n.view.ViewPager;

public class MainActivity extends BaseActivity {
    @TargetApi(21)
    private void hideActionBarShadow() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setElevation(0f);
    }

    /**
     * Runtime permission checks exist only from API 23; when access is already granted the
     * installer runs at once, otherwise the answer arrives later in onRequestPermissionsResult.
     */
    @TargetApi(23)
    private void checkStoragePermission() {
        // Check whether we have access to external storage
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 23621);
        else
            this.runOnUiThread(new LibraryInstaller());
    }

    /**
     * With start true, any running service is first stopped through the false branch, then
     * KPNTunnelUltimateService is started with the START_SERVICE action; with false,
     * Tun2SocksService is stopped through ServiceStateNotifier and KPNTunnelUltimateService
     * through stopService, each only if its isRunning reports true.
     */
    public void toggleService(boolean start) {
        if (start) {
            // Check for current service
            if (KPNTunnelUltimateService.isRunning() || Tun2SocksService.isRunning()) {
                // Display info
                Toast.makeText(this, R.string.toast_msg_current_service_alive, Toast.LENGTH_SHORT).show();
                // Stop other services
                toggleService(false);
            }
            // Start a new service
            Intent startIntent = new Intent(this, KPNTunnelUltimateService.class);
            // The action string is the only data this start intent carries besides the target
            // class.
            startIntent.setAction("kpn.soft.dev.kpnultimate.START_SERVICE");
            startService(startIntent);
        } else {
            // Stop services
            if (Tun2SocksService.isRunning())
                ServiceStateNotifier.stopTun2Socks();
            if (KPNTunnelUltimateService.isRunning())
                stopService(new Intent(this, KPNTunnelUltimateService.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NetworkUtils.isLollipopOrLater)
            hideActionBarShadow();
        // Set view
        setContentView(R.layout.main_activity);
        // Fill in tabs
        ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
        // Tabs appear in the order they are added: main, log, settings, about.
        TabPagerAdapter adapter = new TabPagerAdapter(this.getFragmentManager(), this);
        adapter.addTab(R.string.fragment_main, MainFragment.class);
        adapter.addTab(R.string.fragment_log, LogFragment.class);
        adapter.addTab(R.string.fragment_settings, InjectorSettingsFragment.class);
        adapter.addTab(R.string.fragment_about, AboutFragment.class);
        pager.setAdapter(adapter);
        // Attach tab handler
        SlidingTabLayout tabs = (SlidingTabLayout) this.findViewById(R.id.sliding_tabs);
        // setViewPager runs after setAdapter, so the strip is bound to a pager that already holds
        // all four tabs.
        tabs.setViewPager(pager);
        // Install libraries
        if (NetworkUtils.isMarshmallowOrLater)
            checkStoragePermission();
        else
            this.runOnUiThread(new LibraryInstaller());
    }

    // Capture back button on tray
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted to offer minimize, cancel or exit instead of closing the activity;
        // returning false after showing the dialog means super.onKeyDown never sees this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_msg_exit_title);
            builder.setMessage(R.string.dialog_msg_exit);
            builder.setPositiveButton(R.string.dialog_button_minimize, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // moveTaskToBack(true) only sends the whole task to the background, so the
                    // activity and any running service stay alive.
                    MainActivity.this.moveTaskToBack(true);
                }
            });
            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setNeutralButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stop all service
                    MainActivity.this.toggleService(false);
                    // Add extra thread for shutting down
                    new Thread() {
                        @Override
                        public void run() {
                            // Check all service stop
                            try {
                                // Polls once per second until both services report stopped; an
                                // exception such as an interrupt ends the wait early, and the
                                // process is killed either way.
                                while (Tun2SocksService.isRunning() || KPNTunnelUltimateService.isRunning())
                                    Thread.sleep(1000L);
                            } catch (Exception ignored) {
                            }
                            Process.killProcess(Process.myPid());
                        }
                    }.start();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without storage access the binaries are not installed, so the activity finishes with
        // RESULT_CANCELED. An interrupted request comes back with no results.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.runOnUiThread(new LibraryInstaller());
        else {
            Toast.makeText(this, R.string.toast_exception_access_storage_denied, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Posted through runOnUiThread, so the copies and the chmod shell call run on the UI thread,
     * which also lets run show Toasts directly. It does nothing when every name in
     * AppPaths.binaries already exists in the files directory.
     */
    private class LibraryInstaller implements Runnable {
        /**
         * The app's private files directory; binaries are both checked for and written here.
         */
        private String sharedBinaryPath = MainActivity.this.getFilesDir().getAbsolutePath();

        private void copyAsset(AssetManager assetManager, String filename) throws IOException {
            // The asset is read under its own name from bin, while the output name drops ".pie",
            // e.g. bin/a.pie is written as files/a.
            InputStream in = assetManager.open("bin/" + filename);
            // Get generic filename
            if (filename.endsWith(".pie"))
                filename = filename.replace(".pie", "");
            // try-with-resources closes both the asset stream and the output file even if a read
            // or write throws; the copy overwrites any file of that name, in 1024-byte chunks.
            try (in; OutputStream out = new FileOutputStream(sharedBinaryPath + "/" + filename)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                out.flush();
            }
        }

        /**
         * Returns true as soon as one expected binary is missing; an empty AppPaths.binaries
         * yields false, so run would skip installation.
         */
        private boolean hasMissingLibs() {
            boolean hasMissingLibs = false;
            for (String bin : AppPaths.binaries) {
                if (!new File(sharedBinaryPath + "/" + bin).exists()) {
                    hasMissingLibs = true;
                    break;
                }
            }
            return hasMissingLibs;
        }

        @Override
        public void run() {
            // Check files
            if (!hasMissingLibs())
                return;
            // Try to copy asset file executable
            try {
                // On Lollipop and later only .pie and .sh assets are copied; earlier versions copy
                // every asset not ending in .pie. Since ".pie" is stripped, both variants of a
                // binary land at the same path.
                for (String filename : MainActivity.this.getAssets().list("bin")) {
                    // Check android API level >= 5.0 ; using PIE
                    if (NetworkUtils.isLollipopOrLater) {
                        // Use only PIE binaries
                        if (filename.endsWith(".pie") || filename.endsWith(".sh"))
                            copyAsset(MainActivity.this.getAssets(), filename);
                    } else {
                        // Ignore PIE binaries
                        if (!filename.endsWith(".pie"))
                            copyAsset(MainActivity.this.getAssets(), filename);
                    }
                }
                // Chmod folder: 771, binaries: 700
                ShellCommand command = new ShellCommand();
                Vector<String> commands = new Vector<>();
                // The directory gets 771 while each binary gets 700; only names in
                // AppPaths.binaries are chmodded, so other copied assets keep their default mode.
                commands.add("chmod 771 " + sharedBinaryPath);
                for (String bin : AppPaths.binaries)
                    commands.add("chmod 700 " + sharedBinaryPath + "/" + bin);
                command.runAsShell(commands.toArray());
                if (command.isSuccess()) {
                    // Display information
                    Toast.makeText(MainActivity.this, R.string.toast_msg_install_libs, Toast.LENGTH_SHORT).show();
                } else {
                    // A failed chmod becomes an exception carrying the shell's error output, so it
                    // is reported through the same Toast and log path as a copy error.
                    throw new Exception(MainActivity.this.getString(R.string.toast_msg_install_libs_failed, command.getErrorOutput()));
                }
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.log_exception, ex.toString()), Toast.LENGTH_SHORT).show();
                AppLog.log(R.string.log_exception, ex.toString());
            }
        }
    }
}
