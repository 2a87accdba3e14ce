/*
 * Binds a list of message entries, each a string-keyed map, to rows showing title, date, push
 * title and an unread marker. In edit mode rows can show a checkbox instead of the forward button,
 * and each checkbox click writes isChecked back into the entry, so the caller finds selected
 * messages by scanning the same list it passed in. A message whose readStatus is not "1" but which
 * belongs to a group is also treated as read when checkMsgsByPushID finds it or its group in a
 * read log stored in preferences.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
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
import com.renratix.mobilecounter.android.security.VerificationUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgV2Adapter extends BaseAdapter {
    private static final String TAG = MsgV2Adapter.class.getSimpleName();

    private ArrayList data;

    /**
     * Changing the mode affects only rows bound after the change, since getView reads isEditMode
     * while binding.
     */
    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    private boolean isEditMode = false;

    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Shared across calls and overwritten on every getView, so it refers only to the row bound
     * last.
     */
    private viewHolder holder;
    private Double screenInches;
    private GlobalVariable globalVariable;

    public class viewHolder {
        public TextView title_text;
        public TextView date_text;
        public ImageView msg_status_image;
        public TextView type_text;
        public TextView push_title_text;
        public CheckBox status_checkbox;
        public LinearLayout next_btn;
    }


    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each entry's pushID parsed as a long; a pushID that is not a whole number
        // makes this throw NumberFormatException.
        return Long.parseLong(((HashMap) this.data.get(position)).get("pushID").toString());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Also sets the field checkMsgsByPushID relies on, so that method only finds matches after
        // at least one row has been bound.
        globalVariable = (GlobalVariable) this.context.getApplicationContext();
        holder = new viewHolder();
        // A new holder is tagged only on freshly inflated rows; recycled rows reuse their tagged
        // holder, though every view is looked up again below either way.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_msg_list_v2, null);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.title_text = (TextView) convertView.findViewById(R.id.title_text);
        holder.date_text = (TextView) convertView.findViewById(R.id.date_text);
        holder.type_text = (TextView) convertView.findViewById(R.id.type_text);
        holder.push_title_text = (TextView) convertView.findViewById(R.id.push_title_text);
        holder.status_checkbox = (CheckBox) convertView.findViewById(R.id.status_checkbox);

        holder.next_btn = (LinearLayout) convertView.findViewById(R.id.next_btn);

        holder.msg_status_image = (ImageView) convertView.findViewById(R.id.msg_status_image);
        final HashMap map = (HashMap<String, Object>) this.data.get(position);
        String pushID = map.get("pushID").toString();

        holder.title_text.setText(((HashMap) this.data.get(position)).get("title").toString());
        holder.date_text.setText(((HashMap) this.data.get(position)).get("pushDate").toString());
        holder.type_text.setText(((HashMap) this.data.get(position)).get("typeName").toString());
        holder.push_title_text.setText(((HashMap) this.data.get(position)).get("pushTitle").toString());
        holder.type_text.setVisibility(View.INVISIBLE);
        holder.status_checkbox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        holder.next_btn.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
        // Entries without isChecked count as unchecked; restoring the state from the entry on
        // every bind keeps a recycled checkbox from showing a previous message's state.
        boolean isChecked = ((HashMap) this.data.get(position)).get("isChecked") != null ? (Boolean) ((HashMap) this.data.get(position)).get("isChecked") : false;

        holder.status_checkbox.setChecked(isChecked);
        // An OnClickListener does not fire for the setChecked call above, so binding never writes
        // into the entry; only a user click does.
        holder.status_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                map.put("isChecked", checkBox.isChecked());
            }
        });

        String readStatus = map.get("readStatus").toString();
        // String.valueOf turns a missing value into "null", so an entry without groupPushID counts
        // as a group message here, since "null" is not empty.
        String thisPushID = String.valueOf(map.get("pushID"));
        String groupPushID = String.valueOf(map.get("groupPushID"));
            /*
            如果沒有 读取 然后
            */
        if (!readStatus.equals("1") && !groupPushID.equals("")) {
            if (checkMsgsByPushID(thisPushID, groupPushID)) {
                readStatus = "1";
            } else {
                readStatus = "0";
            }
        }

        // This overrides the visibility set earlier: group messages never show a checkbox, even in
        // edit mode, and other messages show it only in edit mode.
        holder.status_checkbox.setVisibility(
                !groupPushID.equals("") ? View.GONE : (isEditMode ? View.VISIBLE : View.GONE));

        // For read messages the marker is INVISIBLE rather than GONE, so it keeps its space and
        // the row content does not shift.
        holder.msg_status_image.setVisibility(
                !readStatus.equals("1") ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }


    public MsgV2Adapter(Context context, ArrayList data) {
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    //查找read
    public Boolean checkMsgsByPushID(String pushID, String groupPushID) {
        Boolean result = false;
        String thisPushID = "";
        String thisGroupPushID = "";
        try {
            // The log lives under a key made from a fixed prefix and the upper-case SHA-256 of the
            // "mmMyKey" encrypted preference, so each stored key value has its own log.
            String msgActivityRK = "MsgActivity-Read-" + VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey", this.context, true));
            String msgs = globalVariable.getStringPreference(msgActivityRK, this.context);
            msgs.toString();
            // A stored value of one character or less, including an empty string, is treated as no
            // log.
            if (msgs.length() > 1) {
                JSONObject jsonObject = new JSONObject(msgs);
                JSONArray msgsJSONArray = jsonObject.getJSONArray("items");
                // Each item is checked for a matching pushID first, then groupPushID, and the
                // first match returns true.
                for (int i = 0; i < msgsJSONArray.length(); i++) {
                    JSONObject item = msgsJSONArray.getJSONObject(i);
                    thisPushID = item.getString("pushID");
                    if (pushID.equals(thisPushID)) {
                        return true;
                    }
                    thisGroupPushID = item.getString("groupPushID");
                    if (groupPushID.equals(thisGroupPushID)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        return result;
    }

}
