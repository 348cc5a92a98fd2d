/*
 * Shows a bundled HTML page full screen in a WebView. The intent's action chooses the licences
 * page or the guide and sets the matching title. The up button and the back key both close the
 * activity.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;

public class LicenceActivity extends BaseActivity {

	@TargetApi(21)

	private void flattenActionBar(ActionBar bar) {
		bar.setElevation(0.0f);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (NetworkUtils.isLollipopOrLater) flattenActionBar(actionBar);
		}

		// The WebView is built in code and set as the whole content, so no layout file is needed.
		WebView webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		final Intent intent = getIntent();
		if (intent != null) {
			// An action other than these two leaves the page blank under the default title.
			if (intent.getAction().equals("kpn.soft.dev.kpnultimate.LICENCE")) {
				setTitle(R.string.licence_title);
				webView.loadUrl("file:///android_asset/licences.html");
			}
			else if (intent.getAction().equals("kpn.soft.dev.kpnultimate.GUIDE")) {
				setTitle(R.string.guide_title);
				webView.loadUrl("file:///android_asset/simple_guide.html");
			}
		}

		setContentView(webView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { finish(); }

		return super.onOptionsItemSelected(item);
	}
}
