/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived decides
 * whether the user counts as logged in. When the app is in the foreground with a stored access
 * token, checkToken asks the server to validate that token and shows the notification from its
 * response callback; in every other case the notification is shown as logged out. showNotification
 * updates the launcher badge, picks the screen to open from the "pid" value and the login state,
 * and builds the notification. It then hands the notification to postNotification, first
 * downloading a picture on a worker thread when the message has an "image" key, and it stores the
 * channel id and sound setting in fields that postNotification reads.
 */
package com.renratix.mobilecounter.android.app.PushNotificationService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgDetailCDNV3Activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import me.leolin.shortcutbadger.ShortcutBadger;
import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Set by showNotification on each call and read by postNotification to create the channel, so
     * postNotification relies on showNotification having run first.
     */
    public String channelId = "";
    public String soundSwitch ;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        remoteMessage.getData();
        final Map params = remoteMessage.getData();
        Log.d(TAG + "_onMessageReceived", params.toString());

        // The cast requires the application object to be a GlobalVariable.
        GlobalVariable globalVariable = (GlobalVariable) this.getApplicationContext();
        globalVariable.isAppInForeground(this);

        boolean isLogin = false;
        // Only this branch can lead to a logged-in notification, and it gets there asynchronously
        // through checkToken, hence the early return. A background app or a missing or empty token
        // always falls through to a logged-out notification.
        if (globalVariable.isAppInForeground(this)) {
            //App on foreground
            String stringToken = globalVariable.getStringPreference("access_token", this);
            if(stringToken == null || "".equals(stringToken)){
                isLogin = false;
            } else {
                checkToken(params);
                return;
            }
        } else {
            //App on background
            isLogin = false;
        }

        showNotification(isLogin, params);
    }

    @Override
    public void onNewToken(String token) {

    }

    /**
     * Posts the stored access token to oauth/check_token and shows the notification from the
     * callback. A response containing an "error" key means logged out and any other response means
     * logged in. When loginTimeOut fires instead, no notification is shown for this message.
     */
    public final void checkToken(final Map params){

        GlobalVariable globalVariable = (GlobalVariable) this.getApplicationContext();
        Map<String, String> bodyJson = new HashMap<String, String>();
        bodyJson.put("token", globalVariable.getStringPreference("access_token", this));

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "oauth/check_token", "", bodyJson, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map returnData) {

                Log.d(TAG, returnData.toString());
                try {
                    if(returnData.containsKey("error")) {
                        //api fail // token isn't valid
                        showNotification(false, params);
                    } else {
                        //api success // token is valid
                        showNotification(true, params);
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void loginTimeOut(Map returnData) {
                //api error
            }
        });
    }

    /**
     * Display the notification
     */
    public final void showNotification(boolean logIn, Map params) {

        GlobalVariable globalVariable = (GlobalVariable) this.getApplicationContext();
        // The badge is touched only for messages whose "pid" has no "g" in it. The stored count is
        // a string: a missing value reads as 0, and non-numeric text makes Integer.parseInt throw.
        // A count of 0 or below clears the badge rather than being incremented, so only an already
        // positive count goes up; for example, 3 becomes 4 and is saved.
        if(params.containsKey("pid") && !((String)params.get("pid")).contains("g")){
            int badgeCount = globalVariable.getStringPreference("badgeCount", this) == null ? 0 : Integer.parseInt(globalVariable.getStringPreference("badgeCount", this));
            if(badgeCount > 0) {
                badgeCount ++;
                globalVariable.savePreference("badgeCount", "" + badgeCount, this);
                ShortcutBadger.applyCount(this, badgeCount);
            }
            else {
                ShortcutBadger.removeCount(this);
            }
        }

        Intent intent;
        // A "pid" containing "g" always opens the message detail screen. Otherwise a logged-in
        // user lands on the main page and a logged-out user on the login screen. The single-top
        // and clear-top flags are set for both logged-out targets and for the main page, but not
        // for the detail screen when logged in.
        if(!logIn) {
            intent = new Intent(this, LoginV3Activity.class);
            if(params.containsKey("pid") && ((String)params.get("pid")).contains("g")) {
                intent = new Intent(this, MsgDetailCDNV3Activity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            if(params.containsKey("pid") && ((String)params.get("pid")).contains("g")) {
                intent = new Intent(this, MsgDetailCDNV3Activity.class);
            } else {
                intent = new Intent(this, MainPageV3Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        intent.putExtra("isLogin", logIn);
        // Every data entry is copied into the intent as an extra, so the opened activity receives
        // the whole payload alongside isLogin.
        Iterator iter = params.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            intent.putExtra(key, (String) params.get(key));
        }

        // build notification pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        //channelId
        soundSwitch = globalVariable.getStringPreference("push_sound_switch", this);
        // A missing setting counts as "on".
        if (soundSwitch == null) {
            soundSwitch = "on";
        }
        channelId = "";
        // Each sound state gets its own channel id, because on Android O and later a channel's
        // sound is fixed once the channel exists. With the setting "off" the id is the app name
        // plus "on"; otherwise it is the app name plus "off".
        if ("off".equals(soundSwitch)) {
            channelId = getString(R.string.app_name) + "on";
        } else {
            channelId = getString(R.string.app_name) + "off";
        }

        // The title prefers "androidTitle" and falls back to "title". The "android" value fills
        // both the short text and the expanded big-text body.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.push_small_logo)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(params.containsKey("androidTitle") ? (String) params.get("androidTitle") : (String)params.get("title"))
                .setContentText((String)params.get("android"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText((String)params.get("android")));

        // Image loading blocks on the Glide future, so it runs off the calling thread. If the
        // download fails, the notification is posted without the picture.
        if(params.containsKey("image")){
            // The builder is shared with this thread, which replaces the big-text style with the
            // picture and calls postNotification itself, so in this case the notification is
            // posted from the worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;

                    try {
                        // Target.SIZE_ORIGINAL loads the picture at full size without scaling, and
                        // get() waits until the download finishes or throws.
                        bitmap = Glide.with(MyFirebaseMessagingService.this)
                                .asBitmap()
                                .load((String)params.get("image"))
                                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get();
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                        postNotification(builder);
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        postNotification(builder);
                    }
                }
            }).start();
        } else {
            postNotification(builder);
        }
    }

    public void postNotification(NotificationCompat.Builder builder) {
        // Runs on the caller's thread, which is the image worker thread when a picture was
        // requested.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Check for Android Oreo+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel id doubles as its visible name. Creating a channel whose id already
            // exists does not change that channel's sound or importance, so the sound choice takes
            // effect only when the channel is first created; this is why each setting uses its own
            // id.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, importance);

            if ("off".equals(soundSwitch)) {
                mChannel.setSound(null, null);
            }

            builder.setSmallIcon(R.drawable.push_small_logo);

            // Registers the channel with the system.
            notificationManager.createNotificationChannel(mChannel);
        }

        // Random id so that every notification shows up separately in the drawer
        notificationManager.notify((new SecureRandom()).nextInt() * 244 + 2, builder.build());
    }
}
