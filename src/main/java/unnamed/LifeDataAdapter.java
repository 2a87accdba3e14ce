package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.LlsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the life-line list: the rows of the v2 LlsListAdapter, whose folded part opens the
 * tapped day in LifeLineSubscriptionFragment.
 */
public class LifeDataAdapter extends LlsListAdapter {

    public LifeLineSubscriptionFragment fragment;

    public LifeDataAdapter(Context context, ArrayList data, LifeLineSubscriptionFragment fragment) {
        super(context, data, null);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // Set again on every call, so a recycled row always opens the item at its current
        // position, not the one it was first built for.
        row.findViewById(R.id.zone1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again at click time, as the v2 rows do.
                fragment.updateSelectedDate((HashMap) getItem(position));
            }
        });
        return row;
    }
}
