/*
 * Shows a list of web links fetched from the server and opens each one with an ACTION_VIEW intent.
 * onCreateView inflates the layout and then calls initViews. initViews gets the GlobalVariable,
 * creates the loading dialog, binds an adapter and click listener to the shared items list, and
 * only then requests the links. The order matters because the request callback refills items in
 * place and notifies that adapter. Tapping the entry with one fixed name first requests an
 * exchange code and adds it to the link as an access_token parameter. onClick maps six button ids
 * to fixed addresses.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class LinkFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "Qw";

    public Dialog loadingDialog;
    public GlobalVariable globalVariable;
    public ArrayList data = new ArrayList();
    public ArrayList items = new ArrayList();
    public LinkListAdapter adapter;
    public ListView linkList;
    public View rootView;

    /**
     * Static route used by the list's click listener to reach openWithExchangeCode on the given
     * fragment.
     */
    public static void openExchangeCodeLink(LinkFragment view, String url){
        view.openWithExchangeCode(url);
    }

    public static String getLogTag(){ return TAG; }

    /**
     * rootView must already be inflated, since the list is looked up on it, and setupList must run
     * before loadLinks so the adapter exists when the callback notifies it.
     */
    public final void initViews(){
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // The current field, null on the first call, is passed in and the returned dialog replaces
        // it.
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        linkList = (ListView) rootView.findViewById(R.id.listView);
        setupList(items);
        loadLinks();
    }

    public final void openWithExchangeCode(final String url) {
        // The dialog is shown before the request and dismissed in both the result and the
        // login-timeout callbacks.
        loadingDialog.show();
        HashMap<String, String> form =  new HashMap<>();
        form.put("targetClient","tpfbe");
        RequestTask request = new RequestTask();
        request.execute("POST", "member/ots/getExchangeCode",
                globalVariable.getStringPreference("access_token", getActivity()),
                form, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            // A missing or non-integer code throws here and is caught below. Codes
                            // other than 1 do nothing but dismiss the dialog.
                            int code = (int) result.get("code");
                            switch(code){
                                case 1:
                                    HashMap map = (HashMap) result.get("data");
                                    // Concatenating with "" gives the text "null" when
                                    // exchangeCode is absent.
                                    String exchangeCode = "" + map.get("exchangeCode");
                                    Uri uri = Uri.parse(url);
                                    // appendQueryParameter keeps any existing query, so "page?x=1"
                                    // becomes "page?x=1&access_token=<code>".
                                    Uri newUri = uri.buildUpon()
                                            .appendQueryParameter("access_token", exchangeCode)
                                            .build();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
                                    // A failure to start the activity is caught below, and the
                                    // dialog is still dismissed afterwards.
                                    startActivity(intent);
                                    break;
                            }
                        } catch (Exception e){
                            Log.getStackTraceString(e);
                        }
                        // This runs after the try block, so the dialog closes on success and on a
                        // caught exception alike.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map result) {
                        loadingDialog.dismiss();
                    }
                });
    }

    public final void loadLinks() {
        loadingDialog.show();
        HashMap<String, String> form =  new HashMap<>();
        RequestTask request = new RequestTask();
        // Sends an empty form with the stored access token.
        request.execute("POST", "common/webLink",
                globalVariable.getStringPreference("access_token", getActivity()),
                form, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            int code = (int) result.get("code");
                            switch(code){
                                case 1:
                                    // items is cleared and refilled rather than replaced because
                                    // the click listener captured this same list object, so taps
                                    // would otherwise index a stale list.
                                    data = (ArrayList) result.get("data");
                                    items.clear();
                                    items.addAll(data);
                                    adapter.notifyDataSetChanged();

                                    break;
                                default:
                                    // A null message throws here and falls through to the generic
                                    // error dialog in the catch block.
                                    globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                                    break;
                            }
                        } catch (Exception e){
                            Log.getStackTraceString(e);
                            // getResources throws when the fragment is detached, so the generic
                            // error appears only while the fragment is attached.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map result) {
                        loadingDialog.dismiss();
                    }
                });
    }



    public void setupList(ArrayList itemList) {
        adapter = new LinkListAdapter(getActivity(), itemList);
        linkList.setAdapter(adapter);
        linkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each entry must be a HashMap with non-null "link" and "name" values, or toString
                // throws.
                HashMap map = (HashMap) itemList.get(position);
                String linkUrl = map.get("link").toString();
                // Only the entry with this exact name goes through the exchange-code request, and
                // every other entry opens its link directly.
                if("用戶意見信箱".equals(map.get("name").toString())){
                    openExchangeCodeLink(LinkFragment.this, linkUrl);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("link").toString())));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall to default and do nothing.
        switch (v.getId()){
            case R.id.link_btn1 :
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://csms.utility.example/user/")));
                break;
            case R.id.link_btn2:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.utility.example/tc/page.aspx?mid=94")));
                break;
            case R.id.link_btn3:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://dsm-clinic.utility.example/")));
                break;
            case R.id.link_btn4:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://nds.utility.example/ndsWeb/ndfthome.aspx")));
                break;
            case R.id.link_btn5:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.utility.example/tc/page.aspx?mid=238")));
                break;
            case R.id.link_btn6:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://savepower.utility.example/savepower/")));
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more_link, container, false);
        initViews();
        // globalVariable is set inside initViews, so this logging call must come after it.
        globalVariable.logFunctionEvent(getActivity(), "Y", "其他服務", "其他服務-相關連結");
        return rootView;
    }

}
