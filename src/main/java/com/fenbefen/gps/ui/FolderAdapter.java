/*
 * Lists the children of one TreeNode in an export dialog spinner, showing each Folder child by its
 * path. Each call reads root.getChildren() again, so the count and items follow the tree as it is
 * when the spinner asks.
 */
package com.fenbefen.gps.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbefen.gps.cache.Folder;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.free.R;

final class FolderAdapter extends BaseAdapter {

    final ExportDialog owner;
    final TreeNode root;

    FolderAdapter(ExportDialog owner, TreeNode root) {
        this.owner = owner;
        this.root = root;
    }

    @Override
    public final int getCount() {
        return root.getChildren().length;
    }

    @Override
    public final Object getItem(int position) {
        return itemAt(position);
    }

    /**
     * Get a TreeNode at the specified location.
     */
    private TreeNode itemAt(int position) {
        // The position indexes the children array, so a position outside it throws.
        return root.getChildren()[position];
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position, so ids change if the children are reordered.
        return position;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent, true);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent, false);
    }

    /**
     * Create a drop-down or closed view.
     */
    private View createView(int position, ViewGroup parent, boolean drop) {
        // convertView is ignored, and a new row is inflated with the owner dialog's inflater on
        // every call.
        View root = owner.getLayoutInflater().inflate(R.layout.spel_folder, parent, false);
        TextView text = (TextView) root.findViewById(R.id.text);
        TreeNode item = itemAt(position);
        // A child that is not a Folder keeps the layout's default text.
        if (item instanceof Folder) {
            Folder folder = (Folder) item;
            text.setText(folder.getPath());
        }
        // Only drop-down rows get the semi-transparent black background.
        if (drop) {
            root.setBackgroundResource(R.color.black_semi);
        }
        return root;
    }
}
