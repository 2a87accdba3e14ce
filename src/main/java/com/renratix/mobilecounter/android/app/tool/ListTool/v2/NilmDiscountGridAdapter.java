/*
 * Fills a two-column grid of square discount images. On each getView the image gets a side length
 * of half the screen width after two margins are taken off. A row with a "baby" key shows the
 * local nilm_more drawable. Any other row loads its "image" URL with Glide, with nilm_more as the
 * placeholder. The context must be an Activity, because its window manager supplies the screen
 * width.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class NilmDiscountGridAdapter extends BaseAdapter {

    private static final String TAG = NilmDiscountGridAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context context;
    private ArrayList data;
    private GlobalVariable globalVariable;

    public NilmDiscountGridAdapter(Context context, ArrayList data) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
    }

    public class ViewHolder {
        public ImageView icon;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // No range check, so a position outside the list throws.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        globalVariable = (GlobalVariable) context.getApplicationContext();
        ViewHolder holder;
        // The holder and its ImageView lookup are made only when a view is inflated, and reused
        // views give them back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_ami_nilm_discount_item, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.discount_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView v = holder.icon;
        // Reads the display width on every bind, so the tile size follows the current screen
        // width.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // two square tiles per row
        int w = (screenW - globalVariable.dpToPx(context, 48) - globalVariable.dpToPx(context, 10)) / 2;

        // Width and height are both set to w, which makes the tile square.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
        v.setLayoutParams(layoutParams);
        // FIT_XY stretches the image to fill the square whatever its own aspect ratio.
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setElevation(10);
        v.setClipToOutline(false);

        // Only the presence of the key matters here, not its value.
        if (((HashMap) data.get(position)).containsKey("baby")) {
            v.setImageResource(R.drawable.nilm_more);
        } else {
            String image_url = String.valueOf(((HashMap) data.get(position)).get("image"));
            RequestBuilder request = Glide.with(context).load("" + image_url);
            // nilm_more is the placeholder of the load request; a missing "image"
            // becomes the text "null".
            request = (RequestBuilder) request.placeholder(R.drawable.nilm_more);
            request.into(v);
        }
        return convertView;
    }


}
