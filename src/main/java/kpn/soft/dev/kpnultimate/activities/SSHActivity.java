/*
 * Shows the SSH settings as swipeable tabs in the same main_activity layout, with both the up
 * button and back finishing the activity. Three tabs are always present; a fourth for choosing
 * allowed apps is added only when the tun2socks mode is "2", or "1" on Android 5.0 and later.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.fragments.AllowedAppsFragment;
import kpn.soft.dev.kpnultimate.fragments.SshAdvancedFragment;
import kpn.soft.dev.kpnultimate.fragments.SshConnectionFragment;
import kpn.soft.dev.kpnultimate.fragments.SshProfileListFragment;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.views.SlidingTabLayout;
import kpn.soft.dev.kpnultimate.views.TabPagerAdapter;
import kpn.soft.dev.kpnultimate.views.v4n.view.ViewPager;

public class SSHActivity extends BaseActivity {
    @TargetApi(21)
    private void setBarElevation(ActionBar bar) {
        bar.setElevation(0f);
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling regardless of what that handling did.
        super.onBackPressed();
        // When back button is pressed, the activity should be finished
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add support for parent activity button
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            // Set bar elevation to 0
            if (NetworkUtils.isLollipopOrLater)
                setBarElevation(bar);
        }
        // Set view
        setContentView(R.layout.main_activity);
        // Fill in tabs
        ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
        TabPagerAdapter adapter = new TabPagerAdapter(this.getFragmentManager(), this);
        adapter.addTab(R.string.fragment_ssh_profile, SshProfileListFragment.class);
        adapter.addTab(R.string.fragment_ssh_connection, SshConnectionFragment.class);
        adapter.addTab(R.string.fragment_ssh_advanced, SshAdvancedFragment.class);
        // Add application selector if it's allowed in this Android version
        String tun2socksMode = AppSettings.getTun2SocksMode();
        // Example: mode "1" on API 19 gets three tabs, while mode "1" on API 21 or mode "2" on any
        // version gets four; any other value, e.g. "0", gets three.
        if ((tun2socksMode.equals("1") && NetworkUtils.isLollipopOrLater) || tun2socksMode.equals("2"))
            adapter.addTab(R.string.fragment_ssh_allow_apps, AllowedAppsFragment.class);
        pager.setAdapter(adapter);
        // Attach tab handler
        SlidingTabLayout tabs = (SlidingTabLayout) this.findViewById(R.id.sliding_tabs);
        tabs.setViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Up is handled by finishing this activity; the item is still passed to super and its
            // result returned.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
