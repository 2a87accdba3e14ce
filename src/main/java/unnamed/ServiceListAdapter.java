/*
 * Feeds a list of place maps to an expandable list. Each group row shows a place's name, phone and
 * address. Its single child is a detail panel built from that same group map, not from the child
 * map. The panel's buttons pass work back to the owning ServiceMapFragment: collapsing the group,
 * calling the phone, routing to the coordinates, or opening the calling-system link. Within this
 * class only getChild reads listDataChild, keyed by the group position as a string. Every view is
 * built from listDataHeader.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of service places for ServiceMapFragment (the v3 port of the v2
 * MoreMapExpandableListAdapter): each group row is one place map, and its one child is the detail
 * panel of that same place.
 */
public class ServiceListAdapter extends BaseExpandableListAdapter {

    /**
     * Taken from the fragment's activity in the constructor, so the adapter must be built while
     * the fragment is attached. It is used only to get the layout inflater.
     */
    private Context context;
    /**
     * One HashMap per place, indexed by group position. Group rows need groupName, placeName,
     * placePhone and placeAddr. The detail panel also needs placeTime, placeLatitude and
     * placeLongitude. toString is called on each value unchecked, so a missing key throws.
     */
    private List listDataHeader;
    /**
     * Child lists keyed by the group position as a decimal string, e.g. "0", "1". A missing key
     * makes getChild throw.
     */
    public HashMap listDataChild;
    /**
     * Receives every action raised from the detail panel.
     */
    private ServiceMapFragment serviceMapFragment;

    public ServiceListAdapter(ServiceMapFragment serviceMapFragment, List listDataHeader, HashMap listDataChild) {
        this.context = serviceMapFragment.getActivity();
        this.serviceMapFragment = serviceMapFragment;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The string concatenation turns the int into the key: group 3 looks up "3".
        return ((List) this.listDataChild.get(groupPosition + "")).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, matching hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // The detail panel reads the group's own map.
        HashMap child = (HashMap) getGroup(groupPosition);

        // A recycled panel is reused as it is, so every text, visibility and listener below is set
        // again on each call to overwrite the previous group's values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_more_map_info, null);
        }
        final ImageView closeBtn = (ImageView) convertView.findViewById(R.id.close_btn);
        final ImageView downBtn = (ImageView) convertView.findViewById(R.id.down_btn);

        // The listener captures the final groupPosition of this binding. When the view is rebound
        // to another group, this listener is replaced.
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceMapFragment.collapseGroupAt(groupPosition);
            }
        });
        // The close button is hidden and the down button shown, so the panel is dismissed by
        // collapsing its group.
        closeBtn.setVisibility(View.GONE);
        downBtn.setVisibility(View.VISIBLE);

        LinearLayout btnZone1 = (LinearLayout) convertView.findViewById(R.id.btn_zone1);
        LinearLayout btnZone2 = (LinearLayout) convertView.findViewById(R.id.btn_zone2);
        LinearLayout btn1 = (LinearLayout) convertView.findViewById(R.id.btn11);
        LinearLayout btn1_1 = (LinearLayout) convertView.findViewById(R.id.btn12);
        final LinearLayout btn2 = (LinearLayout) convertView.findViewById(R.id.btn2);
        TextView content1TextView = (TextView) convertView.findViewById(R.id.content1_textView);
        TextView content2TextView = (TextView) convertView.findViewById(R.id.content2_textView);
        TextView content3TextView = (TextView) convertView.findViewById(R.id.content3_textView);
        TextView content4TextView = (TextView) convertView.findViewById(R.id.content4_textView);

        // Captured for the call listener below; a missing placePhone key throws here.
        final String placePhone = child.get("placePhone").toString();
        final String url;
        content1TextView.setText(child.get("groupName").toString() + child.get("placeName").toString());
        content2TextView.setText(child.get("placePhone").toString());
        content3TextView.setText(child.get("placeAddr").toString());
        content4TextView.setText(child.get("placeTime").toString());
        // A map without callingSystemLink is treated the same as one whose link is empty.
        if (child.containsKey("callingSystemLink")) {
            url = child.get("callingSystemLink").toString();
        } else {
            url = "";
        }
        // An empty link shows the navigation-only zone; any other link shows the web button too.
        if ("".equals(url)) {
            btnZone1.setVisibility(View.GONE);
            btnZone2.setVisibility(View.VISIBLE);
        } else {
            btnZone1.setVisibility(View.VISIBLE);
            btnZone2.setVisibility(View.GONE);
        }

        // The phone text itself, not a separate button, places the call through the fragment.
        content2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //撥打電話
                serviceMapFragment.requestCall(placePhone);
            }
        });

        // openRoute reads the coordinates from the tag as "latitude-longitude".
        btn2.setTag(child.get("placeLatitude").toString() + "-" + child.get("placeLongitude").toString());
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openRoute gets the clicked view, not the coordinates, and reads them from the
                // tag set just above.
                serviceMapFragment.openRoute(v);
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic click on btn2, so btn1 reuses btn2's tag and route handler.
                btn2.performClick();
            }
        });
        btn1_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is passed exactly as stored, with no check on its form.
                serviceMapFragment.openUrl(url);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the detail panel.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the place map itself, which getGroupView and getChildView both cast to HashMap.
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reads the same map as the detail panel, so a group row and its child show the same
        // place.
        HashMap child = (HashMap) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group rows use a different layout from the detail panel but the same
            // content1–content3 ids.
            convertView = inflater.inflate(R.layout.layout_more_map_list, null);
        }
        TextView content1TextView = (TextView) convertView.findViewById(R.id.content1_textView);
        TextView content2TextView = (TextView) convertView.findViewById(R.id.content2_textView);
        TextView content3TextView = (TextView) convertView.findViewById(R.id.content3_textView);

        content1TextView.setText(child.get("groupName").toString() + child.get("placeName").toString());
        content2TextView.setText(child.get("placePhone").toString());
        content3TextView.setText(child.get("placeAddr").toString());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift whenever listDataHeader changes, so they are not declared
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
