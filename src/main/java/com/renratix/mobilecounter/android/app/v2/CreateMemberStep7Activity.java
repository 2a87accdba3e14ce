/*
 * Confirmation screen after the merge request. It passes the user id from its extras on to
 * LoginV2Activity, either when add_btn is tapped or on its own eight seconds after creation. Both
 * routes start the login screen with clear-top and single-top flags and then finish this activity,
 * while back_btn only finishes it. onResume records the activity as the shared current context.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class CreateMemberStep7Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher
{
    private final static String TAG = CreateMemberStep7Activity.class.getSimpleName();
    public FrameLayout add_btn;
    public Bundle bundle;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public ImageView back_btn;
    public LinearLayout root_layout, input_layout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_member_v2_step7);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called after setContentView, because declare looks up views in the inflated layout.
        declare();
    }

    private void declare()
    {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.bundle = this.getIntent().getExtras();
        this.globalVariable = ((GlobalVariable) this.getApplicationContext());
        // No request is made from this screen in the code shown, so this dialog is only created.
        this.progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        this.back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        this.add_btn = (FrameLayout) findViewById(R.id.add_btn);
        this.add_btn.setOnClickListener(this);

        // Go to the login screen automatically after 8 seconds
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the main thread 1000 * 8 = 8000 ms after declare. With CLEAR_TOP plus
                // SINGLE_TOP, a LoginV2Activity already in the task has the screens above it
                // removed and receives this intent instead of a new instance being created.
                startActivity(new Intent(CreateMemberStep7Activity.this, LoginV2Activity.class).putExtra("userID", bundle.getString("userID")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        }, 1000 * 8);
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

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Same target and flags as the timed route, so tapping add_btn only skips the wait.
            case R.id.add_btn:
                startActivity(new Intent(this, LoginV2Activity.class).putExtra("userID", bundle.getString("userID")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
            // Returning false below leaves the touch unconsumed after the keyboard is hidden.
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
}
