/*
 * Covers the joint-meditation list: creating one through the add button and time picker with its
 * reminder alarm, joining, leaving or cancelling, the info dialog, sharing, and starting one that
 * is running. Dialogs are answered by clicking their buttons and idling the main looper. Server
 * state is then checked through direct endpoint calls.
 */
package net.cyriren.buddhaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class PublicsTest extends AppTest {

    static View row(MainActivity activity, int position) {
        return MainActivityTest.row(activity.tvTab1, position);
    }

    /** Clicks button of the dialog on top. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the button posted, including the requests it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions of the services started since the last call. */
    static List<String> services(MainActivity activity) {
        List<String> actions = new ArrayList<>();
        // Drains every started service intent, so the next call sees only new ones.
        for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null; ) actions.add(i.getStringExtra("ACTION"));
        return actions;
    }

    @Test
    public void addButtonMakesPubAtChosenTimeWithReminderAlarm() {
        TimeZone before = TimeZone.getDefault();
        // a zone where it is now between 12:00 and 13:00, so that 13:xx is later today
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        try {
            bobAndAnna();
            pub(1, 12, -120);
            final MainActivity activity = signedIn(false);
            activity.add_button.performClick();
            assertEquals(2, activity.tabHost.getCurrentTab());
            activity.tvTab3.performItemClick(null, 0, 0);
            waitFor(() -> activity.tvTab3.getAdapter().getItem(0).equals("Mindful breathing"));
            // Called directly, with a null view, to reach ChooseTime for the first page.
            activity.tvTab3.getOnItemLongClickListener().onItemLongClick(activity.tvTab3, null, 0, 0);
            // The expected start is today at 13 hours, at the current minute, with zero seconds,
            // which matches the picker value and the :00 that ChooseTime appends.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 13);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(13, start.get(Calendar.MINUTE));
            picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
            assertEquals(0, activity.tabHost.getCurrentTab());
            activity.tvTab1.performItemClick(null, 0, 0); // the list shown while the new one is added

            waitFor(() -> activity.Together.Publics.size() == 2);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The server stores the start in UTC, with the creator as the only participant.
            assertTrue(call("/app/public/getpubliclist_4.php", "p1=1&p2=1").contains("\"count_participants\":1,\"meditation\":\"Mindful breathing\",\"istakepart\":0,\"initdate\":\"" + utc.format(start.getTime()) + "\""));
            View row = row(activity, 1);
            // Rows show the start in local time as HH:mm dd-MM-yyyy.
            assertEquals(new SimpleDateFormat("HH:mm dd-MM-yyyy").format(start.getTime()), ((TextView) row.findViewById(R.id.mTime)).getText().toString());
            assertEquals(activity.getDrawable(R.drawable.share).getConstantState(), row.findViewById(R.id.mShare).getBackground().getConstantState());
            Public mine = activity.Together.Publics.get(1);
            assertEquals(activity.thisUser.id, mine.owner);
            assertEquals(1, mine.istakepart);

            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // The alarm must be a wake-up alarm that fires exactly at the start.
            assertEquals(start.getTimeInMillis(), alarm.triggerAtTime);
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(Alarm.class.getName(), fired.getComponent().getClassName());
            // Delivering the alarm by hand must vibrate with a fixed pattern and hold a screen
            // wake lock that is released within 11 s.
            new Alarm().onReceive(activity, fired);
            assertArrayEquals(new long[] {0, 100, 10, 500, 10, 100, 0, 500, 10, 100, 10, 500},
                    shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
            PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
            assertTrue(screenOn.isHeld());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertFalse(screenOn.isHeld());
        } finally {
            // Restoring the zone even on failure keeps later tests unaffected.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void joinTakesPartOnceAndNotInOwnPub() {
        bobAndAnna();
        pub(1, 11, 60);
        pub(2, 21, 90);
        final MainActivity activity = signedIn(false);
        // Tapping a name asks to join. Joining another user's entry succeeds once.
        row(activity, 0).findViewById(R.id.mName).performClick();
        assertEquals(activity.getString(R.string.ask_join), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.public26), ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.Together.Publics.size() == 2 && activity.Together.Publics.get(0).istakepart == 1);
        assertTrue(call("/app/public/getcount_2.php", "p1=1").contains("Anna Lee"));
        // Joining the same row again gives public27.
        row(activity, 0).findViewById(R.id.mName).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.public27), ShadowToast.getTextOfLatestToast());
        // Row 1 belongs to the signed-in user, and joining one's own entry gives public28.
        row(activity, 1).findViewById(R.id.mName).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.public28), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaveOrCancelByWhoAndHowMany() {
        bobAndAnna();
        pub(1, 11, 30);
        call("/app/public/takepartin.php", "p1=2&p2=1");
        pub(1, 12, 40);
        pub(2, 21, 50);
        pub(2, 11, 60);
        call("/app/public/takepartin.php", "p1=1&p2=4");
        final MainActivity activity = signedIn(false);
        int[] toasts = {R.string.public22, R.string.public23, R.string.public25, R.string.public24};
        // Rows are long-tapped in the order 0, 1, 3, 2. Each combination of owner and participants
        // gives its own toast.
        int[] rows = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            row(activity, rows[i]).findViewById(R.id.mName).performLongClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Afterwards three entries remain. Entry 1 has only its owner left, entry 4 keeps both
        // participants, and entry 3 is gone from the list.
        waitFor(() -> activity.Together.Publics.size() == 3
                && call("/app/public/getcount_2.php", "p1=1").equals("{\"count\":1,\"participant\":[{\"nickname\":\"Bob Ray\"}]}"));
        assertTrue(call("/app/public/getcount_2.php", "p1=4").contains("\"count\":2"));
        assertFalse(call("/app/public/getpubliclist_4.php", "p1=2&p2=3").contains("\"pub_id\":3"));
    }

    @Test
    public void infoShowsCountAndParticipantsToOwner() {
        bobAndAnna();
        pub(2, 11, 60);
        call("/app/public/takepartin.php", "p1=1&p2=1");
        MainActivity activity = signedIn(false);
        // Tapping the image of an entry the user takes part in opens the info dialog with the
        // count and all participants.
        row(activity, 0).findViewById(R.id.uImage).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.startsWith("Mindful breathing\n\nStarts at "));
        assertTrue(info, info.contains("Participants: 2\nYou take part.\n\nWho takes part:\nAnna Lee\nBob Ray\n"));
    }

    @Test
    public void comingPubIsSharedRunningOneStartsOverOneToasts() {
        bobAndAnna();
        pub(1, 12, -120);
        pub(1, 11, -10);
        pub(2, 21, 60);
        final MainActivity activity = signedIn(false);
        // Drains the intents started during sign-in.
        services(activity);

        row(activity, 2).findViewById(R.id.mShare).performClick();
        assertEquals(activity.getString(R.string.invite_fb), ShadowToast.getTextOfLatestToast());
        String shared = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shared, shared.startsWith("Meditate with me\n\nJoin the meditation Loving kindness with 1 participants so far."));
        // Confirming the share logs success under ParseTask's tag. Declining it on the second
        // share logs cancel.
        answer(AlertDialog.BUTTON_POSITIVE);
        row(activity, 2).findViewById(R.id.mShare).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("success", ShadowLog.getLogsForTag(ParseTask.LOG_TAG).get(0).msg);
        assertEquals("cancel", ShadowLog.getLogsForTag(ParseTask.LOG_TAG).get(1).msg);

        // With the player marked as playing, a running entry first asks to interrupt.
        activity.mpState = 2;
        row(activity, 1).findViewById(R.id.mShare).performClick();
        assertEquals(activity.getString(R.string.interrupt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, activity.tvTab1ClickedPosition);
        // Confirming sets the autoplay flag, and ParseTask clears it when it starts the tracks of
        // meditation 11.
        waitFor(() -> !activity.isTogetherMeditation);
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals("PLAY", play.getStringExtra("ACTION"));
        assertEquals(List.of("http://127.0.0.1:18086/app/audio/111.wav", "http://127.0.0.1:18086/app/audio/112.wav"), play.getStringArrayListExtra("LIST"));

        row(activity, 0).findViewById(R.id.mShare).performClick();
        // A finished entry only shows a toast naming who led it.
        assertEquals("Walking meditation is over. It was led by Bob Ray - join the next one.", ShadowToast.getTextOfLatestToast());
    }
}
