/*
 * Shows a numbered list of strings, one row per entry, numbered from 1, and hides the connecting
 * line image on the last row. The adapter holds the caller's list by reference, so getCount
 * follows that list's current size.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;

public class ApplyNoteFlowV2Adapter extends BaseAdapter {

    private Context c;
    private LayoutInflater inflater;
    private ArrayList data;
    private viewHolder holder;
    private Double screenInches;

    private static final String TAG = ApplyNoteFlowV2Adapter.class.getSimpleName();

    private GlobalVariable globalVariable;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        globalVariable = (GlobalVariable) c.getApplicationContext();

        // A fresh holder is kept only for newly inflated views. Recycled views swap it for the
        // holder already tagged on them.
        holder = new viewHolder();

        if (convertView == null) {

            convertView = inflater.inflate(com.renratix.mobilecounter.android.app.R.layout.layout_apply_note_flow_list_v2, null);
            convertView.setTag(holder);

        } else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.no_textView = (TextView) convertView.findViewById(R.id.no_textView);
        holder.link_textView = (TextView) convertView.findViewById(R.id.link_textView);
        holder.line_imageView = (ImageView) convertView.findViewById(R.id.line_imageView);

        // Each entry must be a String, or this cast throws.
        String msg = (String) data.get(position);

        // Numbering is 1-based: position 0 shows "1", and position 4 shows "5".
        holder.no_textView.setText(ScreenSnippets.newStringBuilder("").append( position + 1).toString());
        holder.link_textView.setText(msg);

        // INVISIBLE rather than GONE keeps the last row the same height as the others while hiding
        // its line.
        if (position == data.size() - 1) {
            holder.line_imageView.setVisibility(View.INVISIBLE);
        } else {
            // The line is set back to visible because a recycled view may have been the last row
            // before.
            holder.line_imageView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public class viewHolder {
        public TextView no_textView;
        public TextView link_textView;
        public ImageView line_imageView;
    }

    public ApplyNoteFlowV2Adapter(Context c, ArrayList data) {
        this.data = data;
        this.c = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // This always returns null, so callers must read entries from the list they passed in.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

}
