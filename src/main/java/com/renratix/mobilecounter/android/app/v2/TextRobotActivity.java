/*
 * Runs a chat screen that talks to a question-answering web service. onCreate registers the user
 * through Webhook/api/inComing, may reload one stored day of chat history, wires the input bar,
 * quick-reply panel and policy links, and starts an inactivity timer. Typed or spoken text goes
 * through sendQuestion to Webhook/api/qaAnswerApp, and callback objects built with this activity
 * handle the replies, working on public fields such as chatId, messages, messageAdapter and
 * surveyData. Back and the close button both lead to showExitSurvey, which closes the chat on the
 * server and, when survey data exists, shows a rating and free-text questionnaire. onDestroy stops
 * the timer and poll thread and saves the last chat day, time and id under per-user keys that the
 * next onCreate reads.
 */
package com.renratix.mobilecounter.android.app.v2;

import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;
import com.rabbitmq.client.SocketConfigurators;
import com.rabbitmq.client.TrafficListener;
import com.rabbitmq.client.impl.ClientVersion;
import com.rabbitmq.client.impl.DefaultCredentialsProvider;
import com.rabbitmq.client.impl.DefaultExceptionHandler;
import com.rabbitmq.client.impl.LongStringHelper;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.ScreenSnippets;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MessageListAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.v3.DialogButtonListener;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import recycler.ChatScrollListener;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

import unnamed.InputValidator;

/**
 * Implements View.OnClickListener itself, so every button registered with this in onCreate is
 * handled by the one onClick switch on view id.
 */
public class TextRobotActivity extends com.renratix.mobilecounter.android.app.v2.BaseActivity implements View.OnClickListener {

    public static final int initialStatus = 0;
    public GlobalVariable globalVariable;

    public String chatId;
    public Dialog progressDialog;
    /**
     * Each entry is a map with at least "text" and "type" keys; after adding one, sendQuestion
     * calls messageAdapter.notifyDataSetChanged() before scrolling to it.
     */
    public final ArrayList<Map<String, Object>> messages = new ArrayList<>();

    public MessageListAdapter messageAdapter;
    public RecyclerView recyclerView;
    /**
     * Set by scrollToMessage only when the target row lies below the visible rows and a smooth
     * scroll was started to reach it.
     */
    public boolean scrollPending = false;
    /**
     * Last index accepted by scrollToMessage; it changes only after the range check passes.
     */
    public int currentPosition = 0; // 記錄目前定位的index
    public LinearLayoutManager layoutManager;
    public EditText inputField;
    public final ConnectionFactory factory;
    public ChatTimer chatTimer;
    /**
     * 301 * 1000 = 301000 ms. Every ChatTimer this activity creates gets this value, both in
     * onCreate and after each submitted message.
     */
    public final long chatTimeoutMs = 301 * 1000; // 300秒 + 1秒 extra

    /**
     * Base preference names. onCreate appends "-" and a hash of the stored mmMyKey so each user
     * keeps separate last-chat values.
     */
    public String lastChatTimeKey = "lastChatTime";
    public String lastChatDateTimeKey = "lastChatDateTime";
    public String lastChatIdKey = "lastChatId";

    public TextView privacyText;
    /**
     * Default link targets. onCreate replaces both from globalVariable.getWebLink before the
     * policy text is built.
     */
    public String privacyUrl = "https://service-host.example/Webhook/assets/file/privacy.pdf";
    public String serviceUrl = "https://service-host.example/Webhook/assets/file/service.pdf";

    public LinearLayout quickReplyPanel;
    /**
     * Interrupted in onDestroy when set; no line here assigns it.
     */
    public Thread pollThread;
    public boolean finished = false;

    public BiometricPrompt biometricPrompt;

    /**
     * Filled outside this class. showExitSurvey reads its "Survey" entry as a list of maps whose
     * "ord" map holds "type" and "question", and finishes at once while it is null.
     */
    public HashMap surveyData;

