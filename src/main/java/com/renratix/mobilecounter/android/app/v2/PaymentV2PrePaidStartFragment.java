/*
 * Lets a user pick or type an electricity customer number and start a prepaid payment for it,
 * either from a saved list or by decoding a QR code from the camera or a gallery photo. The shared
 * state is choosedStatus, customNo and electricList: choosedStatus is -1 for a typed number,
 * otherwise an index into electricList. onResume reloads the list through setPickerData, and
 * setPickerData drops a pick that no longer matches. A scanned code is sent to a lookup API that
 * may fill the input box. The send button then queries unbilled data and opens one of two payment
 * activities depending on the reply.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;

/**
 * Acts as its own click listener for the picker, send and scan buttons, and as the text watcher
 * for the number box.
 */
public class PaymentV2PrePaidStartFragment extends Fragment implements View.OnClickListener,
		TextWatcher {

	public static final int defaultCode = 0;
	public TextView title_textView;
	public EditText customNo_editText;
	public TextView custName_textView;
	public TextView custAddr_textView;
	public TextView custNo_textView;
	public TextView nickname_textView;

	public TextInputLayout til_customNo;

	public LinearLayout data_zone;

	public ImageView back_btn;

	public LinearLayout send_btn;

	public View root_View;

	public Dialog progress_dialog;

	public GlobalVariable globalVariable;


	/**
	 * -1 means the number comes from the input box; 0 or more is an index into electricList. The
	 * value 0 with customNo null means nothing has been picked yet.
	 */
	public int choosedStatus = 0;

	public LinearLayout picker_btn;

	public ExtendedDataHolder extras;

	public ArrayList electricList = new ArrayList( );

	public ArrayList dataList = new ArrayList( );

	/**
	 * Holds the raw number that will be sent. It is set by an 11-character typed entry, by
	 * setCustData, or by doSendAction, and cleared by setPickerData when a pick goes stale.
	 */
	public String customNo;

	public ImageView scan_btn;
	private static final String TAG = "PaymentV2PrePaidStartFragment";

	/**
	 * Permission request codes, passed to ActivityCompat.requestPermissions on the activity. They
	 * are kept apart from the activity-result codes 1001 and 1002 below.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_SD = 2;
	private static int REQ_SEL_PHOTO_SCAN = 1001;
	private static int REQ_SHOT_SCAN = 1002;

	/**
	 * True for a typed number and false for a saved one. It is forwarded to the next activity
	 * under "enableMask".
	 */
	public boolean enableMask = false;

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState ) {
		root_View = inflater.inflate( R.layout.fragment_payment_prepaid_start_v2 , container , false );
		// Views are bound here, so every later method relies on onCreateView having run first.
		declare( );
		globalVariable.logFunctionEvent(getActivity( ) , "Y" , "繳費" , "繳費-預繳" );
		return root_View;
	}

	@Override
	public void onResume( ) {
		super.onResume( );
		setPickerData( );
	}

	@Override
	public void onDestroyView( ) {
		super.onDestroyView( );
	}

	@Override
	public void afterTextChanged( Editable editable ) {
		check_edit( );
	}

	/**
	 * Runs on every edit. An empty box changes nothing, so clearing the box after a list pick
	 * keeps that pick. Any non-empty text switches to the typed-number mode.
	 */
	private void check_edit( ) {
		if ( !ApplyFormHelper.isTextEqual( customNo_editText , "" ) ) {
			// 輸入值不為空，輸入欄位時
			custName_textView.setText( "請選擇" );
			data_zone.setVisibility( View.GONE );
			choosedStatus = -1;
			// Only a full 11-character entry is stored. Shorter text leaves customNo at its
			// previous value, and doSendAction rejects that length anyway.
			if ( ApplyFormHelper.getTextLength( customNo_editText ) == 11 ) {
				customNo = customNo_editText.getText( ).toString( );
			}
		}

	}

	@Override
	public void beforeTextChanged( CharSequence s , int start , int count , int after ) {

	}

	@Override
	public void onTextChanged( CharSequence s , int start , int before , int count ) {

	}

	/**
	 * Binds the views, attaches this fragment as the text and click listener, and loads the saved
	 * numbers once. onResume loads them again later.
	 */
	private void declare( ) {

		// The application object is cast to GlobalVariable, which supplies dialogs, preferences,
		// masking and permission checks throughout this class.
		globalVariable = ( GlobalVariable ) getActivity( ).getApplicationContext( );
		progress_dialog = globalVariable.createProgressDialog(getActivity( ) , progress_dialog );
		getActivity( ).findViewById( R.id.info_btn ).setVisibility( View.VISIBLE );
		extras = ExtendedDataHolder.getInstance( getActivity( ) );

		send_btn = ( LinearLayout ) root_View.findViewById( R.id.send_btn );
		send_btn.setOnClickListener( this );

		scan_btn = ( ImageView ) root_View.findViewById( R.id.scan_btn );
		scan_btn.setOnClickListener( this );

		LinearLayout root_layout = ( LinearLayout ) root_View.findViewById( R.id.root_layout ); // 整頁

		globalVariable.attachTouchListenerRecursive(root_layout );

		customNo_editText = ( EditText ) root_View.findViewById( R.id.customNo_editText ); // 電號輸入框
		customNo_editText.addTextChangedListener( this );

		custName_textView = ( TextView ) root_View.findViewById( R.id.custName_textView ); // 使用者名稱
		custAddr_textView = ( TextView ) root_View.findViewById( R.id.custAddr_textView ); // 供電地址
		custNo_textView = ( TextView ) root_View.findViewById( R.id.custNo_textView ); // 電號
		nickname_textView = ( TextView ) root_View.findViewById( R.id.nickname_textView ); // 暱稱

		data_zone = ( LinearLayout ) root_View.findViewById( R.id.data_zone ); // 供電地址區域
		til_customNo = ( TextInputLayout ) root_View.findViewById( R.id.til_customNo ); // 輸入框的error功能

		// On the first call the picker button only gets its listener if the saved list is
		// non-empty.
		setPickerData( );

	}

	@SuppressLint( "NewApi" )
	private void initScanDialog( String type ) {

		final Dialog d = new Dialog( getActivity( ) , R.style.selectorDialog_v3 );
		d.requestWindowFeature( Window.FEATURE_NO_TITLE );
		d.setCancelable( false );
		d.setContentView( R.layout.layout_photo_dialog ); // 自定義的dialog佈局

		// The dialog is centred and sized to the screen width minus 40dp.
		Window window = d.getWindow( );
		WindowManager.LayoutParams lp = window.getAttributes( );
		lp.gravity = Gravity.CENTER;
		window.setAttributes( lp );

		// 設置寬度
		window.setLayout( CustUtil.getWitdth( getActivity( ) ) - globalVariable.dpToPx(getActivity( ) , 40 ) , WindowManager.LayoutParams.WRAP_CONTENT );

		FrameLayout photo_btn1 = ( FrameLayout ) d.findViewById( R.id.photo_btn1 );
		FrameLayout photo_btn2 = ( FrameLayout ) d.findViewById( R.id.photo_btn2 );
		FrameLayout cancel_button = ( FrameLayout ) d.findViewById( R.id.cancel_button );

		TextView photo1_text = ( TextView ) d.findViewById( R.id.photo1_text );
		photo1_text.setText( "直接掃瞄" );

		TextView title3_textView = ( TextView ) d.findViewById( R.id.title3_textView );
		title3_textView.setText( "QrCode識別" );

		photo_btn1.setOnClickListener( new View.OnClickListener( ) {

			@Override
			public void onClick( View arg0 ) {
				d.dismiss( );
				// Without permission, the request goes to the activity, so its result goes there
				// too and this listener starts nothing more. The user has to tap again.
				if ( globalVariable.hasCameraPermission() ) {
					startActivityForResult( new Intent( getActivity( ) , ScanActivity.class ).putExtra( "type" , "return" ) , REQ_SHOT_SCAN );

				}
				else {
					ActivityCompat.requestPermissions(getActivity( ) , new String[]{ Manifest.permission.CAMERA }, REQUEST_CAMERA);
				}

			}
		} );

		photo_btn2.setOnClickListener( new View.OnClickListener( ) {

			@Override
			public void onClick( View arg0 ) {
				d.dismiss( );

				if ( globalVariable.hasStoragePermission() ) {

					Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

					// Counts the apps that can handle an image pick on external media. When there
					// are none, the tap does nothing.
					boolean hasCallApp = ApplyFormHelper.queryIntentCount(

							Intent.ACTION_PICK ,
							// 將 external uri 傳入
							externalUri ,
							// 指定 MIME 類型
							"image/*" ,
							getActivity( ).getPackageManager( ) ,
							1 ) > 0;

					if ( hasCallApp ) {

						Intent intent = ApplyFormHelper.createPickIntent( Intent.ACTION_PICK , externalUri , "image/*" , "選取照片" );

						startActivityForResult( intent , REQ_SEL_PHOTO_SCAN );

					}

				}
				else {
					// From API 33 on, image access uses READ_MEDIA_IMAGES instead of
					// READ_EXTERNAL_STORAGE.
					ActivityCompat.requestPermissions(getActivity( ) , new String[]{ Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_SD);
				}

			}
		} );

		cancel_button.setOnClickListener( new View.OnClickListener( ) {

			@Override
			public void onClick( View v ) {
				d.dismiss( );
			}
		} );

		d.show( );

		PackageManager pm = getActivity( ).getPackageManager( );
		// The camera option is hidden after show() on devices that report no camera.
		if ( !pm.hasSystemFeature( PackageManager.FEATURE_CAMERA ) ) {
			photo_btn1.setVisibility( View.GONE );
		}

	}

	@SuppressWarnings( "unchecked" )
	private void setChoosedStatus( String customNo ) {

		// Same matching as in setPickerData: the last matching entry wins. Here no match leaves the
		// status unchanged.
		for ( int i = 0 ; i < electricList.size( ) ; i++ ) {

			Map map = ( Map ) electricList.get( i );

			if ( map.get( "electricNumber" ).toString( ).equals( customNo ) ) {
				choosedStatus = i;
			}

		}

	}

	@SuppressWarnings( { "unchecked" , "static-access" } )
	private void setPickerData( ) {

		ExtendedDataHolder extend_data_num = ExtendedDataHolder.getInstance( getActivity( ) );
		if ( extend_data_num.hasExtra( "electricList" ) ) {
			electricList = ( ArrayList ) extend_data_num.getExtra( "electricList" , getActivity( ) );
		}

		// With no saved numbers, the state is left as it is and the picker gets no listener here.
		if ( electricList.size( ) == 0 ) {
			return;
		}

		for ( int i = 0 ; i < electricList.size( ) ; i++ ) {

			Map map = ( Map ) electricList.get( i );

			// Matches the current customNo against the reloaded list. If several match, the last
			// one wins. If nothing matches, a typed number keeps status -1.
			if ( map.get( "electricNumber" ).toString( ).equals( customNo ) ) {
				choosedStatus = i;
			}

		}

		// A picked number that the list no longer holds is dropped, so send asks for a pick again.
		if ( choosedStatus >= electricList.size( ) || choosedStatus >= 0 && !( ( Map ) electricList.get( choosedStatus ) ).get( "electricNumber" ).toString( ).equals( customNo ) ) {
			choosedStatus = 0;
			customNo = null;
		}

		// The listener is attached on every call that reaches this point, which replaces the
		// earlier one.
		picker_btn = ( LinearLayout ) root_View.findViewById( R.id.picker_btn );
		picker_btn.setOnClickListener( this );

	}

	/**
	 * Return the request codes used with startActivityForResult for the gallery and camera scans.
	 */
	public static int getReqSelPhotoScan( ) {
		return REQ_SEL_PHOTO_SCAN;
	}

	public static int getReqShotScan( ) {
		return REQ_SHOT_SCAN;
	}

	/**
	 * Static wrappers that run the private setters on a given instance. The dialog's item listener
	 * calls them.
	 */
	public static void setChoosedStatusFor( PaymentV2PrePaidStartFragment caller , String customNo ) {
		caller.setChoosedStatus( customNo );
	}// setChoosedStatusFor

	public static void setCustDataFor( PaymentV2PrePaidStartFragment caller , Map map ) {
		caller.setCustData( map );
	}// setCustDataFor

	@SuppressWarnings( "unchecked" )
	private void setCustData( Map<String, Object> map ) {

		data_zone.setVisibility( View.VISIBLE );
		android.support.v4.media.ScreenSnippets.setTextFromMap( map , "electricName" , custName_textView );
		globalVariable.maskMiddleTextView(custName_textView );
		
		android.support.v4.media.ScreenSnippets.setTextFromMap( map , "electricAddr" , custAddr_textView );
		globalVariable.maskTextView(custAddr_textView );
		
		custNo_textView.setText( InputValidator.formatBarcode( map.get( "electricNumber" ).toString( ) ) );
		// The raw number is kept in the tag, while the visible text is the formatted form.
		custNo_textView.setTag( map.get( "electricNumber" ).toString( ) );

		// String.valueOf shows "null" when the entry has no nickname.
		nickname_textView.setText( String.valueOf( map.get( "nickname" ) ) );

		// Setting customNo here makes the later setPickerData check find the entry and keep the
		// pick.
		customNo = map.get( "electricNumber" ).toString( );

	}// setCustData

	@Override
	public void onActivityResult( int requestCode , int resultCode , Intent data ) {
		super.onActivityResult( requestCode , resultCode , data );
		String barcode = null;
		if ( requestCode == REQ_SEL_PHOTO_SCAN ) {
			if ( resultCode != Activity.RESULT_OK ) {
				return;
			}
			Uri uri = data.getData( );
			if ( uri == null ) {
				return;
			}

			// 取得單一檔案
			File file = UriTool.getFilesFromUris( getActivity( ) , new Uri[]{ uri } , true )[0];

			// 設定最大寬度 , 高度
			int maxWidth = 512;
			int maxHeight = 512;

			// The photo is loaded within 512 by 512 pixels before QR decoding.
			Bitmap bitmap = ImageTool.getBitmapByViewSize( file.getPath( ) , maxWidth , maxHeight );

			bitmap.getWidth( );

			barcode = InputValidator.decodeQrCode( bitmap );
			if ( barcode == null ) {
				globalVariable.showSimpleErrorDialog(getActivity( ) , "無法識別" );
				return;
			}

		}
		else if ( requestCode == REQ_SHOT_SCAN ) {
			if ( resultCode != Activity.RESULT_OK ) {
				return;
			}

			// ScanActivity, started with type "return", hands the decoded text back under
			// "rawResult".
			barcode = data.getExtras( ).getString( "rawResult" );

		}
		else {
			return;
		}
		handleDecode( barcode );
	}

	/**
	 * Keeps the text after the last '?' and accepts it only at 64 or 11 characters. It then asks
	 * the server which customer numbers the code refers to.
	 */
	public void handleDecode( String barcode ) {
		// Example: "A?B12" gives "B12". Text without '?' gives lastIndexOf -1, so the start is 0
		// and the whole string is kept.
		barcode = barcode.substring( barcode.lastIndexOf( '?' ) + 1 , barcode.length( ) );

		// A 3-character result fails both lengths and gets the format error. No request is sent.
		if ( barcode.length( ) != 64 && barcode.length( ) != 11 ) {

			AlertDialog.Builder alert_builder = new AlertDialog.Builder( getActivity( ) );
			alert_builder.setTitle( getString( R.string.app_name ) ).setMessage( "格式錯誤" ).setCancelable( false ).setPositiveButton( getResources( ).getString( R.string.correct ) , new DialogInterface.OnClickListener( ) {
				@Override
				public void onClick( DialogInterface dialog , int which ) {
					// Closing the alert also dismisses the progress dialog.
					progress_dialog.dismiss( );
				}
			} ).show( );
		}
		else {

			// call api
			Map params = android.support.v4.media.ScreenSnippets.showThenNewParams( progress_dialog );
			ArrayList qrcodeList = new ArrayList( );
			qrcodeList.add( barcode );
			params.put( "phoneNo" , globalVariable.getEncryptedPreference("mmMyKey" , getActivity( ) , true ) );
			params.put( "deviceId" , globalVariable.getAndroidId( ) );
			params.put( "customNoList" , qrcodeList );

			new RequestTask( ).execute( "POST" , "api/mybill/multi/cust/list" , globalVariable.getStringPreference("access_token" , getActivity( ) ) , params , ( getActivity( ).getApplicationContext( ) ) , new RequestTaskHandler( ) {

				@Override
				public void loginTimeOut( Map<String, Object> map ) {
					progress_dialog.dismiss( );
				}

				@SuppressWarnings( "unchecked" )
				@Override
				public void onPostExecute( Map<String, Object> map ) {

					try {

						int code = ( Integer ) map.get( "code" );

						if ( code != 1 ) {
							globalVariable.showSimpleErrorDialog(getActivity( ) , map.get( "message" ).toString( ) );

						} // code ！= 1
						else {

							// Data whose string form is "null" counts as no result, and nothing is
							// filled in.
							if ( !map.get( "data" ).toString( ).equals( "null" ) ) {

								ArrayList<Map<String, Object>> electricList = ( ArrayList ) map.get( "data" );

								// 自動填入該筆資料
								if ( electricList.size( ) == 1 ) {
									String customNo = electricList.get( 0 ).get( "customNo" ).toString( );
									String nickName = electricList.get( 0 ).get( "name" ).toString( );
									// Setting the text fires check_edit, which switches to typed
									// mode and stores the number if it is 11 characters. The user
									// still has to press send.
									customNo_editText.setText( customNo );
								}

							}
						} // code = 1
					} // try
					catch ( Exception e ) {
						Log.getStackTraceString( e );
						// The error dialog is only shown while the fragment is still attached,
						// since getResources needs an activity.
						if ( isAdded( ) ) {
							globalVariable.showSimpleErrorDialog(getActivity( ) , getResources( ).getString( R.string.system_alert_dialog_error_title ) );
						}
					}

					// Reached after both success and caught failures, so the progress dialog is
					// always closed here.
					progress_dialog.dismiss( );
				}// postexecute
			} );

		}
	}

	@Override
	public void onClick( View v ) {
		switch ( v.getId( ) ) {
		case R.id.picker_btn :
			show( );
			break;
		case R.id.send_btn :
			doSendAction( );
			break;
		case R.id.scan_btn :
			initScanDialog( "" );
			break;
		}
	}

	/**
	 * Checks the input, settles which number to send and whether it is masked, and then requests
	 * the unbilled data.
	 */
	public void doSendAction( ) {

		// Typed-number path, the only one with no saved numbers: the box must hold exactly 11
		// characters. An empty box gets the "cannot be empty" message, and any other length gets
		// the format message.
		if ( ( choosedStatus == -1 || electricList.size( ) == 0 ) && ApplyFormHelper.getTextLength( customNo_editText ) != 11 ) {

			globalVariable.showInputErrorWithFocus(til_customNo , ApplyFormHelper.getTextLength( customNo_editText ) == 0 ? "電號不可為空" : "電號格式錯誤" );

			return;
		}

		// This is the state setPickerData leaves after a reset, or before any pick. A saved list
		// exists but no entry is chosen.
		if ( electricList.size( ) != 0 && choosedStatus == 0 && customNo == null ) {

			globalVariable.showSimpleErrorDialog(getActivity( ) , "請選擇電號" );


			return;
		}

		// Typing into the box sets choosedStatus to -1 through check_edit, so this branch takes
		// the box text as the number.
		if ( choosedStatus == -1 ) {
			customNo = customNo_editText.getText( ).toString( );
			this.enableMask = true;
		}
		else {
			// choosedStatus is used as an index into electricList, which setPickerData keeps in
			// step with customNo when onResume reloads the list.
			customNo = ( ( Map ) electricList.get( choosedStatus ) ).get( "electricNumber" ).toString( );
			this.enableMask = false;
		}

		// customNo and enableMask must be set before this call, because the navigation methods
		// read them from fields.
		getAmiUnbillData( );

	}

	/**
	 * Posts the number and chooses the next screen from the reply. With code 1, the "ami" flag
	 * picks the AMI activity, which gets the totals, or the plain prepaid activity. With any other
	 * code, the prepaid activity still opens, with the returned prepaid value or after an error
	 * message.
	 */
	private void getAmiUnbillData( ) {

		// call api
		Map params = android.support.v4.media.ScreenSnippets.showThenNewParams( progress_dialog );
		params.put( "customNo" , customNo );

		params.put( "forPrepaid" , true );

		new RequestTask( ).execute( "POST" , "applyCase/amiUnbillData" , globalVariable.getStringPreference("access_token" , getActivity( ) ) , params , ( getActivity( ).getApplicationContext( ) ) , new RequestTaskHandler( ) {

			@Override
			public void loginTimeOut( Map<String, Object> map ) {
				progress_dialog.dismiss( );
			}// loginTimeOut

			@SuppressWarnings( "unchecked" )
			@Override
			public void onPostExecute( Map<String, Object> map ) {
				// Starts at 4 so the variable has a value if the parse below throws.
				int code = 4;
				try {

					code = ( Integer ) map.get( "code" );

					if ( code != 1 ) {

						// A non-1 code that still carries data goes straight on with its prepaid
						// value, and the message is not shown.
						if ( !map.get( "data" ).toString( ).equals( "null" ) ) {

							Map data_map = ( HashMap ) map.get( "data" );

							String prepaid = String.valueOf( data_map.get( "prepaid" ) );

							toPaymentPrepaidFragmentNew( prepaid );

						}
						else {

							final AlertDialog alertDialog = new AlertDialog.Builder( getActivity( ) , R.style.errorDialog_v2 ).create( );
							alertDialog.setCancelable( false );
							alertDialog.show( );
							View dialog_view = ( View ) getActivity( ).getLayoutInflater( ).inflate( R.layout.layout_new_error_dialog , null );

							// The custom layout replaces the window content after show(), because
							// show() is what builds the dialog's own content.
							alertDialog.getWindow( ).setContentView( dialog_view );
							TextView msg_textView = ( TextView ) dialog_view.findViewById( R.id.msg_textView );
							msg_textView.setText( map.get( "message" ).toString( ) );
							LinearLayout ok_btn = ( LinearLayout ) dialog_view.findViewById( R.id.ok_btn );
							ok_btn.setOnClickListener( new View.OnClickListener( ) {
								@Override
								public void onClick( View v ) {

									alertDialog.dismiss( );
									// Confirming the error still opens the prepaid screen, with an
									// empty prepaid value.
									toPaymentPrepaidFragmentNew( "" );
								}
							} );

						}// data null

					}
					else {

						boolean showQuery = false;
						// When code is 1 but the data is "null", no screen opens and only the
						// progress dialog is closed.
						if ( !map.get( "data" ).toString( ).equals( "null" ) ) {

							Map data_map = ( HashMap ) map.get( "data" );

							// A missing Boolean key fails the unboxing and throws. The catch block
							// then opens the prepaid screen with an empty value.
							showQuery = ( Boolean ) data_map.get( "showPrepaid" );
							boolean ami = ( Boolean ) data_map.get( "ami" );
							// String.valueOf turns a missing value into the text "null".
							String prepaid = String.valueOf( data_map.get( "prepaid" ) );

							if ( ami ) {

								String totalAmount = String.valueOf( data_map.get( "totalAmount" ) );
								String totalAmountText = String.valueOf( data_map.get( "totalAmountText" ) );

								toPaymentPrepaid4AmiFragment( totalAmount , totalAmountText , prepaid , "" );

							}
							else {

								toPaymentPrepaidFragmentNew( prepaid );

							}
						}

					}// else

				} // try
				catch ( Exception e ) {
					Log.getStackTraceString( e );
					// Any parse failure falls back to the plain prepaid screen.
					toPaymentPrepaidFragmentNew( "" );
				}

				progress_dialog.dismiss( );
			}// postexecute
		} );

	}

	/**
	 * Starts PaymentV2PrepaidActivity rather than a fragment. "inActionTime" is always false from
	 * here.
	 */
	public void toPaymentPrepaidFragmentNew( String prepaid ) {

		Bundle bundle = new Bundle( );
		bundle.putString( "customNo" , customNo );
		bundle.putBoolean( "enableMask" , this.enableMask );
		bundle.putBoolean( "inActionTime" , false );
		bundle.putString( "prepaid" , prepaid );

		Intent intent = new Intent( getActivity( ) , PaymentV2PrepaidActivity.class );
		intent.putExtras( bundle );

		startActivity( intent );

	}// toPaymentPrepaidFragmentNew

	/**
	 * Starts PaymentV2Prepaid4AmiActivity. The order argument is passed under "applNo", and
	 * doSendAction's path passes an empty string.
	 */
	public void toPaymentPrepaid4AmiFragment( String totalAmount , String totalAmountText , String prepaid , String order ) {

		Bundle bundle = new Bundle( );
		bundle.putString( "customNo" , customNo );
		bundle.putBoolean( "enableMask" , this.enableMask );
		bundle.putString( "totalAmount" , totalAmount );
		bundle.putString( "totalAmountText" , totalAmountText );
		bundle.putString( "applNo" , order );
		bundle.putString( "prepaid" , prepaid );

		Intent intent = new Intent( getActivity( ) , PaymentV2Prepaid4AmiActivity.class );
		intent.putExtras( bundle );

		startActivity( intent );

	}// toPaymentPrepaid4AmiFragment

	/**
	 * Opens the saved-number picker with search, add and edit actions. A row tap fills the
	 * customer details for that entry.
	 */
	public void show( ) {

		final Dialog d = new Dialog( getActivity( ) );
		d.requestWindowFeature( Window.FEATURE_NO_TITLE );
		d.setContentView( R.layout.layout_enumber_dialog_v2 ); // 自定義的dialog佈局

		LinearLayout root_layout = ( LinearLayout ) d.findViewById( R.id.root_layout ); // 整頁

		globalVariable.attachTouchListenerRecursive(root_layout );

		TextView title_textView = ( TextView ) d.findViewById( R.id.title );
		title_textView.setText( "請選擇電號" );

		FrameLayout add_btn = ( FrameLayout ) d.findViewById( R.id.add_btn );
		add_btn.setOnClickListener( new View.OnClickListener( ) {

			@Override
			public void onClick( View arg0 ) {

				// After the add or edit screen returns, onResume runs setPickerData, which reloads
				// electricList.
				startActivity( new Intent( getActivity( ) , ENubmerAddActivity.class ) );
				d.dismiss( );
				return;
			}
		} );

		TextView edit_btn = ( TextView ) d.findViewById( R.id.edit_btn );
		edit_btn.setOnClickListener( new View.OnClickListener( ) {

			@Override
			public void onClick( View arg0 ) {

				startActivity( new Intent( getActivity( ) , ENubmerListActivity.class ) );
				d.dismiss( );
				return;
			}
		} );

		LinearLayout close_btn = ( LinearLayout ) d.findViewById( R.id.close_btn );
		close_btn.setOnClickListener( new View.OnClickListener( ) {

			@Override
			public void onClick( View arg0 ) {
				d.dismiss( );
				return;
			}
		} );

		Window window = d.getWindow( );
		WindowManager.LayoutParams lp = window.getAttributes( );
		window.setLayout( WindowManager.LayoutParams.MATCH_PARENT , WindowManager.LayoutParams.WRAP_CONTENT );

		ListView listView = ( ListView ) d.findViewById( R.id.number_listView );
		// dataList is refilled in place from the sorted list. The search handler filters it and
		// restores it from list.
		final ArrayList list = globalVariable.getSortedElectricList(getActivity( ) );
		this.dataList.clear( );
		this.dataList.addAll( list );

		// The adapter gets choosedStatus, which is an index into electricList, not necessarily
		// into this sorted list.
		final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter( getActivity( ) , dataList , choosedStatus );
		listView.setAdapter( adapter );

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {

			@SuppressWarnings( "unchecked" )
			public void onItemClick( AdapterView<?> parent , View view , int position , long id ) {

				d.dismiss( );

				Map map = ( Map ) dataList.get( position );

				// An entry with verifiedLevel "-1" can't be picked. Only an explanation is shown,
				// and the current state is kept.
				if ( android.support.v4.media.ScreenSnippets.textEquals( map , "verifiedLevel" , "-1" ) ) {
					AlertDialog.Builder alert_builder = new AlertDialog.Builder( getActivity( ) );
					alert_builder.setCancelable( false ).setMessage( "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。" ).setPositiveButton( getResources( ).getString( R.string.button_confirm ) , new DialogInterface.OnClickListener( ) {
						@Override
						public void onClick( DialogInterface dialog , int which ) {
						}
					} ).show( );

					return;

				}// dialog

				String customNo = map.get( "electricNumber" ).toString( );

				// The status is set first from the number, then the details are filled in, which
				// sets customNo.
				setChoosedStatusFor( PaymentV2PrePaidStartFragment.this , customNo );
				setCustDataFor( PaymentV2PrePaidStartFragment.this , map );

				// Clearing the box runs check_edit with empty text, which leaves this pick in
				// place.
				customNo_editText.setText( "" );

				return;
			}
		} );

		final EditText search_editText = ( EditText ) d.findViewById( R.id.search_editText );
		final LinearLayout nodata_zone = ( LinearLayout ) d.findViewById( R.id.nodata_zone );

		nodata_zone.setVisibility( View.GONE );

		TextView btn_search = ( TextView ) d.findViewById( R.id.search_btn );
		btn_search.setOnClickListener( new View.OnClickListener( ) {

			@SuppressWarnings( "unchecked" )
			@Override
			public void onClick( View arg0 ) {

				String search = search_editText.getText( ).toString( );

				// An empty search restores the full list. Otherwise an entry is kept when any of
				// address, name, number or nickname matches the search text through containsValue.
				if ( search.equals( "" ) ) {
					dataList.clear( );
					dataList.addAll( list );
				}
				else {
					dataList.clear( );
					for ( int i = 0 ; i < list.size( ) ; i++ ) {
						Map map = ( Map ) list.get( i );
						boolean matchesAddr = ApplyFormHelper.containsValue( map , "electricAddr" , search );
						boolean matchesName = ApplyFormHelper.containsValue( map , "electricName" , search );
						boolean matchesNumber = ApplyFormHelper.containsValue( map , "electricNumber" , search );
						boolean matchesNickname = ApplyFormHelper.containsValue( map , "nickname" , search );

						if ( matchesAddr || matchesName || matchesNumber || matchesNickname ) {
							dataList.add( map );
						}
					}
				}

				// The no-data panel shows only when the filter leaves no entries.
				nodata_zone.setVisibility( dataList.size( ) == 0 ? View.VISIBLE : View.GONE );

				// The list is redrawn, and then the keyboard is hidden from the search box.
				adapter.notifyDataSetChanged( );
				globalVariable.hideKeyboard( search_editText );

			}
		} );

		d.show( );
	}

}
