/*
 * Runs a questionnaire one question at a time: the question list is fetched from the server for
 * the intent's questionnaireId, and each question's widgets are rebuilt inside root1 according to
 * its type code. Each question's answer lives in that question's own map in questionList, so going
 * back and forth keeps what was entered. Before each move, saveAnswerEx copies widget state into
 * the map. setQuIndex then picks the next or previous index, using option jump targets and a
 * history stack. On the last question a confirm dialog leads to AnsQuestionnaire, which posts the
 * flattened answers built by GenFillResult; on success, sendPoint posts a reward request and may
 * show the point dialog.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.CheckableRadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionnaireDetailActivity extends BasicActivity implements View.OnClickListener {
  private static final String TAG = QuestionnaireDetailActivity.class.getSimpleName();
  public static final int ZERO = 0;
  public ImageView back_btn;
  public GlobalVariable globalVariable;
  public Dialog progress_dialog;
  private Bundle bundle;
  /**
   * Question maps as returned by the server, later filled in by this screen. Keys read here
   * include questionId, type, title, description, details, required and idx. Keys written here are
   * answer, answerText_N (typed text for an option at 0-based index N), answer2 (joined labels for
   * multi-select) and answer_desc.
   */
  private ArrayList<HashMap<String, Object>> questionList;
  /**
   * Index into questionList of the question on screen; createView treats -1 as the intro state and
   * renders no question for it.
   */
  private int currentIndex = 0;
  private HashMap<String, String> ansMap = new HashMap<String, String>();
  /**
   * String indices (0-based) of the checked options of the current multi-select question.
   * createView replaces it on every render, the ChkListener instances add to and remove from it,
   * and saveMultiSelect reads it.
   */
  private ArrayList<String> checkedList;
  private LinearLayout root1;
  private String currentAns;
  /**
   * Type code of the rendered question ("0" multi-select, "1" radio, "2" free text, "3" rating,
   * "4" spinner); saveAnswerEx and the next-button checks branch on it.
   */
  private String currenttype;
  private Button btn1;
  private Button btn2;
  /**
   * History stack of indices left through the next button; setQuIndex(1) pushes and setQuIndex(0)
   * pops, so the back button returns along the path actually taken, including jumps.
   */
  private ArrayList<Integer> questionOrderList;
  private int prevQuIndex;
  private int nextQuIndex;
  private TextView desc;
  private TextView subDesc;
  private String questionnaireDesc;
  private String questionnaireSubDesc;
  private View page_back_Textview;
  private View page_next_Textview;
  private View icon1_layout;
  private View icon2_layout;
  private View icon3_layout;
  private View icon4_layout;
  private TextView icon1_textView;
  private TextView icon2_textView;
  private TextView icon3_textView;
  private TextView icon4_textView;
  /**
   * Paging state for the four numbered indicators that showTitle fills; pagesize must match the
   * four icon views.
   */
  private int currentpage;
  private int startnumber;
  private int endnumber;
  private int pagesize = 4;

  /**
   * Submits every answer in one POST under the "answers" key, with the progress dialog shown until
   * the callback ends. On code 1 with non-"null" data, it shows a thank-you dialog that cannot be
   * cancelled; that dialog's OK button is the only path on to sendPoint.
   */
  private void AnsQuestionnaire() {
    Map<String, Object> params = new HashMap<String, Object>();
    progress_dialog.show();
    params.put("answers", GenFillResult());
    RequestTask rt = new RequestTask();
    rt.execute("POST", "questionnaire/answer",
            globalVariable.getStringPreference("access_token", this),
            params, getApplicationContext(), new RequestTaskHandler() {
              @Override
              public void loginTimeOut(Map<String, Object> rfMap) {
                progress_dialog.dismiss();
              }

              @Override
              public void onPostExecute(final Map<String, Object> rfMap) {
                try {
                  // A missing or non-Integer code throws here, and the catch below turns that into
                  // the generic error dialog.
                  int errorcode = ((Integer) rfMap.get("code")).intValue();
                  if (errorcode == 1) {
                    if (!"null".equals(rfMap.get("data").toString())) {
                      final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(QuestionnaireDetailActivity.this, R.style.errorDialog_v2).create();
                      alertDialog.setCancelable(false);
                      alertDialog.show();
                      // The custom layout is put into the window only after show(), once the
                      // dialog's window exists; it replaces the default alert content.
                      View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                      Window window = alertDialog.getWindow();
                      window.setContentView(layout);
                      TextView msgTextView = (TextView) layout.findViewById(R.id.msg_textView);
                      msgTextView.setText("感謝您的支持與寶貴建議。");
                      final View sureButton = layout.findViewById(R.id.ok_btn);
                      sureButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          alertDialog.dismiss();
                          sendPoint();
                        }
                      });
                    }
                  } else {
                    // Any code other than 1 shows the server's message text.
                    globalVariable.showSimpleErrorDialog(QuestionnaireDetailActivity.this, rfMap.get("message").toString());
                  }
                } catch (Exception e) {
                  Log.getStackTraceString(e);
                  globalVariable.showSimpleErrorDialog(QuestionnaireDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Reached after the success path, the error path and the catch alike, so the
                // progress dialog never stays up after a response.
                progress_dialog.dismiss();
              }
            });
  }

  /**
   * Renders questionList[currentIndex]. First it updates the page indicators and sets the two
   * buttons' labels and styles by position (intro, first, last, middle). It then clears root1 and
   * adds a title view followed by the widgets for the question type. Any widget listeners write
   * straight into the question's map.
   */
  private void createView() {
    showTitle();
    // Intro state: shows the questionnaire's description texts and one start button, then returns
    // before any question is read.
    if (currentIndex == -1) {
      btn1.setVisibility(View.GONE);
      btn1.setText("");
      btn2.setText("開始填報");

      btn1.setBackgroundResource(R.drawable.button_shape_v2);
      btn2.setBackgroundResource(R.drawable.button_shape);
      btn1.setTextColor(getResources().getColor(R.color.text_greenBlue));
      btn2.setTextColor(getResources().getColor(R.color.white));

      desc.setText(questionnaireDesc);
      subDesc.setText(questionnaireSubDesc);
      return;
    } else if (currentIndex == 0) {
      desc.setVisibility(View.GONE);
      subDesc.setVisibility(View.GONE);

      btn1.setVisibility(View.GONE);
      btn2.setVisibility(View.VISIBLE);
      btn1.setText("");
      btn2.setText("下一題");

      btn1.setBackgroundResource(R.drawable.button_shape_v2);
      btn2.setBackgroundResource(R.drawable.button_shape);
      btn1.setTextColor(getResources().getColor(R.color.text_greenBlue));
      btn2.setTextColor(getResources().getColor(R.color.white));
      // With a single question the first question is also the last, so the next button is restyled
      // as the submit button here; the last-question branch below is only reached when there are
      // at least two questions.
      if (questionList.size() == 1) {
        btn2.setTextColor(getResources().getColor(R.color.white));
        btn2.setText("確認送出");

        btn2.setBackgroundResource(R.drawable.button_shape_v3);
      }
    } else if (currentIndex == questionList.size() - 1) {
      desc.setVisibility(View.GONE);
      subDesc.setVisibility(View.GONE);
      btn1.setText("上一題");
      btn2.setText("確認送出");
      btn1.setVisibility(View.VISIBLE);
      btn2.setVisibility(View.VISIBLE);

      btn1.setTextColor(getResources().getColor(R.color.text_greenBlue));
      btn2.setTextColor(getResources().getColor(R.color.white));

      btn1.setBackgroundResource(R.drawable.button_shape_v2);
      btn2.setBackgroundResource(R.drawable.button_shape_v3);
    } else {
      desc.setVisibility(View.GONE);
      subDesc.setVisibility(View.GONE);
      btn1.setVisibility(View.VISIBLE);
      btn2.setVisibility(View.VISIBLE);
      btn1.setText("上一題");
      btn2.setText("下一題");
      btn1.setBackgroundResource(R.drawable.button_shape_v2);
      btn2.setBackgroundResource(R.drawable.button_shape);
      btn1.setTextColor(getResources().getColor(R.color.text_greenBlue));
      btn2.setTextColor(getResources().getColor(R.color.white));
    }
    // Old widgets are dropped; the save routines must run before this, because they read the views
    // still in root1.
    root1.removeAllViews();
    HashMap<String, Object> map = questionList.get(currentIndex);
    if (map.get("questionId") == null) {
      map.put("questionId", map.get("questionId"));
    }
    currenttype = map.get("type").toString();
    // A fresh list per render, so indices checked on another multi-select question never leak into
    // this one.
    checkedList = new ArrayList<String>();
    View view = LayoutInflater.from(this).inflate(R.layout.layout_questionnaire_title, null);
    ((TextView) view.findViewById(R.id.title1_textView)).setText(map.get("title").toString());
    ((TextView) view.findViewById(R.id.title2_textView)).setText(map.get("description").toString());

    // Free text: the title view goes in first and the EditText second, because saveEditTextAns
    // reads root1's child at index 1.
    if ("2".equals(currenttype)) {
      //input text
      LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageTool.dip2px(this, 200));
      EditText et1 = new EditText(this);

      et1.setGravity(Gravity.TOP | Gravity.LEFT);
      et1.setElevation(10);
      et1.setClipToOutline(false);
      et1.setBackgroundColor(Color.WHITE);
      et1.setTag(map.get("questionId"));
      // The saved answer is restored into the field; on first display it is the empty string set
      // by getQuestionnaire.
      et1.setText(map.get("answer").toString());

      et1.setLayoutParams(lp1);
      root1.addView(view);
      root1.addView(et1);
      et1.requestFocus();

    } else if ("1".equals(currenttype)) {
      // The stored radio answer is the 0-based child index as a string; an empty answer becomes
      // -1, meaning nothing saved yet.
      int selectedIndex = map.get("answer").equals("") ? -1 : Integer.parseInt(map.get("answer").toString());
      //radio group
      CheckableRadioGroup rg = new CheckableRadioGroup(this);
      // Tagged with the questionId so the next-button check can find this group again with
      // findViewWithTag.
      rg.setTag(map.get("questionId"));

      try {
        ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
        for (int i = 0; i < detailList.size(); i++) {
          HashMap<String, Object> detail = detailList.get(i);
          View radioButton;
          // Options whose text contains 其他 get an inflated row with a radio button plus a text
          // field for a typed answer.
          if (detail.get("content").toString().contains("其他")) {
            radioButton = getLayoutInflater().inflate(R.layout.layout_radio_edit_view, null);
            RadioButton radioBlockButton = radioButton.findViewById(R.id.radio_btn);
            radioBlockButton.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
            // Button tags are 1-based, e.g. the third option has tag "3", while stored answers are
            // 0-based.
            radioBlockButton.setTag("" + (i + 1));
            radioBlockButton.setTextColor(Color.BLACK);
            radioBlockButton.setText("" + detail.get("content").toString());
            TextInputLayout layout = radioButton.findViewById(R.id.til_title);
            EditText title_editText = radioButton.findViewById(R.id.title_editText);
            // The field's tag is the 0-based option index; the change listener parses it back to
            // know which answerText_N key to write.
            title_editText.setTag(i + "");
            // Restores any text typed earlier for this option from answerText_i.
            title_editText.setText(map.containsKey("answerText_" + i) ? map.get("answerText_" + i).toString() : "");
          } else {
            radioButton = new RadioButton(this);
            RadioButton radioBlockButton = (RadioButton) radioButton;
            radioBlockButton.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
            radioBlockButton.setTag("" + (i + 1));
            radioBlockButton.setTextColor(Color.BLACK);
            radioBlockButton.setText(detail.get("content").toString());
          }

          rg.addView(radioButton);
        }

        // A saved answer re-checks that child. Otherwise the first option (tag "1") is clicked
        // before any listener is set, so the map is updated by hand to "0".
        if (selectedIndex >= 0) {
          rg.check(rg.getChildAt(selectedIndex).getId());
        } else {
          // no answer yet: select the first option
          View rb = rg.findViewWithTag("1");
          rb.performClick();

          map.put("answer", "0");
        }

        int count = rg.getChildCount();
        // On each check change, finds the checked child's position and first drops any answerText_
        // entry for that position. For a 其他 option, answer follows the typed text: empty text
        // stores "" so required checks fail; non-empty text stores the text under answerText_N and
        // N as the answer. Example: options A, B, 其他 (index 2) with "xyz" typed gives answerText_2
        // = "xyz" and answer "2". Any other option stores its index.
        rg.setOnCheckedChangeListener(new CheckableRadioGroup.OnCheckedListener() {

          @Override
          public void onCheckedChanged2(CheckableRadioGroup group, int checkedId) {

            HashMap<String, Object> map = questionList.get(currentIndex);

            int index = 0;
            for (int i = 0; i < group.getChildCount(); i++) {
              View view = group.getChildAt(i);
              if (view.getId() == checkedId) {
                index = i;
              }
            }
            RadioButton radioButton = findViewById(checkedId);
            String strChecked = radioButton.getText().toString();
            String answertextTag = "answerText_" + String.valueOf(index);
            if (map.containsKey(answertextTag)) {
              map.remove(answertextTag);
            }
            if (strChecked.contains("其他")) {
              TextInputLayout layout = group.findViewById(R.id.til_title);
              EditText title_editText = group.findViewById(R.id.title_editText);
              // Index taken from the tag set when the row was built, not from the loop position
              // above.
              int iindex = Integer.parseInt(title_editText.getTag().toString());
              title_editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                  String answertextTag = "answerText_" + String.valueOf(iindex);
                  if (ApplyFormHelper.getTextLength(title_editText) == 0) {
                    map.put("answer", "");
                  } else {
                    ApplyFormHelper.putText(title_editText, map, answertextTag);
                    map.put("answer", String.valueOf(iindex));
                    String desc = title_editText.getText().toString();

                  }
                }
              });
              // Sets the answer right away from the text already in the field, without waiting for
              // the next edit.
              if (title_editText.getText().toString().length() == 0) {
                map.put("answer", "");
              } else {
                map.put("answerText_" + String.valueOf(iindex), title_editText.getText().toString());
                map.put("answer", String.valueOf(iindex));
                String desc = title_editText.getText().toString();
              }

            } else {
              map.put("answer", String.valueOf(index));
            }
          }
        });

        // Checking again after the listener is attached makes the listener re-derive answer and
        // answerText_N from the restored widgets.
        if (selectedIndex >= 0) {
          rg.check(rg.getChildAt(selectedIndex).getId());
        }
      } catch (Exception e) {
        e.toString();
      }
      root1.addView(view);
      root1.addView(rg);
    } else if ("0".equals(currenttype)) {
      //multiple
      root1.addView(view);
      // Saved multi-select answers are comma-joined 0-based indices, e.g. "0,2", which become the
      // initial checkedList.
      String dfs = map.get("answer").toString();
      if (map.get("answer").toString().length() > 0)
        checkedList = new ArrayList<>(Arrays.asList(map.get("answer").toString().split(",")));
      try {
        ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
        for (int i = 0; i < detailList.size(); i++) {
          HashMap<String, Object> detail = detailList.get(i);
          String checkState = detail.get("content").toString();
          int index = detail.get("id").toString().indexOf("id");
          View checkButton;
          if (checkState.contains("其他")) {
            checkButton = getLayoutInflater().inflate(R.layout.layout_checkbox_edit_view, null);
            // The container is tagged with the 其他 marker so the next button can find it and check
            // that its text field is filled.
            checkButton.setTag("其他");
            CheckBox check_btn = checkButton.findViewById(R.id.check_btn);
            check_btn.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
            check_btn.setTag("" + (i + 1));
            check_btn.setText("" + detail.get("content").toString());
            check_btn.setTextColor(Color.BLACK);
            // Each checkbox's listener shares checkedList. The listener is attached before
            // setChecked, but it skips indices already in the list, so restoring does not add
            // duplicates.
            ChkListener chkListener = new ChkListener(i, checkedList);
            check_btn.setOnCheckedChangeListener(chkListener);
            int inIndex = checkedList.indexOf(String.valueOf(i));
            if (inIndex >= 0) {
              check_btn.setChecked(true);
            }
            TextInputLayout layout = checkButton.findViewById(R.id.til_title);
            EditText title_editText = checkButton.findViewById(R.id.title_editText);
            // Tag format index + "_editText" is what saveMultiSelect looks up to read the typed
            // text.
            title_editText.setTag(i + "_editText");
            title_editText.setText("");
            // answer2 entries line up with positions in the answer list, so the entry at inIndex
            // belongs to this option. The option label is stripped to get back the typed part.
            // Example: answer "1,3", answer2 "Red@其他abc" and option 3 labelled 其他 give position 1,
            // then "其他abc", then "abc".
            if (map.containsKey("answer2") && inIndex >= 0) {
              ArrayList<String> inputList = new ArrayList<String>(Arrays.asList(map.get("answer2").toString().split("@")));
              String newString = inputList.get(inIndex);
              newString = newString.replace(checkState, "");
              title_editText.setText(newString);
            }
          } else {
            checkButton = new CheckBox(this);
            CheckBox check_btn = (CheckBox) checkButton;
            check_btn.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
            check_btn.setTag("" + (i + 1));
            check_btn.setText(detail.get("content").toString());
            check_btn.setTextColor(Color.BLACK);
            ChkListener chkListener = new ChkListener(i, checkedList);
            check_btn.setOnCheckedChangeListener(chkListener);
            if (checkedList.indexOf(String.valueOf(i)) >= 0) {
              check_btn.setChecked(true);
            }
          }

          root1.addView(checkButton);
        }
      } catch (Exception e) {
        Log.getStackTraceString(e);
      }
    } else if ("4".equals(currenttype)) {
      root1.addView(view);
      // Spinner: an empty answer defaults to position 0 and is stored at once, so an untouched
      // spinner submits its first option.
      int selectedIndex = map.get("answer").equals("") ? 0 : Integer.parseInt(map.get("answer").toString());
      if (map.get("answer").equals("")) map.put("answer", String.valueOf(selectedIndex));
      try {
        ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
        String[] s = new String[detailList.size()];
        for (int i = 0; i < detailList.size(); i++) {
          HashMap<String, Object> detail = detailList.get(i);
          s[i] = detail.get("content").toString();
        }
        Spinner spn = new Spinner(this);
        spn.setBackgroundResource(R.drawable.spinner_back);
        String questionId = map.get("questionId").toString();
        ArrayAdapter<String> adapter;
        // Option labels come from each detail's content, in the order of details, so the spinner
        // position equals the detail index.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, s);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        spn.setEnabled(true);

        if (selectedIndex >= 0) {
          spn.setSelection(selectedIndex);
        }
        // The listener holds this question's map and writes the selected position into it as a
        // string.
        SpnListener spnListener = new SpnListener(map);
        spn.setOnItemSelectedListener(spnListener);
        root1.addView(spn);
      } catch (Exception e) {
        e.toString();
      }
    } else if ("3".equals(currenttype)) {
      root1.addView(view);
      // Rating: an empty answer shows 5 stars; otherwise the stored number is parsed back.
      float rating = map.get("answer").equals("") ? 5 : Float.parseFloat(map.get("answer").toString());
      LinearLayout ll = new LinearLayout(this);
      ll.setOrientation(LinearLayout.HORIZONTAL);
      try {
        ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
        HashMap<String, Object> detail = detailList.get(0);
        int iminRating = Integer.parseInt(detail.get("minRating").toString());
        int imaxRating = Integer.parseInt(detail.get("maxRating").toString());
        // One star per value in the inclusive range, e.g. min 1 and max 5 give 5 stars, min 0 and
        // max 10 give 11.
        int count = imaxRating - iminRating + 1;
        View ratingbarView = LayoutInflater.from(this).inflate(R.layout.layout_ratingbar, null);
        RatingBar ratingBar = (RatingBar) ratingbarView.findViewById(R.id.ratingBar);
        ratingBar.setStepSize(1.0f);
        ratingBar.setNumStars(count);

        // Label cells share the screen width minus 50dp evenly, so each label sits above its star;
        // only the first and last cells get text.
        int cellWidth = (display.getWidth() - ImageTool.dip2px(this, 50)) / count;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellWidth, ImageTool.dip2px(this, 40));
        layoutParams.gravity = Gravity.CENTER;
        //create Text View
        for (int i = 0; i < (count); i++) {
          int n = iminRating + i;
          TextView textView = new TextView(this);
          textView.setLayoutParams(layoutParams);
          textView.setGravity(Gravity.CENTER);
          textView.setTextColor(Color.BLACK);
          if (n == iminRating) {
            textView.setText(detail.get("minRatingDef").toString());
          } else if (n == imaxRating) {
            textView.setText(detail.get("maxRatingDef").toString());
          } else {
            textView.setText("");
          }

          ll.addView(textView);
        }
        // Stores the star value (a Float, not a String), or "" when the rating is cleared to 0.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
          @Override
          public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
            map.put("answer", v == 0 ? "" : v);
          }
        });

        if (rating >= 0) {
          ratingBar.setRating(rating);
        }

        root1.addView(ll);
        root1.addView(ratingbarView);
        int ratingcount = ratingBar.getNumStars();
      } catch (Exception e) {
        e.toString();
      }
    }
  }

  /**
   * Loads the questions from questionnaire/detail/<questionnaireId>. On code 1 with non-"null"
   * data, it replaces questionList, sets every question's answer to "" and renders the current
   * index. Other codes show the server message.
   */
  private void getQuestionnaire() {
    Map<String, Object> params = new HashMap<>();
    progress_dialog.show();
    RequestTask rt = new RequestTask();
    rt.execute("POST", new StringBuilder("questionnaire/detail/").append(bundle.getString("questionnaireId")).toString(),
            globalVariable.getStringPreference("access_token", this),
            params, getApplicationContext(), new RequestTaskHandler() {
              @Override
              public void loginTimeOut(Map<String, Object> rfMap) {
                progress_dialog.dismiss();
              }

              @Override
              public void onPostExecute(Map<String, Object> rfMap) {
                try {
                  int errorcode = ((Integer) rfMap.get("code")).intValue();
                  if (errorcode == 1) {
                    if (!"null".equals(rfMap.get("data").toString())) {
                      questionList = (ArrayList<HashMap<String, Object>>) rfMap.get("data");
                      // Every map needs an answer entry, because createView, the save routines and
                      // GenFillResult call toString on it without null checks.
                      for (HashMap<String, Object> map : questionList) {
                        map.put("answer", "");
                      }
                      createView();
                    }
                  } else {
                    globalVariable.showSimpleErrorDialog(QuestionnaireDetailActivity.this, rfMap.get("message").toString());
                  }
                } catch (Exception e) {
                  Log.getStackTraceString(e);
                  globalVariable.showSimpleErrorDialog(QuestionnaireDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
              }
            });
  }

  /**
   * Index 1 is the EditText, because createView adds the title view first for free-text questions.
   */
  private void saveEditTextAns(int index) {
    EditText editText = (EditText) root1.getChildAt(1);
    ApplyFormHelper.putText(editText, questionList.get(index), "answer");
  }

  /**
   * Builds answer from checkedList in the order items were checked, not in option order. It also
   * builds answer2 as '@'-joined labels at the same positions, with a 其他 label followed by the
   * typed text. Example: 2 then 0 checked among A, B, 其他 with "x" typed gives answer "2,0" and
   * answer2 "其他x@A". With nothing checked both are stored as "".
   */
  private void saveMultiSelect(int nowIndex) {
    HashMap<String, Object> map = questionList.get(nowIndex);
    ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
    StringBuffer sb = new StringBuffer();
    StringBuffer ansStringbBuffer = new StringBuffer();
    if (checkedList.size() > 0) {
      for (int i = 0; i < checkedList.size(); i++) {
        int innerIndex = Integer.parseInt(checkedList.get(i));
        HashMap<String, Object> detail = detailList.get(innerIndex);
        String checkState = detail.get("content").toString();
        int index4array = detail.get("id").toString().indexOf("id");
        // An empty sb marks the first element, which is written without a leading separator.
        if (sb.length() == 0) {
          sb.append(checkedList.get(i));
          if (!checkState.contains("其他")) {
            ansStringbBuffer.append(detail.get("content").toString());
          } else {
            // Finds the text field tagged by createView for that option; this works only while the
            // multi-select widgets are still in root1.
            EditText title_editText = root1.findViewWithTag(innerIndex + "_editText");
            ansStringbBuffer.append(new StringBuilder().append(checkState).append(title_editText.getText().toString()).toString());
          }
        } else {
          sb.append(new StringBuilder(",").append(checkedList.get(i)).toString());
          if (!checkState.contains("其他")) {
            ansStringbBuffer.append("@" + checkState);
          } else {
            EditText title_editText = (EditText) root1.findViewWithTag(innerIndex + "_editText");
            ansStringbBuffer.append(new StringBuilder("@").append(checkState).append(title_editText.getText().toString()).toString());
          }
        }
      }
      map.put("answer", sb.toString());
      map.put("answer2", ansStringbBuffer.toString());
    } else {
      map.put("answer", "");
      map.put("answer2", ansStringbBuffer.toString());
    }
    Objects.toString(map.get("answer"));
    Objects.toString(map.get("answer"));

  }

  /**
   * Posts the reward request after a successful submission. For a "tppip" launch, an object-shaped
   * data payload shows the reward dialog with its rewardPoint; other payloads finish this screen
   * and clear the tppip activities. Any other launch only finishes.
   */
  private void sendPoint() {
    Map<String, Object> params = new HashMap<String, Object>();
    progress_dialog.show();
    new RequestTask()
            .execute("POST", "member/tppip/qr",
                    globalVariable.getStringPreference("access_token", this),
                    params, getApplicationContext(), new RequestTaskHandler() {
                      @Override
                      public void loginTimeOut(Map<String, Object> rfMap) {
                        progress_dialog.dismiss();
                      }

                      @Override
                      public void onPostExecute(Map<String, Object> rfMap) {
                        if (((Integer) rfMap.get("code")).intValue() == 1) {
                          if (bundle != null && "tppip".equals(bundle.getString("type"))) {
                            // The string form starting with "{" is how a map payload is told apart
                            // from a scalar before the cast.
                            if (rfMap.containsKey("data") && rfMap.get("data").toString().startsWith("{")) {
                              HashMap<String, Object> data = (HashMap<String, Object>) rfMap.get("data");
                              showResultDialog(data.get("rewardPoint").toString());
                            } else {
                              finish();
                              globalVariable.clearTppipActivity();
                            }
                          } else {
                            finish();
                          }

                        } else {
                          globalVariable.showSimpleErrorDialog(QuestionnaireDetailActivity.this, rfMap.get("message").toString());
                        }
                        progress_dialog.dismiss();
                      }
                    });
  }

  /**
   * Flattens all answers into request entries, each with questionnaireId, questionId, userId,
   * ansId and ans. Each question of another type adds exactly one entry. A multi-select question
   * adds one entry per checked option and none when nothing is checked. An exception stops the
   * loop and returns the entries built so far.
   */
  private Object GenFillResult() {
    ArrayList<Object> list = new ArrayList<Object>();
    try {
      for (int i = 0; i < questionList.size(); i++) {
        HashMap<String, Object> map = questionList.get(i);
        HashMap<String, Object> ansmap = new HashMap<String, Object>();

        ansmap.put("questionnaireId", bundle.getString("questionnaireId"));
        ansmap.put("questionId", map.get("questionId"));

        ansmap.put("userId", globalVariable.getEncryptedPreference("mmMyKey",
                QuestionnaireDetailActivity.this, true));
        ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
        boolean isText = map.get("type").equals("2");
        // Free text has no option id, so ansId is empty and ans is the raw text.
        if (isText) {
          ansmap.put("ansId", "");
          ansmap.put("ans", map.get("answer"));
        } else if (map.get("type").equals("3")) {//rating
          // Rating questions always report the first detail's id, with the star value as ans.
          HashMap<String, Object> detail = detailList.get(0);
          if (map.get("answer") != "") {
            ansmap.put("ansId", detail.get("id"));
            ansmap.put("ans", map.get("answer"));
          } else {
            ansmap.put("ansId", detail.get("id"));
            ansmap.put("ans", "");
          }
        } else if (map.get("type").equals("1") || map.get("type").equals("4")) { //single select
          Objects.toString(map.get("type"));
          Objects.toString(map.get("answer"));
          Objects.toString(map.get("type"));
          map.toString();
          // Radio and spinner answers are 0-based detail indices. The matching detail gives ansId
          // and its label, and typed 其他 text from answerText_N replaces the label when present.
          if (map.get("answer").toString().length() > 0) {
            int val = Integer.parseInt(map.get("answer").toString());
            for (int j = 0; j < detailList.size(); j++) {
              HashMap<String, Object> detail = detailList.get(j);

              if (j == val) {
                ansmap.put("ansId", detail.get("id"));
                ansmap.put("ans", detail.get("content"));
                String key = "answerText_" + map.get("answer").toString();
                if (map.containsKey(key)) {
                  ansmap.put("ans", map.get(key));
                }
              }
            }
          } else {//未作答
            ansmap.put("ansId", "");
            ansmap.put("ans", "");
          }
        } else if (map.get("type").equals("0")) {
          if (map.get("answer").toString().length() > 0) {
            // Reuses the checkedList field, so after this runs it holds the indices of the last
            // multi-select question processed.
            checkedList = new ArrayList<String>(Arrays.asList(map.get("answer").toString().split(",")));
            String dfs = map.get("answer2").toString();
            ArrayList<String> nextInputList = new ArrayList<String>(Arrays.asList(map.get("answer2").toString().split("@")));
            for (int j = 0; j < detailList.size(); j++) {
              HashMap<String, Object> detail = detailList.get(j);
              int inIndex = checkedList.indexOf(String.valueOf(j));
              // Walks options in detail order, but finds typed text by the option's position in
              // checkedList, because answer2 was built in that order.
              if (inIndex >= 0) {
                HashMap<String, Object> ansmap2 = new HashMap<String, Object>();
                ansmap2.put("questionnaireId", bundle.getString("questionnaireId"));
                ansmap2.put("questionId", map.get("questionId"));
                ansmap2.put("userId", globalVariable.getEncryptedPreference("mmMyKey",
                        QuestionnaireDetailActivity.this, true));
                ansmap2.put("ansId", detail.get("id"));
                ansmap2.put("ans", detail.get("content"));
                String strFillOut = detail.get("content").toString();
                if (strFillOut.contains("其他")) {
                  String newString = nextInputList.get(inIndex);
                  // Only the typed part is sent for a 其他 option, e.g. "其他abc" is sent as "abc".
                  newString = newString.replace(strFillOut, "");
                  ansmap2.put("ans", newString);
                }
                list.add(ansmap2);
              }
            }
          } else {
            ansmap.put("ansId", "");
            ansmap.put("ans", "");
          }
        }

        // Multi-select entries were added per option above, so the question-level map is skipped
        // for them.
        if (!map.get("type").equals("0")) {
          list.add(ansmap);
        }
      }
    } catch (Exception e) {
      Log.getStackTraceString(e);
    }

    return list;
  }

  /**
   * Looks up views and wires both navigation buttons. getQuestionnaire is called last, so root1,
   * desc and subDesc are already assigned when its callback renders.
   */
  private void declare() {
    globalVariable = (GlobalVariable) getApplicationContext();
    progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
    back_btn = findViewById(R.id.back_btn);
    back_btn.setOnClickListener(this);
    LinearLayout rootView = (LinearLayout) findViewById(R.id.root_layout);
    globalVariable.attachTouchListenerRecursive(rootView);
    page_back_Textview = findViewById(R.id.page_back_Textview);
    page_next_Textview = findViewById(R.id.page_next_Textview);
    icon1_layout = findViewById(R.id.icon1_layout);
    icon2_layout = findViewById(R.id.icon2_layout);
    icon3_layout = findViewById(R.id.icon3_layout);
    icon4_layout = findViewById(R.id.icon4_layout);
    TextView topTextView = (TextView) findViewById(R.id.title_textView);
    topTextView.setText(bundle.getString("description"));
    icon1_textView = (TextView) findViewById(R.id.icon1_textView);
    icon2_textView = (TextView) findViewById(R.id.icon2_textView);
    icon3_textView = (TextView) findViewById(R.id.icon3_textView);
    icon4_textView = (TextView) findViewById(R.id.icon4_textView);
    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    questionOrderList = new ArrayList<Integer>();
    btn1 = (Button) findViewById(R.id.btn1);
    btn2 = (Button) findViewById(R.id.btn2);
    // Back: saves the current widgets first, so the answer survives. Then it moves to prevQuIndex
    // and pops the history. Example: 0 to 1, then 1 jumps to 3, leaves the stack [0,1]; back from
    // 3 shows 1, stack [0], prev 0; back again shows 0.
    btn1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveAnswerEx();
        if (currentIndex >= 0) {
          currentIndex = prevQuIndex;
          setQuIndex(0);

          HashMap<String, Object> map = questionList.get(currentIndex);
          boolean isText = map.get("type").equals("2");
          // The keyboard stays up only when the question now shown is free text.
          if (!isText) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
          createView();
        }
      }
    });
    btn2.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // For a required multi-select question, a checked 其他 box with an empty text field shows an
        // inline error and stops before anything is saved.
        if (currentIndex >= 0 && currenttype.equals("0") && questionList.get(currentIndex).get("required").toString().equals("1")) {
          HashMap<String, Object> map = questionList.get(currentIndex);
          View otherView = root1.findViewWithTag("其他");
          if (otherView != null) {
            TextInputLayout layout = otherView.findViewById(R.id.til_title);
            CheckBox check_btn = otherView.findViewById(R.id.check_btn);
            EditText title_editText = otherView.findViewById(R.id.title_editText);
            if (check_btn.isChecked()) {
              if (ApplyFormHelper.textEquals(title_editText, "")) {
                globalVariable.showInputErrorWithFocus(layout, "不可為空");
                return;
              }
            }
          }
        }
        // Saving runs before the required check, because that check reads the answer just written
        // into the map.
        saveAnswerEx();
        HashMap<String, Object> map;
        // A required question with an empty answer blocks moving on. For a radio question on a 其他
        // option, the error is shown on its empty text field. If the checked option is not 其他, the
        // click ends without moving. Every other type shows a centred toast.
        if (currentIndex >= 0 && ((((HashMap<String, Object>) (questionList.get(currentIndex))).get("answer").toString().length()) == 0) && questionList.get(currentIndex).get("required").toString().equals("1")) {
          if (currenttype.equals("1")) {
            //radio
            map = questionList.get(currentIndex);
            CheckableRadioGroup rg = (CheckableRadioGroup) root1.findViewWithTag(map.get("questionId"));
            RadioButton rb = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());
            if (rb.getText().toString().contains("其他")) {
              TextInputLayout layout = rg.findViewById(R.id.til_title);
              EditText title_editText = rg.findViewById(R.id.title_editText);
              if (ApplyFormHelper.textEquals(title_editText, "")) {
                globalVariable.showInputErrorWithFocus(layout, "不可為空");
                return;
              }
            }
          } else {
            Toast toast = Toast.makeText(getApplicationContext(), "本項目為必填", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
          }
        } else if (currentIndex == questionList.size() - 1) {
          final AlertDialog alertDialog = new AlertDialog.Builder(QuestionnaireDetailActivity.this, R.style.errorDialog_v2).create();
          alertDialog.setCancelable(false);
          alertDialog.show();
          View layout = getLayoutInflater().inflate(R.layout.layout_blackout_error_dialog, null);
          Window window = alertDialog.getWindow();
          window.setContentView(layout);
          WindowManager.LayoutParams attributes = window.getAttributes();
          TextView msgTextView = (TextView) layout.findViewById(R.id.msg_textView);
          msgTextView.setText("確定要送出？");
          View sureButton = layout.findViewById(R.id.ok_btn);
          View cancelButton = layout.findViewById(R.id.close_btn);
          TextView cancelMsgTextView = layout.findViewById(R.id.close_textView);
          TextView sureMsgTextView = layout.findViewById(R.id.ok_textView);
          sureMsgTextView.setText("確定");
          cancelMsgTextView.setText("取消");
          cancelButton.setVisibility(View.VISIBLE);
          ImageButton imageButton = layout.findViewById(R.id.btn_close);
          imageButton.setVisibility(View.INVISIBLE);
          attributes.gravity = Gravity.CENTER;
          window.setAttributes(attributes);
          int witdth = CustUtil.getWitdth(QuestionnaireDetailActivity.this);
          // Width is the screen width minus 40dp; -2 is WindowManager.LayoutParams.WRAP_CONTENT
          // for the height.
          window.setLayout(witdth - globalVariable.dpToPx(QuestionnaireDetailActivity.this, 40), -2);
          sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              alertDialog.dismiss();
              AnsQuestionnaire();
            }
          });
          cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              alertDialog.dismiss();
              return;
            }
          });


        } else {
          // setQuIndex must run before currentIndex changes, because it reads the answer of the
          // question being left to find any jump.
          setQuIndex(1);
          currentIndex = nextQuIndex;
          map = questionList.get(currentIndex);
          // The keyboard stays up only for radio and free-text questions, which may need typing.
          if (!map.get("type").equals("1") && !map.get("type").equals("2")) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
          createView();
        }
      }
    });
    root1 = (LinearLayout) findViewById(R.id.root1);
    desc = (TextView) findViewById(R.id.title);
    subDesc = (TextView) findViewById(R.id.description);

    getQuestionnaire();
  }

  /**
   * Only free text, multi-select and radio need copying here; rating and spinner listeners already
   * write into the map on each change.
   */
  private void saveAnswerEx() {
    if ("2".equals(currenttype)) {
      saveEditTextAns(currentIndex);
    } else if ("0".equals(currenttype)) {
      saveMultiSelect(currentIndex);
    } else if ("1".equals(currenttype)) {
      saveRadioText(currentIndex);
    }

  }

  /**
   * Reads the stored 0-based answer (or -1 when empty) and looks for an EditText tagged with that
   * index plus "_2". It stores that field's text as answer_desc, or "" when no such view is in
   * root1.
   */
  private void saveRadioText(int nowIndex) {
    HashMap<String, Object> map = questionList.get(nowIndex);

    int vindex = map.containsKey("answer") && !map.get("answer").equals("") ? Integer.parseInt((String) map.get("answer")) : -1;

    EditText title_editText = root1.findViewWithTag(String.valueOf(vindex) + "_2");

    if (title_editText != null) {
      map.put("answer_desc", title_editText.getEditableText().toString());
    } else {
      map.put("answer_desc", "");
    }
  }

  /**
   * type 1 is a forward move; any other value is a back move. A forward move records the current
   * index as previous and defaults next to current + 1. If the question has details and an
   * all-digit answer, that option's jumpTo is matched against each question's idx. A back move
   * pops the history and restores prev from the new top.
   */
  private void setQuIndex(int type) {
    if (type == 1) {
      prevQuIndex = currentIndex;
      //next question
      if (currentIndex >= 0) {
        HashMap<String, Object> map = questionList.get(currentIndex);
        nextQuIndex = currentIndex + 1;
        if ((!map.containsKey("details")) || (map.get("details") == null) || (map.get("details").equals("null"))) {
        } else {//有細項
          try {
            //並取得答案內容
            ArrayList<HashMap<String, Object>> detailList = (ArrayList<HashMap<String, Object>>) (map.get("details"));
            int iAnsChoice = -1;
            String patString = "[0-9]+";
            String answerString = map.get("answer").toString();
            Pattern digit_pattern = Pattern.compile(patString);
            Matcher mc = digit_pattern.matcher(answerString);
            // Only a plain index string can select a jump: multi-select "0,2", a Float rating such
            // as "4.0" and empty answers do not match, so those questions go to the next index.
            if (mc.matches()) {
              iAnsChoice = Integer.parseInt(map.get("answer").toString());
            }
            if (iAnsChoice >= 0) {
              HashMap<String, Object> detail = detailList.get(iAnsChoice);
              //有指定特定答案
              Objects.toString(detail);
              if ((detail.get("jumpTo") == null) || (detail.get("jumpTo").toString().equals(""))) {
              } else {
                String jumpTo = detail.get("jumpTo").toString();
                // All questions are scanned, so when several share the idx the last one wins.
                // Example: answer "2" with jumpTo "5" and question 4 having idx "5" gives next =
                // 4.
                for (int i = 0; i < questionList.size(); i++) {
                  HashMap<String, Object> m = questionList.get(i);
                  if (m.get("idx").equals(jumpTo)) {
                    nextQuIndex = i;
                  }
                }
              }
            }
          } catch (Exception e) {
            e.toString();
          }
        }
        // Only indices at 0 or above enter the history.
        questionOrderList.add(currentIndex);
      }
    } else {
      int size = questionOrderList.size();
      if (size > 0) {
        questionOrderList.remove(size - 1);
        nextQuIndex = currentIndex;
        // When the stack is emptied, prevQuIndex keeps its old value.
        if (questionOrderList.size() > 0)
          prevQuIndex = questionOrderList.get(questionOrderList.size() - 1);
      }
    }
  }

  /**
   * Works out the four-number page holding currentIndex and which indicator is highlighted.
   * Example: 10 questions at index 5 gives page 2, start 5, end 8; at index 9 it gives page 3,
   * start 9, end 10 % 12 = 10. At index -1 Java division gives page 1 and -1 % 4 = -1, so no
   * indicator is highlighted.
   */
  public void showTitle() {
    int size = questionList.size();
    currentpage = (currentIndex / pagesize) + 1;
    startnumber = ((currentpage - 1) * pagesize) + 1;
    int p = size / (currentpage * pagesize);
    endnumber = p >= 1 ? (currentpage * pagesize) : size % (currentpage * pagesize);

    if (currentpage <= 1) {
      page_back_Textview.setVisibility(View.INVISIBLE);
    } else {
      page_back_Textview.setVisibility(View.VISIBLE);
    }

    // The comparison uses a double so a partial last page counts. With 10 questions, page 2 < 2.5
    // shows the next arrow, and page 3 hides it.
    if (currentpage < (double) size / pagesize) {
      page_next_Textview.setVisibility(View.VISIBLE);
    } else {
      page_next_Textview.setVisibility(View.INVISIBLE);
    }
    icon1_textView.setText("" + (startnumber));
    icon2_textView.setText("" + (startnumber + 1));
    icon3_textView.setText("" + (startnumber + 2));
    icon4_textView.setText("" + (startnumber + 3));

    // Indicators numbered past the question count are hidden but keep their space.
    icon1_textView.setVisibility((startnumber <= size) ? View.VISIBLE : View.INVISIBLE);
    icon2_textView.setVisibility((startnumber + 1) <= size ? View.VISIBLE : View.INVISIBLE);
    icon3_textView.setVisibility((startnumber + 2) <= size ? View.VISIBLE : View.INVISIBLE);
    icon4_textView.setVisibility((startnumber + 3) <= size ? View.VISIBLE : View.INVISIBLE);

    icon1_textView.setBackgroundResource(((currentIndex % pagesize) == 0) ? R.drawable.pager_selected_v3 : R.drawable.pager_unselected_v3);
    icon2_textView.setBackgroundResource(((currentIndex % pagesize) == 1) ? R.drawable.pager_selected_v3 : R.drawable.pager_unselected_v3);
    icon3_textView.setBackgroundResource(((currentIndex % pagesize) == 2) ? R.drawable.pager_selected_v3 : R.drawable.pager_unselected_v3);
    icon4_textView.setBackgroundResource(((currentIndex % pagesize) == 3) ? R.drawable.pager_selected_v3 : R.drawable.pager_unselected_v3);

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_btn:
        finish();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_questionnaire_detail);
    // Extras are read before declare, which uses description for the header and questionnaireId
    // for the fetch.
    bundle = getIntent().getExtras();
    declare();

  }

  /**
   * Spinner listener bound to one question's map; it writes the selected position as a string,
   * matching the index format GenFillResult expects.
   */
  public class SpnListener implements AdapterView.OnItemSelectedListener {
    public HashMap<String, Object> map;

    public SpnListener(HashMap<String, Object> mapOut) {
      map = mapOut;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
      map.put("answer", String.valueOf(parent.getSelectedItemPosition()));
      TextView tv = (TextView) view;
      // -1 is the ARGB int for opaque white, applied to the view showing the selected item.
      tv.setTextColor(-1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
  }


  /**
   * Checkbox listener for one option index; the list it holds is the checkedList created for the
   * same render.
   */
  public class ChkListener implements CompoundButton.OnCheckedChangeListener {
    private int index;
    private ArrayList<String> inCheckedList;

    public ChkListener(int index, ArrayList<String> inCheckedList) {
      this.index = index;
      this.inCheckedList = inCheckedList;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Adds the index only if it is absent and removes it only if present, so repeated events
      // leave at most one copy.
      if (isChecked) {
        if (inCheckedList.indexOf(String.valueOf(index)) < 0)
          inCheckedList.add(String.valueOf(index));
      } else {
        if (inCheckedList.indexOf(String.valueOf(index)) >= 0) {
          inCheckedList.remove(inCheckedList.indexOf(String.valueOf(index)));
        }
      }
      // Points the activity's checkedList at this list, so saveMultiSelect reads the list these
      // checkboxes change.
      checkedList = inCheckedList;
    }

  }

  /**
   * Shows the earned points in a dialog that cannot be cancelled, sized to screen width minus 40dp
   * with the point button hidden. Its OK button closes this screen and clears the tppip
   * activities.
   */
  public void showResultDialog(String point) {
    final Dialog dialog2 = new Dialog(this, R.style.selectorDialog_v3);
    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog2.setCancelable(false);
    dialog2.setContentView(R.layout.layout_point_game_result_dialog);
    Window window = dialog2.getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    TextView pointTextView = (TextView) dialog2.findViewById(R.id.rewardPoint_textView);

    pointTextView.setText(point);

    attributes.gravity = Gravity.CENTER;
    window.setAttributes(attributes);
    window.setLayout(GlobalVariable.getDisplayWidth(QuestionnaireDetailActivity.this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);
    FrameLayout sureButton = (FrameLayout) dialog2.findViewById(R.id.ok_btn);
    sureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog2.dismiss();
        finish();
        globalVariable.clearTppipActivity();
      }
    });
    LinearLayout point_btn = (LinearLayout) dialog2.findViewById(R.id.point_btn);
    point_btn.setVisibility(View.GONE);
    dialog2.show();
  }
}
