/*
 * Tests each public static entry point of the plug-in the way the game calls it, through
 * UnityPlayer.currentActivity. Results are read through Robolectric shadows: scheduled alarms,
 * posted notifications, the saved preference string and the Unity log tag. setUp gives every test
 * a fresh activity and the current shadow time, so expected trigger times are now plus a delay.
 * record and boot write the saved format directly, which lets the boot tests feed in malformed
 * data. show and press run dialogs off the UI thread and collect every callback logged so far.
 */
package com.common.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSystem;

/** Each job of the plug-in, called as the game calls it; Robolectric's clock drives the file's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.common.utilities")
public class UnityNotificationTest
{
    /**
     * A plain Activity serves as the one to open. Every expected extra and record uses this class
     * name.
     */
    private static final String ACTIVITY = Activity.class.getName();

    private Activity activity;
    /**
     * Captured once per test, and every expected trigger time is built from it. The exact
     * equalities rely on the clock not moving between setUp and the plug-in calls.
     */
    private long now;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        now = ShadowSystem.currentTimeMillis();
    }

    /**
     * The list comes back ordered by trigger time, not by scheduling order. In the first test, id
     * 4 at now+5000 comes before id 3 at now+60000 even though it was set second.
     */
    private List<ScheduledAlarm> alarms()
    {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private SharedPreferences settings()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The alarm is the broadcast for record `id` at `time`, with all five extras. */
    private void assertAlarm(ScheduledAlarm alarm, int id, long time, String title)
    {
        // RTC_WAKEUP makes the trigger time wall-clock milliseconds, which matches now plus the
        // delay.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(time, alarm.triggerAtTime);
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertTrue(pending.isBroadcast());
        // The request code equals the id, so each id has its own PendingIntent. This is what lets
        // one id be cancelled without touching another.
        assertEquals(id, pending.getRequestCode());
        Intent intent = pending.getSavedIntent();
        assertEquals(UnityNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("id", -1));
        assertEquals(title, intent.getStringExtra("title"));
        // Assumes every message is the title plus " text", a convention all the tests follow.
        assertEquals(title + " text", intent.getStringExtra("message"));
        assertEquals("app_icon", intent.getStringExtra("icon"));
        assertEquals(ACTIVITY, intent.getStringExtra("activity"));
    }

    @Test
    public void setNotificationArmsAnAlarmAndAppendsItsRecord()
    {
        // The two calls are made in reverse time order. This checks both the alarm list's time
        // ordering and that the saved string keeps call order, with record 3 before record 4.
        UnityNotification.SetNotification(3, 60000, "Lives", "Lives text", "app_icon", ACTIVITY);
        UnityNotification.SetNotification(4, 5000, "Chest", "Chest text", "app_icon", ACTIVITY);

        assertEquals(2, alarms().size());
        assertAlarm(alarms().get(0), 4, now + 5000, "Chest");
        assertAlarm(alarms().get(1), 3, now + 60000, "Lives");
        assertEquals(record("3", String.valueOf(now + 60000), "Lives") + record("4", String.valueOf(now + 5000), "Chest"),
                settings().getString("Notification", null));
    }

    @Test
    public void cancelNotificationRemovesThatAlarmAndItsRecordAlone()
    {
        UnityNotification.SetNotification(3, 60000, "Lives", "Lives text", "app_icon", ACTIVITY);
        UnityNotification.SetNotification(4, 5000, "Chest", "Chest text", "app_icon", ACTIVITY);

        // Cancelling the first-saved id checks removal from the front of the string, and that the
        // other alarm stays armed.
        UnityNotification.CancelNotification(3);

        assertEquals(1, alarms().size());
        assertEquals(4, shadowOf(alarms().get(0).operation).getRequestCode());
        assertEquals(record("4", String.valueOf(now + 5000), "Chest"), settings().getString("Notification", null));
        UnityNotification.CancelNotification(4);
        // After the last cancel the key holds an empty string rather than being removed; a removed
        // key would return the null default here.
        assertEquals("", settings().getString("Notification", null));
    }

    @Test
    public void firedAlarmPostsTheNotificationThroughTheManifestReceiver() throws Exception
    {
        UnityNotification.SetNotification(3, 60000, "Lives", "Lives text", "app_icon", ACTIVITY);

        // send delivers the saved broadcast, and idling the main looper runs the receiver, which
        // posts the notification.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives text", notification.extras.getString(Notification.EXTRA_TEXT));
        // The icon extra is a resource name, and the posted notification must resolve it to the
        // drawable with that entry name.
        assertEquals("app_icon", activity.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertTrue(content.isActivity());
        assertEquals(ACTIVITY, content.getSavedIntent().getComponent().getClassName());
        // FLAG_AUTO_CANCEL means tapping the notification also dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    /**
     * Writes the records with commit, which is synchronous, so they are stored before the
     * broadcast. It then idles, so the boot receiver has run when the method returns.
     */
    private void boot(String records)
    {
        settings().edit().putString("Notification", records).commit();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one saved record: six fields joined by "|" in the order id, time, title, message,
     * icon, activity, ended by "::". For example, record("4", "1000", "Chest") gives
     * 4|1000|Chest|Chest text|app_icon| followed by the activity class name and "::".
     */
    private String record(String id, String time, String title)
    {
        return id + "|" + time + "|" + title + "|" + title + " text|app_icon|" + ACTIVITY + "::";
    }

    @Test
    public void bootCompletedReArmsASavedRecordAtItsSavedTime()
    {
        boot(record("5", String.valueOf(now + 90000), "Daily"));

        assertEquals(1, alarms().size());
        assertAlarm(alarms().get(0), 5, now + 90000, "Daily");
    }

    @Test
    public void bootCompletedSkipsPastShortAndUnparsableRecordsAndArmsTheRest()
    {
        // In order, the records are: id 1, one ms in the past; id 2 with only five fields; id x,
        // which is not an integer; id 3 with the time "soon"; a blank record; id 4, due exactly
        // now; and id 6, due two ms later. Only 4 and 6 are expected to be armed, so a time equal
        // to now does not count as past.
        boot(record("1", String.valueOf(now - 1), "Past") + "2|" + (now + 1) + "|Short|text|app_icon::"
                + record("x", String.valueOf(now + 1), "BadId") + record("3", "soon", "BadTime") + "  ::"
                + record("4", String.valueOf(now), "Now") + record("6", String.valueOf(now + 2), "Later"));

        assertEquals(2, alarms().size());
        assertEquals(4, shadowOf(alarms().get(0).operation).getRequestCode());
        assertEquals(6, shadowOf(alarms().get(1).operation).getRequestCode());
    }

    /** Calls the plug-in off the UI thread, as Unity may, lets the UI thread run and checks the dialog. */
    private AlertDialog show(Runnable call, String titleMessageAndButtons) throws InterruptedException
    {
        // The call runs on another thread that is joined before the looper idles. The dialog can
        // therefore only come from work posted to the main thread.
        Thread game = new Thread(call);
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title, message, negative label and positive label are joined with "|". An unset title or
        // message shows as empty, as the empty-input test expects.
        assertEquals(titleMessageAndButtons, shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() + "|"
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "|" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        return dialog;
    }

    /** Presses the button and returns all that the game has received so far. */
    private String press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        StringBuilder sent = new StringBuilder();
        // ShadowLog keeps entries for the whole test, so the result builds up: the second press in
        // the first dialog test returns both callbacks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            sent.append(item.msg).append(';');
        return sent.toString();
    }

    @Test
    public void popupAlertAndShowConfirmSendTheCallbackOnOk() throws Exception
    {
        AlertDialog popup = show(() -> UnityNotification.PopupAlert("Quit?", "Saved.", "No", "Yes", "Menu", "OnQuit", "popup"),
                "Quit?|Saved.|No|Yes");
        assertEquals("Menu.OnQuit(popup);", press(popup, DialogInterface.BUTTON_POSITIVE));
        AlertDialog confirm = show(() -> UnityNotification.ShowConfirm("Buy?", "100 coins", "Cancel", "Buy", "Shop", "OnBuy", "sword"),
                "Buy?|100 coins|Cancel|Buy");
        assertEquals("Menu.OnQuit(popup);Shop.OnBuy(sword);", press(confirm, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void emptyTitleAndMessageStayUnsetAndCancelSendsNothing() throws Exception
    {
        // An empty string and null for title or message both leave them empty, and the negative
        // button sends nothing to the game.
        AlertDialog popup = show(() -> UnityNotification.PopupAlert("", null, "No", "Yes", "Menu", "OnQuit", "popup"), "||No|Yes");
        assertEquals("", press(popup, DialogInterface.BUTTON_NEGATIVE));
        AlertDialog confirm = show(() -> UnityNotification.ShowConfirm(null, "", "No", "Yes", "Menu", "OnQuit", "confirm"), "||No|Yes");
        assertEquals("", press(confirm, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void showAlertHasOkAloneAndSendsTheCallback() throws Exception
    {
        AlertDialog dialog = show(() -> UnityNotification.ShowAlert("Reward", "10 coins", "OK", "Shop", "OnReward", "10"),
                "Reward|10 coins||OK");
        // ShowAlert's negative button exists but is hidden. Its label is empty in the expected
        // string.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Shop.OnReward(10);", press(dialog, DialogInterface.BUTTON_POSITIVE));
    }
}