    /**
     * Builds the message-broker connection settings once per activity instance and sets each
     * option explicitly. The result is stored in the final factory field.
     */
    public TextRobotActivity() {
        // 建立 RabbitMQ 連線設定
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setVirtualHost("/");
        connectionFactory.setHost("localhost");
        // A port of -1 lets the client library use its default port for plain or TLS connections
        // at connect time.
        connectionFactory.setPort(-1);
        connectionFactory.setRequestedChannelMax(2047);
        // The heartbeat is in seconds (60) and the connection timeout in milliseconds (60000).
        connectionFactory.setRequestedHeartbeat(60);
        connectionFactory.setConnectionTimeout(60000);
        // These client properties go to the broker during the connection handshake. String values
        // are wrapped as AMQP long strings through LongStringHelper.
        HashMap<String, Object> clientProperties = new HashMap<>();
        clientProperties.put("product", LongStringHelper.asLongString("RabbitMQ"));
        clientProperties.put("version", LongStringHelper.asLongString(ClientVersion.VERSION));
        clientProperties.put("platform", LongStringHelper.asLongString("Java"));
        clientProperties.put("copyright", LongStringHelper.asLongString("Copyright (c) 2007-2021 VMware, Inc. or its affiliates."));
        clientProperties.put("information", LongStringHelper.asLongString("Licensed under the MPL. See https://www.rabbitmq.com/"));
        // Advertised protocol capabilities, all set to the same Boolean.TRUE value and nested
        // under the "capabilities" key.
        HashMap<String, Object> capabilities = new HashMap<>();
        Boolean enabled = Boolean.TRUE;
        capabilities.put("publisher_confirms", enabled);
        capabilities.put("exchange_exchange_bindings", enabled);
        capabilities.put("basic.nack", enabled);
        capabilities.put("consumer_cancel_notify", enabled);
        capabilities.put("connection.blocked", enabled);
        capabilities.put("authentication_failure_close", enabled);
        clientProperties.put("capabilities", capabilities);
        connectionFactory.setClientProperties(clientProperties);
        connectionFactory.setSocketFactory(null);
        connectionFactory.setSaslConfig(DefaultSaslConfig.PLAIN);
        connectionFactory.setThreadFactory(Executors.defaultThreadFactory());
        connectionFactory.setSocketConfigurator(SocketConfigurators.defaultConfigurator());
        connectionFactory.setExceptionHandler(new DefaultExceptionHandler());
        connectionFactory.setCredentialsProvider(new DefaultCredentialsProvider(ConnectionFactory.DEFAULT_USER, ConnectionFactory.DEFAULT_PASS));
        // Automatic recovery reconnects after a network failure, retrying every 5000 ms. Topology
        // recovery re-declares queues, exchanges and bindings on the new connection.
        connectionFactory.setAutomaticRecoveryEnabled(true);
        connectionFactory.setTopologyRecoveryEnabled(true);
        connectionFactory.setNetworkRecoveryInterval(5000L);
        connectionFactory.setChannelRpcTimeout(ConnectionFactory.DEFAULT_CHANNEL_RPC_TIMEOUT);
        connectionFactory.setWorkPoolTimeout(-1);
        connectionFactory.setTrafficListener(TrafficListener.NO_OP);
        // 67108864 bytes = 64 * 1024 * 1024, a 64 MiB cap on a single inbound message body.
        connectionFactory.setMaxInboundMessageBodySize(67108864);
        factory = connectionFactory;
    }

    /**
     * Posts the collected answers under the key "Ans" together with the current chatId.
     * ChatRequestCallback with mode 0 handles the reply.
     */
    public static void submitSurveyAnswers(TextRobotActivity activity, ArrayList answers) {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("chatId", activity.chatId);
        postParams.put("Ans", answers);
        ScreenSnippets.showThenNewRequest(activity.progressDialog)
                .execute("POST", "Webhook/api/appSurveyAnswer", activity.globalVariable.getStringPreference("access_token", activity), postParams, activity.getApplicationContext(), new ChatRequestCallback(activity, 0));
    }

