/*
 * Binds lottery maps to product-style rows. getView fills in the name, tickets held and exchange
 * period, hides both mark views and then loads the picture. The picture URL is not in the row map.
 * imgUrl is a two-part key into a JSON list cached in the "pointImage" preference, and that list
 * is parsed again each time a row is bound. The adapter reads the caller's list directly, so the
 * caller changes that list and notifies the adapter.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Lotteries of the point store (homeAnnouncement/lottery/list): name, tickets held, exchange
 * period and picture. Rows are the same as the product rows of PointExchangeAdapter.
 */
public class LotteryListAdapter extends BaseAdapter {
    private ArrayList items;
    private Context context;
    private LayoutInflater inflater;

    public LotteryListAdapter(Context c, ArrayList items, String key) {
        this.items = items;
        this.context = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row keeps its view; a new one is inflated without a parent.
            view = inflater.inflate(R.layout.layout_point_exchange_proexchange_item, null);
        }
        Map map = (Map) items.get(position);
        ((TextView) view.findViewById(R.id.title1_textView)).setText(map.get("name") + "");
        showCountAndPeriod(view, map);
        // Lotteries never show the product mark, so both mark views are hidden on every bind.
        view.findViewById(R.id.marked_View).setVisibility(View.GONE);
        view.findViewById(R.id.marked_ImageView).setVisibility(View.GONE);
        loadImage(map.get("imgUrl") + "", (ImageView) view.findViewById(R.id.image_view));
        return view;
    }

    /** The tickets held and the exchange period. */
    protected void showCountAndPeriod(View view, Map map) {
        ((TextView) view.findViewById(R.id.title2_textView)).setText("持有抽獎券數量：" + map.get("ticketCount") + "張");
        ((TextView) view.findViewById(R.id.title3_textView)).setText("兌換期間 " + map.get("startDate") + "~" + map.get("endDate"));
    }

    /**
     * imgUrl is "key/subKey" into the cached "pointImage" list (see PointExchangeAdapter).
     */
    private void loadImage(String uri, ImageView imageView) {
        try {
            GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();
            String images = globalVariable.getStringPreference("pointImage", context);
            // A missing or malformed cached string throws here and is caught below, so the row
            // gets no new picture.
            List list = RequestTask.toList(new JSONArray(images));
            // For "a/b", the key is "a" and the subKey is "b"; an imgUrl without "/" throws
            // ArrayIndexOutOfBoundsException, which is caught below.
            String imageKey = uri.split("/")[0];
            String subKey = uri.split("/")[1];
            // Every cached entry is checked, and if several match, each starts a load into the
            // same view; Glide keeps only the latest request for a view.
            for (int i = 0; i < list.size(); i++) {
                Map item = (Map) list.get(i);
                if (item.containsKey(imageKey) && ((Map) item.get(imageKey)).containsKey(subKey)) {
                    String value = ((Map) item.get(imageKey)).get(subKey) + "";
                    // An empty stored URL skips loading, so the row shows whatever the view
                    // already held.
                    if (value.length() > 0) {
                        // The placeholder shows until the picture arrives.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.point_exchange_task2_bg)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                        Glide.with(context).load(value).apply(options).into(imageView);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while loading the picture is swallowed, and the row still binds with its
            // texts.
            Log.getStackTraceString(e);
        }
    }
}
