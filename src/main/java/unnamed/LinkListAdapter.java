package unnamed;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.renratix.mobilecounter.R;

import java.util.ArrayList;

/**
 * Rows of the related-links list: the "name" of each link map in one text view.
 */
public class LinkListAdapter extends SimpleAdapter {

    public LinkListAdapter(Context context, ArrayList itemList) {
        // Each map needs a "name" key; a missing key leaves the text view empty.
        super(context, itemList, R.layout.layout_more_link_item_v3,
                new String[]{"name"}, new int[]{R.id.link_textView});
    }
}
