/*
 * Renders FileItem rows for a file list, choosing an icon by comparing each item's type with the
 * localized folder and parent directory strings. The base ArrayAdapter and this class hold the
 * same list, and getItem returns the typed FileItem from it.
 */
package kpn.soft.dev.kpnultimate.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kpn.soft.dev.kpnultimate.R;

@SuppressLint("DefaultLocale")
public class FileListAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResId;
    /**
     * Same list passed to the raw base adapter; its elements are cast to FileItem on access.
     */
    private List<FileItem> items;

    public FileListAdapter(Context context, int layoutResourceId,
                           List items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
    }

    public FileItem getFileItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Reuses a recycled row when one is given and only inflates a new one otherwise.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(layoutResId, null);
        }

        final FileItem item = items.get(position);

        if (item != null) {

            ImageView img = (ImageView) row.findViewById(R.id.file_view_icon);
            TextView title = (TextView) row.findViewById(R.id.file_view_title);
            TextView info = (TextView) row.findViewById(R.id.file_view_format);

            // Types are matched ignoring case against localized strings, so they must use the same
            // text as R.string.folder or R.string.parent_directory.
            if (item.getType().equalsIgnoreCase(context.getString(R.string.folder))) {
                img.setImageResource(R.mipmap.ic_folder);
                // The info and title views are optional in the row layout; the null checks let
                // layouts without them work.
                if (info != null) {
                    info.setText(item.getType());
                }
            } else if (item.getType().equalsIgnoreCase(context.getString(R.string.parent_directory))) {
                img.setImageResource(R.mipmap.ic_back);
                if (info != null) {
                    info.setText(item.getType());
                }
            } else {
                // Any type that is neither a folder nor the parent directory gets the config file
                // icon.
                img.setImageResource(R.mipmap.ic_config_new);
                if (info != null) {
                    info.setText(item.getType());
                }
            }

            if (title != null) {
                title.setText(item.getName());
            }
        }

        return row;
    }

    @Override
    public Object getItem(int position) {
        return getFileItem(position);
    }
}
