package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the news list; each row map needs an "id" whose text parses as a long.
 */
public class NewsV2Adapter extends BaseAdapter {

    private static final String TAG = NewsV2Adapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context c;
    private ArrayList data = null;
    private Double screenInches;
    private GlobalVariable globalVariable;
    private boolean isEditMode = false;

    public NewsV2Adapter(Context c, ArrayList data) {
        this.data = data;
        this.c = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers must read rows from the data list itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The stable id comes from the row's "id"; a missing or non-numeric id throws.
        return Long.parseLong(((HashMap)data.get(position)).get("id").toString());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        globalVariable = (GlobalVariable) c.getApplicationContext();
        holder = new viewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_news_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.date_text = (TextView) convertView.findViewById(R.id.date_text);
        holder.time_text = (TextView) convertView.findViewById(R.id.time_text);
        holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
        holder.status_checkbox = (CheckBox) convertView.findViewById(R.id.status_checkbox);
        holder.next_btn = (LinearLayout) convertView.findViewById(R.id.next_btn);
        holder.msg_status_image = (ImageView) convertView.findViewById(R.id.msg_status_image);

        ScreenSnippets.setTextFromMap((HashMap) data.get(position), "title", holder.content_text);
        ScreenSnippets.setTextFromMap((HashMap) data.get(position), "newsDate", holder.date_text);

        // The checkbox shows only in edit mode; call notifyDataSetChanged after setEditMode to
        // refresh visible rows.
        holder.status_checkbox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        final HashMap map = (HashMap) data.get(position);
        String id = map.get("id").toString();
        // A missing "isChecked" counts as unchecked; a non-Boolean value throws
        // ClassCastException.
        boolean isChecked = ((HashMap) data.get(position)).get("isChecked") != null
                ? ((Boolean) ((HashMap) data.get(position)).get("isChecked")) : false;
        holder.status_checkbox.setChecked(isChecked);

        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the inverse of the state captured at bind time, not the checkbox's live
                // state, so a second click before rebinding writes the same value again.
                map.put("isChecked", !isChecked);
            }
        });

        // A row counts as read when the stored default under its id is the string "true";
        // otherwise the unread marker shows.
        boolean isReaded = "true".equals(globalVariable.getStringPreference(map.get("id").toString(), c));
        holder.msg_status_image.setVisibility(isReaded ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    private viewHolder holder;

    public class viewHolder {
        public TextView date_text;
        public TextView time_text;
        public TextView content_text;
        public CheckBox status_checkbox;
        public LinearLayout next_btn;
        public ImageView msg_status_image;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }
}
