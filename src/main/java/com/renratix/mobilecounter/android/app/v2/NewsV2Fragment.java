/*
 * Lists news items in a ListView with a category picker. onCreateView inflates the layout and runs
 * declare(), which builds the list with a hidden loading footer and then calls getNewsType.
 * getNewsType fills the static label and code arrays from the server, enables the picker and loads
 * the first category through getNewsData. getNewsData appends its results to the data list that
 * backs the adapter. Picking another category clears that list and reloads it. Tapping an item, or
 * an "id" argument that matches an entry of the "newsList" argument, marks the item read in
 * preferences and opens either a web screen for its link or NewsDetailActivity with its content.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.NewsV2Adapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewsV2Fragment extends Fragment  implements  View.OnClickListener, AbsListView.OnScrollListener{

    public static final int defaultValue = 0;
    private static final String TAG = NewsV2Fragment.class.getSimpleName();

    public View footView;
    public ImageView loading;

    public View news_View;
    public ListView news_ListView;
    public NewsV2Adapter adapter;
    public GlobalVariable globalVariable;
    /**
     * This is the same list object that setList hands to NewsV2Adapter. It is mutated in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    public ArrayList data = new ArrayList();
    public Map<String, Object> ret;
    /**
     * Becomes false when a category request returns an empty list.
     */
    public boolean can_add = true;
    public Dialog progress_dialog;
    public int page = 1;
    public int perPage = 10;
    public boolean isEditMode = false;


    public TextView title_textView,picker_textView;
    public ImageView back_btn;
    public LinearLayout picker_btn;
    /**
     * Labels are index-aligned with statusCodes, and both arrays are overwritten by getNewsType.
     * Being static, they are shared by every instance and keep the last server values after the
     * fragment goes away.
     */
    private static String[] status_array = {"全部", "帳單通知","計畫性停限電通知","用電申請進度通知","復電通知","重要通知","用電預警通知","用電異常通知","超約預警通知","用電預警通知"};

    /**
     * The NumberPicker value is used directly as the index into both status_array and statusCodes.
     */
    public int choosedStatus = 0;
    private static String[] statusCodes = {"全部", "1","2","3","4","5","6","7","8","9"};


    /**
     * The footer and adapter are set up before getNewsType and the deep-link handling, because
     * both callbacks and toDetail call adapter.notifyDataSetChanged.
     */
    private void declare() {

        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(),progress_dialog);


        news_ListView = (ListView)news_View.findViewById(R.id.new_ListView);
        news_ListView.setOnScrollListener(this);

        picker_btn = (LinearLayout)news_View.findViewById(R.id.picker_btn);

        picker_textView = (TextView)news_View.findViewById(R.id.picker_textView);
        picker_textView.setText("");

        footView = getActivity().getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loading = (ImageView)footView.findViewById(R.id.loading);

        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(loading);

        // DrawableImageViewTarget lets the spin drawable play as an animation. The view is then
        // hidden until it is needed, while the footer stays attached.
        Glide.with(this).load(R.drawable.spin).into(imageViewTarget);

        loading.setVisibility(View.GONE);

        // The footer is added before setList attaches the adapter, which older ListView versions
        // require.
        news_ListView.addFooterView(footView);
        setList(data);

        getNewsType();

        // Every entry whose id matches opens a detail. Removing the argument only stops a later
        // declare() call from reopening it; the current loop still compares against the local id.
        if(this.getArguments()!=null && this.getArguments().containsKey("id")){
            String id = this.getArguments().getString("id");
            // newsList must be present whenever id is, otherwise iterating a null list throws.
            ArrayList<Map> list = (ArrayList<Map>)this.getArguments().getSerializable("newsList");

            for(Map map:list){
                if(ScreenSnippets.textEquals(map, "id", id)){

                    toDetail(map);
                    this.getArguments().remove("id");
                }
            }




        }






    }

    /**
     * Always requests page "1" with size "100" for the given type, and appends the results to
     * data.
     */
    private void getNewsData(String type) {


        progress_dialog.show();

        HashMap params= new HashMap();
        params.put("page",1+"");
        params.put("size",100+"");

        RequestTask requestTask = ScreenSnippets.putThenNewRequest(params, "type", type);
        requestTask.execute("POST", "common/newsList", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> ret) {


                try {


                    Integer code = (Integer) ret.get("code");
                    if (code == 1) {

                        // Skips a data value whose text form is "null". A Java null here throws on
                        // toString and lands in the catch.
                        if(!ret.get("data").toString().equals("null")) {
                            ArrayList<HashMap> list = (ArrayList<HashMap>) ret.get("data");

                            // Every item received starts with isChecked and isReaded set to false,
                            // overwriting any server values under those keys.
                            for (HashMap map : list) {
                                map.put("isChecked", false);
                                map.put("isReaded", false);
                            }

                            if (list.size() == 0) {
                                can_add = false;
                            } else {
                                // Results are appended, not replaced; show() clears data before it
                                // triggers a reload.
                                data.addAll(list);
                                adapter.notifyDataSetChanged();

                            }


                        }


                    } else {
                        NewsV2Fragment.this.globalVariable.showSimpleErrorDialog(getActivity(),ret.get("message").toString());
                    }
                }catch(Exception e) { //如果出錯

                    // isAdded() guards getResources(), which throws once the fragment is detached.
                    if (isAdded()) {
                        NewsV2Fragment.this.globalVariable.showSimpleErrorDialog(NewsV2Fragment.this.getActivity(),getResources().getString(R.string.system_alert_dialog_error_title));
                    }

                }

                progress_dialog.dismiss();

            }







            @Override
            public void loginTimeOut(Map<String, Object> ret) {

                progress_dialog.dismiss();

            }

        });

    }
    private void getNewsType(){


        HashMap params=ScreenSnippets.showThenNewParams(progress_dialog);

        RequestTask requestTask =new RequestTask();
        requestTask.execute("POST", "common/newsType", globalVariable.getStringPreference("access_token", getActivity()),params, getActivity().getApplicationContext(), new RequestTaskHandler(){
            @Override
            public void onPostExecute(Map<String, Object> ret) {

                // Dismissed first because loadNewsByType leads to getNewsData, which shows the
                // dialog again.
                progress_dialog.dismiss();

                try {

                    Integer code = (Integer) ret.get("code");
                    if (code == 1) {

                        ArrayList<Map> list = (ArrayList<Map>)ret.get("data");

                        // Both arrays take the size of the server list. For example, two
                        // categories produce two labels and two codes. An empty list makes
                        // status_array[0] throw below, which ends in the catch.
                        status_array = new String[list.size()];
                        statusCodes = new String[list.size()];
                        Map<String, Object> map;
                        for(int i =0;i<list.size();i++){
                            map = (Map<String, Object>)list.get(i);
                            status_array[i] = map.get("typeName").toString();
                            statusCodes[i] = map.get("type").toString();

                        }

                        // The picker becomes clickable only once categories have loaded.
                        picker_btn.setOnClickListener(NewsV2Fragment.this);

                        picker_textView.setText(status_array[0]);

                        // The first server category is selected by default, matching choosedStatus
                        // 0.
                        loadNewsByType(NewsV2Fragment.this, statusCodes[0]);



                    } else {
                        NewsV2Fragment.this.globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                    }
                } catch (Exception e) { //如果出錯

                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        NewsV2Fragment.this.globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }

                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> ret) {

                progress_dialog.dismiss();

            }

        });


    }

    /**
     * Opens a dialog with a NumberPicker showing status_array, starting at choosedStatus. OK
     * stores the value, updates the label, clears the list and reloads that category.
     */
    public void show() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);

        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("新聞分類");
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupPicker(status_array.length, 1, np, 0);
        np.setValue(choosedStatus);
        np.setDisplayedValues(status_array);
        np.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // cannot be typed in.
        np.setDescendantFocusability(np.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                choosedStatus = np.getValue();

                picker_textView.setText(status_array[choosedStatus]);

                // The list is cleared and redrawn before the request, so old items disappear at
                // once and the new ones are appended afterwards.
                data.clear();
                adapter.notifyDataSetChanged();

                loadNewsByType(NewsV2Fragment.this, statusCodes[choosedStatus]);


                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * A static entry point that simply forwards to the instance's getNewsData.
     */
    public static void loadNewsByType(NewsV2Fragment fragment,String type) {

        fragment.getNewsData(type);


    }

    /**
     * These accessors read and write the static arrays, so any change affects every instance of
     * this fragment.
     */
    public static String[] getStatusCodes() {
        return statusCodes;
    }

    public static String[] getStatusArray() {
        return status_array;
    }

    public static void setStatusCodes(String[] statusCodes) {
        NewsV2Fragment.statusCodes = statusCodes;
    }

    public static void setStatusArray(String[] status_array) {
        NewsV2Fragment.status_array = status_array;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.picker_btn: {
                show();
                break;
            }

        }


    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // news_View must be assigned before declare(), because declare() looks up all views inside
        // it.
        news_View = inflater.inflate(R.layout.fragment_news_v2, container, false);


        declare();
        this.globalVariable.logFunctionEvent(getActivity(), "Y", "其他服務","其他服務-最新消息");
        return news_View;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scrollState of 0 equals SCROLL_STATE_IDLE.
        if (scrollState == 0) {
            int first = view.getLastVisiblePosition();
            int last = view.getCount() - 1;

        }
    }


    /**
     * Replaces the adapter with one over the given list and binds the item click handler. The
     * adapter shares that list, so later changes to data show up after a notify.
     */
    public void setList(ArrayList data) {


        adapter = new NewsV2Adapter(getActivity(), data);

        news_ListView.setAdapter(adapter);

        news_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes data directly. A tap on the footer view is ignored.
                if (position >= data.size()) {
                    return;
                }
                HashMap<String, Object> map = (HashMap<String, Object>) data.get(position);

                Bundle bundle = new Bundle();

                Iterator<String> iter = map.keySet().iterator();

                while (iter.hasNext()) {
                    String key = iter.next();
                    bundle.putString(key, map.get(key).toString());
                }
                // Stores "true" under the item's id in preferences and refreshes the rows before
                // toDetail opens the item.
                globalVariable.savePreference(map.get("id").toString(),"true",getActivity());
                adapter.notifyDataSetChanged();
                toDetail(map);

            }
        });


    }
    /**
     * Every value of the map is copied as a string, so a null value throws. The map must contain
     * id, link and content. A non-empty link opens the web screen; otherwise NewsDetailActivity
     * receives all fields plus the content under loadData.
     */
    public void toDetail(Map<String, Object> map){


        Bundle bundle = new Bundle();

        Iterator<String> iter = map.keySet().iterator();

        while (iter.hasNext()) {
            String key = iter.next();
            bundle.putString(key, map.get(key).toString());
        }
        globalVariable.savePreference(map.get("id").toString(),"true",getActivity());
        adapter.notifyDataSetChanged();

        if(!String.valueOf(map.get("link").toString()).equals("")){

            String link = map.get("link").toString();
            toWebFragment("最新消息",link);

        }else{

            bundle.putString("loadData",map.get("content").toString());

            Intent intentNewsDetail = new Intent(getActivity(), NewsDetailActivity.class);
            intentNewsDetail.putExtras(bundle);
            startActivity(intentNewsDetail);
        }
    }
    /**
     * Starts ServcieLinkWebActivity, not a fragment, passing the title and url as extras.
     */
    public void toWebFragment(String title, String url) {

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);

        Intent intent = new Intent(getActivity(), ServcieLinkWebActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

}
