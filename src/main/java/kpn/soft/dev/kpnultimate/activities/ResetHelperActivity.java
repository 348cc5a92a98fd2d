/*
 * Shows a reset dialog over an otherwise empty activity and clears stored preferences by group.
 * The positive button removes every key starting with INJECTOR_ plus LOCK_MSG, the negative button
 * removes every SSH_ key, and the neutral button clears all keys. Each choice commits, shows a
 * Toast and finishes; a key press on the dialog or a cancel also finishes the activity, so it does
 * not stay open once the dialog is gone.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Map;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;

public class ResetHelperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_reset);
        builder.setMessage(R.string.dialog_reset_msg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dialog_button_injector, new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = AppSettings.getPreferences();
                SharedPreferences.Editor editor = settings.edit();
                // Removals are queued on the editor rather than on the map returned by getAll, and
                // take effect only at commit.
                for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                    String key = entry.getKey();
                    if (key.startsWith("INJECTOR_") || key.equals("LOCK_MSG")) {
                        editor.remove(key);
                    }
                }
                // commit writes synchronously before the Toast and finish, which is why the
                // ApplySharedPref lint warning is suppressed.
                editor.commit();
                Toast.makeText(ResetHelperActivity.this, R.string.toast_msg_reset_injector, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_ssh, new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = AppSettings.getPreferences();
                SharedPreferences.Editor editor = settings.edit();
                for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                    String key = entry.getKey();
                    if (key.startsWith("SSH_")) {
                        editor.remove(key);
                    }
                }
                editor.commit();
                Toast.makeText(ResetHelperActivity.this, R.string.toast_msg_reset_ssh, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        builder.setNeutralButton(R.string.dialog_button_reset_all, new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = AppSettings.getPreferences();
                // clear drops every key in these preferences, including ones outside the
                // INJECTOR_, LOCK_MSG and SSH_ groups.
                settings.edit().clear().commit();
                Toast.makeText(ResetHelperActivity.this, R.string.toast_msg_reset_all, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key event reaching the dialog, not only back, finishes the activity, and
                // returning true stops the dialog's own key handling.
                finish();
                return true;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel comes from a touch outside or back, which setCancelable(true) allows;
                // finishing here keeps the empty activity from remaining.
                finish();
            }
        });
        builder.create().show();
    }
}
