/*
 * Lets the user send one HTTP request, either directly or through an HTTP proxy, and logs the
 * response headers. Each edit in the two text fields is saved to AppSettings at once. The click
 * check and the request read those saved values, not the fields. A valid click hands a
 * HostCheckTask to NetworkTask. Its callbacks run the request, disconnect on cancel and write the
 * collected headers to the log fragment, which the options menu can clear or copy.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.fragments.SimpleLogFragment;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkTask;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;

public class HostCheckerActivity extends BaseActivity
		implements TextWatcher, View.OnClickListener {

	private EditText urlInput;
	private EditText remoteInput;

	private SimpleLogFragment logFragment;

	/**
	 * Both ids are final with constant initializers, which makes them compile-time constants, so
	 * they can serve as case labels in onOptionsItemSelected.
	 */
	private final int menuClearId = 1;
	private final int menuCopyId = 2;

	@TargetApi(21)

	private void flattenActionBar(ActionBar bar) {
		bar.setElevation(0.0f);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// One watcher serves both fields, so the Editable is compared by identity to tell which
		// one changed. Each edit is stored at once so the next check and request use it.
		if (s == urlInput.getEditableText()) { AppSettings.setHostCheckerUrl(s.toString()); }
		else if (s == remoteInput.getEditableText()) { AppSettings.setHostCheckerRemote(s.toString()); }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		String url = AppSettings.getHostCheckerUrl();
		String remote = AppSettings.getHostCheckerRemote();

		// the url form is "<METHOD> <url>", the remote is "<host>:<port>"
		if (url.isEmpty() || !url.contains(" ")) {
			Toast.makeText(this, R.string.toast_exception_hostchecker_invalid_url, Toast.LENGTH_SHORT).show();
		} else if (!remote.isEmpty() && !remote.contains(":")) {
			Toast.makeText(this, R.string.toast_exception_hostchecker_invalid_remote, Toast.LENGTH_SHORT).show();
		} else {
			NetworkTask checkHostTask = new NetworkTask(this, new HostCheckTask());
			checkHostTask.setCancelable(true);
			checkHostTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (NetworkUtils.isLollipopOrLater) flattenActionBar(actionBar);
		}

		setContentView(R.layout.host_checker);

		urlInput = (EditText) findViewById(R.id.host_checker_urlform);
		remoteInput = (EditText) findViewById(R.id.host_checker_remote);
		Button checkButton = (Button) findViewById(R.id.host_checker_check);

		logFragment = (SimpleLogFragment) getFragmentManager()
				.findFragmentById(R.id.log_window_host_checker);

		// Saved values are loaded before the watchers are attached, so filling the fields does not
		// write them straight back to the settings.
		urlInput.setText(AppSettings.getHostCheckerUrl());
		remoteInput.setText(AppSettings.getHostCheckerRemote());

		checkButton.setOnClickListener(this);

		urlInput.addTextChangedListener(this);
		remoteInput.addTextChangedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, menuClearId, 0, R.string.menu_clear)
				.setIcon(R.drawable.ic_clear)
				.setAlphabeticShortcut('a')
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, menuCopyId, 1, R.string.menu_copy)
				.setIcon(R.drawable.ic_copy)
				.setAlphabeticShortcut('b')
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		switch (item.getItemId()) {
		case menuClearId:
			logFragment.clearLog();
			break;
		case menuCopyId:
			logFragment.copyLog();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	private class HostCheckTask implements NetworkTask.TaskCallback {

		/**
		 * Kept as a field so onCancelled can disconnect the same connection the request opened.
		 */
		private HttpURLConnection httpConn;
		private String output = "";

		@Override
		public void doInBackground() {
			try {
				String[] urlSplit = AppSettings.getHostCheckerUrl().split(" ");
				URL url = new URL(urlSplit[1]);

				String remote = AppSettings.getHostCheckerRemote();
				if (remote.isEmpty()) {
					logFragment.appendLog(getString(R.string.log_hostchecker_requesting, "..."));
					httpConn = (HttpURLConnection) url.openConnection();
				} else {
					logFragment.appendLog(getString(R.string.log_hostchecker_requesting, remote + " ..."));
					// For "proxyhost:8080" the split gives host "proxyhost" and port 8080. A
					// non-numeric port makes Integer.valueOf throw, and the catch below logs it.
					String[] remoteSplit = remote.split(":");

					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(remoteSplit[0],
									Integer.valueOf(remoteSplit[1])));

					httpConn = (HttpURLConnection) url.openConnection(proxy);
				}

				httpConn.setRequestMethod(urlSplit[0]);
				httpConn.setRequestProperty("User-Agent", NetworkUtils.getUserAgent());
				// Reads give up after 10 seconds, connecting after 15.
				httpConn.setReadTimeout(10000);
				httpConn.setConnectTimeout(15000);
				httpConn.setDoInput(true);
				httpConn.connect();

				// Each header's values come as a list whose toString is "[a, b]". Stripping the
				// brackets gives "a, b", so a content type is logged as "Content-Type: text/html".
				// The entry with a null key holds the status line and is logged without a name.
				for (Map.Entry<String, List<String>> header : httpConn.getHeaderFields().entrySet()) {
					if (header.getKey() == null)
						output += header.getValue().toString().replace("[", "").replace("]", "") + "\n";
					else
						output += header.getKey() + ": " +
								header.getValue().toString().replace("[", "").replace("]", "") + "\n";
				}
			} catch (Exception e) {
				// Any failure, from a bad URL to a timeout, is logged rather than thrown, and the
				// finally block still disconnects.
				logFragment.appendLog(getString(R.string.log_exception, e.getLocalizedMessage()));
			} finally {
				if (httpConn != null) { httpConn.disconnect(); }
			}
		}

		@Override
		public void onCancelled() {
			try {
				// Errors from disconnect are swallowed so the aborted message below is still
				// logged.
				if (httpConn != null) { httpConn.disconnect(); }
			} catch (Exception ignore) { }

			logFragment.appendLog(getString(R.string.log_hostchecker_aborted));
		}

		@Override
		public void onPostExecute() {
			if (output != null) {
				// Output made only of newlines, or empty, is logged as "No Data"; otherwise a
				// leading newline starts the headers on their own line.
				if (output.replaceAll("\n", "").isEmpty()) { output = "No Data"; }
				else { output = "\n" + output; }

				logFragment.appendLog(output);
			}
		}
	}
}
