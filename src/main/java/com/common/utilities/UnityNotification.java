/*
 * Schedules local notifications for a Unity Android app through AlarmManager and shows native
 * dialogs that report a button press back to Unity. SetNotification arms an alarm whose broadcast
 * comes back to this receiver and appends a record to the default shared preferences under
 * "Notification"; CancelNotification removes that id's alarm and records. onReceive takes one of
 * two paths: on boot it re-arms the stored records whose time is still ahead, otherwise it posts a
 * notification built from the intent extras. The dialog methods build the dialog on the calling
 * thread and show it on the UI thread.
 */
package com.common.utilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityNotification extends BroadcastReceiver
{
    /**
     * Set only by the one-argument constructor; the other methods get their Context from
     * UnityPlayer.currentActivity or from onReceive.
     */
    static Context _context = null;


    public UnityNotification(Context context) {
        super();

        _context = context;

    }

    /**
     * A broadcast receiver declared in the manifest is created by the system through a no-argument
     * constructor.
     */
    public UnityNotification() {
        super();
    }

    /**
     * delay is in milliseconds from now, so delay 60000 fires one minute later; icon is a drawable
     * resource name and unityClass a class name, both resolved only when the alarm fires.
     */
    public static void SetNotification(int id, long delay,String title, String message, String icon, String unityClass)
    {
        //get the alarm manager
        Activity unity = UnityPlayer.currentActivity;

        AlarmManager alarmManager = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(unity, UnityNotification.class);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("icon", icon);
        notificationIntent.putExtra("activity", unityClass);

        // The request code is the id, and FLAG_UPDATE_CURRENT refreshes the extras, so scheduling
        // an id again replaces its earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(unity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

        //Save notification
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(unity)  ;
        SharedPreferences.Editor prefEditor = settings.edit();

        String currentNotifications = settings.getString("Notification", "");
        // Each record is id|triggerTime|title|message|icon|class followed by "::", e.g. id 3 with
        // delay 5000 at time 1000 stores "3|6000|...::". Records are appended, so scheduling an id
        // twice keeps both; at boot they are re-armed in order and the later one replaces the
        // earlier alarm.
        currentNotifications += String.valueOf(id) + "|" + String.valueOf(System.currentTimeMillis() + delay) + "|" + title + "|" + message + "|" + icon + "|" + unityClass + "::";
        prefEditor.putString("Notification", currentNotifications);
        prefEditor.commit();
    }

    public static void CancelNotification(int id)
    {
        //get the alarm manager
        Activity unity = UnityPlayer.currentActivity;

        AlarmManager alarmMgr = (AlarmManager) unity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(unity, UnityNotification.class);

        // The intent needs no extras to cancel, because PendingIntent matching ignores extras and
        // compares the component and the request code id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(unity,  id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(unity);
        SharedPreferences.Editor prefEditor = settings.edit();
        // Only the records of this id are dropped, so the others are still re-armed after a reboot.
        String remaining = "";
        // The trailing "|" in the prefix keeps id 1 from also removing records that start with
        // "12|".
        for (String record : settings.getString("Notification", "").split("::"))
            if (!record.isEmpty() && !record.startsWith(id + "|"))
                remaining += record + "::";
        prefEditor.putString("Notification", remaining);
        prefEditor.commit();
    }

    /**
     * The positive button forwards arg to the Unity object and method named by object and
     * callback; the negative button only closes the dialog.
     */
    public static void PopupAlert(final String title, final String message, final String cancel, final String ok, final String object, final String callback, final String arg)
    {
        final Activity unity = UnityPlayer.currentActivity;
        final AlertDialog.Builder builder = new AlertDialog.Builder(unity)
                .setPositiveButton(ok , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(object, callback, arg);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // A null or empty title or message is left unset, so the dialog shows no title or body for
        // it.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);

        // The dialog must be shown on the activity's UI thread, which is not the thread the Unity
        // side calls these methods on.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Builds the same two-button dialog as PopupAlert.
     */
    public static void ShowConfirm(final String title, final String message, final String cancel, final String ok, final String object, final String callback, final String arg)
    {
        final Activity unity = UnityPlayer.currentActivity;
        final AlertDialog.Builder builder = new AlertDialog.Builder(unity)
                .setPositiveButton(ok , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(object, callback, arg);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * A single-button dialog: closing it through ok is the only path that calls back into Unity.
     */
    public static void ShowAlert(final String title, final String message, final String ok, final String object, final String callback, final String arg)
    {
        final Activity unity = UnityPlayer.currentActivity;
        final AlertDialog.Builder builder = new AlertDialog.Builder(unity)
                .setPositiveButton(ok , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(object, callback, arg);
                    }
                });

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    //when alarm invoked, notify for message passed.
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null)
            return;
        // Alarms do not survive a reboot, so on boot every stored record is re-armed from
        // preferences.
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            String rawData = settings.getString("Notification", "");
            String[] rawDataSplit = rawData.split("::");
            for (int c = 0; c < rawDataSplit.length; c++)
            {
                // With nothing stored, "".split("::") still yields one empty element, which this
                // check skips.
                if (!rawDataSplit[c].trim().isEmpty())
                {
                    Log.d(context.getPackageName(), rawDataSplit[c] + " " + System.currentTimeMillis());
                    String[] dataParts = rawDataSplit[c].split("\\|");

                    // Records with fewer than six fields are skipped, and fields past the sixth
                    // are ignored.
                    if (dataParts.length >= 6)
                    {
                        Log.d(context.getPackageName(), "id: " + dataParts[0]);
                        //repost notification
                        int id;
                        long expectedTime;
                        try {
                            id = Integer.parseInt(dataParts[0]);
                            expectedTime = Long.parseLong(dataParts[1]);
                        } catch (NumberFormatException nfe) {
                            System.out.println("Could not parse " + nfe);
                            // A record whose id or time is not a number is skipped, while the rest
                            // are still re-armed.
                            continue;
                        }

                        // Only records whose time has not yet passed are re-armed: with a stored
                        // time of 6000 and a clock at 7000 the record is dropped from scheduling
                        // but stays in preferences.
                        if (System.currentTimeMillis() <= expectedTime)
                        {
                            Log.d(context.getPackageName(), "" + expectedTime);
                            //create the alarm
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent notificationIntent = new Intent(context, UnityNotification.class);
                            notificationIntent.putExtra("message", dataParts[3]);
                            notificationIntent.putExtra("title", dataParts[2]);
                            notificationIntent.putExtra("id", id);
                            notificationIntent.putExtra("icon", dataParts[4]);
                            notificationIntent.putExtra("activity", dataParts[5]);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, expectedTime, pendingIntent);
                        }
                    }
                }
            }
        }
        else
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing id extra falls back to 0.
            int id = intent.getIntExtra("id", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            String icon = intent.getStringExtra("icon");
            String unityClass = intent.getStringExtra("activity");

            Class intentClass = null;

            try {
                intentClass = Class.forName(unityClass);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            Intent destinationActivity = new Intent(context, intentClass);
            // Using the id as the request code keeps content intents of different notifications
            // from overwriting each other's target.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, id,  destinationActivity, PendingIntent.FLAG_UPDATE_CURRENT);


            Resources resources = context.getResources();
            // The icon is looked up by name among the app's drawables; getIdentifier returns 0
            // when no such drawable exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(resources.getIdentifier(icon, "drawable", context.getPackageName()))
                    .setContentIntent(pendingNotificationIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            Notification notification = builder.build();

            // Posting under the same id replaces any notification already shown with that id.
            manager.notify(id, notification);
        }
    }
}
