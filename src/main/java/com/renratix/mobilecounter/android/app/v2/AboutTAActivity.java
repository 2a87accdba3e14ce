/*
 * Shows a fixed menu of three tutorial entries in a list and opens a different activity for each
 * row. declare builds one map per row with a number and a title. setList binds those maps to the
 * row layout and turns the tapped position into the screen to open. The screen logs one function
 * event when it is created, and its back button closes it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AboutTAActivity extends BasicActivity implements View.OnClickListener{
    final static private String TAG = AboutTAActivity.class.getSimpleName();
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public Bundle bundle;

    public ImageView back_btn;
    public ListView listView;
    public TextView title_textView;

    public SimpleAdapter adapter;

    public ArrayList<Map<String, Object>> linkList = new ArrayList<>();

    /**
     * This is a raw list of row maps. SimpleAdapter reads each map's "idx" and "title" keys, and
     * the order of the rows decides which screen a tap opens.
     */
    public ArrayList data = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about_qa);
        bundle = getIntent().getExtras();
        declare();
        // Runs after declare because declare is what assigns globalVariable.
        globalVariable.logFunctionEvent(AboutTAActivity.this, "Y", "關於我們", "關於我們-功能教學");
    }

    private void declare(){
        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(AboutTAActivity.this, progress_dialog);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        listView = (ListView)findViewById(R.id.listView);
        ((TextView)findViewById(R.id.title_textView)).setText("功能教學");

        Map<String, Object> map = new HashMap<>();
        map.put("title", "電號管理");
        map.put("idx", "1");

        Map<String, Object> map2 = new HashMap<>();
        map2.put("title", "功能預覽");
        map2.put("idx", "2");

        Map<String, Object> map3 = new HashMap<>();
        map3.put("title", "APP無法更新_清除PLAY商店快取");
        map3.put("idx", "3");

        data.add(map);
        data.add(map2);
        data.add(map3);

        setList(data);
    }

    /**
     * The key array and the view id array pair up by index: "idx" fills idx_textView and "title"
     * fills link_textView.
     */
    public void setList(final ArrayList data){
        adapter = new SimpleAdapter(AboutTAActivity.this, data, R.layout.layout_about_ta_item,
                new String[] {"idx", "title"},
                new int[] {R.id.idx_textView,R.id.link_textView});

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0,
                                    View arg1, int position, long arg3) {

                HashMap<String, String> hashMap = (HashMap<String, String>)data.get(position);
                Intent intent = new Intent();
                // The position follows the order of insertion in declare. 0 opens
                // AboutTADetailActivity, 1 opens AboutTADetail2Activity and 2 opens
                // AboutTA4PlayActivity; any other position returns without starting anything.
                if(position==0){
                    intent.setClass(AboutTAActivity.this, AboutTADetailActivity.class);
                }
                else if(position==1){
                    intent.setClass(AboutTAActivity.this, AboutTADetail2Activity.class);
                }
                else if(position==2){
                    intent.setClass(AboutTAActivity.this, AboutTA4PlayActivity.class);
                }
                else{
                    return;
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v){
        // Only the back button is handled, and any other id does nothing.
        switch(v.getId()){
            case R.id.back_btn:
                finish();
                return;
        }
    }
}
