/*
 * Renders a chat transcript in a RecyclerView, where each row is a map and its "type" decides
 * between a right-aligned sent bubble and a received answer block. Received rows are rebuilt on
 * every bind. ReceivedMessageHolder.bind works out where the row's messages live: a "talking" row
 * whose content may be JSON, a canned robot row carrying a ready "rm" map, or a Helpdesk row whose
 * JSON "text" wraps a "content" field. Any JSON is turned into maps through RequestTask.toMap, and
 * the resulting message list goes to genRobotAnsView. That method sends each message to
 * addMsgReply, addMsgTemplate or genStickerAnsView and then appends a timestamp. Buttons created
 * along the way either call back into the hosting TextRobotActivity or open a URI with a VIEW
 * intent.
 */
package com.renratix.mobilecounter.android.app.tool.ListTool.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.renratix.mobilecounter.android.app.R;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.RoundRectCornerImageView;
import com.renratix.mobilecounter.android.app.v2.TextRobotActivity;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uses the raw Adapter type, so onBindViewHolder receives a plain ViewHolder and casts it to the
 * holder class that matches the view type chosen in getItemViewType.
 */
public class MessageListAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType returns this value only for rows whose "type" is exactly "UserToHd"; every
     * other row gets VIEW_TYPE_MESSAGE_RECEIVED.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private Context mContext;
    /**
     * Read once from a string resource in the constructor; carousel thumbnail paths are appended
     * to it after their first character is dropped.
     */
    private String chathost_url;
    private LayoutInflater inflater;
    /**
     * The constructor keeps the caller's list itself, so changes the caller makes show up at the
     * next getItemCount or bind; every element must be a HashMap because onBindViewHolder casts
     * it.
     */
    private ArrayList<Map<String, Object>> mMessageList;
    /**
     * The same object as mContext, cast in the constructor; it receives sendQuestion calls from
     * buttons and the showExitSurvey call.
     */
    private TextRobotActivity textRobotActivity;
    private static final String TAG = "MessageListAdapter";
    /**
     * Compares rows by reference rather than by equals, so two rows with identical content are
     * tracked separately, and a row is recognised across rebinds only while the list holds the
     * same map object; entries are never removed.
     */
    private final Set<Map<String, Object>> surveyShownRows =
            Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());

    /**
     * Adds one blue text bubble built from the message's "text", plus a wrapping row of
     * quick-reply buttons when a "quickReply" key is present. The bubble and the button row are
     * added with the same LinearLayout params object, so both get the same left gravity and
     * margins.
     */
    private void addMsgReply(HashMap<String, Object> stringObjectHashMap, LinearLayout robot_ans_zone) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);
        TextView textView = new TextView(mContext);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setPadding(ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10));
        textView.setBackgroundResource(R.drawable.robot_text_blue_bg);

        // "text" must be present; calling toString on a missing value throws NullPointerException.
        String text = stringObjectHashMap.get("text").toString();
        CharSequence spanned;

        // Only text containing one of the markers checked by isHtmlString goes through
        // Html.fromHtml; anything else is shown literally, so a stray '<' or '&' in plain text is
        // not treated as markup.
        if (isHtmlString(text)) {
            text = "" + stringObjectHashMap.get("text").toString();
            spanned = Html.fromHtml(text);
        } else {
            spanned = stringObjectHashMap.get("text").toString();
        }
        textView.setText(new SpannableString(spanned));
        // LinkMovementMethod makes the URL spans produced by Html.fromHtml respond to taps inside
        // the bubble.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        robot_ans_zone.addView(textView, layoutParams);
        if (stringObjectHashMap.containsKey("quickReply")) {
            FlexboxLayout flexboxLayout = new FlexboxLayout(mContext, null);
            flexboxLayout.setFlexDirection(FlexDirection.ROW);
            // quickReply must be a map whose "items" value is a list of maps; a missing key or a
            // different type throws here.
            ArrayList arrayList = (ArrayList) ((Map) stringObjectHashMap.get("quickReply")).get("items");
            for (int i = 0; i < arrayList.size(); i++) {
                Map map = (Map) arrayList.get(i);

                // Only items of type "action" become buttons; items of any other type are skipped
                // without leaving a gap.
                if (map.get("type").toString().equals("action")) {
                    Map action = (Map) map.get("action");
                    String typeAction = action.get("type").toString();
                    String label = action.get("label").toString();

                    Button button = new Button(mContext);
                    button.setPadding(ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10));
                    button.setText(label);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    button.setBackgroundResource(R.drawable.robot_text_quickreplys_bg);
                    button.setTextColor(Color.parseColor("#4C91F4"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "message" and "postback" both send the visible label as the
                            // question, with the action type as the second argument; "uri" opens
                            // the action's "uri" value with ACTION_VIEW; any other type makes the
                            // tap do nothing.
                            if ("message".equals(typeAction)) {
                                textRobotActivity.sendQuestion(label, typeAction);
                            } else if ("uri".equals(typeAction)) {
                                String uri = action.get("uri").toString();
                                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                mContext.startActivity(intent1);
                            } else if ("postback".equals(typeAction)) {
                                textRobotActivity.sendQuestion(label, typeAction);
                            }
                        }
                    });
                    // After addView the button holds params generated by FlexboxLayout, which is
                    // why the cast below is done only after this call.
                    flexboxLayout.addView(button);
                    // Set flex items
                    FlexboxLayout.LayoutParams param = (FlexboxLayout.LayoutParams) button.getLayoutParams();

                    param.rightMargin = ImageTool.dip2px(mContext, 5);
                    button.setLayoutParams(param);
                    // Setting wrap-before on the first button makes it start a new flex line.
                    if (i == 0) {
                        param.setWrapBefore(true);
                    }
                }
            }
            // The button row goes into the same answer zone, directly below the text bubble added
            // above.
            robot_ans_zone.addView(flexboxLayout, layoutParams);
        }
    }

    /**
     * Builds one template message. "buttons" and "carousel" inflate a layout that is added by the
     * shared addView at the end, with params each branch replaces. "messagebox" adds its own
     * TextView and returns early. Any other template type returns without adding anything.
     */
    private void addMsgTemplate(HashMap<String, Object> messages, LinearLayout robot_ans_zone) {
        HashMap template = (HashMap) messages.get("template");
        String typeTemplate = template.get("type").toString();

        View view;
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.CENTER;
        layoutParams1.topMargin = ImageTool.dip2px(mContext, 5);
        layoutParams1.bottomMargin = ImageTool.dip2px(mContext, 5);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.topMargin = ImageTool.dip2px(mContext, 0);
        layoutParams3.bottomMargin = ImageTool.dip2px(mContext, 5);
        layoutParams3.gravity = Gravity.LEFT;
        layoutParams3.leftMargin = ImageTool.dip2px(mContext, 3);
        layoutParams3.rightMargin = ImageTool.dip2px(mContext, 20);

        // These 180dp-wide params are used as they are only by the messagebox branch; the buttons
        // and carousel branches replace them before the final addView.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ImageTool.dip2px(mContext, 180),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);
        if ("buttons".equals(typeTemplate)) {
            // offerings_button
            view = inflater.inflate(R.layout.layout_robot_template_button, null);

            TextView title1_textView = (TextView) view.findViewById(R.id.title1_textView);
            TextView title2_textView = (TextView) view.findViewById(R.id.title2_textView);

            // The title is optional and is hidden with GONE when absent, so the card does not keep
            // empty space for it; "text", in contrast, is read unconditionally.
            if (template.containsKey("title")) {
                String txt = template.get("title").toString();
                if (isHtmlString(txt)) {
                    txt = txt + "";
                    title1_textView.setText(Html.fromHtml(txt));
                } else {
                    title1_textView.setText(txt);
                }
                title1_textView.setMovementMethod(LinkMovementMethod.getInstance());
                title1_textView.setVisibility(View.VISIBLE);
            } else {
                title1_textView.setVisibility(View.GONE);
            }

            String text = template.get("text").toString();
            if (isHtmlString(text)) {
                text = text + "";
                title2_textView.setText(Html.fromHtml(text));
            } else {
                title2_textView.setText(text);
            }
            title2_textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Text that is only whitespace hides the second line: for example, "  " trims to
            // length 0.
            if (text.trim().length() == 0) {
                title2_textView.setVisibility(View.GONE);
            } else {
                title2_textView.setVisibility(View.VISIBLE);
            }


            LinearLayout button_zone = (LinearLayout) view.findViewById(R.id.button_zone);
            // Clears any children the inflated layout declares in button_zone, so the zone holds
            // only the action rows added below.
            button_zone.removeAllViews();

            ArrayList array_actions = (ArrayList) template.get("actions");

            // Each action becomes an inflated row whose divider is hidden only on the last one;
            // with 3 actions, the dividers after rows 0 and 1 stay visible.
            for (int i = 0; i < array_actions.size(); i++) {
                Map action = (Map) array_actions.get(i);
                String typeAction = action.get("type").toString();
                String label = action.get("label").toString();
                View item = inflater.inflate(R.layout.layout_robot_template_button_item, null);
                TextView button_title = (TextView) item.findViewById(R.id.button_title);
                View button_line = (View) item.findViewById(R.id.button_line);
                if (i == array_actions.size() - 1) {
                    button_line.setVisibility(View.GONE);
                }
                button_title.setText(label);
                button_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("message".equals(typeAction)) {
                            textRobotActivity.sendQuestion(label, typeAction);
                        } else if ("uri".equals(typeAction)) {
                            String uri = action.get("uri").toString();
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            mContext.startActivity(intent1);
                        } else if ("postback".equals(typeAction)) {
                            // Unlike quick replies and carousel buttons, a postback here sends the
                            // action's "data" value rather than its label.
                            String phonenumber = action.get("data").toString();
                            textRobotActivity.sendQuestion(phonenumber, typeAction);
                        }
                    }
                });
                button_zone.addView(item);
            }

            // The buttons card is placed 180dp wide, with a 10dp top and left margin and no right
            // margin.
            layoutParams = new LinearLayout.LayoutParams(
                    ImageTool.dip2px(mContext, 180),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.topMargin = ImageTool.dip2px(mContext, 10);
            layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
            layoutParams.rightMargin = ImageTool.dip2px(mContext, 0);
        } else if ("carousel".equals(typeTemplate)) {
            // panel
            ArrayList array_columns = (ArrayList) template.get("columns");

            // Each carousel column becomes one inflated card added side by side into
            // linearLayout2. Every card is 180dp wide with a 10dp right margin.
            view = inflater.inflate(R.layout.layout_robot_template_carousel, null);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout2);

            for (int i = 0; i < array_columns.size(); i++) {
                Map columns = (Map) array_columns.get(i);
                View item = inflater.inflate(R.layout.layout_robot_template_carousel_item, null);

                LinearLayout title_zone = (LinearLayout) item.findViewById(R.id.title_zone);
                RoundRectCornerImageView imageView = (RoundRectCornerImageView) item.findViewById(R.id.cornerImageView);

                // Every column must have "title", "text" and "actions"; a missing one throws
                // before the card is added.
                String title = columns.get("title").toString();
                String text = columns.get("text").toString();
                TextView title1_textView = (TextView) item.findViewById(R.id.title1_textView);
                TextView title2_textView = (TextView) item.findViewById(R.id.title2_textView);
                if (isHtmlString(title)) {
                    title = title + "";
                    title1_textView.setText(Html.fromHtml(title));
                } else {
                    title1_textView.setText(title);
                }
                title1_textView.setMovementMethod(LinkMovementMethod.getInstance());
                if (isHtmlString(text)) {
                    text = text + "";
                    title2_textView.setText(Html.fromHtml(text));
                } else {
                    title2_textView.setText(text);
                }
                title2_textView.setMovementMethod(LinkMovementMethod.getInstance());

                // A thumbnail counts as present only when the key exists and its value is
                // non-empty. Without one, the image view is hidden and the title zone gets the
                // other gray background.
                if (columns.containsKey("thumbnailImageUrl") && !columns.get("thumbnailImageUrl").toString().equals("")) {
                    String thumbnailImageUrl = (columns.get("thumbnailImageUrl").toString());
                    title_zone.setBackgroundResource(R.drawable.robot_carousel_title_rect_gray_bg);

                    // The radius is 15dp converted to pixels; the first four entries of the
                    // eight-value array get it and the last four are zero.
                    float aver = ImageTool.dip2px(mContext, 15);
                    float[] f = {aver, aver, aver, aver, 0, 0, 0, 0};
                    imageView.setRaddi(f);

                    // Drops the first character and prefixes the host, so "/img/a.png" becomes
                    // chathost_url + "img/a.png". The check above keeps empty values out; a
                    // one-character value leaves just chathost_url.
                    thumbnailImageUrl = thumbnailImageUrl.substring(1, thumbnailImageUrl.length());
                    thumbnailImageUrl = chathost_url + thumbnailImageUrl;
                    // The request is given a placeholder drawable before it is bound to the view.
                    // Setting it after into(imageView) may be too late to take effect for this load.
                    RequestBuilder imageRequest = Glide.with(mContext).load(thumbnailImageUrl);
                    imageRequest = (RequestBuilder) imageRequest.placeholder(R.drawable.main_afternoon_bg);
                    imageRequest.into(imageView);
                    // FIT_XY stretches the loaded image to the view's bounds without keeping its
                    // aspect ratio.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    imageView.setVisibility(View.GONE);
                    title_zone.setBackgroundResource(R.drawable.robot_carousel_title_gray_bg);
                }

                LinearLayout button_zone = (LinearLayout) item.findViewById(R.id.button_zone);
                button_zone.removeAllViews();
                ArrayList array_actions = (ArrayList) columns.get("actions");
                // Same divider rule as the buttons template: every action row except the last
                // keeps its divider line.
                for (int j = 0; j < array_actions.size(); j++) {
                    Map action = (Map) array_actions.get(j);
                    String typeAction = action.get("type").toString();
                    String label = action.get("label").toString();
                    View item2 = inflater.inflate(R.layout.layout_robot_template_button_item, null);
                    TextView button_title = (TextView) item2.findViewById(R.id.button_title);
                    View button_line = (View) item2.findViewById(R.id.button_line);
                    if (j == array_actions.size() - 1) {
                        button_line.setVisibility(View.GONE);
                    }
                    button_title.setText(label);
                    button_title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("message".equals(typeAction)) {
                                textRobotActivity.sendQuestion(label, typeAction);
                            } else if ("uri".equals(typeAction)) {
                                String uri = action.get("uri").toString();
                                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                mContext.startActivity(intent1);
                            } else if ("postback".equals(typeAction)) {
                                textRobotActivity.sendQuestion(label, typeAction);
                            }
                        }
                    });
                    button_zone.addView(item2);

                }

                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                        ImageTool.dip2px(mContext, 180),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams4.gravity = Gravity.LEFT;
                layoutParams4.topMargin = ImageTool.dip2px(mContext, 0);
                layoutParams4.leftMargin = ImageTool.dip2px(mContext, 0);
                layoutParams4.rightMargin = ImageTool.dip2px(mContext, 10);
                linearLayout.addView(item, layoutParams4);
            }
            // The carousel container wraps its content in width and keeps a 30dp right margin.
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.topMargin = ImageTool.dip2px(mContext, 10);
            layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
            layoutParams.rightMargin = ImageTool.dip2px(mContext, 30);
        } else if ("messagebox".equals(typeTemplate)) {

            // A messagebox is a gray text bubble that uses the 180dp-wide default params. It
            // returns early because it never assigns view.
            String text = template.get("text").toString();
            TextView textView1 = new TextView(mContext);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView1.setTextColor(Color.BLACK);
            textView1.setPadding(ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10));
            textView1.setBackgroundResource(R.drawable.robot_text_gray_bg);
            if (isHtmlString(text)) {
                textView1.setText(Html.fromHtml(text));
            } else {
                textView1.setText(text);
            }

            textView1.setMovementMethod(LinkMovementMethod.getInstance());
            robot_ans_zone.addView(textView1, layoutParams);
            return;
        } else {
            return;
        }

        // Reached only by the buttons and carousel branches, each of which has set both view and
        // layoutParams.
        robot_ans_zone.addView(view, layoutParams);

    }

    /**
     * Clears the answer zone and walks the messages in order: "text" goes to addMsgReply,
     * "template" goes to addMsgTemplate, and other types are ignored. At the first "sticker", the
     * whole list is handed to genStickerAnsView, which clears the zone again and adds its own
     * timestamp, so this method returns at once.
     */
    private void genRobotAnsView(ArrayList<Map<String, Object>> messages, String createdTime, View itemView) {
        LinearLayout robot_ans_zone = (LinearLayout) itemView.findViewById(R.id.robot_ans_zone);
        robot_ans_zone.removeAllViews();
        for (Map m : messages) {
            // Every message must carry "type"; toString on a missing value throws
            // NullPointerException.
            String typeMessage = m.get("type").toString();
            if ("text".equals(m.get("type").toString())) {
                addMsgReply((HashMap<String, Object>) m, robot_ans_zone);
            } else if (m.get("type").toString().equals("template")) {
                addMsgTemplate((HashMap<String, Object>) m, robot_ans_zone);
            } else if (m.get("type").toString().equals("sticker")) {
                genStickerAnsView(messages, createdTime, itemView);
                return;
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);
        // The answer row and the time label below share this single params object.
        itemView.setLayoutParams(layoutParams);

        TextView timeTextView = new TextView(mContext);
        timeTextView.setTextColor(Color.parseColor("#BFBFBF"));
        timeTextView.setPadding(ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 0), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5));
        // Expects a value shaped like "yyyy/MM/dd HH:mm:ss": characters 5 to 9 give "MM/dd" and
        // the last 8 give "HH:mm:ss", so the label reads "MM/dd, HH:mm:ss". A value shorter than
        // 10 characters throws StringIndexOutOfBoundsException.
        timeTextView.setText(createdTime.substring(5, 10) + ", " + createdTime.substring(createdTime.length() - 8, createdTime.length()));
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        robot_ans_zone.addView(timeTextView, layoutParams);
    }

    /**
     * Shows only the sticker messages of the list, each as an inflated image loaded by Glide with
     * the launcher icon as placeholder, followed by the same timestamp label genRobotAnsView adds.
     * Messages of other types are skipped.
     */
    private void genStickerAnsView(ArrayList<Map<String, Object>> messages, String createdTime, View itemView) {
        LinearLayout robot_ans_zone = (LinearLayout) itemView.findViewById(R.id.robot_ans_zone);
        robot_ans_zone.removeAllViews();


        for (Map m : messages) {
            String typeMessage = m.get("type").toString();
            if ("sticker".equals(m.get("type").toString())) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
                layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
                layoutParams.rightMargin = ImageTool.dip2px(mContext, 10);
                TextView textView = new TextView(mContext);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setPadding(ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10));
                textView.setBackgroundResource(R.drawable.robot_text_blue_bg);

                // The sticker "url" is loaded exactly as given, unlike carousel thumbnails, which
                // are prefixed with chathost_url.
                String url = m.get("url").toString();
                View view = inflater.inflate(R.layout.layout_sticker, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
                RequestBuilder imageRequest = Glide.with(mContext).load(url);
                imageRequest = (RequestBuilder) imageRequest.placeholder(R.mipmap.ic_launcher);
                imageRequest.into(imageView);

                robot_ans_zone.addView(view, layoutParams);
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);
        itemView.setLayoutParams(layoutParams);

        TextView timeTextView = new TextView(mContext);
        timeTextView.setTextColor(Color.parseColor("#BFBFBF"));
        timeTextView.setPadding(ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 0), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5));
        timeTextView.setText(createdTime.substring(5, 10) + ", " + createdTime.substring(createdTime.length() - 8, createdTime.length()));
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        robot_ans_zone.addView(timeTextView, layoutParams);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row must have a "type" value, including rows that are later bound by other keys
        // such as "talking" or "answerType".
        Map message = (Map) mMessageList.get(position);
        if (message.get("type").toString().equals("UserToHd")) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public MessageListAdapter(Context context, ArrayList<Map<String, Object>> messageList) {
        mContext = context;
        mMessageList = messageList;
        chathost_url = mContext.getResources().getString(R.string.chathost_url);
        inflater = LayoutInflater.from(context);
        // Throws ClassCastException unless the context is a TextRobotActivity, so only that
        // activity can create this adapter.
        textRobotActivity = (TextRobotActivity) mContext;
    }

    /**
     * Looks for four literal, case-sensitive substrings. "Hi<br>there" and "<a href=...>" count as
     * markup, but "<BR>" or "<p>x</p>" do not, so such text is shown raw.
     */
    private boolean isHtmlString(String contains) {
        if (contains.contains("<br>")) {
            return true;
        } else if (contains.contains("<a href")) {
            return true;
        } else if (contains.contains("<span")) {
            return true;
        } else if (contains.contains("<br/>")) {
            return true;
        }
        return false;
    };

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // create a new view
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            // Passing the parent with attach=false gives the row the parent's layout params
            // without adding it; RecyclerView attaches the view itself.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_robot_user_send, parent, false);
            SentMessageHolder localized_myself_ViewHolder = new SentMessageHolder(view);
            return localized_myself_ViewHolder;
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_robot_ans, parent, false);
            ReceivedMessageHolder localized_me_ViewHolder = new ReceivedMessageHolder(view);
            return localized_me_ViewHolder;
        }
        // Reached only for a view type other than the two constants, which getItemViewType never
        // returns.
        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires a HashMap, not just any Map, because both holders' bind methods take
        // that type.
        HashMap<String, Object> stringObjectHashMap = (HashMap) mMessageList.get(position);

        // The holder's view type was set from this same position's row at creation, so each cast
        // below matches the holder's class.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(stringObjectHashMap);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(stringObjectHashMap);
        }


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * Holds the sender-name label and the zone that bind empties and refills with the dynamically
     * built answer views.
     */
    public class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        public TextView robot_name;
        public LinearLayout robot_ans_zone;

        public ReceivedMessageHolder(View itemView) {
            super(itemView);
            robot_name = (TextView) itemView.findViewById(R.id.robot_name);
            robot_ans_zone = (LinearLayout) itemView.findViewById(R.id.robot_ans_zone);
        }

        /**
         * Tries three row shapes in this order: a "talking" key, then "answerType" equal to
         * "Robot", then "type" equal to "Helpdesk". A row that matches none of them changes
         * nothing in the holder.
         */
        public void bind(HashMap<String, Object> stringObjectHashMap) {
            if (stringObjectHashMap.containsKey("talking")) {
                // A talking row needs "nameS", "createdTime" and "content".
                robot_name.setText(stringObjectHashMap.get("nameS").toString());
                robot_ans_zone.removeAllViews();
                String createdTime = stringObjectHashMap.get("createdTime").toString();
                String text = stringObjectHashMap.get("content").toString().trim();
                try {
                    JSONObject messagesJSONObject;
                    // Content beginning with "{" is parsed as JSON holding a "messages" list.
                    // Otherwise the plain-text path runs, and addMsgReply reads the row's "text"
                    // key, not "content".
                    if (text.trim().startsWith("{")) {
                        messagesJSONObject = new JSONObject(text);
                        Map h = RequestTask.toMap(messagesJSONObject, mContext);
                        ArrayList messages = ((ArrayList) h.get("messages"));
                        genRobotAnsView(messages, createdTime, itemView);
                    } else {
                        robot_ans_zone.removeAllViews();
                        addMsgReply(stringObjectHashMap, robot_ans_zone);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.LEFT;
                        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
                        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
                        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);
                        itemView.setLayoutParams(layoutParams);

                        TextView timeTextView = new TextView(mContext);
                        timeTextView.setTextColor(Color.parseColor("#BFBFBF"));
                        timeTextView.setPadding(ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 0), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5));
                        timeTextView.setText(createdTime.substring(5, 10) + ", " + createdTime.substring(createdTime.length() - 8, createdTime.length()));
                        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

                        robot_ans_zone.addView(timeTextView, layoutParams);
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from missing keys ends the bind here, keeping
                    // whatever views were added before it.
                    Log.getStackTraceString(e);
                }
            } else if (stringObjectHashMap.containsKey("answerType") && stringObjectHashMap.get("answerType").toString().equals("Robot")) {  // 機器人(罐頭)
                // Canned robot rows use a fixed display name, take their time from "datetime", and
                // read an already-converted "rm" map. This branch is not inside a try, so a
                // missing key throws out of onBindViewHolder.
                robot_name.setText(("電寶"));
                String createdTime = stringObjectHashMap.get("datetime").toString();
                Map rm = (Map) stringObjectHashMap.get("rm");

                ArrayList messages = ((ArrayList) rm.get("messages"));
                genRobotAnsView(messages, createdTime, itemView);
            } else if (stringObjectHashMap.get("type").toString().equals("Helpdesk")) { // 真人客服
                try {
                    // A Helpdesk row is decoded twice: its "text" is a JSON object holding
                    // "content" and the sender name, and that content may itself be JSON with a
                    // "messages" list.
                    String text = stringObjectHashMap.get("text").toString();
                    JSONObject messagesJSONObject = new JSONObject(text);
                    Map h = RequestTask.toMap(messagesJSONObject, mContext);
                    String content = h.get("content").toString().trim();
                    String createdTime = stringObjectHashMap.get("createdTime").toString();
                    if (content.trim().startsWith("{")) {
                        messagesJSONObject = new JSONObject(content);
                        // The name prefers "nameS" and falls back to "name"; if both are missing,
                        // toString on null throws and the catch below ends the bind.
                        robot_name.setText(("" + (h.containsKey("nameS") ? h.get("nameS") : h.get("name")).toString()));
                        ArrayList messages = ((ArrayList) RequestTask.toMap(messagesJSONObject, mContext).get("messages"));
                        int size = messages.size();
                        genRobotAnsView(messages, createdTime, itemView);
                    } else {
                        robot_name.setText(("" + (h.containsKey("nameS") ? h.get("nameS") : h.get("name")).toString()));
                        robot_ans_zone.removeAllViews();
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.LEFT;
                        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
                        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
                        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);

                        TextView textView = new TextView(mContext);
                        textView.setTextColor(Color.BLACK);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        textView.setPadding(ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10), ImageTool.dip2px(mContext, 10));
                        textView.setBackgroundResource(R.drawable.robot_text_blue_bg);
                        // Starts as plain spanned text and is swapped for the Html.fromHtml result
                        // only when isHtmlString finds markup.
                        Spanned spanned = new SpannableString(content);

                        if (isHtmlString(content)) {
                            spanned = Html.fromHtml((content));
                        }
                        textView.setText((spanned));

                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        robot_ans_zone.addView(textView, layoutParams);

                        // The time label gets a fresh params object, which is also set on
                        // itemView, replacing the params used for the text bubble.
                        layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.LEFT;
                        layoutParams.topMargin = ImageTool.dip2px(mContext, 2);
                        layoutParams.leftMargin = ImageTool.dip2px(mContext, 10);
                        layoutParams.rightMargin = ImageTool.dip2px(mContext, 20);
                        itemView.setLayoutParams(layoutParams);

                        TextView timeTextView = new TextView(mContext);
                        timeTextView.setTextColor(Color.parseColor("#BFBFBF"));
                        timeTextView.setPadding(ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 0), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5));
                        timeTextView.setText(createdTime.substring(5, 10) + ", " + createdTime.substring(createdTime.length() - 8, createdTime.length()));
                        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

                        robot_ans_zone.addView(timeTextView, layoutParams);
                        // The end-of-conversation text from the agent opens the survey dialog.
                        // Each row opens it only once, even when it is bound again on scrolling.
                        if (content.contains("對話已結束") && surveyShownRows.add(stringObjectHashMap)) {
                            // The marker check runs before add, so only rows that contain the
                            // marker enter the set. A list rebuilt with new map objects would show
                            // the survey again, because the set compares by identity.
                            textRobotActivity.showExitSurvey();
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
        }
    }

    /**
     * Holds the bubble text and the time label of a message the user sent; the time label's look
     * and params are set on every bind.
     */
    public class SentMessageHolder extends RecyclerView.ViewHolder {
        public TextView title_textView, time_textView;

        public SentMessageHolder(View itemView) {
            super(itemView);
            title_textView = (TextView) itemView.findViewById(R.id.title_textView);
            time_textView = (TextView) itemView.findViewById(R.id.time_textView);
        }

        public void bind(HashMap<String, Object> stringObjectHashMap) {
            // For "talking" rows, a missing "createdTime" returns before any time text or params
            // are set, so the time view keeps what its layout or a previous bind left there.
            if (stringObjectHashMap.containsKey("talking")) {
                title_textView.setText(stringObjectHashMap.get("text").toString());
                if (!stringObjectHashMap.containsKey("createdTime")) {
                    return;
                }
                String createdTime = stringObjectHashMap.get("createdTime").toString();
                createdTime = createdTime.substring(5, 10) + ", " + createdTime.substring(createdTime.length() - 8, createdTime.length());
                time_textView.setText(createdTime);
                time_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                time_textView.setTextColor(Color.parseColor("#BFBFBF"));
                // The 65dp left padding pushes the time text to the right inside its label.
                time_textView.setPadding(ImageTool.dip2px(mContext, 65), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5));
            } else {

                title_textView.setText(stringObjectHashMap.get("text").toString());
                // The time comes from InputValidator.formatTaipeiTime with this pattern, computed
                // at each bind instead of read from the row.
                String text = InputValidator.formatTaipeiTime("yyyy/MM/dd HH:mm:ss");
                // With this pattern the slices give "MM/dd" and "HH:mm:ss", the same shape used
                // for received rows.
                String createdTime = text.substring(5, 10) + ", " + text.substring(text.length() - 8, text.length());
                time_textView.setText(createdTime);
                time_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                time_textView.setTextColor(Color.parseColor("#BFBFBF"));
                time_textView.setPadding(ImageTool.dip2px(mContext, 65), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5), ImageTool.dip2px(mContext, 5));
            }


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Right gravity with a 10dp right margin and a 20dp left margin puts the time label at
            // the right edge, matching the sent bubble.
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = ImageTool.dip2px(mContext, 5);
            layoutParams.rightMargin = ImageTool.dip2px(mContext, 10);
            layoutParams.leftMargin = ImageTool.dip2px(mContext, 20);
            time_textView.setLayoutParams(layoutParams);
        }
    }

}
