/*
 * Feeds a list of File objects to a list view, one row per file, each row showing only the file's
 * name.
 */
package com.brirevia.baumj11.beehiveheaven;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<File> dataSource;
    private Context mContext;

    /**
     * Keeps a reference to items rather than a copy, so getCount and getItem always read the
     * caller's current list.
     */
    public FileAdapter(Context context, ArrayList<File> items) {
        mContext = context;
        dataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the position, not the file.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Get view for row item
        View rowView = mInflater.inflate(R.layout.files_list_item, viewGroup, false);
        TextView titleTextView = rowView.findViewById(R.id.textView_filename);
        File file = (File) getItem(i);
        titleTextView.setText(file.getName());
        return rowView;
    }
}
