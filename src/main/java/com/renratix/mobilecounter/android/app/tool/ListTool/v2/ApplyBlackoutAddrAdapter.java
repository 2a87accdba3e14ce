/*
 * Supplies the suggestion rows for an auto-complete field from a list of maps, and shows each map
 * by its "custExtAddr" value. The constructor keeps the caller's list as the live list that
 * ArrayAdapter displays, and keeps a shallow clone as the full source for filtering. The filter
 * searches that clone without regard to case, then clears and refills the adapter with the
 * matches. Because ArrayAdapter holds the caller's list by reference, this also rewrites the
 * caller's list, and getView reads from that same list.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//AutoCompleteTextView 的提示表單adapter
public class ApplyBlackoutAddrAdapter extends ArrayAdapter<Map<String, Object>> {
    private ArrayList<Map<String, Object>> items;
    /**
     * Full snapshot taken at construction. Filtering always scans this copy, so a shorter query
     * can widen the suggestions again after a narrower one has emptied most of the live list.
     */
    private ArrayList<Map<String, Object>> itemsAll;
    private ArrayList<Map<String, Object>> suggestions;
    private ViewHolder holder;
    private int viewResourceId;

    /**
     * Inflates the row layout whose id was passed to the constructor, or reuses the holder tagged
     * on a recycled view. It then shows the address of the map at this position, padded 10 dp
     * above and below.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        GlobalVariable globalVariable = (GlobalVariable) getContext().getApplicationContext();
        this.holder = new ViewHolder();
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(viewResourceId, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
        // The padding is set on every bind, so recycled and new rows look the same.
        holder.text1.setPadding(0, globalVariable.dpToPx(getContext(), 10), 0, globalVariable.dpToPx(getContext(), 10));

        // items is the list that clear() and add() modify, so after filtering the positions match
        // the filtered rows.
        Map<String, Object> customer = items.get(position);
        if (customer != null) {
            if (holder.text1 != null) {
                ScreenSnippets.setTextFromMap(customer, "custExtAddr", holder.text1);
            }
        }

        return convertView;
    }

    public class ViewHolder {
        public TextView text1;
    }

    public ApplyBlackoutAddrAdapter(Context context, int textViewResourceId,
                                    ArrayList<Map<String, Object>> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        // The clone is shallow: the maps are shared, but the list itself is separate, so later
        // clear() and add() calls leave this copy whole.
        this.itemsAll = (ArrayList<Map<String, Object>>) objects.clone();
        this.suggestions = new ArrayList<Map<String, Object>>();
        this.viewResourceId = textViewResourceId;
    }

    //比對使用者輸入的內容
    public Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {

            HashMap data = (HashMap) resultValue;
            String name = data.get("custExtAddr").toString();

            return name;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // A new list is built on each call and handed back in values.
                ArrayList<Map<String, Object>> suggestions = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> customer : itemsAll) {
                    if (customer.get(
                            "custExtAddr").toString().toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                        suggestions.add(customer);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            ArrayList<HashMap<String, Object>> filteredList = (ArrayList<HashMap<String, Object>>) results.values;
            if (results.count > 0) {
                clear();
                for (HashMap<String, Object> customer : filteredList) {
                    add(customer);
                }
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
}
