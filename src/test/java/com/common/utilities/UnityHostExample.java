/*
 * Drives the plug-in end to end under Robolectric as a runnable demonstration: it asserts nothing
 * and only prints. run sets the game's activity, then schedules and cancels notifications. It
 * fires the remaining alarms so notifications are posted, imitates a reboot, and opens three
 * dialogs, pressing one button in each. The helpers alarms, print and press read the shadow alarm
 * manager, the default shared preferences and the Unity log tag. Each step's output therefore
 * shows the state left by the steps before it, so the order of calls in run matters.
 */
package com.common.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric, which stands in for the device. It sets
 * UnityPlayer.currentActivity, calls the plug-in's static methods as the game's C# would, and
 * prints what came back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /** The game's activity, which a tapped notification opens. */
    public static class GameActivity extends Activity
    {
    }

    /**
     * Assigned once at the start of run. alarms, print and press all reach system services and
     * preferences through it, so it must be set before any of them is called.
     */
    private Activity game;

    @Test
    public void run() throws Exception
    {
        // setup takes the activity through create, start and resume, so it acts as a live game
        // activity. Its class name is the activity every notification is told to open.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Assigned before any UnityNotification call, as Unity would do, so the plug-in has an
        // activity to work with.
        UnityPlayer.currentActivity = game;
        String activity = GameActivity.class.getName();

        // Delays are milliseconds from now: 60000 is one minute and 3600000 one hour. The tests
        // expect each alarm at the current time plus the delay.
        UnityNotification.SetNotification(1, 60000, "Lives", "Your lives are full.", "app_icon", activity);
        UnityNotification.SetNotification(2, 3600000, "Chest", "A chest is waiting.", "app_icon", activity);
        print("SetNotification 1 and 2");
        // Cancelling id 1 should leave only id 2's alarm and saved record, which the next print
        // shows.
        UnityNotification.CancelNotification(1);
        print("CancelNotification 1");

        // Sending each remaining PendingIntent imitates the alarm going off. Idling the main
        // looper afterwards lets the broadcast receiver run and post its notification.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads back each posted notification's title, text and small-icon resource name, which is
        // what the user would see.
        for (Notification n : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " / icon "
                    + game.getResources().getResourceEntryName(n.getSmallIcon().getResId()));

        // 86400000 ms is one day.
        UnityNotification.SetNotification(3, 86400000, "Daily", "Your daily reward is ready.", "app_icon", activity);
        // Cancelling through AlarmManager empties the shadow's alarm list but leaves the saved
        // preference string as it was. After this, only the boot broadcast can bring the alarm
        // back.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            game.getSystemService(AlarmManager.class).cancel(alarm.operation); // the device reboots: its alarms are gone
        // The boot broadcast and the idle that follows let the receiver re-arm alarms from the
        // saved records. print then shows whether they came back.
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        print("SetNotification 3, reboot, BOOT_COMPLETED");

        // Each dialog call is followed by press, which idles the main looper before looking for
        // the dialog, so a dialog posted to the UI thread has been shown.
        UnityNotification.PopupAlert("Quit?", "Progress is saved.", "No", "Yes", "Menu", "OnQuit", "popup");
        press(DialogInterface.BUTTON_POSITIVE);
        UnityNotification.ShowConfirm("Buy?", "100 coins", "Cancel", "Buy", "Shop", "OnBuy", "sword");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Passes an empty message and a single button label, which the tests show becomes the
        // positive button.
        UnityNotification.ShowAlert("Reward", "", "OK", "Shop", "OnReward", "10");
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Looks the shadow up on every call instead of keeping it, so it always reflects the current
     * alarm list.
     */
    private ShadowAlarmManager alarms()
    {
        return shadowOf(game.getSystemService(AlarmManager.class));
    }

    /**
     * Prints each pending alarm's request code, which the tests show equals the notification id,
     * with its trigger time. It then prints the raw string saved under the key Notification, or
     * empty when nothing is saved.
     */
    private void print(String step)
    {
        System.out.println(step + ":");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            System.out.println("  alarm id " + shadowOf(alarm.operation).getRequestCode() + " at " + alarm.triggerAtTime);
        System.out.println("  saved: " + PreferenceManager.getDefaultSharedPreferences(game).getString("Notification", ""));
    }

    private void press(int button)
    {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: title '" + shadowOf(dialog).getTitle() + "', message '" + shadowOf(dialog).getMessage()
                + "', buttons [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "], pressed [" + dialog.getButton(button).getText() + "]");
        // ShadowLog keeps earlier dialogs' messages, so counting the entries first lets the print
        // pick out only what this press logged.
        int before = ShadowLog.getLogsForTag("Unity").size();
        dialog.getButton(button).performClick();
        // The click's effect may be queued on the main looper, so the looper is idled before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  UnitySendMessage: " + (ShadowLog.getLogsForTag("Unity").size() > before
                ? ShadowLog.getLogsForTag("Unity").get(before).msg : "nothing"));
    }
}
