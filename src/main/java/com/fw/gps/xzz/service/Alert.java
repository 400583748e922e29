/*
 * Runs as a foreground service that polls the server for new device warnings and posts each one as
 * a notification. Two sources trigger the same poll: a background thread that posts message 0 to
 * handler every 10 seconds, and a repeating 20-second alarm whose broadcast reaches receiver,
 * which posts the same message. handler sends GetNewWarn with lastId, and onResponse turns a reply
 * with state 0 into a notification, storing its id in lastId for the next poll. onCreate builds
 * the thread, alarm intent and receiver; onStartCommand creates the notification channels, enters
 * the foreground and starts polling, and onDestroy undoes these steps.
 */
package com.fw.gps.xzz.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.ApiRequest.ResponseListener;
import com.fw.gps.xzz.R;
import com.fw.gps.xzz.activity.DeviceMessage;
import com.fw.gps.xzz.activity.Home;
import com.fw.gps.xzz.activity.Main;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements ResponseListener {

    private final int mode = 0;
    /**
     * Id of the latest warning received; starts at 0, is sent as LastID on each poll and also
     * offsets the notification id and PendingIntent request code.
     */
    private int lastId;
    private NotificationManager notificationManager;
    /**
     * Created in onCreate but not started there; onStart or onStartCommand starts it.
     */
    private Thread thread = null;
    /**
     * Replaced with a new builder for each warning in onResponse.
     */
    private Notification.Builder builder = null;
    AlarmManager alarmManager;
    PendingIntent alarmIntent;
    /**
     * Registered in onCreate for the package-specific alarm action and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // alarm wake-up: poll for new warnings
            handler.sendEmptyMessage(0);
        }

    };

    private String channelId = "Notification";
    /**
     * The three combined ids equal channelId plus "_Sound" and/or "_Vibration", which is how
     * onResponse picks a channel by name; renaming one side breaks the match.
     */
    private String soundChannelId = "Notification_Sound";
    private String vibrationChannelId = "Notification_Vibration";
    private String soundVibrationChannelId = "Notification_Sound_Vibration";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        return null;
    }

    /**
     * Runs on the thread that created the service, so polls from the background thread and from
     * the alarm both build their requests here. Nothing is sent while logged out.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (!AppSettings.getInstance(Alert.this).isLoggedIn())
                    return;
                ApiRequest request = new ApiRequest(Alert.this, 0, false, "GetNewWarn");
                HashMap<String, Object> params = new HashMap<String, Object>();
                // ID is the user id for login tab type 0 and the device id otherwise; TypeID
                // carries the tab type so both can be told apart.
                if (AppSettings.getInstance(Alert.this).getLoginTabType() == 0) {
                    params.put("ID", AppSettings.getInstance(Alert.this).getUserId());
                } else {
                    params.put("ID", AppSettings.getInstance(Alert.this).getDeviceId());
                }
                params.put("TypeID", AppSettings.getInstance(Alert.this).getLoginTabType());
                // lastId is the id of the last notified warning, or 0 before any has arrived.
                params.put("LastID", lastId);
                params.put("TimeZones", AppSettings.getInstance(Alert.this).getTimeZone());
                params.put("Language", getResources().getConfiguration().locale.getLanguage());
                request.setResponseListener(Alert.this);
                request.send(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    @Override
    public void onResponse(String method, int requestId, String response) {
        // Any reply whose state is not 0 is ignored. A reply that is not JSON or lacks a key
        // throws JSONException, which abandons this notification and is printed; lastId keeps its
        // old value unless the id had already been read.
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (requestId == 0) {
                if (jsonObject.getInt("state") == 0) {
                    lastId = jsonObject.getInt("id");
                    builder = new Notification.Builder(Alert.this);
                    builder.setSmallIcon(R.drawable.segament_icon)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);
                    // From Android O sound and vibration come from the channel, so the id is built
                    // from the settings: with both on, Notification becomes Notification_Sound and
                    // then Notification_Sound_Vibration; with only vibration it becomes
                    // Notification_Vibration. These match the channels created in onStartCommand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = Alert.this.channelId;
                        if (AppSettings.getInstance(Alert.this).isSound()) {
                            channelId = Alert.this.channelId + "_Sound";
                        }
                        if (AppSettings.getInstance(Alert.this).isVibration()) {
                            channelId = channelId + "_Vibration";
                        }
                        builder.setChannelId(channelId);
                    }
                    Intent intent = new Intent();
                    String name = "";

                    // For login tab type 0 the tapped notification carries the warning's deviceID,
                    // and the title is prefixed with the matching device name from the device
                    // list; with no match the prefix stays empty. Other tab types open
                    // DeviceMessage without extras.
                    if (AppSettings.getInstance(Alert.this).getLoginTabType() == 0) {
                        intent.setClass(Alert.this, DeviceMessage.class);
                        intent.putExtra("deviceId", jsonObject.getInt("deviceID"));

                        for (int i = 0; i < Application.getDeviceArray().length(); i++) {
                            try {
                                JSONObject device = Application.getDeviceArray().getJSONObject(i);
                                if (jsonObject.getInt("deviceID") == device.getInt("id")) {
                                    name = device.getString("name");
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        intent.setClass(Alert.this, DeviceMessage.class);
                    }
                    // NEW_TASK is required when starting an activity from a non-activity context
                    // such as this service.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    PendingIntent pendingIntent;
                    // From Android S every PendingIntent must declare its mutability, hence
                    // FLAG_IMMUTABLE. The request code lastId + 100000, for example 100042 for
                    // warning 42, gives each warning its own intent, so FLAG_UPDATE_CURRENT does
                    // not overwrite another warning's extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(Alert.this, lastId + 100000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(Alert.this, lastId + 100000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    builder.setContentIntent(pendingIntent);
                    builder.setContentTitle(name + jsonObject.getString("warnTxt"));
                    builder.setContentText(jsonObject.getString("warnTime"));
                    // The same PendingIntent also serves as the full-screen intent, with high
                    // priority off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setFullScreenIntent(pendingIntent, false);
                    }
                    Notification notification = builder.getNotification();
                    // Before O there are no channels, so the sound and vibration settings are
                    // added to the notification defaults instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (AppSettings.getInstance(Alert.this).isVibration()) {
                            notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
                        }
                        if (AppSettings.getInstance(Alert.this).isSound()) {
                            notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                        }
                    }
                    // The notification id equals the request code, so each new warning id adds a
                    // separate notification rather than replacing the last one; for non-negative
                    // ids it stays clear of the foreground notification's id 1.
                    if (notificationManager != null)
                        notificationManager.notify(lastId + 100000, notification);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // Sets up the polling pieces without starting them. The alarm broadcast uses the action
        // packageName + ".MService", and the same string is the only action in receiver's filter,
        // so the alarm lands in receiver.
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        String alarmAction = getPackageName() + ".MService";
        Intent alarmBroadcast = new Intent();
        alarmBroadcast.setAction(alarmAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.alarmIntent = PendingIntent.getBroadcast(this, 0, alarmBroadcast, PendingIntent.FLAG_IMMUTABLE);
        } else {
            this.alarmIntent = PendingIntent.getBroadcast(this, 0, alarmBroadcast, 0);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(alarmAction);
        registerReceiver(receiver, filter);

        // polls for new warnings every 10 seconds
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Posts a poll every 10 seconds until interrupted; the interrupt from onDestroy
                // wakes the sleep and ends the loop through the catch.
                try {
                    while (true) {
                        handler.sendEmptyMessage(0);
                        Thread.sleep(10000);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes every notification from this app, warnings included, then stops the poll thread,
        // the repeating alarm and its receiver.
        notificationManager.cancelAll();
        if (thread != null)
            thread.interrupt();
        if (alarmManager != null)
            alarmManager.cancel(alarmIntent);
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Older start callback that repeats the thread start and alarm scheduling also done in
        // onStartCommand.
        super.onStart(intent, startId);
        // A Thread can be started only once; a second start from another start request throws
        // IllegalThreadStateException, which is printed while the first loop keeps running.
        if (thread != null) {
            try {
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alarmManager != null) {
            // Fires at once and then every 20 seconds, waking the device; scheduling again with
            // the same PendingIntent replaces the earlier alarm rather than adding a second one.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), 20000, alarmIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creates four channels, one per combination of sound and vibration, each with default
        // importance and no lights or badge; the two with sound play the app's alarm raw resource.
        // Creating a channel that already exists keeps the sound and vibration it was first
        // created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel silentChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            silentChannel.enableLights(false);
            silentChannel.setShowBadge(false);
            silentChannel.enableVibration(false);
            silentChannel.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(silentChannel);

            NotificationChannel soundChannel = new NotificationChannel(soundChannelId, soundChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel.enableLights(false);
            soundChannel.setShowBadge(false);
            soundChannel.enableVibration(false);
            soundChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel);

            NotificationChannel vibrationChannel = new NotificationChannel(vibrationChannelId, vibrationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            vibrationChannel.enableLights(false);
            vibrationChannel.setShowBadge(false);
            vibrationChannel.enableVibration(true);
            vibrationChannel.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(vibrationChannel);


            NotificationChannel soundVibrationChannel = new NotificationChannel(soundVibrationChannelId, soundVibrationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel.enableLights(false);
            soundVibrationChannel.setShowBadge(false);
            soundVibrationChannel.enableVibration(true);
            soundVibrationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel);
        }

        Intent resultIntent = new Intent();
        // Tapping the foreground notification opens Main for login tab type 0 and Home otherwise.
        if (AppSettings.getInstance(this).getLoginTabType() == 0) {
            resultIntent.setClass(this, Main.class);
        } else {
            resultIntent.setClass(this, Home.class);
        }

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        Notification notification;
        // From O the foreground notification goes to the silent channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.segament_icon)
                    .setChannelId(channelId)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.segament_icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }

        // Replaces any defaults with vibrate only; on O and later the silent channel's settings
        // govern instead.
        notification.defaults = Notification.DEFAULT_VIBRATE;
        // Id 1 is kept apart from the warning notifications, which use lastId + 100000.
        startForeground(1, notification);

        // Polling starts only after the service has entered the foreground.
        if (thread != null) {
            try {
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), 20000, alarmIntent);
        }

        // Returns the default Service start mode for this call.
        return super.onStartCommand(intent, flags, startId);
    }
}
