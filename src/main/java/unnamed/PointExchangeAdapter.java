/*
 * Fills a list of point-exchange rows, one per HashMap item, each showing a name, a count, a date
 * range, an image and a status badge. For every position, getView inflates or reuses a row, finds
 * its views and stores them in the holder field, then calls loadImages. loadImages resolves the
 * image path through a JSON array kept in the "pointImage" preference and loads the result with
 * Glide into holder.image. Since holder and globalVariable are fields shared between the two
 * methods, loadImages must run after getView has set them for the current row.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PointExchangeAdapter extends BaseAdapter {
    String key;
    private ArrayList items;
    private Context context;
    private ViewHolder holder;
    private LayoutInflater inflater;
    private GlobalVariable globalVariable;

    private class ViewHolder {
        TextView title1;
        TextView title2;
        TextView title3;
        View markedView;
        ShapeableImageView image;
        ShapeableImageView markedImage;

    }

    /**
     * Each element of items must be a HashMap with the keys name, countersTotal, startDate,
     * endDate, imgUrl and purchased, because getView reads them without checking.
     */
    public PointExchangeAdapter(Context c, ArrayList items, String key) {
        this.items = items;
        this.context = c;
        this.key = key;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        Object item;
        try {
            item = items.get(position);
        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View localView = convertView;
        // The application object must be a GlobalVariable, or this cast throws.
        globalVariable = (GlobalVariable) context.getApplicationContext();
        holder = new ViewHolder();
        if (localView == null) {
            localView = inflater.inflate(R.layout.layout_point_exchange_proexchange_item, null);
            localView.setTag(holder);
        } else {
            holder = (ViewHolder) localView.getTag();
        }

        // Views are looked up again on every call, so a recycled row is rebound to the holder it
        // carries in its tag.
        holder.title1 = (TextView) localView.findViewById(R.id.title1_textView);
        holder.title2 = (TextView) localView.findViewById(R.id.title2_textView);
        holder.title3 = (TextView) localView.findViewById(R.id.title3_textView);
        holder.markedView = (View) localView.findViewById(R.id.marked_View);
        holder.image = localView.findViewById(R.id.image_view);
        holder.markedImage = localView.findViewById(R.id.marked_ImageView);

        HashMap map;

        map = (HashMap) items.get(position);


        holder.title1.setText(map.get("name").toString());
        holder.title2.setText("數量:" + map.get("countersTotal").toString());
        holder.title3.setText("兌換期間 " + map.get("startDate").toString() + "~" + map.get("endDate").toString());
        loadImages(map.get("imgUrl").toString());

        // Unboxing requires purchased to hold a Boolean; a null value throws here.
        boolean purchased = (boolean) map.get("purchased");
        // Concatenating with "" turns a number such as 0 into "0" and a missing value into "null".
        // Only "0" or an empty string select the question badge, and that check comes before
        // purchased.
        String countersTotal = map.get("countersTotal") + "";
        if ("0".equals(countersTotal) || "".equals(countersTotal)) {
            // 問號
            holder.markedImage.setBackgroundResource(R.drawable.point_exchange_proexchange_icon2);
            holder.markedImage.setVisibility(View.VISIBLE);
            holder.markedView.setVisibility(View.VISIBLE);
        } else {
            if (purchased) {
                // 打勾
                holder.markedImage.setBackgroundResource(R.drawable.point_exchange_proexchange_icon1);
                holder.markedImage.setVisibility(View.VISIBLE);
                holder.markedView.setVisibility(View.VISIBLE);
            } else {
                // 都沒有
                holder.markedImage.setVisibility(View.GONE);
                holder.markedView.setVisibility(View.GONE);
            }
        }


        return localView;
    }

    private void loadImages(String uri) {
        try {

            String images = globalVariable.getStringPreference("pointImage", context);
            JSONArray jsonarray = new JSONArray(images.toString());
            ArrayList<Map<String, Map<String, String>>> list = (ArrayList<Map<String, Map<String, String>>>) (ArrayList) RequestTask.toList(jsonarray);

            // A uri such as "a/b" gives key "a" and subKey "b". A uri with no slash throws at
            // index 1 and lands in the catch, so no image is loaded.
            if (uri.split("/").length > 0) {
                String key = uri.split("/")[0];
                String subKey = uri.split("/")[1];
                // Each array element whose key/subKey path holds a non-empty string starts a Glide
                // load into the same view, and Glide replaces an earlier request on that view.
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Map<String, String>> item = list.get(i);

                    if (item.containsKey(key)) {
                        Map<String, String> item1 = item.get(key);
                        if (item1.containsKey(subKey)) {
                            String value = item1.get(subKey) + "";

                            if (value.length() > 0) {
                                // The placeholder shows until the image arrives, and both the disk
                                // and memory caches are used.
                                RequestOptions he = new RequestOptions()
                                        .placeholder(R.drawable.point_exchange_task2_bg)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false);
                                Glide.with(context)
                                        .load(value)
                                        .apply(he)
                                        .into(holder.image);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }
}
