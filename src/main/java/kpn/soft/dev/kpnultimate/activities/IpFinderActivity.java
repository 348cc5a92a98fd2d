/*
 * Turns mobile data off and on again and again until the phone's local IP address matches a
 * keyword pattern the user typed. A SearchThread does the cycling and writes its progress to the
 * log fragment. It sends 1 or 0 to a main-thread Handler, which switches the button label and
 * locks or unlocks the keyword field. A click starts a new thread or stops the running one, and
 * every keyword edit is saved to AppSettings in lower case.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.fragments.SimpleLogFragment;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.system.ShellCommand;

public class IpFinderActivity extends BaseActivity
		implements TextWatcher, View.OnClickListener {

	private EditText keywordInput;
	private Button searchButton;

	private SimpleLogFragment logFragment;
	private Handler uiHandler;
	private SearchThread searchThread;

	/**
	 * Compile-time constants so they can be case labels in onOptionsItemSelected.
	 */
	private final int menuClearId = 1;
	private final int menuCopyId = 2;

	private class SearchThread extends Thread {

		private final String keyword;
		/**
		 * Volatile so a stopSearch call from the main thread is seen by the loop in run.
		 */
		private volatile boolean running = true;

		SearchThread(String keyword) { this.keyword = keyword; }

		private boolean matchesAnyKeyword(String ip) {
			if (ip == null) { return false; }

			boolean matches = false;
			// Semicolons separate alternatives, and the address matches if any one does. For
			// example, "10.;100.x" accepts an address that starts with "10." or with "100."
			// followed by any character.
			if (keyword.contains(";")) {
				String[] toks = keyword.split(";");
				for (String tok : toks) {
					if (matchesPattern(tok, ip)) {
						matches = true;
						break;
					}
				}
			}
			else {
				matches = matchesPattern(keyword, ip);
			}

			return matches;
		}

		// compares the pattern with the start of the address, 'x' matches any character
		private boolean matchesPattern(String pattern, String ip) {
			boolean matches = false;
			char[] ipChars = ip.toCharArray();
			char[] patternChars = pattern.toCharArray();

			// A pattern longer than the address cannot match; checking first keeps the loop from
			// reading past the end of the address.
			if (patternChars.length > ipChars.length) { return matches; }

			for (int n = 0; n < patternChars.length; n++) {
				String ipChar = String.valueOf(ipChars[n]);
				String patternChar = String.valueOf(patternChars[n]);

				if (!ipChar.equals(patternChar) && !patternChar.equals("x")) { return matches; }
			}

			matches = true;
			return matches;
		}

		boolean isRunning() { return running; }

		synchronized void stopSearch() {
			running = false;
			// Interrupting breaks run out of a Thread.sleep; the catch-all there swallows the
			// exception before the stopped message is logged.
			if (isAlive()) { interrupt(); }
			// Message 0 resets the button at once rather than waiting for run to reach its end.
			uiHandler.sendEmptyMessage(0);
		}

		@Override
		public void run() {
			uiHandler.sendEmptyMessage(1);
			logFragment.appendLog(getString(R.string.ipfinder_start));

			// On Android 5.0 and later the thread first runs "id" through runAsRoot. If that
			// fails, it logs the need for root, sends 0 so the button resets, and ends.
			if (NetworkUtils.isLollipopOrLater) {
				ShellCommand shell = new ShellCommand();
				shell.runAsRoot("id");

				if (!shell.isSuccess()) {
					logFragment.appendLog(getString(R.string.log_need_root));
					running = false;
					uiHandler.sendEmptyMessage(0);
					return;
				}

				logFragment.appendLog(shell.getOutput());
			}

			try {
				while (running) {
					logFragment.appendLog(getString(R.string.ipfinder_disconnect_data));
					// The data-off call repeats until it reports success or the network is already
					// down. The next loop then waits in one-second steps for the connection to
					// drop.
					while (NetworkUtils.isNetworkConnected(IpFinderActivity.this)) {
						if (!running) { break; }
						if (NetworkUtils.setMobileDataEnabled(IpFinderActivity.this, false)) { break; }
					}

					while (NetworkUtils.isNetworkConnected(IpFinderActivity.this)) {
						if (!running) { break; }
						Thread.sleep(1000);
					}

					// A fixed four-second pause separates the drop from turning data back on.
					Thread.sleep(4000);

					logFragment.appendLog(getString(R.string.ipfinder_connecting_data));
					while (!NetworkUtils.isNetworkConnected(IpFinderActivity.this)) {
						if (!running) { break; }
						if (NetworkUtils.setMobileDataEnabled(IpFinderActivity.this, true)) { break; }
					}

					while (!NetworkUtils.isNetworkConnected(IpFinderActivity.this)) {
						if (!running) { break; }
						Thread.sleep(1000);
					}

					// After reconnecting, the new local address is read, logged and tested; a
					// match breaks out of the loop and ends the search.
					String ip = NetworkUtils.getLocalIpAddress();
					logFragment.appendLog(getString(R.string.ipfinder_current_ip, ip));

					if (matchesAnyKeyword(ip)) {
						logFragment.appendLog(getString(R.string.ipfinder_ip_found, ip));
						break;
					}
				}
			}
			catch (Exception ignore) { }

			// Reached on a match, on a stop or on an exception such as the interrupt; message 0
			// resets the button and field.
			running = false;
			logFragment.appendLog(getString(R.string.ipfinder_stoped));
			uiHandler.sendEmptyMessage(0);
		}
	}

	// message 1 means a search is running, any other one that it stopped
	private final Handler.Callback uiHandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				searchButton.setText(R.string.switch_stop_button);
				keywordInput.setEnabled(false);
			}
			else {
				searchButton.setText(R.string.switch_start_button);
				keywordInput.setEnabled(true);
			}

			return true;
		}
	};

	@TargetApi(21)

	private void flattenActionBar(ActionBar bar) {
		bar.setElevation(0.0f);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Lower-casing on save makes a typed "X" work as the wildcard, which matches only a
		// lower-case 'x'.
		if (s == keywordInput.getEditableText()) { AppSettings.setIpFinderKeyword(s.toString().toLowerCase()); }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (searchThread != null && searchThread.isRunning()) {
			searchThread.stopSearch();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (searchThread != null && searchThread.isRunning()) {
			searchThread.stopSearch();
			// Dropping the reference means the next click builds a new thread, since a finished
			// Thread cannot be started again.
			searchThread = null;
		}
		else {
			String keyword = AppSettings.getIpFinderKeyword().toLowerCase();

			if (keyword.isEmpty()) {
				Toast.makeText(this, R.string.toast_msg_ipfinder_keyword_empty, Toast.LENGTH_SHORT).show();
			}
			else {
				searchThread = new SearchThread(keyword);
				searchThread.start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (NetworkUtils.isLollipopOrLater) flattenActionBar(actionBar);
		}

		setContentView(R.layout.ip_finder);

		keywordInput = (EditText) findViewById(R.id.edittext_ipfinder);
		searchButton = (Button) findViewById(R.id.button_ipfinder);

		logFragment = (SimpleLogFragment) getFragmentManager().findFragmentById(R.id.log_window_ipfinder);

		keywordInput.setText(AppSettings.getIpFinderKeyword());
		keywordInput.addTextChangedListener(this);

		searchButton.setOnClickListener(this);

		// Created on the main thread, so messages sent from the search thread are handled there,
		// where the views can be changed.
		uiHandler = new Handler(uiHandlerCallback);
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
	protected void onResume() {
		super.onResume();

		// Brings the button and field back in line with the thread's state when the activity
		// returns to the foreground.
		if (searchThread != null && searchThread.isRunning()) {
			uiHandler.sendEmptyMessage(1);
		} else {
			uiHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (NetworkUtils.isNetworkConnected(this)) {
			// Logs the current address each time the activity starts, but only while a network is
			// connected.
			logFragment.appendLog(getString(R.string.ipfinder_current_ip, NetworkUtils.getLocalIpAddress()));
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

}