    /**
     * Asks the service to open the chat identified by activity.chatId, so chatId must be set
     * before this is called. The reply goes to ChatRequestCallback with mode 2.
     */
    public static void openChat(TextRobotActivity activity) {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("chatId", activity.chatId);
        ScreenSnippets.showThenNewRequest(activity.progressDialog)
                .execute("POST", "textcs/app/open", activity.globalVariable.getStringPreference("access_token", activity), postParams, activity.getApplicationContext(), new ChatRequestCallback(activity, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_robot);

        // This is a JVM-wide system property, so every later socket in the process prefers IPv4,
        // not only those opened by this screen.
        System.setProperty("java.net.preferIPv4Stack", "true");

        Bundle extras = getIntent().getExtras();

        globalVariable = (GlobalVariable)getApplicationContext();
        // createProgressDialog receives the current field value and its result replaces it. The
        // same dialog is then passed to every request helper below.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        try {
            // The hash of the decrypted mmMyKey suffixes all three last-chat keys, so
            // "lastChatTime" becomes "lastChatTime-" followed by the hash. If anything here
            // throws, the unsuffixed names stay in use.
            String mmMyKeyHash = VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            lastChatTimeKey += "-" + mmMyKeyHash;
            lastChatDateTimeKey += "-" + mmMyKeyHash;
            lastChatIdKey += "-" + mmMyKeyHash;
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        String dept = getResources().getString(R.string.app_floor_name);

        // 初始化關閉按鈕
        ImageView closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        ImageView quickReplyButton = findViewById(R.id.quickReplyButton);
        quickReplyButton.setOnClickListener(this);

        TextView quickReplyCloseButton = findViewById(R.id.quickReplyCloseButton);
        quickReplyCloseButton.setOnClickListener(this);

        privacyText = findViewById(R.id.privacyText);

        quickReplyPanel = findViewById(R.id.quickReplyPanel);

        LinearLayout avatarContainer = findViewById(R.id.avatarContainer);
        avatarContainer.removeAllViews();
        // Builds an avatar with a rounded top-left corner and a cut top-right corner; the absolute
        // corner sizes are in pixels.
        ShapeableImageView imageView = new ShapeableImageView(this);
        ShapeAppearanceModel.Builder builder = imageView.getShapeAppearanceModel().toBuilder();
        builder.setTopLeftCorner(new RoundedCornerTreatment());
        builder.setTopLeftCornerSize(new AbsoluteCornerSize(500));
        builder.setTopRightCorner(new CutCornerTreatment());
        builder.setTopRightCornerSize(new AbsoluteCornerSize(600));
        imageView.setShapeAppearanceModel(builder.build());
        imageView.setImageResource(R.drawable.avatar_16);

        FlexboxLayout flexboxLayout = findViewById(R.id.flexbox_layout);
        flexboxLayout.setFlexDirection(FlexDirection.ROW); // 設定為橫向排列

        inputField = findViewById(R.id.inputField);
        inputField.setText("");

        // Fixed topic labels. Each becomes a plain Button in the flexbox, with no click listener
        // attached here.
        String[] buttonTexts = {
                "婚姻育儿",
                "散文",
                "上班这点事儿上班这点事儿设计",
                "上班这点事儿",
                "影视天堂",
                "大学生活",
                "美人说",
                "运动和健身",
                "工具癖",
                "生活家",
                "程序员",
                "想法",
                "短篇小说",
                "美食",
                "教育",
                "心理",
                "奇思妙想",
                "美食",
                "摄影"
        };

        for (int i = 0; i < buttonTexts.length; i++) {
            Button button = new Button(this);
            button.setText(buttonTexts[i]);
            flexboxLayout.addView(button);
            // Only the first button gets wrapBefore, which forces it onto a new flex line. Its
            // params are read after addView because, before that, the button has no
            // FlexboxLayout.LayoutParams to cast.
            if (i == 0) {
                FlexboxLayout.LayoutParams layoutParams1 = (FlexboxLayout.LayoutParams) button.getLayoutParams();
                layoutParams1.setWrapBefore(true);
                button.setLayoutParams(layoutParams1);
            }
        }

        Button submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        Button micButton = findViewById(R.id.micButton);
        micButton.setOnClickListener(this);

        // Parameters for the registration call. The map comes from
        // ScreenSnippets.showThenNewParams, which is given the progress dialog.
        HashMap<String, Object> postParams = ScreenSnippets.showThenNewParams(progressDialog);
        postParams.put("userID", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        postParams.put("ch", "TPCAPP");
        try {
            // Copies member fields one by one. A missing memberData or any null field throws, the
            // catch swallows it, and the fields put before the failure stay in the request.
            Map<String, Object> memberData = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

            postParams.put("createDatetime", memberData.get("createDatetime").toString());
            postParams.put("role", memberData.get("role").toString());
            postParams.put("username", memberData.get("username").toString());
            postParams.put("email", memberData.get("email").toString());
            postParams.put("idNumber", memberData.get("idNumber").toString());

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // 取出抄表記錄
        ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>) ExtendedDataHolder.getInstance(this).getExtra("electricList", this);
        // The "electricList" key is always present: it holds the stored list when that list has
        // entries, otherwise a new empty list.
        if (electricList != null && electricList.size() > 0) {
            postParams.put("electricList", electricList);
        } else {
            postParams.put("electricList", new ArrayList<Map<String, Object>>());
        }

        RequestTask worker = new RequestTask();
        // ChatRequestCallback with mode 1 handles the registration reply.
        worker.execute("POST", "Webhook/api/inComing", globalVariable.getStringPreference("access_token", this), postParams, getApplicationContext(), new ChatRequestCallback(this, 1));

        // Starts true, so history is fetched by default. It becomes false only when a last-chat
        // time is stored and the account createDatetime is later than that time; for example, an
        // account created after the stored chat skips restoring the older history. Both strings
        // must be in yyyy/MM/dd HH:mm:ss form, and a parse failure leaves the flag true.
        boolean isOutOfTwoMonths = true;
        try {
            Map<String, Object> memberData = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            String lastChatDatetimeStr = globalVariable.getStringPreference(lastChatDateTimeKey, this);
            if (lastChatDatetimeStr != null) {
                String createDatetimeStr = memberData.get("createDatetime").toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date createDatetime = sdf.parse(createDatetimeStr);
                Date lastChatDatetime = sdf.parse(lastChatDatetimeStr);
                int re = createDatetime.compareTo(lastChatDatetime);

                // compareTo > 0 means createDatetime is strictly after lastChatDatetime; equal
                // times keep the history fetch.
                if (createDatetime.compareTo(lastChatDatetime) > 0) {
                    isOutOfTwoMonths = false;
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // 取出聊天記錄
        if (isOutOfTwoMonths) {
            // When no day was stored, the current date from InputValidator.formatTaipeiTime in
            // yyyy-MM-dd form is used.
            String lastChatTimeStr = globalVariable.getStringPreference(lastChatTimeKey, this);
            if (lastChatTimeStr == null) {
                lastChatTimeStr = InputValidator.formatTaipeiTime("yyyy-MM-dd");
            }

            String lastChatId = globalVariable.getStringPreference(lastChatIdKey, this);

            // Requests one whole day: a stored day D gives "D 00:00:00" to "D 23:59:59". The
            // stored chat id is handed to ChatReplyCallback with mode 0.
            HashMap<String, String> postParams2 = new HashMap<>();
            postParams2.put("UserId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            postParams2.put("startTime", lastChatTimeStr + " 00:00:00");
            postParams2.put("endTime", lastChatTimeStr + " 23:59:59");
            ScreenSnippets.showThenNewRequest(progressDialog)
                    .execute("POST", "Webhook/api/chatRecord", globalVariable.getStringPreference("access_token", this), postParams2, getApplicationContext(), new ChatReplyCallback(this, lastChatId, 0));
        }

        recyclerView = findViewById(R.id.recyclerView);
        // Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps the normal top-to-bottom
        // order.
        layoutManager = new LinearLayoutManager(this, 1, false);
        recyclerView.setLayoutManager(layoutManager);

        messageAdapter = new MessageListAdapter(this, messages);
        recyclerView.setAdapter(messageAdapter);

        recyclerView.addOnScrollListener(new ChatScrollListener(1, this));

        Handler handler = new Handler();
        // DelayedChatTask runs once, 5 * 1000 = 5000 ms later, on the Handler of the thread
        // running onCreate.
        handler.postDelayed(new DelayedChatTask(this, 0), 5 * 1000);

        // Appending "" turns whatever getWebLink returns into a String before it is stored.
        privacyUrl = globalVariable.getWebLink(TextRobotActivity.this, "104") + "";
        serviceUrl = globalVariable.getWebLink(TextRobotActivity.this, "105") + "";

        String text = "▪為保護你我的權益，請詳細閱讀【隱私權保護政策】，當您問題送出時，即視同您已充分了解並同意本公司將開始蒐集與處理您的個人資料。\n" +
                "▪真人文字客服：每日9:00~21:00 (閱讀服務說明)\n";

        SpannableStringBuilder spannableString = ScreenSnippets.newSpannableBuilder(text);

        // 为指定文字部分创建点击事件
        ClickableSpan privacyClickableSpan = new PolicyLinkSpan(this, 0);
        ClickableSpan serviceClickableSpan = new PolicyLinkSpan(this, 1);

        // Span bounds are UTF-16 character offsets into text, 16 to 23 and 88 to 92, with the end
        // excluded. Editing the wording shifts which characters are clickable.
        spannableString.setSpan(privacyClickableSpan, 16, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(serviceClickableSpan,88, 92, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyText.setText(spannableString);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the spans are drawn but
        // do not respond.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        String username = null;
        try {
            username = ((Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this)).get("username").toString();
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // First inactivity countdown of chatTimeoutMs. onClick replaces it after each submitted
        // message, and onDestroy cancels whichever one is current.
        chatTimer = new ChatTimer(this, chatTimeoutMs, 0);
        chatTimer.start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (pollThread != null) {
            pollThread.interrupt();
        }

        chatTimer.cancel();

        // The saved formats must match what onCreate reads back: yyyy-MM-dd for the history day,
        // and yyyy/MM/dd HH:mm:ss for the comparison with createDatetime.
        globalVariable.savePreference(lastChatTimeKey, InputValidator.formatTaipeiTime("yyyy-MM-dd"), this);
        globalVariable.savePreference(lastChatDateTimeKey, InputValidator.formatTaipeiTime("yyyy/MM/dd HH:mm:ss"), this);
        globalVariable.savePreference(lastChatIdKey, this.chatId, this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the one used in OpenVoiceInput. Only the first recognition
        // result, the recognizer's top match, replaces the input text.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && !result.isEmpty()) {
                // 取得轉換後的文字
                String spokenText = result.get(0);
                // 在你的文字輸入框中顯示轉換後的文字
                inputField.setText(spokenText);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back never finishes directly; it takes the same exit path as the close button.
        showExitSurvey();
    }

    // 問後評量
    public final void showExitSurvey() {

        // In this branch the activity finishes at once and no close request is sent for the chat.
        if (surveyData == null) {
            finish();
            return;
        }

        // The chat is closed before the dialog is built, and callBackFlag false is handed on to
        // ChatCloseCallback.
        closeChat(false);

        Dialog hDialog = new Dialog(this, R.style.Dialog_style_transparent_casting);
        hDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not dismiss the dialog; the submit and disagree
        // listeners are each given hDialog.
        hDialog.setCancelable(false);
        hDialog.setContentView(R.layout.dialog_exit_survey);

        Window hDialogWindow = hDialog.getWindow();
        WindowManager.LayoutParams hLp = hDialogWindow.getAttributes();
        hLp.gravity = Gravity.CENTER;
        hDialogWindow.setAttributes(hLp);
        // Width is the screen width less 40 dp: at density 3, a 1080 px screen gives 1080 - 120 =
        // 960 px.
        hDialogWindow.setLayout(globalVariable.screenWidth - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout questionPanel = hDialog.findViewById(R.id.questionPanel);

        ArrayList<Map<String, Object>> surveyList = (ArrayList<Map<String, Object>>) surveyData.get("Survey");

        for (Map<String, Object> survey : surveyList) {
            if (survey.get("id") == null) {
                survey.put("id", survey.get("id"));
            }
            HashMap<String, Object> ord = (HashMap<String, Object>) survey.get("ord");
            // Only "OpenEnded" and "Rating" build views. Any other type adds nothing to the panel,
            // not even its question text.
            String type = ord.get("type").toString();

            View item_voc_start = LayoutInflater.from(this).inflate(R.layout.item_voc_start, null);
            TextView questionTextView = item_voc_start.findViewById(2131298316);
            TextView text2 = item_voc_start.findViewById(2131298319);
            String questionText = ord.get("question").toString();
            questionTextView.setText(questionText);
            // The row's second text view is hidden, so only the question shows.
            text2.setVisibility(View.GONE);

            if ("OpenEnded".equals(type)) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ImageTool.dip2px(this, 120));
                layoutParams.topMargin = ImageTool.dip2px(this, 5);

                EditText multilineEditText = new EditText(this);
                multilineEditText.setGravity(Gravity.TOP | Gravity.LEFT); // 設置文字對齊方式
                multilineEditText.setElevation(10); // 設置阴影高度
                multilineEditText.setClipToOutline(false); // 允許阴影部分超出部件邊界
                multilineEditText.setBackgroundResource(R.drawable.bg_white_10); // 應用自定義的圓角背景
                // The tag carries the survey id, tying this field to its question inside
                // questionPanel.
                multilineEditText.setTag(survey.get("id"));

                multilineEditText.setLayoutParams(layoutParams);

                questionPanel.addView(item_voc_start);
                questionPanel.addView(multilineEditText);
                // Each new free-text field requests focus, so with several such questions the last
                // one built ends up focused.
                multilineEditText.requestFocus();
            } else if ("Rating".equals(type)) {
                questionPanel.addView(item_voc_start);

                LinearLayout l1 = new LinearLayout(this);
                l1.setOrientation(LinearLayout.HORIZONTAL);

                try {
                    View view = LayoutInflater.from(this).inflate(R.layout.panel_rating, null);
                    RatingBar ratingBar = view.findViewById(R.id.ratingBar);
                    // Whole-star steps over 5 stars, set to 5 after the listener is attached.
                    // SurveyRatingListener is therefore notified of this value whenever the
                    // inflated bar held a different rating.
                    ratingBar.setStepSize(1);
                    int starCount = 5;
                    ratingBar.setNumStars(starCount);
                    int parentWidth = GlobalVariable.getDisplayWidth(this);
                    int ratingBarWidth = parentWidth - ImageTool.dip2px(this, 50);
                    int maxLessonAreaWidth = ratingBarWidth / starCount;
                    LinearLayout.LayoutParams lessonAreaParams = new LinearLayout.LayoutParams(
                            maxLessonAreaWidth,
                            ImageTool.dip2px(this, 40));
                    lessonAreaParams.gravity = Gravity.CENTER;

                    ratingBar.setOnRatingBarChangeListener(new SurveyRatingListener(survey));

                    ratingBar.setRating(5);

                    questionPanel.addView(l1);
                    questionPanel.addView(view);

                    ratingBar.getNumStars();
                } catch (Exception e) {
                    e.toString();
                }
            }
        }

        // Submit receives the dialog, surveyList and questionPanel; the panel holds the tagged
        // answer fields.
        FrameLayout agreeButton = hDialog.findViewById(R.id.submitButton);
        agreeButton.setOnClickListener(new SurveySubmitListener(this,
                hDialog,
                surveyList,
                questionPanel, 0));

        ImageView disagreeButton = hDialog.findViewById(R.id.disagreeButton);
        // Disagree uses SurveyDialogListener with mode 2 and gets surveyList, but not the panel's
        // inputs.
        disagreeButton.setOnClickListener(new com.renratix.mobilecounter.android.app.SurveyDialogListener(this, hDialog, surveyList, 2));

        hDialog.show();
    }


    public final void showNoticeDialog(String desc) {
        // Non-cancelable notice. The dialog is shown first, then
        // ScreenSnippets.setDialogContentThenFind installs the inflated layout and returns its
        // description view.
        AlertDialog builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog).create();
        builder.setCancelable(false);
        builder.show();
        View inflate = getLayoutInflater().inflate(R.layout.dialog_alerd_notice, null);
        TextView descView = (TextView) ScreenSnippets.setDialogContentThenFind(builder, inflate, R.id.alert_dialog_desc);
        descView.setText(desc);
        LinearLayout okButton = (LinearLayout) inflate.findViewById(R.id.confirmLayout);
        // The confirm row is wired to DialogButtonListener with mode 2, which is handed the
        // dialog.
        okButton.setOnClickListener(new DialogButtonListener(builder, 2));

    }

    public final void closeChat(boolean callBackFlag) {

        HashMap<String, String> postParams = new HashMap<>();
        // Posts only the chatId to textcs/app/close. callBackFlag is passed through to
        // ChatCloseCallback for the reply.
        postParams.put("chatId", this.chatId);
        ScreenSnippets.showThenNewRequest(progressDialog)
                .execute("POST", "textcs/app/close", globalVariable.getStringPreference("access_token", this), postParams, getApplicationContext(), new ChatCloseCallback(this, callBackFlag, 0));
    }


    // 捲動至指定的 index
    public final void scrollToMessage(int index) {
        // Out-of-range indexes, which include every index when the adapter is empty, show a toast
        // and leave currentPosition unchanged.
        if (index < 0 || index >= messageAdapter.getItemCount()) {
            Toast.makeText(this, "超出范围了", Toast.LENGTH_SHORT).show();
            return;
        }
        currentPosition = index;

        RecyclerView mR = recyclerView;

        // 强制立即停止，没有滚动
        // 停止所有正在发生的滚动。
        mR.stopScroll();

        // 目標位置
        int first = index;

        // 目前可視範圍
        int oldFirst = layoutManager.findFirstVisibleItemPosition();
        int oldLast = layoutManager.findLastVisibleItemPosition();

        // Three cases, based on the visible window. At or above the first visible row: smooth
        // scroll to the position. Inside the window: scroll by the row's top offset to pin it to
        // the top. Below the window: smooth scroll and set scrollPending. Example: with rows 10 to
        // 15 visible and index 12, child 12 - 10 = 2 is used, and its top in pixels is the scroll
        // distance.
        if (first <= oldFirst) {
            // No smooth scroll is started while layout is suppressed.
            if (!recyclerView.isLayoutSuppressed()) {
                layoutManager.smoothScrollToPosition(recyclerView, null, index);
            }
        } else if (first <= oldLast) {
            // 如果在可視範圍内，滚动差的距离
            View view = recyclerView.getChildAt(index - oldFirst);
            int position = view.getTop();
            recyclerView.smoothScrollBy(0, position); //是我们置顶
        } else {
            if (!recyclerView.isLayoutSuppressed()) {
                layoutManager.smoothScrollToPosition(recyclerView, null, index);
            }
            scrollPending = true; // 標記捲動尚未完成
        }
    }

    /**
     * Only the "message" event adds a local "UserToHd" bubble and scrolls to it. Every event type
     * is posted with chatId, q, the app key from resources, channel TPCAPP and et set to
     * eventType, and ChatReplyCallback with mode 1 receives eventType for the reply.
     */
    public final void sendQuestion(String q, String eventType) {
        // 將使用者的輸入內容加入聊天室畫面
        if ("message".equals(eventType)) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("text", q);
            msg.put("type", "UserToHd");
            messages.add(msg);
            messageAdapter.notifyDataSetChanged();
            // The new bubble is last, so its index is messages.size() - 1; after the eighth
            // message that is 7.
            scrollToMessage(messages.size() - 1);
        }

        // 送出問題取得回答
        HashMap<String, String> postParams = ScreenSnippets.showThenNewParams(progressDialog);
        postParams.put("chatId", chatId);
        postParams.put("q", q);
        postParams.put("apikey", getResources().getString(R.string.mobile_app_key));
        postParams.put("ch", "TPCAPP");
        postParams.put("et", eventType);

        RequestTask worker = new RequestTask();
        worker.execute("POST", "Webhook/api/qaAnswerApp", globalVariable.getStringPreference("access_token", this), postParams, getApplicationContext(), new ChatReplyCallback(this, eventType, 1));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeButton:
                showExitSurvey();
                break;
            case R.id.quickReplyButton:
                // Toggles the panel: VISIBLE becomes GONE, and GONE or INVISIBLE becomes VISIBLE.
                quickReplyPanel.setVisibility(quickReplyPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.quickReplyCloseButton:
                quickReplyPanel.setVisibility(View.GONE);
                break;
            case R.id.micButton:
                OpenVoiceInput();
                break;
            case R.id.submitButton:
                // When ApplyFormHelper.textLength reports 0, nothing is sent and the timer is not
                // reset.
                if (ApplyFormHelper.textLength(inputField) == 0)
                    return;
                sendQuestion(inputField.getText().toString(), "message");
                inputField.setText("");
                //每次輸入，重置計時器
                chatTimer.cancel();
                // The old countdown is cancelled before a new one of chatTimeoutMs starts, so each
                // submitted message restarts the full timeout.
                chatTimer = new ChatTimer(this, chatTimeoutMs, 0);
                chatTimer.start();
                break;
        }
    }

    // 啟動語音辨識
    private void OpenVoiceInput() {
        // Free-form recognition in the device's default locale. The result returns through
        // onActivityResult under request code 100.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "今天说点什么...");
        startActivityForResult(intent, 100);
    }
}
