/*
 * Fills a grid with square images from a list of HashMaps, each cell half the screen width after
 * fixed margins. getView recycles cells through a ViewHolder and takes the application
 * GlobalVariable for size conversion. Entries with a "baby" key show a local drawable, and all
 * others load their "image" value through Glide with that drawable as placeholder.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.RequestBuilder;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscountGridAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;
    public ArrayList items;
    public GlobalVariable globalVariable;

    public DiscountGridAdapter(Context context, ArrayList items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The application context must be a GlobalVariable, or this cast throws
        // ClassCastException.
        globalVariable = (GlobalVariable)context.getApplicationContext();
        if (view == null) {
            // The view is inflated with no parent, so its size is set explicitly further down.
            view = inflater.inflate(R.layout.layout_ami_nilm_discount_item, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.discount_image);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        ImageView image = holder.image;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: widthPixels 1080, with dpToPx returning 144 and 30, gives (1080 - 144 - 30) / 2
        // = 453 px for both width and height.
        int displayWidth = (displayMetrics.widthPixels -
                globalVariable.dpToPx(context, 48) -
                globalVariable.dpToPx(context, 10))/2;

        image.setLayoutParams(new LinearLayout.LayoutParams(displayWidth, displayWidth));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setElevation(10);
        image.setClipToOutline(false);

        // Only the key's presence matters here, not its value.
        if(((HashMap)items.get(i)).containsKey("baby")){
            image.setImageResource(R.drawable.nilm_more);
        }else {
            // String.valueOf turns a missing "image" entry into the literal text "null", which is
            // then handed to Glide.
            String imageUrl = String.valueOf(((HashMap) items.get(i)).get("image"));
            RequestBuilder imageBuilder = (RequestBuilder)
                    com.bumptech.glide.Glide.with(context)
                            .load("" + imageUrl)
                            .placeholder(R.drawable.nilm_more);

            imageBuilder.into(image);
        }
        return view;
    }

    /**
     * Caches the ImageView lookup so recycled cells skip findViewById.
     */
    public class ViewHolder {
        public ImageView image;
    }
}
