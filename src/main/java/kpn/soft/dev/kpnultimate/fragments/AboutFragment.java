/*
 * Shows the About tab. onCreateView inflates the layout, writes the version into its format string
 * and makes this fragment the click listener of both entries. onClick starts LicenceActivity with
 * one of two custom actions, chosen by the entry that was pressed.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.activities.LicenceActivity;

/**
 * The About tab: the app's name and version, and two entries that open LicenceActivity on the
 * licences page or on the guide.
 */
public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * These must match the strings LicenceActivity compares.
     */
    private static final String ACTION_LICENCE = "kpn.soft.dev.kpnultimate.LICENCE";
    private static final String ACTION_GUIDE = "kpn.soft.dev.kpnultimate.GUIDE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        TextView versionText = (TextView) view.findViewById(R.id.about_version);
        // The version fills the placeholder of R.string.about_version.
        versionText.setText(getString(R.string.about_version, getVersion()));
        view.findViewById(R.id.about_licences).setOnClickListener(this);
        view.findViewById(R.id.about_guide).setOnClickListener(this);
        return view;
    }

    /**
     * The installed package's version name, or its version code when the manifest has no name.
     */
    @SuppressWarnings("deprecation")
    private String getVersion() {
        try {
            PackageInfo info = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            // versionCode is deprecated on newer APIs, hence the annotation on the method.
            return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the version shows as "?".
            return "?";
        }
    }

    @Override
    public void onClick(View view) {
        // LicenceActivity picks the page from the action
        Intent intent = new Intent(getActivity(), LicenceActivity.class);
        // Any clicked view other than the licences entry opens the guide.
        intent.setAction(view.getId() == R.id.about_licences ? ACTION_LICENCE : ACTION_GUIDE);
        startActivity(intent);
    }
}
