/*
 * A fragment that lists news items and lets the user filter them by category. Creating the view
 * sets up the list with a spinner footer, then requests the categories from the server; a
 * successful reply enables the picker and requests the list for the first category. Picking a
 * category clears the list and requests it again. newsItems is the same list object the adapter
 * displays, so clearing it or appending to it, followed by notifyDataSetChanged, is what changes
 * the screen. Tapping an item marks it read in a preference keyed by its id, then opens its link
 * or a detail activity.
 */
package unnamed;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.NewsV2Adapter;
import com.renratix.mobilecounter.android.app.v2.NewsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

public class NewsFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {

    public static final String TAG = "Px";
    /**
     * Set in initViews from the application context; the cast requires the application object to
     * be a GlobalVariable.
     */
    public GlobalVariable app = null;
    // 最新消息清單
    public ListView listView = null;
    public NewsV2Adapter adapter = null;
    public View footerView = null;
    /**
     * Handed to the adapter and captured by the item click listener, so it must be changed in
     * place and never replaced.
     */
    public ArrayList newsItems = new ArrayList();
    /**
     * Starts true and is switched off by fetchNewsList when a reply carries an empty data list;
     * nothing in this class sets it back to true.
     */
    public boolean hasMore = true;
    public int page = 1;
    public int pageSize = 10;
    public boolean refreshing = false;

    public Dialog loadingDialog = null;
    public ImageView loadingIcon = null;

