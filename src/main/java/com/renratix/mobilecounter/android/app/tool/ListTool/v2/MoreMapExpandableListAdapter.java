/*
 * Adapts place records to a two-level expandable list in which every group has exactly one child.
 * Each entry of listDataHeader is a string-keyed map; getGroupView shows its name, phone and
 * address, and getChildView shows the same entry's fuller detail row with phone, address, hours
 * and action buttons. The detail row's controls pass their work to the owning MoreMapFragment:
 * collapsing the group, calling the phone number, handing over a position built from the stored
 * latitude and longitude, or opening the entry's callingSystemLink. setWebView separately
 * configures a WebView for one fixed page and injects a viewport tag once that page has loaded.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.v2.MoreMapFragment;

import java.util.HashMap;
import java.util.List;

public class MoreMapExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = MoreMapExpandableListAdapter.class.getSimpleName();
    public static final int defaultValue = 0;

    /**
     * Taken from the fragment's activity at construction, so the fragment must already be
     * attached; every inflation in this adapter goes through it.
     */
    private Context context;
    /**
     * Raw list whose elements are cast to HashMap<String, Object> wherever they are read, one
     * element per group.
     */
    private List listDataHeader;
    /**
     * Keyed by the decimal string of a group position, e.g. group 2 is looked up under "2"; only
     * getChild reads it.
     */
    public HashMap<String, List<HashMap<String, Object>>> listDataChild;
    private MoreMapFragment moreMapFragment;

    public MoreMapExpandableListAdapter(MoreMapFragment moreMapFragment, List listDataHeader,
                                        HashMap<String, List<HashMap<String, Object>>> listDataChild) {
        this.context = moreMapFragment.getActivity();
        this.moreMapFragment = moreMapFragment;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }


    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Concatenating with "" turns the int position into the map key; if no list is stored
        // under that key, get returns null and the following get throws a NullPointerException.
        return this.listDataChild.get(groupPosition + "").get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // The detail row is filled from the group's own entry, so a group and its single child
        // describe the same place.
        HashMap<String, Object> child = (HashMap<String, Object>) getGroup(groupPosition);

        // Rows are inflated only when the list has none to recycle; everything below is set again
        // on every call, because a recycled row still carries the listeners, texts and
        // visibilities of the place it showed before.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_more_map_info, null);
        }
        final ImageView closeBtn = (ImageView) convertView.findViewById(R.id.close_btn);
        final ImageView downBtn = (ImageView) convertView.findViewById(R.id.down_btn);

        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMapFragment.closeGroup(groupPosition);
            }
        });
        // In detail rows the close icon is hidden and the down icon shown; the down icon collapses
        // this group through the fragment.
        closeBtn.setVisibility(View.GONE);
        downBtn.setVisibility(View.VISIBLE);

        LinearLayout btn_zone1 = (LinearLayout) convertView.findViewById(R.id.btn_zone1);
        LinearLayout btn_zone2 = (LinearLayout) convertView.findViewById(R.id.btn_zone2);
        LinearLayout btn1 = (LinearLayout) convertView.findViewById(R.id.btn11);
        LinearLayout btn1_1 = (LinearLayout) convertView.findViewById(R.id.btn12);
        LinearLayout btn2 = (LinearLayout) convertView.findViewById(R.id.btn2);
        TextView content1_textView = (TextView) convertView.findViewById(R.id.content1_textView);
        TextView content2_textView = (TextView) convertView.findViewById(R.id.content2_textView);
        TextView content3_textView = (TextView) convertView.findViewById(R.id.content3_textView);
        TextView content4_textView = (TextView) convertView.findViewById(R.id.content4_textView);
        final String placePhone = child.get("placePhone").toString();
        final String url;
        content1_textView.setText(child.get("groupName").toString() + child.get("placeName").toString());
        content2_textView.setText(child.get("placePhone").toString());
        content3_textView.setText(child.get("placeAddr").toString());
        content4_textView.setText(child.get("placeTime").toString());
        // A missing callingSystemLink and an empty one both leave url as "", which the check below
        // treats the same way.
        if (child.containsKey("callingSystemLink")) {
            url = child.get("callingSystemLink").toString();
        } else {
            url = "";
        }
        // Exactly one of the two button zones is visible: btn_zone2 when url is empty, btn_zone1
        // otherwise.
        if ("".equals(url)) {
            btn_zone1.setVisibility(View.GONE);
            btn_zone2.setVisibility(View.VISIBLE);
        } else {
            btn_zone1.setVisibility(View.VISIBLE);
            btn_zone2.setVisibility(View.GONE);
        }
        //TextView
        content2_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //撥打電話
                moreMapFragment.docallAction(placePhone);
            }
        });

        //Button
        btn2.setTag(child.get("placeLatitude").toString() + "-" + child.get("placeLongitude").toString());
        // onClick (case btn2) receives this view, and the tag set just above carries the coordinates as
        // "latitude-longitude", e.g. "25.03-121.56".
        btn2.setOnClickListener(new View.OnClickListener() {
            // Forwarding the clicked view itself lets the fragment read the coordinate tag from
            // it.
            @Override
            public void onClick(View v) {
                moreMapFragment.onClick(v);
            }
        });

        // btn1 does not call the fragment directly but clicks btn2, so it reaches the fragment
        // with btn2 as the view and therefore with btn2's coordinate tag.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn2.performClick();
            }
        });
        btn1_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures url as computed for this binding, so a recycled row opens
                // the link of the place it now shows.
                moreMapFragment.toWeb(url);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the detail row built in getChildView.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds reports false, so the list cannot rely on ids
        // to follow an entry after the data changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The entry must hold groupName, placeName, placePhone and placeAddr; calling toString on
        // a missing value throws.
        HashMap<String, Object> child = (HashMap<String, Object>) getGroup(groupPosition);
        child.toString();
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group rows use a separate, shorter layout from the detail rows inflated in
            // getChildView.
            convertView = infalInflater.inflate(R.layout.layout_more_map_list, null);
        }
        TextView content1_textView = (TextView) convertView.findViewById(R.id.content1_textView);
        TextView content2_textView = (TextView) convertView.findViewById(R.id.content2_textView);
        TextView content3_textView = (TextView) convertView.findViewById(R.id.content3_textView);
        final String placePhone = child.get("placePhone").toString();

        content1_textView.setText(child.get("groupName").toString() + child.get("placeName").toString());
        content2_textView.setText(child.get("placePhone").toString());
        content3_textView.setText(child.get("placeAddr").toString());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void setWebView(WebView webView) {
        webView.loadUrl("https://counter.example/waitnumber/waitnumber.aspx");
        WebSettings webSettings = webView.getSettings();
        // Several zoom settings are written more than once in this method and the last write wins,
        // so built-in and display zoom controls both end up off while setSupportZoom stays true.
        webSettings.setBuiltInZoomControls(true);//是否顯示縮放按鈕,預設false
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);//如果訪問的網頁中要與Javascript交互，則webview必須設置支援Javascript

        webSettings.setSupportMultipleWindows(true);

        //support zoom 最關鍵的地方，否則 WebView 不會放大，縮小
        webSettings.setSupportZoom(true);
        //自適應螢幕
        webSettings.setLoadWithOverviewMode(true);
        //縮放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        //不顯示縮放按鈕
        webSettings.setDisplayZoomControls(false);
        // Pages served over HTTPS may load passive HTTP sub-resources such as images in this
        // WebView, but not HTTP scripts.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        //自動縮放填充螢幕
        webSettings.setUseWideViewPort(true);


        webView.setVerticalScrollBarEnabled(false);//不顯示垂直滾動軸
        webView.setHorizontalScrollBarEnabled(false);//不顯示水平滾動軸
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);

        // Returning true only for ACTION_MOVE consumes drag events so the WebView never scrolls on
        // a drag, while down and up events still reach it.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isMove = false;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    isMove = true;
                }
                return isMove;
            }
        });

        //禁止縮放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // The client injects the viewport tag only on pages whose URL contains the same address
        // loaded above; other pages finish unchanged.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                int a = defaultValue;
                if (url.contains("https://counter.example/waitnumber/waitnumber.aspx")) {
                    // Inject a viewport meta tag so the page fits the device width
                    String viewPortJS = "var meta = document.createElement('meta'); " +
                            "meta.setAttribute('name', 'viewport'); " +
                            "meta.setAttribute('content', 'width=device-width'); " +
                            "document.getElementsByTagName('head')[0].appendChild(meta);";
                    // evaluateJavascript runs the script in the loaded page; the callback receives
                    // the script's result and discards it.
                    webView.evaluateJavascript(viewPortJS, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            int a = defaultValue;
                        }
                    });
                }


                // Calling the superclass after the injection keeps the default WebViewClient
                // behaviour for every page.
                super.onPageFinished(view, url);
            }
        });
    }


}
