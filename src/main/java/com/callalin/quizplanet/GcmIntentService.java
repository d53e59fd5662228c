/*
 * Turns incoming cloud messages and local push requests into status-bar notifications or in-app
 * events. sendNotification sorts each message by whether its meta extra parses as a JSON object. A
 * message with an empty meta shows a text notification at once. Other messages, and JSON ones that
 * arrive while the app is in the background, go through an AsyncTask that downloads an image named
 * by the meta's u field, appends the meta to a list in shared preferences and posts one grouped
 * notification. JSON messages that arrive in the foreground go to NativeEventQueue. The
 * wakefulIntent field hands the broadcast's wake lock to the image task when one starts, and that
 * task releases it.
 */
package com.callalin.quizplanet;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GCM Demo";
    /**
     * Static counter shared by onLocalPush and sendNotification; each message takes the current
     * value as its notification id and PendingIntent request code, then increments it.
     */
    public static int NOTIFICATION_ID = 1;
    /**
     * Fixed id, so each image-path notification replaces the previous one and shows the whole
     * stored list.
     */
    public static int NOTIFICATION_ID_GENERAL_MESSAGE = 100;

    private NotificationManager mNotificationManager;
    /** Its wake lock is held; an image task takes it, to release it after notifying. */
    private Intent wakefulIntent;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Stored before processing so that an image task started below can take it.
        wakefulIntent = intent;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only non-empty extras of the regular message type produce a notification.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                sendNotification(extras);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // This runs on every path, including empty extras and message types that are not handled,
        // unless an image task took the intent.
        if (wakefulIntent != null)
            GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Posts a notification only while the app is in the background; in the foreground the push is
     * dropped. The notification title is the message, its text is the meta, and tapping it opens
     * the activity with the meta attached.
     */
    public static void onLocalPush(final Context context, Bundle b) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Takes the current id and then advances it; for example, the first call uses 1 and the
        // next uses 2.
        int curNotiID = NOTIFICATION_ID;
        NOTIFICATION_ID++;
        
        String message = b.getString("message");
        String meta = b.getString("meta");

        Log.i(QPApplication.TAG, "Local Push Recieved! " + message);

        if (NativeEventQueue.isBackground()) {
            Intent intent = new Intent(context, AppActivity.class);
            intent.putExtra("meta", meta);

            PendingIntent contentIntent =
            PendingIntent.getActivity(context, curNotiID,
            intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true)
            .setColor(Color.parseColor("#FDC133"))
            .setSmallIcon(R.drawable.ic_noti)
            .setContentTitle(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(meta);
            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(curNotiID, mBuilder.build());
        }        
    }

    public void sendNotification(Bundle b) {
        int curNotiID = NOTIFICATION_ID;
        NOTIFICATION_ID++;
        String meta = "";
        boolean isOurPush = false;
        
        // When the key is absent, meta stays an empty string, which fails the JSON parse below.
        if (b.containsKey("meta")) {
            meta = b.getString("meta");
        }
        
        // The parse only classifies the message; a meta that parses as a JSON object marks it as
        // one of ours.
        try {
            new JSONObject(meta);
            isOurPush = true;
        }
        catch (JSONException e) {
        }
        
        String message = b.getString("message");
        
        if (!isOurPush) {
            int notiId = curNotiID;
            String title = "";
            
            // A numeric collapse_key replaces the id, so messages with the same key replace each
            // other; for example, "7" gives id 7. A non-numeric key keeps the counter id.
            if (b.containsKey("collapse_key"))
            {
                try{
                   notiId = Integer.parseInt(b.getString("collapse_key")); 
            
                }catch(Exception e){
                    notiId = curNotiID;
                }           
            }
            
            if (b.containsKey("title"))
            {
                title = b.getString("title"); 
            
            } else {
                title = getString(R.string.app_name);                
            }
            
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);                     

            Intent intent = new Intent(this, AppActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, notiId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);                   
            
            // Only an empty meta takes the plain-text path.
            if (meta != null && meta.isEmpty()) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setColor(Color.parseColor("#FDC133"))
                        .setSmallIcon(R.drawable.ic_noti)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(notiId, mBuilder.build());

            } else {
                // a non-JSON meta is treated as the profile image URL
                JSONObject obj = new JSONObject();
                try {
                  // Packs the URL, title and message under u, t and c, the keys that the image
                  // task and onPostExecute read back. For example, title "Quiz" and message "Hi"
                  // give {"u":meta,"t":"Quiz","c":"Hi"}.
                  obj.put("u",meta);
                  obj.put("t",title);
                  obj.put("c",message);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                    Log.d(TAG, obj.toString());
                // Replaces meta in the bundle so that doInBackground reads the packed object
                // instead of the raw URL.
                b.putString("meta", obj.toString());    
                notifyWithImage(contentIntent, notiId, b);
            }
        } else {            
            // The JSON meta is passed on unchanged, so it must itself carry t and c; without them,
            // onPostExecute hits its JSONException branch and posts nothing.
            if (NativeEventQueue.isBackground()) {
                Intent intent = new Intent(this, AppActivity.class);
                intent.putExtra("meta", meta);
            
                PendingIntent contentIntent =
                PendingIntent.getActivity(this, curNotiID,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

                notifyWithImage(contentIntent, curNotiID, b);
               
            } else {
                // A foreground message is queued twice: the raw meta goes to the push queue, and
                // "_pushReceived/" followed by the meta goes to the event queue.
                NativeEventQueue.pushPushMessage(meta);
                NativeEventQueue.push("_pushReceived", meta);
            }
        }

    }
    /** Waiting keeps the service alive through the download. */
    private void notifyWithImage(PendingIntent contentIntent, int id, Bundle b) {
        try {
            // get blocks this worker thread until the download result is ready. By then the task's
            // constructor has already taken the wakeful intent.
            new sendNotificationWithProfileImage(this, contentIntent, id).execute(b).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class sendNotificationWithProfileImage extends
            AsyncTask<Bundle, Void, Bitmap> {
        String meta;
        String message;
        PendingIntent pendingIntent;
        int id;
        Context ctx;
        /**
         * Field initializers run before the constructor body, so this copies the outer intent
         * before the constructor clears it.
         */
        Intent wakefulIntent = GcmIntentService.this.wakefulIntent;

        public sendNotificationWithProfileImage(Context ctx,
                PendingIntent contentIntent, int id) {
            pendingIntent = contentIntent;
            this.id = id;
            this.ctx = ctx;
            // A null outer field tells onHandleIntent not to release the wake lock itself.
            GcmIntentService.this.wakefulIntent = null;
        }

        @Override
        protected Bitmap doInBackground(Bundle... params) {
            Bitmap myBitmap = null;
            this.message = params[0].getString("message");
            this.meta = params[0].getString("meta");
            try {
                JSONObject metaObj = new JSONObject(meta);
                
                // Without a u value the bitmap is null, and the notification is still posted
                // without a large icon.
                if (!metaObj.has("u") || metaObj.getString("u") == null)
                {
                    return null;
                }
                
                // Any URL, network or JSON failure is printed and leaves the bitmap null.
                URL url = new URL(metaObj.getString("u"));
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream in = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mNotificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            
            try{
                JSONObject metaObj = new JSONObject(meta);
                SharedPreferences pref = getSharedPreferences("pushPref", Context.MODE_PRIVATE);
                // Each image-path message is appended to this stored list, and nothing in this
                // class clears it.
                JSONArray pushList = new JSONArray(pref.getString("pushList", "[]"));
                pushList.put(metaObj);

                SharedPreferences.Editor ed = pref.edit();
                ed.putString("pushList", pushList.toString());
                ed.commit();

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true)
                .setColor(Color.parseColor("#FDC232"))
                .setSmallIcon(R.drawable.ic_noti);

                // One entry shows its own t and c. With more entries an inbox lists every c; for
                // example, with 3 entries the title is n_messages formatted with 3 and the text is
                // the third entry's c.
                if (pushList.length() == 1)
                {
                    mBuilder.setContentTitle(metaObj.getString("t"))
                    .setContentText(metaObj.getString("c"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(metaObj.getString("c")));
                } else{
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    String title = ctx.getResources().getString(R.string.n_messages, pushList.length());
                    inboxStyle.setBigContentTitle(title);
                    String latestText = "";

                    for(int i=0;i<pushList.length();i++)
                    {
                        latestText = pushList.getJSONObject(i).getString("c");
                        inboxStyle.addLine(latestText);
                    }

                    mBuilder.setContentTitle(title)
                    .setContentText(latestText)
                    .setStyle(inboxStyle);

                }

                if (result != null)
                    mBuilder.setLargeIcon(result);

                mBuilder.setContentIntent(pendingIntent);
                // The fixed id replaces the earlier grouped notification instead of adding a new
                // one.
                mNotificationManager.notify(NOTIFICATION_ID_GENERAL_MESSAGE, mBuilder.build());

            }catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs even after a JSON error, so the wake lock taken from onHandleIntent is
                // always released here.
                GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
            }
        }
    }
}