    /**
     * Fallback labels paired by index with typeCodes; a successful category request replaces both
     * arrays. Being static, the replaced arrays are seen by every instance.
     */
    public static String[] typeNames = new String[]{"全部", "帳單通知", "計畫性停限電通知", "用電申請進度通知", "復電通知", "重要通知", "用電預警通知", "用電異常通知", "超約預警通知", "用電預警通知"};
    public static String[] typeCodes = new String[]{"全部", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    public LinearLayout pickerButton = null;
    public TextView pickerText = null;
    /**
     * Index into both typeNames and typeCodes, and the picker's starting value.
     */
    public int selectedTypeIndex = 0;

    public View rootView = null;

    //建立最新消息的View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView must be set before initViews, which finds every view through it, and initViews
        // must run before the log call because it assigns app.
        rootView = inflater.inflate(R.layout.fragment_news_v2, container, false);
        this.initViews();
        app.logFunctionEvent(getActivity(), "Y", "其他服務", "其他服務-最新消息");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public final void initViews() {

        app = (GlobalVariable) getActivity().getApplicationContext();
        // Receives the current dialog field, which is still null on the first call, and stores
        // whatever dialog is returned.
        loadingDialog = app.createProgressDialog(getActivity(), loadingDialog);

        //宣告listView並設置滾動監聽器
        listView = (ListView) rootView.findViewById(R.id.new_ListView);
        listView.setOnScrollListener(this);

        pickerButton = (LinearLayout) rootView.findViewById(R.id.picker_btn);
        pickerText = (TextView) rootView.findViewById(R.id.picker_textView);
        // The label stays blank, and the picker button has no click listener, until the category
        // request succeeds.
        pickerText.setText("");

        //建立ListView的Footer View與Loading動畫
        footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loadingIcon = (ImageView) footerView.findViewById(R.id.loading);
        // Glide loads the spin drawable into the footer's image through a drawable target, and the
        // image is then hidden until it is needed.
        DrawableImageViewTarget imageTarget = new DrawableImageViewTarget(loadingIcon);

        com.bumptech.glide.Glide.with(this)
                .load(R.drawable.spin)
                .into(imageTarget);
        loadingIcon.setVisibility(View.GONE);

        // The footer is added before setupAdapter attaches the adapter; with the footer in place,
        // the list has one row more than newsItems.
        listView.addFooterView(footerView);
        this.setupAdapter(newsItems);

        //取得最新消息分類
        fetchNewsTypes();

        //若參數帶有id，自動在這裡把詳情打開。
        if(getArguments() != null && getArguments().containsKey("id")){
            // Runs only when the arguments carry an id; newsList is then read as a list of maps,
            // each needing an id key. Matching compares the id's string form.
            String targetId = getArguments().getString("id");
            ArrayList allInbox = (ArrayList)getArguments().getSerializable("newsList");

            for (Object element: allInbox) {
                Map map = (Map) element;
                if(targetId.equals(map.get("id").toString())){
                    openNewsItem(map);
                    // Removing id stops a later initViews run on this fragment from opening the
                    // item again; the loop goes on, so every entry with a matching id is opened.
                    getArguments().remove("id");
                }
            }
        }
    }

    //取得最新消息分類
    public final void fetchNewsTypes(){
        // The loading dialog is shown here and dismissed at the start of both callbacks.
        loadingDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        // Posts to the categories endpoint with an empty parameter map and the stored access
        // token; the reply arrives in one of the two handler methods below.
        new RequestTask().execute(
                "POST",
                "common/newsType",
                app.getStringPreference("access_token", getActivity()),
                params,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        loadingDialog.dismiss();

                        try {

                            // code must be an Integer, or the cast throws into the catch; only 1
                            // counts as success, and any other code shows the server's message.
                            String status = ((Integer) response.get("code")).toString();
                            if(status.equals("1")){

                                ArrayList data = (ArrayList)response.get("data");
                                // Both arrays are rebuilt from data at the same length, so
                                // typeNames[i] and typeCodes[i] stay paired.
                                typeNames = new String[data.size()];
                                typeCodes = new String[data.size()];
                                for (int i = 0; i < data.size(); i++) {
                                    Map item = (Map)data.get(i);
                                    typeNames[i] = item.get("typeName").toString();
                                    typeCodes[i] = item.get("type").toString();
                                }

                                pickerButton.setOnClickListener(NewsFragment.this);
                                // With an empty data list both arrays are empty, so typeNames[0]
                                // throws ArrayIndexOutOfBoundsException, which the catch turns
                                // into the generic error dialog.
                                pickerText.setText(typeNames[0]);
                                fetchNewsList(typeCodes[0]);

                            }else{
                                app.showSimpleErrorDialog(getActivity(), response.get("message").toString());
                            }
                        }catch (Exception e){
                            Log.getStackTraceString(e);
                            // getResources needs the fragment to be attached, so the error dialog
                            // is skipped when the reply arrives after it has been removed.
                            if (isAdded()) {
                                app.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    //取得最新消息清單
    public final void fetchNewsList(String type){
        // Requests one fixed page of up to 100 items for a type code, showing the loading dialog
        // until the reply is handled.
        loadingDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", "1");
        params.put("size", "100");
        params.put("type", type);

        new RequestTask().execute(
                "POST",
                "common/newsList",
                app.getStringPreference("access_token", getActivity()),
                params,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {

                        try {

                            String status = ((Integer) response.get("code")).toString();

                            if(status.equals("1")){
                                // Skips processing when data's string form is the text null,
                                // leaving the list as it is.
                                if(!response.get("data").toString().equals("null")){

                                    ArrayList data = (ArrayList)response.get("data");
                                    for (Object item: data) {
                                        HashMap row = (HashMap)item;
                                        // Every row gets isChecked and isReaded set to false
                                        // before it reaches the adapter.
                                        row.put("isChecked", false);
                                        row.put("isReaded", false);
                                    }

                                    if(data.size() == 0){

                                        hasMore = false;

                                    }else{

                                        // Appends to the current items without clearing them;
                                        // callers that switch category clear newsItems first.
                                        newsItems.addAll(data);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }else{
                                app.showSimpleErrorDialog(getActivity(), response.get("message").toString());
                            }
                        }catch (Exception e){
                            if (isAdded()) {
                                app.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }

                        // Dismissed after the try and catch, so the dialog closes on success, on a
                        // server error code and on an exception.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Builds the adapter over items and routes each tap to openNewsItem; callers pass newsItems,
     * which keeps list and adapter on one shared list.
     */
    public void setupAdapter(ArrayList items){

        adapter = new NewsV2Adapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                //開啟一則最新消息
                if (position >= items.size()) {
                    // Reached for the footer row, whose position equals items.size(); with 3 items
                    // the footer sits at position 3.
                    return;
                }
                HashMap item = (HashMap) items.get(position);
                Bundle bundle = new Bundle();
                for (String key: (Set<String>)item.keySet()) {
                    bundle.putString(key, item.get(key).toString());
                }

                // Stores the value true under the item's id, then refreshes the list before
                // opening the item.
                app.savePreference(item.get("id").toString(), "true", getActivity());

                adapter.notifyDataSetChanged();
                openNewsItem(item);
            }
        });

    }

    /**
     * Shows a category dialog whose wheel lists typeNames; confirming stores the choice and
     * reloads the list for that category.
     */
    public void showTypePicker(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);

        // set the custom dialog components - texts and button
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("新聞分類");

        final NumberPicker  picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The range 0 to length minus 1 matches the displayed values array exactly, one entry per
        // category.
        picker.setMaxValue(typeNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(selectedTypeIndex);
        picker.setDisplayedValues(typeNames);
        picker.setWrapSelectorWheel(true);
        // Blocks focus on the picker's inner views, so the value can be changed only by scrolling
        // the wheel.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTypeIndex = picker.getValue();
                pickerText.setText(typeNames[selectedTypeIndex]);
                // Clearing before the request, since fetchNewsList appends, keeps rows from the
                // previous category out of the new list.
                newsItems.clear();
                adapter.notifyDataSetChanged();

                fetchNewsList(typeCodes[selectedTypeIndex]);
                dialog.dismiss();

            }
        });

        // Marks the dialog's decor view as not important for accessibility.
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        dialog.show();
    }

    /**
     * Copies every field into a bundle as strings, marks the item read, and then opens either its
     * link or the detail screen.
     */
    public void openNewsItem(Map item){

        Bundle _bundle = new Bundle();
        for (String key: (Set<String>)item.keySet()) {
            _bundle.putString(key, item.get(key).toString());
        }
        app.savePreference(item.get("id").toString(), "true", getActivity());
        adapter.notifyDataSetChanged();

        // A non-empty link opens through openLink; otherwise content is passed under loadData,
        // together with every other field, to NewsDetailActivity.
        if(!String.valueOf(item.get("link").toString()).equals("")){

            openLink("最新消息", item.get("link").toString());

        }else{

            _bundle.putString("loadData", item.get("content").toString());
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtras(_bundle);
            startActivity(intent);
        }
    }

    public void openLink(String title, String url){
        // Starts a view action for the parsed URL, leaving the choice of handling app to the
        // system.
        Intent serviceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(serviceIntent);
    }

    @Override
    public void onClick(View view) {

        // Only the picker button is handled; it receives this listener once the categories have
        // loaded.
        switch (view.getId()) {
            case R.id.picker_btn:
                showTypePicker();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastIndex = view.getLastVisiblePosition();
            int itemTotalCount = view.getCount();
        }
    }
}
