/*
 * Browses the file system starting at the app's data directory and passes a tapped file to
 * ConfigImporter. Each listing shows visible folders first, then visible ".ktcu" files. currentDir
 * tracks the folder on screen. loadDirectory rebuilds the adapter for it whenever the user taps a
 * folder or the parent entry, or presses back.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppPaths;
import kpn.soft.dev.kpnultimate.system.ConfigImporter;
import kpn.soft.dev.kpnultimate.system.FileItem;
import kpn.soft.dev.kpnultimate.system.FileListAdapter;

public class ImportActivity extends ListActivity {

	private FileListAdapter fileAdapter;
	/**
	 * The folder now listed; onKeyDown uses it to step up one level.
	 */
	private File currentDir;

	private void loadDirectory(File path) {
		File[] fileList = path.listFiles();
		// The root directory has an empty name, so it gets its own title.
		setTitle(path.getName().isEmpty() ? "/ (root)" : path.getName());

		List<FileItem> folders = new ArrayList<>();
		List<FileItem> configFiles = new ArrayList<>();

		// If listFiles returns null, as for an unreadable folder, the loop throws and this catch
		// leaves both lists empty, so only the parent entry remains.
		try {
			for (File file : fileList) {
				if (file.isDirectory() && !file.isHidden()) {
					folders.add(new FileItem(file.getName(), getString(R.string.folder), file.getAbsolutePath(), true, false));
				}
				else {
					if (!file.isHidden() && file.isFile() && file.getName().endsWith(".ktcu")) {
						configFiles.add(new FileItem(file.getName(), getString(R.string.kpntunnel_configuration), file.getAbsolutePath(), false, false));
					}
				}
			}
		}
		catch (Exception ignore) { }

		Collections.sort(folders);
		Collections.sort(configFiles);

		// Folders and config files are sorted separately and then joined, so every folder comes
		// before any file.
		folders.addAll(configFiles);

		// The root has no parent file, so it gets no "..." entry; elsewhere the entry goes first
		// and points at the parent path.
		if (!path.getName().equalsIgnoreCase("/") && path.getParentFile() != null) {
			folders.add(0, new FileItem("...", getString(R.string.parent_directory), path.getParent(), false, true));
		}

		fileAdapter = new FileListAdapter(this, R.layout.file_view, folders);
		setListAdapter(fileAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }

		currentDir = new File(AppPaths.dataDir);
		// Created if missing so the first listing has a folder to read.
		if (!currentDir.exists()) { currentDir.mkdirs(); }

		loadDirectory(currentDir);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back climbs one level at a time until the root, which has no parent, and then closes
			// the activity.
			if (!currentDir.getName().equals("/") && currentDir.getParentFile() != null) {
				currentDir = currentDir.getParentFile();
				loadDirectory(currentDir);
			} else { finish(); }

			handled = false;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		FileItem fileItem = fileAdapter.getFileItem(position);
		assert fileItem != null;

		// The "..." entry is flagged as parent, not as directory, so both flags are checked before
		// navigating.
		if (fileItem.isDirectory() || fileItem.isParent()) {
			currentDir = new File(fileItem.getPath());
			loadDirectory(currentDir);
		} else {
			new ConfigImporter(this, fileItem.getPath()).start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { finish(); }

		return super.onOptionsItemSelected(item);
	}
}
