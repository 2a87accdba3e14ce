/*
 * Final submit screen of the registration sequence. It shows the list passed in the "electricList"
 * extra, and when send is pressed it posts the user ids and password from the incoming extras to
 * member/register/v2/mergeEbpps. declare wires the views and adds this activity to the shared
 * loginActivities list. When the request answers, the handler opens CreateMemberStep7Activity with
 * the user id and finishes every activity in that list, this one included.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyEbppsENumberAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreateMemberStep6Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher
{
    public final static int INITIAL_CODE = 0;
    private final static String TAG = CreateMemberStep6Activity.class.getSimpleName();
    public FrameLayout send_btn, cancel_button;
    public TextInputLayout til_account, til_password;
    public TextInputEditText password_editText;
    public EditText account_editText;
    public Bundle bundle;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public ImageView back_btn;
    /**
     * Starts as an empty list, but declare replaces it with the list from the extras.
     */
    public ArrayList data = new ArrayList();
    public ListView enumber_ListView;
    public MyEbppsENumberAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_member_v2_step6);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs after setContentView so that every findViewById call in declare can see the
        // inflated layout.
        declare();
    }

    private void declare()
    {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.bundle = this.getIntent().getExtras();
        this.globalVariable = ((GlobalVariable) this.getApplicationContext());
        // The dialog returned here is the one shown during mergeEbpps and dismissed in every
        // handler path.
        this.progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        // Registering here lets the finish loop in mergeEbpps's handler close this screen along
        // with the earlier registration screens.
        globalVariable.loginActivities.add(this);
        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        this.globalVariable.attachTouchListenerRecursive(root_layout);
        this.back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        this.til_account = (TextInputLayout) findViewById(R.id.til_account);
        this.til_password = (TextInputLayout) findViewById(R.id.til_password);
        this.account_editText = (EditText) findViewById(R.id.account_editText);
        this.password_editText = (TextInputEditText) findViewById(R.id.password_editText);
        this.cancel_button = (FrameLayout) findViewById(R.id.cancel_button);
        this.cancel_button.setOnClickListener(this);
        this.send_btn = (FrameLayout) findViewById(R.id.send_btn);
        this.send_btn.setOnClickListener(this);

        this.enumber_ListView = (ListView) findViewById(R.id.enumber_ListView);
        // Bundle.get returns null for a missing key, so a caller that leaves out "electricList"
        // hands a null list to the adapter.
        data = (ArrayList) bundle.get("electricList");
        setList(data);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }

    /**
     * Back and cancel both just finish this screen, so the activity below it shows again.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back_btn:
            case R.id.cancel_button:
                finish();
                break;
            case R.id.send_btn:
                mergeEbpps();
                break;
        }
    }

    /**
     * Returns false so the touch is not consumed and other handling of the event still runs after
     * the keyboard is hidden.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
            case R.id.input_layout:
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Points the shared application object at this screen while it is in front.
        this.globalVariable.activityContext = this;
    }

    public void setList(ArrayList list)
    {
        // Each call builds a fresh adapter, which replaces any list shown before.
        adapter = new MyEbppsENumberAdapter(this, list);

        enumber_ListView.setAdapter(adapter);

        enumber_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

            }
        });
    }

    private void mergeEbpps()
    {
        // All three values come from the launching extras; nothing typed into the account or
        // password fields is read here.
        Map<String, Object> services_params = new HashMap();

        // The "" + prefix turns a missing userID into the text "null", while a missing ebppsUserId
        // or password stays a real null.
        services_params.put("userId", "" + bundle.getString("userID"));
        services_params.put("ebppsUserId", bundle.getString("ebppsUserId"));
        services_params.put("password", bundle.getString("password"));

        // The third argument is passed as an empty string.
        ScreenSnippets.showThenNewRequest(this.progress_dialog).execute("POST", "member/register/v2/mergeEbpps", "", services_params, this.getApplicationContext(), new RequestTaskHandler()
        {
            // On a timeout only the dialog is closed; the user stays on this screen and can press
            // send again.
            @Override
            public void loginTimeOut(Map<String, Object> response)
            {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> response)
            {
                response.toString();
                try
                {
                    // Both outcomes continue to step 7; any code other than 1 also shows the server message
                    if ((int) response.get("code") == 1)
                    {
                        // Only userID is forwarded; the next screen gets none of the other extras.
                        Intent createMembeStep7Activity = new Intent(CreateMemberStep6Activity.this, CreateMemberStep7Activity.class).putExtra("userID", bundle.getString("userID"));
                        startActivity(createMembeStep7Activity);

                        // The list also holds this activity. finish only schedules destruction, so
                        // the loop completes and the code after it still runs.
                        for (Object context : globalVariable.loginActivities)
                        {
                            ((Activity) context).finish();
                        }
                    }
                    else
                    {
                        // A failed merge still moves on to step 7 and closes the flow; only the
                        // message toast below marks the difference.
                        Intent createMembeStep7Activity = new Intent(CreateMemberStep6Activity.this, CreateMemberStep7Activity.class).putExtra("userID", bundle.getString("userID"));
                        startActivity(createMembeStep7Activity);
                        for (Object context : globalVariable.loginActivities)
                        {
                            ((Activity) context).finish();
                        }

                        // Shown as a toast, which outlives the registration screens finished above.
                        Toast.makeText(getApplicationContext(), response.get("message").toString(), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    // A missing or non-Integer "code" fails the cast and lands here before any
                    // navigation. A missing "message" fails only after step 7 has started.
                    globalVariable.showSimpleErrorDialog(CreateMemberStep6Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Reached after both the try and the catch, so the spinner closes whatever the
                // outcome.
                progress_dialog.dismiss();
            }
        });
    }
}
