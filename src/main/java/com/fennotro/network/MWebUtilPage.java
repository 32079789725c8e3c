/*
 * Builds the tools popup as a grid over a list of ActivityInfo plus one extra "add" cell at the
 * end. refreshTools() fills the list from the WebTools content provider, keeping only components
 * the PackageManager still resolves, and tells the adapter to redraw. A tap on a tool starts that
 * component with ACTION_MAIN. A tap on the last cell starts MActivityChooseActivity for a result
 * under MBrowserActivity.REQUEST_PICK_ACTIVITY.
 */
package com.fennotro.network;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's tools popup: the apps stored in MBrowserProvider.WebTools, each started by a tap,
 * and a last cell that opens MActivityChooseActivity to add one.
 */
public class MWebUtilPage extends FrameLayout {
    private final Activity mActivity;
    /**
     * Shared by the adapter and the click listener; a position below its size is a tool, and
     * position size() is the add cell.
     */
    private final List<ActivityInfo> mTools = new ArrayList<ActivityInfo>();
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One more than the tools, for the add cell; with no tools stored the grid still shows
            // the add cell alone.
            return mTools.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The add cell has no item and returns null.
            return position < mTools.size() ? mTools.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so both the icon and the label are set again on every call
                // below.
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.grid_image_text_item, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.itemImage);
            TextView label = (TextView) convertView.findViewById(R.id.itemText);
            PackageManager pm = mActivity.getPackageManager();
            // For example, with two tools, positions 0 and 1 show their app icons and labels, and
            // position 2 shows the new_page image with the add text.
            if (position < mTools.size()) {
                image.setImageDrawable(mTools.get(position).loadIcon(pm));
                label.setText(mTools.get(position).loadLabel(pm));
            } else {
                image.setImageResource(R.drawable.new_page);
                label.setText(R.string.web_tool_add);
            }
            return convertView;
        }
    };

    public MWebUtilPage(Activity activity) {
        super(activity);
        mActivity = activity;
        LayoutInflater.from(activity).inflate(R.layout.web_util_page, this);
        GridView grid = (GridView) findViewById(R.id.web_tools_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the same split as getView; position equal to mTools.size() is the add
                // cell.
                if (position < mTools.size()) {
                    ActivityInfo tool = mTools.get(position);
                    mActivity.startActivity(new Intent(Intent.ACTION_MAIN)
                            .setComponent(new ComponentName(tool.packageName, tool.name)));
                } else {
                    // The choice comes back to the hosting activity under REQUEST_PICK_ACTIVITY,
                    // not to this view.
                    mActivity.startActivityForResult(new Intent(mActivity, MActivityChooseActivity.class),
                            MBrowserActivity.REQUEST_PICK_ACTIVITY);
                }
            }
        });
        // This fills the grid once at construction; later changes to the stored tools show only
        // after another refreshTools() call.
        refreshTools();
    }

    /** Reads the stored tools again; one whose app is gone is left out. */
    public void refreshTools() {
        // The list is cleared first, so each call rebuilds it instead of appending duplicates.
        mTools.clear();
        Cursor cursor = mActivity.getContentResolver().query(MBrowserProvider.WebTools.CONTENT_URI,
                new String[] { MBrowserProvider.WebTools.PACKAGE, MBrowserProvider.WebTools.ACTIVITY }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // Column 0 is the package and column 1 the activity class, in the order of the
                    // projection above.
                    mTools.add(mActivity.getPackageManager().getActivityInfo(
                            new ComponentName(cursor.getString(0), cursor.getString(1)), 0));
                } catch (PackageManager.NameNotFoundException e) {
                    // uninstalled since it was picked
                }
            }
        } finally {
            // The cursor is closed in finally, even if a lookup throws something other than
            // NameNotFoundException.
            cursor.close();
        }
        mAdapter.notifyDataSetChanged();
    }
}
