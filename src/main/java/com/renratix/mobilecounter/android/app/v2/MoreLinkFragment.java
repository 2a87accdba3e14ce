/*
 * Fetches a list of named links from the server's "common/webLink" endpoint and shows them in a
 * list, opening the tapped link in a browser. onCreateView inflates the layout and calls declare,
 * which binds an empty adapter to the shared data list before sending the request, so the response
 * can refill that list in place and notify the adapter. Tapped items take one of three routes: one
 * named entry gets the access token appended as a code parameter, another first requests an
 * exchange code from the server, and all others open unchanged. One progress dialog is shared by
 * every request and dismissed when its callback returns.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import android.support.v4.media.MediaDialogUtil;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MoreLinkFragment extends Fragment implements View.OnClickListener{

    public static final int defaultCode = 0;
    private static final String TAG = "MoreLinkFragment";
    /**
     * Application object cast to GlobalVariable; supplies preferences, dialogs and event logging
     * used throughout.
     */
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public View root_View;

    public TextView title_textView;
    public ImageView back_btn;

    public ListView listView;
    public SimpleAdapter adapter;
    public ArrayList<Map<String, Object>> linkList = new ArrayList<>();
    /**
     * The exact list instance handed to the adapter in setList; it must be refilled with clear and
     * addAll rather than reassigned, or the adapter would keep showing the old list.
     */
    public ArrayList data = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view itself.
        root_View = inflater.inflate(R.layout.fragment_more_link, container, false);
        // Must run after root_View is set, since declare looks up the list view inside it.
        declare();
        globalVariable.logFunctionEvent(getActivity(), "Y", "其他服務", "其他服務-相關連結");
        return root_View;
    }

    private void declare() {
        // Throws ClassCastException if the application class is not GlobalVariable.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        listView = (ListView) root_View.findViewById(R.id.listView);
        // Binding the adapter before the request means the list starts empty and fills once the
        // response arrives.
        setList(data);
        getLink();
    }
    private void getLink() {
        /**
         * 相關連結
         */
        Map<String, Object> requestMap = MediaDialogUtil.createRequestMap(progress_dialog);
        RequestTask requestTask = new RequestTask();
        String token = globalVariable.getStringPreference("access_token", getActivity());
        final String method = "POST";
        final String url = "common/webLink";
        final Context context = getActivity().getApplicationContext();
        // Arguments go in the order method, path, token, body, context, handler; the handler
        // receives the parsed JSON map.
        requestTask.execute(method, url, token, requestMap, context, new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                try {
                    // A missing or non-Integer code throws here and falls to the catch, which
                    // shows the generic error.
                    int responseCode = (int) jsonMap.get("code");
                    if(responseCode == 1){
                        // Replaced on each success; the rows themselves are copied into data
                        // below, which the adapter reads.
                        linkList = (ArrayList<Map<String, Object>>) jsonMap.get("data");
                        data.clear();
                        data.addAll(linkList);
                        adapter.notifyDataSetChanged();
                    }else{
                        // Any code other than 1 shows the server's message text; a null message
                        // throws and ends in the generic error instead.
                        globalVariable.showSimpleErrorDialog(getActivity(), jsonMap.get("message").toString());
                    }
                } catch (Exception e) {
                    int deCodeCode = defaultCode;
                    Log.getStackTraceString(e);
                    // getResources throws once the fragment is detached, so the dialog is shown
                    // only while it is still added.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Reached on every path because the catch does not rethrow, so the dialog never
                // stays open after a response.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                // On login timeout only the dialog is closed; the list keeps its earlier contents.
                progress_dialog.dismiss();
            }
        });
    }
    public void setList(ArrayList data){
        // Each row map's "name" value fills link_textView; other keys such as "link" are kept but
        // not displayed.
        adapter = new SimpleAdapter(getActivity(), data, R.layout.layout_more_link_item,
                new String[]{"name"}, new int[]{R.id.link_textView});

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // position indexes the same list the adapter shows; the cast expects each row to
                // be a HashMap.
                HashMap map_data = (HashMap) data.get(position);
                String url = map_data.get("link").toString();
                if(MediaDialogUtil.hasEntry(map_data,"name","電力即點")){
                    // Plain string concatenation: link L and token T give "L?code=T", with T not
                    // URL-encoded.
                    url = map_data.get("link").toString() + "?code="+ globalVariable.getStringPreference("access_token", getActivity());
                    Uri u = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, u);
                    startActivity(i);
                }
                else if (MediaDialogUtil.hasEntry(map_data,"name","用戶意見信箱")){
                    // The mailbox gets a one-time exchange code for its client, not the session's token
                    Map<String, Object> requestMap = MediaDialogUtil.createRequestMap(progress_dialog);
                    // Names the client the exchange code is issued for.
                    requestMap.put("targetClient", "tpfbe");
                    new RequestTask().execute("POST", "member/ots/getExchangeCode", globalVariable.getStringPreference("access_token", getActivity()),
                            requestMap, getActivity().getApplicationContext(), new RequestTaskHandler() {
                        @Override
                        public void onPostExecute(Map<String, Object> jsonMap) {
                            try {
                                // Any code other than 1 opens nothing and shows no message; only
                                // the dialog is dismissed.
                                if ((int) jsonMap.get("code") == 1) {
                                    // buildUpon keeps any query already in the link, and
                                    // appendQueryParameter URL-encodes the code and joins it with
                                    // "?" or "&" as needed.
                                    Uri uri = Uri.parse(map_data.get("link").toString()).buildUpon()
                                            .appendQueryParameter("access_token", "" + ((Map) jsonMap.get("data")).get("exchangeCode"))
                                            .build();

                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                // Failures here are swallowed without a dialog, so the tap simply
                                // does nothing.
                                Log.getStackTraceString(e);
                            }
                            progress_dialog.dismiss();
                        }

                        @Override
                        public void loginTimeOut(Map<String, Object> jsonMap) {
                            progress_dialog.dismiss();
                        }
                    });
                } else{
                    // Every other entry opens its link exactly as the server sent it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( map_data.get("link").toString() ));
                    startActivity(intent);
                }
            }

        });

    }

    @Override
    public void onClick(View v) {

        Intent intent;
        // Six fixed button ids each open a hard-coded web address in a browser; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.link_btn1:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.power-company.example/user/"));
                startActivity(intent);
                break;

            case R.id.link_btn2:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.power-company.example/tc/page.aspx?mid=94"));
                startActivity(intent);
                break;

            case R.id.link_btn3:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic.power-company.example/"));
                startActivity(intent);
                break;

            case R.id.link_btn4:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://nds.power-company.example/ndsWeb/ndfthome.aspx"));
                startActivity(intent);
                break;

            case R.id.link_btn5:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.power-company.example/tc/page.aspx?mid=238"));
                startActivity(intent);
                break;
            case R.id.link_btn6:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://uip.power-company.example/savepower/"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }


}
