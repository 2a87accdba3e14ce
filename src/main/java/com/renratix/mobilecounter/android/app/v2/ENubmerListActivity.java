/*
 * Shows the member's electricity account numbers as a drag-reorderable list, with search,
 * edit-mode deletion and a help dialog. onCreate runs declare, which reads the sorted list from
 * the ExtendedDataHolder into data and builds the DragListView adapter over it; onResume reloads
 * it the same way. Search, reload and deletion all change data and then rebuild or refresh the
 * adapter. Deletion posts the chosen numbers to the server, and only after a success code are data
 * and the stored "electricList" entry updated. Leaving, by the back key or the back button, first
 * asks the server for a random questionnaire, and the screen finishes once that request settles.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.ENumberListV2Adapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;

public class ENubmerListActivity extends BasicActivity implements OnClickListener
{
	private static final String TAG = "ENubmerListActivity";

	public static final int defaultCode = 0;

	public ExtendedDataHolder extras;

	public GlobalVariable globalVariable;

	public Dialog progress_dialog;

	private DragListView mDragListView;

	public LinearLayout nodata_zone;

	public TextView title_textView;

	public TextView note_textView;

	public ImageView back_btn;

	public ImageView info_btn;

	public LinearLayout add_btn;

	public TextView edit_btn;

	public EditText search_editText;

	public TextView search_btn;


	public LinearLayout edit_mode_zone;

	public TextView edit_mode_btn1;

	public TextView edit_mode_btn2;

	public ListView enumber_ListView;

	/**
	 * Rows are HashMaps read by key: "electricNumber", "verifiedLevel", "isChecked", and the four
	 * searched text fields. The adapter is built over this list object, so every reassignment
	 * below is followed by setupListRecyclerView.
	 */
	public ArrayList data = new ArrayList();

	/**
	 * Mirrors the edit button label: true while it reads "取消", when rows can be checked and
	 * dragging is off.
	 */
	public boolean isEditMode = false;

	public ENumberListV2Adapter adapter;

	/**
	 * Preference key under which the encrypted row order is saved after a drag; read through
	 * getSaveKey.
	 */
	private String saveKey = "sortElectricList";

	/**
	 * Must run after setContentView in onCreate, because every view here comes from findViewById
	 * on the inflated layout.
	 */
	private void declare()
	{
		extras = ExtendedDataHolder.getInstance(this);

		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

		LinearLayout root_layout = (LinearLayout) this.findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(root_layout);

		nodata_zone = this.findViewById(R.id.nodata_zone);
		back_btn = this.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		info_btn = this.findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);

		add_btn = this.findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);

		edit_btn = this.findViewById(R.id.edit_btn);
		edit_btn.setOnClickListener(this);

		edit_mode_zone = this.findViewById(R.id.edit_mode_zone);
		edit_mode_zone.setOnClickListener(this);
		edit_mode_btn1 = this.findViewById(R.id.edit_mode_btn1);
		edit_mode_btn1.setOnClickListener(this);
		edit_mode_btn2 = this.findViewById(R.id.edit_mode_btn2);
		edit_mode_btn2.setOnClickListener(this);

		search_btn = this.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		search_editText = this.findViewById(R.id.search_editText);
		String note = "已認證電號(該電號之戶名及身分證字號與會員資料相符)另可查詢用電歷史帳單與用電圖表。";
		Spannable boldSpan = new SpannableString(note);
		// Bolds only characters 0 to 2 of the note, the three-character term at its start.
		boldSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		note_textView = this.findViewById(R.id.note_textView);
		note_textView.setText(boldSpan);
		enumber_ListView = this.findViewById(R.id.enumber_ListView);
		ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);
		// Without an "electricList" entry, data stays the empty initial list, so the empty-list
		// branch below opens the add screen.
		if (extras.hasExtra("electricList"))
		{
			data = globalVariable.getSortedElectricList(this);
			for (Iterator iterator2 = data.iterator(); iterator2.hasNext(); )
			{
				HashMap row = (HashMap) iterator2.next();
				// Each row gets "isChecked" set here because delAction2 casts it to boolean, which
				// needs a non-null value.
				row.put("isChecked", false);
			}
		}
		setupListRecyclerView();


		//沒有電號就跳到新增電號頁面
		if (data.size() == 0)
		{
			// performClick runs the add_btn case of onClick, which starts ENubmerAddActivity.
			// activityStackY is then reset so it holds only this activity.
			add_btn.performClick();
			globalVariable.activityStackY.clear();
			globalVariable.activityStackY.add(this);
		}


	}

	//刪除電號Action
	private void deleteENumber(final ArrayList removeList)
	{
		// Both callers build their own lists and may pass an empty one, for example when every row
		// has verifiedLevel "9", so this dialog covers that case.
		if (removeList.size() == 0)
		{
			globalVariable.showSimpleErrorDialog(ENubmerListActivity.this, "無待刪電號");
			return;
		}

		JSONArray removeAry = new JSONArray();
		Iterator iterator = removeList.iterator();
		while (iterator.hasNext())
		{
			HashMap row = (HashMap) iterator.next();
			// The request body is a JSON array of the number strings, e.g. ["A","B"] for two rows;
			// it goes out as the last execute argument.
			removeAry.put(row.get("electricNumber").toString());
		}

		String subUrl = "member/electric/deleteList";
		HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

		RequestTask requestTask = new RequestTask();
		requestTask.execute("POST", subUrl, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler()
		{
			@Override
			public void onPostExecute(Map<String, Object> response)
			{

				try
				{
					int code = (Integer) response.get("code");
					if (code == 1)  //code==1 is success
					{
						ExtendedDataHolder extras = ExtendedDataHolder.getInstance(ENubmerListActivity.this);
						// If every shown row was deleted and the shown list is the whole stored
						// list, the stored list is replaced with an empty one instead of being
						// filtered entry by entry.
						if (removeAry.length() == data.size() && (!extras.hasExtra("electricList") || ((ArrayList) extras.getExtra("electricList", ENubmerListActivity.this)).size() == data.size()))
						{
							data.clear();
							if (extras.hasExtra("electricList"))
							{
								extras.putExtra("electricList", new ArrayList(), ENubmerListActivity.this);
							}

						}
						else
						{
							// removeAll matches by row equality, which works because removeList
							// holds the same row objects taken from data.
							data.removeAll(removeList);

							Iterator iterator = removeList.iterator();
							while (iterator.hasNext())
							{
								HashMap row = (HashMap) iterator.next();

								// The stored list is matched by "electricNumber" instead of by
								// object, since its rows need not be the objects in data. It is
								// read and written back once for each removed row.
								ArrayList remoteElectricList = (ArrayList) extras.getExtra("electricList", ENubmerListActivity.this);
								for (int i = 0; i < remoteElectricList.size(); i++)
								{
									Map map = (Map) remoteElectricList.get(i);
									if (map.get("electricNumber").toString().equals(row.get("electricNumber").toString()))
									{
										remoteElectricList.remove(map);
									}

								}
								extras.putExtra("electricList", remoteElectricList, ENubmerListActivity.this);
							}


						}


						// Runs in both branches. Data is changed in place, so the existing adapter
						// only needs a refresh.
						adapter.notifyDataSetChanged();
					}
					else
					{
						globalVariable.showSimpleErrorDialog(ENubmerListActivity.this, response.get("message").toString());
					}

				}
				catch (Exception e)
				{
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(ENubmerListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
				}
				// Sits after the try/catch, so the progress dialog closes on success, on a server
				// error code and on an exception alike.
				progress_dialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map<String, Object> response)
			{
				progress_dialog.dismiss();
			}
		}, removeAry.toString());


	}

	/**
	 * Writes one key on every row of the current data, e.g. setDataVlaue("isChecked", false)
	 * clears all checkboxes. Callers refresh the adapter afterwards.
	 */
	public void setDataVlaue(String key, Object newV)
	{
		for (HashMap row : (ArrayList<HashMap>) data)
		{
			row.put(key, newV);
		}
	}

	/**
	 * Builds a new adapter over whatever list data holds now. Callers that replace data (search,
	 * onResume) must call this again, or the list keeps showing the old list object.
	 */
	private void setupListRecyclerView()
	{
		mDragListView = findViewById(R.id.drag_list_view);
		final RecyclerView recyclerView = mDragListView.getRecyclerView();
		recyclerView.setVerticalScrollBarEnabled(true);

		mDragListView.setDragListListener(new DragListView.DragListListenerAdapter()
		{
			@Override
			public void onItemDragStarted(int position)
			{


			}

			@Override
			public void onItemDragEnded(final int fromPosition, final int toPosition)
			{
				if (fromPosition != toPosition)
				{
					ArrayList remoteElectricList = (ArrayList) extras.getExtra("electricList", ENubmerListActivity.this);
					// Saves the order only when data has as many rows as the stored list. This way
					// a filtered search result, which is usually shorter, does not overwrite the
					// saved full order.
					if (remoteElectricList.size() == data.size())
					{
						try
						{
							// Serializes data as it stands after the drag, encrypts it with
							// AndroidDesUtil and stores it under saveKey; any failure is caught
							// and the order is not saved.
							JSONArray orderAry = RequestTask.toJSONArray(data);
							String encodeOrderAry = AndroidDesUtil.encrypt(orderAry.toString(), ENubmerListActivity.this);
							globalVariable.savePreference(getSaveKey(ENubmerListActivity.this), encodeOrderAry, ENubmerListActivity.this);
						}
						catch (Exception e)
						{
							Log.getStackTraceString(e);
						}


					}
				}
			}
		});


		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

		// The final true and setAdapter's true flag are passed on to the adapter and the
		// DragListView unchanged.
		adapter = new ENumberListV2Adapter(this, data, R.id.item_layout, true);

		mDragListView.setLayoutManager(layoutManager);
		mDragListView.setAdapter(adapter, true);

		mDragListView.setCanDragHorizontally(false);
		mDragListView.setCanDragVertically(true);
		mDragListView.setDragEnabled(true);
	}

	/**
	 * Static accessor taking the activity, so callers holding only that instance can read the
	 * preference key under which the order is stored.
	 */
	public static String getSaveKey(ENubmerListActivity context)
	{
		return context.saveKey;
	}

	//隨機問卷
	private void getRandom()
	{
		//request task
		String subUrl = "/questionnaire/random/5";
		HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(this.progress_dialog);

		RequestTask requestTask = new RequestTask();
		requestTask.execute("POST", subUrl, globalVariable.getStringPreference("access_token", ENubmerListActivity.this), params, getApplicationContext(), new RequestTaskHandler()
		{
			@Override
			public void onPostExecute(Map<String, Object> response)
			{
				// Dismissed before the response is read, so every outcome below closes the
				// progress dialog before finish or the questionnaire dialog.
				progress_dialog.dismiss();
				try
				{
					int code = (Integer) response.get("code");
					if (code == 1)  //code==1 is success
					{
						Objects.toString(response.get("data"));
						// An empty-string "data" means no questionnaire, and the activity simply
						// finishes. Any other value is cast to HashMap, and a failed cast lands in
						// the catch, which also finishes.
						if (!"".equals(response.get("data")))
						{
							//問卷說明
							HashMap declare = (HashMap) response.get("data");
							showQuestionnaireDialog(declare);
						}
						else
						{
							finish();
						}


					}
					else
					{

						finish();
					}

				}
				catch (Exception e)
				{
					finish();
					Log.getStackTraceString(e);

				}
			}

			@Override
			public void loginTimeOut(Map<String, Object> response)
			{
				progress_dialog.dismiss();
			}


		});


	}

	/**
	 * Shows the questionnaire's subject and description. Either button closes the dialog and
	 * finishes this activity, so this dialog is the last step of leaving the screen.
	 */
	private void showQuestionnaireDialog(final HashMap<String, Object> dataMap)
	{
		final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
		final Dialog d = new Dialog(this, R.style.selectorDialog_v3);

		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so only send_btn or close_btn can close it, and both of them call
		// finish.
		d.setCancelable(false);

		d.setContentView(R.layout.layout_questionnaire_dialog);
		Window w = d.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.CENTER;
		w.setAttributes(lp);
		// The dialog is 40 dp narrower than the screen: on a 1080 px wide display where dpToPx
		// turns 40 dp into 120 px, the width is 960 px.
		int width = GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40);
		w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView title1_textView = d.findViewById(R.id.title1_textView);
		TextView title3_textView = d.findViewById(R.id.title3_textView);
		android.support.v4.media.ScreenSnippets.setTextsFromMap(dataMap, "subject", title1_textView, "description", title3_textView);

		TextView send_btn_textView = d.findViewById(R.id.send_btn_textView);

		LinearLayout send_btn = d.findViewById(R.id.send_btn);
		LinearLayout close_btn = d.findViewById(R.id.close_btn);


		send_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				d.dismiss();
				Bundle bundle = new Bundle();
				// The whole map goes in as one serializable extra, and the loop below also copies
				// each key as its own text extra under the same name.
				bundle.putSerializable("dataMap", dataMap);

				Intent intent = new Intent(ENubmerListActivity.this, QuestionnaireDetailActivity.class);
				intent.putExtras(bundle);
				Set keys = dataMap.keySet();
				for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
				{
					String key = (String) iterator.next();
					android.support.v4.media.ScreenSnippets.putExtraText(dataMap, key, intent, key);
				}

				startActivity(intent);

				finish();


			}
		});
		close_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				d.dismiss();
				finish();


			}
		});


		d.show();
	}

	/**
	 * Deletes the rows the user checked in edit mode. Checked rows whose verifiedLevel is the
	 * string "9" are left out, and the server is only called after the user confirms.
	 */
	public void delAction2()
	{
		final ArrayList removeList = new ArrayList();
		Iterator it = data.iterator();
		while (it.hasNext())
		{
			final HashMap row = (HashMap) it.next();
			// The cast unboxes "isChecked", so every row must have had that key set by declare,
			// onResume, search or setDataVlaue before this runs.
			if ((boolean) row.get("isChecked"))
			{
				if (!"9".equals(row.get("verifiedLevel")))
				{
					removeList.add(row);
				}

			}
		}

		// This repeats the empty check in deleteENumber so that no confirmation dialog opens when
		// nothing is left to delete.
		if (removeList.size() == 0)
		{
			globalVariable.showSimpleErrorDialog(ENubmerListActivity.this, "無待刪電號");
			return;
		}


		final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.layout_new_error_dialog, null);

		TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, dialogView, R.id.msg_textView);
		msg_textView.setText("如電號有由本帳號申請電子帳單者，刪除電號將恢復紙本帳單。\n是否刪除?");

		LinearLayout ok_btn = dialogView.findViewById(R.id.ok_btn);
		LinearLayout close_btn = dialogView.findViewById(R.id.close_btn);

		TextView close_textView = dialogView.findViewById(R.id.close_textView);
		TextView ok_textView = dialogView.findViewById(R.id.ok_textView);
		ok_textView.setText(getResources().getString(R.string.app_declare_agree_title));
		close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
		close_btn.setVisibility(View.VISIBLE);

		//刪除
		ok_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				alertDialog.dismiss();
				deleteENumber(removeList);

			}
		});

		//取消
		close_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				alertDialog.dismiss();


			}
		});
	}

	/**
	 * Cases that return skip the adapter refresh at the end. Only edit_btn and search_btn break
	 * out of the switch and reach it.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				getRandom();

				return;
			case R.id.edit_mode_btn1:
				// Rows are all checked before the confirmation appears, so the list shows
				// everything selected. Cancelling leaves them checked.
				if (data.size() == 0)
				{
					globalVariable.showSimpleErrorDialog(ENubmerListActivity.this, "無待刪電號");
					return;
				}

				setDataVlaue("isChecked", true);
				adapter.notifyDataSetChanged();
				final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				LayoutInflater inflater = getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.layout_new_error_dialog, null);

				TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, dialogView, R.id.msg_textView);
				msg_textView.setText("如電號有由本帳號申請電子帳單者，刪除電號將恢復紙本帳單。\n是否要全部刪除?");

				LinearLayout ok_btn = dialogView.findViewById(R.id.ok_btn);
				LinearLayout close_btn = dialogView.findViewById(R.id.close_btn);

				TextView close_textView = dialogView.findViewById(R.id.close_textView);
				TextView ok_textView = dialogView.findViewById(R.id.ok_textView);
				ok_textView.setText(getResources().getString(R.string.app_declare_agree_title));
				close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
				close_btn.setVisibility(View.VISIBLE);


				//刪除
				ok_btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						alertDialog.dismiss();
						final ArrayList removeList = new ArrayList();
						Iterator it = data.iterator();
						while (it.hasNext())
						{
							HashMap row = (HashMap) it.next();
							// Rows with verifiedLevel "9" are skipped even under delete-all. If
							// every row is such a row, deleteENumber receives an empty list and
							// shows its error.
							if ("9".equals(row.get("verifiedLevel")))
							{

								//verifiedLevel 9 的電號不刪除
							}
							else
							{
								removeList.add(row);
							}
						}

						deleteENumber(removeList);

					}
				});

				//取消
				close_btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						alertDialog.dismiss();


					}
				});


				return;


			case R.id.edit_mode_btn2:

				delAction2();

				return;

			case R.id.edit_btn:
				// With no rows, edit mode cannot be entered.
				if (data.size() == 0)
				{
					return;

				}
				// The current label decides the direction: "編輯" means edit mode is off, so the
				// zone is shown and the label becomes "取消"; any other label hides the zone and
				// restores "編輯".
				edit_mode_zone.setVisibility(ApplyFormHelper.textEquals(edit_btn, "編輯") ? View.VISIBLE : View.GONE);
				edit_btn.setText(ApplyFormHelper.textEquals(edit_btn, "編輯") ? "取消" : "編輯");
				isEditMode = !isEditMode;
				adapter.setEditMode(isEditMode);
				// Dragging is turned off while rows can be checked, and turned back on when edit
				// mode ends.
				mDragListView.setDragEnabled(!isEditMode);
				setDataVlaue("isChecked", false);

				break;
			case R.id.add_btn:
				Intent intent = new Intent(this, ENubmerAddActivity.class);
				startActivity(intent);
				return;

			case R.id.info_btn://info
				showNote();
				return;
			case R.id.search_btn://search
				nodata_zone.setVisibility(View.GONE);
				String filterKey = search_editText.getText().toString();
				// An empty filter reloads the full sorted list. Otherwise a row is kept when any
				// of address, name, number or nickname contains the filter as a substring; for
				// example "12" matches number "0012345".
				if (filterKey.equals(""))
				{
					data = globalVariable.getSortedElectricList(this);
				}
				else
				{
					ArrayList electricList = globalVariable.getSortedElectricList(this);
					data.clear();
					Iterator iterator = electricList.iterator();
					while (iterator.hasNext())
					{
						Map row = (Map) iterator.next();
						HashMap map = (HashMap) row;
						boolean checkAddr = map.get("electricAddr").toString().contains(filterKey);
						boolean checkName = map.get("electricName").toString().contains(filterKey);
						boolean checkENubmer = map.get("electricNumber").toString().contains(filterKey);
						boolean checkNickName = map.get("nickname").toString().contains(filterKey);
						if (checkAddr || checkName || checkENubmer || checkNickName)
						{
							data.add(row);
						}
					}
				}
				setDataVlaue("isChecked", false);


				if (data.size() == 0)
				{
					nodata_zone.setVisibility(View.VISIBLE);

				}
				// data may now be a different list object, so the adapter is rebuilt. The search
				// also always leaves edit mode.
				setupListRecyclerView();
				edit_mode_zone.setVisibility(View.GONE);
				isEditMode = false;
				edit_btn.setText("編輯");
				adapter.setEditMode(false);

				break;

			default:
				return;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		// Does not call super, so the key does not close the screen directly; getRandom finishes
		// it after the questionnaire request settles.
		getRandom();
	}

	/**
	 * Shows four help lines from the cust_note array. Each line gets a numbered OrderSpan (1 to 4,
	 * 10 dp) and one keyword colored greenBlue.
	 */
	public void showNote()
	{
		String[] sources = getResources().getStringArray(R.array.cust_note);


		final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.layout_cust_note_dialog, null);

		TextView note1_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, dialogView, R.id.note1_textView);

		TextView note2_textView = dialogView.findViewById(R.id.note2_textView);
		TextView note3_textView = dialogView.findViewById(R.id.note3_textView);
		TextView note4_textView = dialogView.findViewById(R.id.note4_textView);

		int spanIndex;

		SpannableStringBuilder spanBuilder1 = new SpannableStringBuilder();
		spanBuilder1.append(sources[0]);
		OrderSpan span1 = new OrderSpan(1, ImageTool.dip2px(this, 10));
		spanBuilder1.setSpan(span1, 0, sources[0].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// The keyword must occur in its string, because indexOf returns -1 when it is missing. The
		// end index adds the keyword length: 3 here and for the next line, then 4 and 5.
		spanIndex = sources[0].indexOf("已認證");
		ForegroundColorSpan ForegroundColorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		// Flag 33 is the value of Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, used for every keyword color
		// here.
		spanBuilder1.setSpan(ForegroundColorSpan1, spanIndex, spanIndex + 3, 33);
		note1_textView.setText(spanBuilder1);

		SpannableStringBuilder spanBuilder2 = android.support.v4.media.ScreenSnippets.newSpannableBuilder(sources[1]);
		OrderSpan span2 = new OrderSpan(2, ImageTool.dip2px(this, 10));
		spanBuilder2.setSpan(span2, 0, sources[1].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		spanIndex = sources[1].indexOf("被授權");
		ForegroundColorSpan ForegroundColorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		spanBuilder2.setSpan(ForegroundColorSpan2, spanIndex, spanIndex + 3, 33);
		note2_textView.setText(spanBuilder2);

		SpannableStringBuilder spanBuilder3 = android.support.v4.media.ScreenSnippets.newSpannableBuilder(sources[2]);
		OrderSpan span3 = new OrderSpan(3, ImageTool.dip2px(this, 10));
		spanBuilder3.setSpan(span3, 0, sources[2].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		spanIndex = sources[2].indexOf("我要認證");
		ForegroundColorSpan ForegroundColorSpan3 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		spanBuilder3.setSpan(ForegroundColorSpan3, spanIndex, spanIndex + 4, 33);
		note3_textView.setText(spanBuilder3);

		SpannableStringBuilder spanBuilder4 = android.support.v4.media.ScreenSnippets.newSpannableBuilder(sources[3]);
		OrderSpan span4 = new OrderSpan(4, ImageTool.dip2px(this, 10));
		spanBuilder4.setSpan(span4, 0, sources[3].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		spanIndex = sources[3].indexOf("資料審核中");
		ForegroundColorSpan ForegroundColorSpan4 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		spanBuilder4.setSpan(ForegroundColorSpan4, spanIndex, spanIndex + 5, 33);

		note4_textView.setText(spanBuilder4);

		LinearLayout ok_btn = dialogView.findViewById(R.id.ok_btn);

		ok_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				alertDialog.dismiss();

			}
		});


	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Hides the status bar for this screen; requestWindowFeature above must come before
		// setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_enumber_list);

		declare();

		globalVariable.logFunctionEvent(this, "Y", "電號管理", "電號管理-首頁");

	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (extras.hasExtra("electricList"))
		{
			// Reloads on every resume so that numbers added in ENubmerAddActivity appear. The
			// screen is reset like a search: checks cleared, adapter rebuilt, edit mode off.
			data = globalVariable.getSortedElectricList(this);
			setDataVlaue("isChecked", false);
			setupListRecyclerView();
			edit_mode_zone.setVisibility(View.GONE);
			isEditMode = false;
			edit_btn.setText("編輯");
			adapter.setEditMode(false);


			adapter.notifyDataSetChanged();

			data.size();
		}


		// Registers this activity as the current context in the shared GlobalVariable each time it
		// comes to the foreground.
		globalVariable.activityContext = this;

	}


}
