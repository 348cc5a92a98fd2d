/*
 * Handles a view intent for a config file. Once storage permission is in place it asks the user to
 * confirm, then imports the file with ConfigImporter. The activity has no layout of its own. The
 * dialog's buttons, keys and cancel each finish it, and import is refused while either tunnel
 * service is running. Without a view action it finishes at once.
 */
package kpn.soft.dev.kpnultimate.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.cores.Tun2SocksService;
import kpn.soft.dev.kpnultimate.system.ConfigImporter;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;

public class ImportHelperAcivity extends Activity {

	private void handleViewIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();

		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			// The file path comes from the intent's data URI; it is shown in the dialog and handed
			// to the importer.
			final String path = intent.getData().getPath();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_import);
			builder.setMessage(getString(R.string.dialog_msg_import_confirm, path));
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Importing is refused while either service runs; a toast explains and the
					// activity closes.
					if (!KPNTunnelUltimateService.isRunning() && !Tun2SocksService.isRunning()) {
						ConfigImporter importer = new ConfigImporter(ImportHelperAcivity.this, path);
						importer.setFinishOnError(true);
						importer.start();
					} else {
						Toast.makeText(ImportHelperAcivity.this,
								R.string.toast_msg_service_is_running,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
			builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			// Any key sent to the dialog, back included, closes the activity and is consumed, so
			// the dialog cannot stay open over a finished flow.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					finish();
					return true;
				}
			});
			// Cancelling by touching outside the dialog, or through the cancel button's
			// dialog.cancel(), also ends here.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			finish();
		}
	}

	@TargetApi(23)
	private void checkStoragePermission() {
		if (this.checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult, which does not check this request
			// code and reads only the first result.
			this.requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, 23621);
		} else {
			handleViewIntent();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// an interrupted request comes back with no results
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			handleViewIntent();
		} else {
			Toast.makeText(this, R.string.toast_exception_access_storage_denied, Toast.LENGTH_SHORT).show();
			// Reports cancellation to a caller that started this activity for a result.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runtime permission checks exist only from API 23; earlier versions go straight to the
		// intent. Once per activity, so a return to it shows no second dialog.
		if (NetworkUtils.isMarshmallowOrLater) { checkStoragePermission(); }
		else { handleViewIntent(); }
	}

}
