/*
 * Lets the user choose which installed apps go into the allowed-apps set kept by AppSettings, and
 * set the default-allow switch. onCreateView builds the list and starts a background thread, in
 * which AppListAdapter.loadApps queries the package manager and hands the sorted result to the UI
 * thread. Each row's checkbox carries its package name as a tag. Every change to a checkbox, from
 * a tap on the box or a row click, goes through onCheckedChanged, which rewrites the whole set.
 * The search box drives the list's text filter, which runs AppFilter over the full app vector and
 * swaps in the matching subset.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;

@SuppressWarnings("deprecation")
public class AllowedAppsFragment extends Fragment
	implements View.OnClickListener, AdapterView.OnItemClickListener,
	CompoundButton.OnCheckedChangeListener {
	private ListView appList;
	private TextView defaultAllowText;
	private AppListAdapter appAdapter;

	/**
	 * A true default shows the disallow status string; false shows the allow status string.
	 */
	private void updateDefaultAllowText(boolean defaultValue) {
		if (defaultValue) {
			defaultAllowText.setText(R.string.ssh_disallow_apps_status);
		} else {
			defaultAllowText.setText(R.string.ssh_allow_apps_status);
		}
	}

	//checkbox click handler 
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the package name that getView stored on this checkbox before setting its
		// checked state.
		String packageName = (String) buttonView.getTag();
		// The stored set is read, changed and written back whole on each toggle, and a null set is
		// treated as empty.
		Set<String> allowedApps = AppSettings.getAllowedApps();

		if (allowedApps == null) {
			allowedApps = new HashSet<>();
		}

		if (isChecked) {
			Log.d("VpnClient", "adding to allowed apps" + packageName);
			allowedApps.add(packageName);
		} else {
			Log.d("VpnClient", "removing from allowed apps" + packageName);
			allowedApps.remove(packageName);
		}

		AppSettings.setAllowedApps(allowedApps);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the search widget is never
		// installed.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.allowed_apps, menu);

		MenuItem searchItem = menu.findItem(R.id.app_search_widget);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				appList.setFilterText(query);
				appList.setTextFilterEnabled(true);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke refilters, and an empty query turns the filter off so the full
				// list shows again.
				appList.setFilterText(newText);

				if (TextUtils.isEmpty(newText)) {
					appList.setTextFilterEnabled(false);
				} else {
					appList.setTextFilterEnabled(true);
				}

				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Filtering with the empty string restores every app, since each lowercased label
				// contains "". Returning false lets the SearchView also run its default close
				// handling.
				appList.clearTextFilter();
				appAdapter.getFilter().filter("");
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.header_allowed_apps, container, false);

		defaultAllowText = (TextView) view.findViewById(R.id.default_allow_text);
		Switch defaultAllow = (Switch) view.findViewById(R.id.default_allow);
		// The listener is attached before setChecked below. If the stored value differs from the
		// layout's initial state, that call also updates the status text and writes the value
		// back.
		defaultAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

				updateDefaultAllowText(isChecked);
				AppSettings.setDefaultAllow(isChecked);
			}
		});

		defaultAllow.setChecked(AppSettings.isDefaultAllow());

		appList = (ListView) view.findViewById(android.R.id.list);
		appAdapter = new AppListAdapter(getActivity());
		appList.setAdapter(appAdapter);
		appList.setOnItemClickListener(this);
		// The loading container stays visible while the adapter holds no rows. That covers the
		// time before loadApps posts its result, and also a search that matches nothing.
		appList.setEmptyView(view.findViewById(R.id.loading_container));

		// Load the applications on a separated thread; the activity is taken now, as the fragment
		// may be detached before the thread runs
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				appAdapter.loadApps(activity);
			}
		}).start();

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
		// Toggling the row's checkbox fires onCheckedChanged, so a row click and a tap on the box
		// update the set the same way.
		AppViewHolder holder = (AppViewHolder) view.getTag();
		holder.selectedCheck.toggle();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the status text from storage each time the screen comes back.
		updateDefaultAllowText(AppSettings.isDefaultAllow());
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	private static class AppViewHolder {
		View rootView;
		TextView nameView;
		ImageView iconView;
		CompoundButton selectedCheck;
		ApplicationInfo appInfo;

		static AppViewHolder obtain(LayoutInflater inflater, View rootView,
			ViewGroup parent) {
			AppViewHolder holder;

			// A null view means there is no row to recycle, so one is inflated and its holder
			// attached to it. Otherwise the holder stored earlier is reused. getView fills in
			// appInfo.
			if (rootView == null) {
				holder = new AppViewHolder();
				rootView = inflater.inflate(R.layout.grid_allowed_apps,
						parent, false);
				holder.rootView = rootView;
				holder.nameView = (TextView) rootView
						.findViewById(R.id.allowed_app_name);
				holder.iconView = (ImageView) rootView
						.findViewById(R.id.allowed_app_icon);
				holder.selectedCheck = (CompoundButton) rootView
						.findViewById(R.id.allowed_app_selected);

				rootView.setTag(holder);
			} else {
				holder = (AppViewHolder) rootView.getTag();
			}

			return holder;
		}
	}

	/**
	 * Keeps the full list in apps and the shown list in filteredApps. Both start as the same empty
	 * vector, and every count, item and view lookup reads filteredApps.
	 */
	private class AppListAdapter extends BaseAdapter implements Filterable {
		private final LayoutInflater inflater;
		private final PackageManager packageManager;
		private Vector<ApplicationInfo> filteredApps;
		private Vector<ApplicationInfo> apps;
		private AppFilter filter = new AppFilter();

		AppListAdapter(Context context) {
			this.packageManager = context.getPackageManager();
			this.inflater = LayoutInflater.from(context);
			apps = new Vector<>();
			filteredApps = apps;
		}

		/**
		 * Runs on the worker thread started in onCreateView. It only reads the package manager and
		 * builds a local vector, and the adapter fields are changed only on the UI thread.
		 */
		private void loadApps(final Activity activity) {
			List<ApplicationInfo> packages = packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA);
			int android_uid = 0;
			Vector<ApplicationInfo> apps = new Vector<>();

			try {
				// The system "android" package is added first and its uid remembered. If it cannot
				// be found, android_uid stays 0.
				ApplicationInfo appInfo = packageManager
						.getApplicationInfo("android", PackageManager.GET_META_DATA);
				android_uid = appInfo.uid;
				apps.add(appInfo);
			} catch (PackageManager.NameNotFoundException e) {
			}

			String thisPackage = activity.getPackageName();

			// An installed app is kept only if it holds INTERNET, does not share the uid of the
			// android entry, and is not this app itself. The uid check also keeps the android
			// entry from being added a second time.
			for (ApplicationInfo info : packages) {
				if (packageManager.checkPermission(
						Manifest.permission.INTERNET,
						info.packageName) != PackageManager.PERMISSION_GRANTED) {
					continue;
				}

				if (info.uid == android_uid) {
					continue;
				}

				if (info.packageName.equals(thisPackage)) {
					continue;
				}

				apps.add(info);
			}

			// Sorting by display label puts the android entry among the others rather than first.
			Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(
					packageManager));

			// Built in a local vector so the list never sees a partly filled one, and handed over
			// on the UI thread with the notification. Pointing both fields at it drops any active
			// filter.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppListAdapter.this.apps = apps;
					filteredApps = apps;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return filteredApps.size();
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		@Override
		public Object getItem(int position) {
			return filteredApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the hash of the package name, so it follows the app when filtering changes
			// its position.
			return filteredApps.get(position).packageName.hashCode();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AppViewHolder holder = AppViewHolder.obtain(inflater, view, parent);
			holder.appInfo = filteredApps.get(position);

			ApplicationInfo appInfo = filteredApps.get(position);
			CharSequence name = appInfo.loadLabel(packageManager);
			// An app with an empty label is shown by its package name, the same fallback AppFilter
			// matches against.
			name = TextUtils.isEmpty(name) ? appInfo.packageName : name;

			holder.nameView.setText(name);
			holder.iconView.setImageDrawable(appInfo
					.loadIcon(packageManager));
			// The tag must be set before setChecked. On a recycled row whose state flips,
			// setChecked fires onCheckedChanged, which reads this tag. The set already holds the
			// value being applied, so it is rewritten unchanged.
			holder.selectedCheck.setTag(appInfo.packageName);
			holder.selectedCheck.setOnCheckedChangeListener(AllowedAppsFragment.this);
			holder.selectedCheck.setChecked(AppSettings.getAllowedApps().contains(appInfo.packageName));

			return holder.rootView;
		}

		private class AppFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String lConstraint = constraint.toString().toLowerCase(
						Locale.getDefault());
				FilterResults result = new FilterResults();
				int size = apps.size();
				Vector<ApplicationInfo> filteredApps = new Vector<>(size);

				for (int i = 0; i < size; i++) {
					ApplicationInfo app = apps.get(i);
					CharSequence name = app.loadLabel(packageManager);
					name = TextUtils.isEmpty(name) ? app.packageName : name;

					if (name instanceof String) {
						if (((String) name).toLowerCase(Locale.getDefault())
								.contains(lConstraint)) {
							filteredApps.add(app);
						}
					} else {
						if (name.toString().toLowerCase(Locale.getDefault())
								.contains(lConstraint)) {
							filteredApps.add(app);
						}
					}
				}

				result.values = filteredApps;
				result.count = filteredApps.size();
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
				FilterResults results) {
				// Runs on the UI thread and replaces only the shown list; apps keeps the full set
				// for the next query.
				filteredApps = (Vector<ApplicationInfo>) results.values;
				notifyDataSetChanged();
			}
		}
	}
}
