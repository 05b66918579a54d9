/*
 * Checks what a signed-in user sees on the main screen against the local server: registration of a
 * new user, how each joint-meditation row shows its state, opening and closing instructions,
 * reminder and invitation notifications, and friends taken from the SDK account. Each test seeds
 * the server before starting the activity, so the data is there when the lists first load.
 */
package net.cyriren.buddhaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    static View row(ListView list, int position) {
        // Builds a fresh row view from the list's adapter, so row contents can be read without
        // layout.
        return list.getAdapter().getView(position, null, list);
    }

    static String notices(Context context) {
        // Joins the text of every posted notification, one per line. An empty string means none
        // was posted.
        StringBuilder texts = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void newUserIsRegisteredLoggedInAndSeesEmptyList() {
        final MainActivity activity = signedIn(false);
        // Waits for the app to get its chat id and for the server to record a login time. An empty
        // lastlogin means no login yet.
        waitFor(() -> activity.thisUser.xmpp.equals("user1") && !call("/app/user/get_user.php", "p2=fb1").contains("\"lastlogin\":\"\""));
        assertTrue(call("/app/user/get_user.php", "p2=fb1").contains("\"xmpp\":\"user1\""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_mess).getVisibility());
        assertTrue(activity.thisUser.toJSON().contains("\"nickname\":\"Anna Lee\""));
        assertTrue(activity.thisUser.toJSON().contains("\"fbid\":\"fb1\""));

        final User other = new User();
        // A second user gets id 2. The check is that the &, spaces and + in the nickname, and the
        // query string in the image URL, survive the round trip unchanged.
        other.initUser(activity, 1, "fb3", "Tom & Jerry+1", "http://127.0.0.1:18086/pic/fb3.png?width=200&height=200");
        waitFor(() -> other.id == 2);
        assertEquals("Tom & Jerry+1", other.nickname);
        assertTrue(call("/app/user/get_user.php", "p2=fb3").contains("\"imageUrl\":\"http://127.0.0.1:18086/pic/fb3.png?width=200&height=200\""));
    }

    @Test
    public void listShowsEachStateAndNoInvitationUnlessSubscribed() {
        bobAndAnna();
        // Starts at -120, -10 and +120 minutes give one finished, one running and one coming
        // meditation, shown with the end, play and share icons in that order.
        String[] dates = {pub(1, 12, -120), pub(1, 21, -10), pub(1, 11, 120)};
        MainActivity activity = signedIn(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_mess).getVisibility());
        assertEquals(3, activity.tvTab1.getAdapter().getCount());
        int[] icons = {R.drawable.end, R.drawable.play1, R.drawable.share};
        String[] names = {"Walking meditation", "Loving kindness", "Mindful breathing"};
        for (int i = 0; i < 3; i++) {
            View row = row(activity.tvTab1, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.mName)).getText().toString());
            assertEquals(activity.date.ToClientDateTimeShow(dates[i]), ((TextView) row.findViewById(R.id.mTime)).getText().toString());
            // Drawables are compared by constant state because each getDrawable call returns a new
            // object.
            assertEquals(activity.getDrawable(icons[i]).getConstantState(), row.findViewById(R.id.mShare).getBackground().getConstantState());
        }
        // Without a subscription, no invitation is recorded for user 2 and no notification is
        // posted.
        assertFalse(call("/app/public/getpubliclist_4.php", "p1=2&p2=1").contains("\"isinvited\":1"));
        assertEquals("", notices(activity));
    }

    @Test
    public void rowTapShowsInstructionsBackHidesThemAndInfoOpensHelp() {
        bobAndAnna();
        pub(1, 21, 60);
        MainActivity activity = signedIn(false);
        activity.tvTab1.performItemClick(row(activity.tvTab1, 0), 0, 0);
        assertEquals("Instructions for Loving kindness", ShadowToast.getTextOfLatestToast());
        WebView page = (WebView) activity.findViewById(R.id.WebView1);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, activity.add_button.getVisibility());
        // Host and port come from root_site. 21 is the meditation of the seeded entry.
        assertEquals("http://127.0.0.1:18086/app/get_instructions.php?p1=21", shadowOf(page).getLastLoadedUrl());
        // Back closes only the instructions view, brings the list back and keeps the activity
        // open.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, activity.tvTab1.getVisibility());
        assertFalse(activity.isFinishing());

        row(activity.tvTab1, 0).findViewById(R.id.mInfo).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://goo.gl/5qut4M", help.getDataString());
    }

    @Test
    public void soonStartingPubsThatITakePartInAreNotified() {
        bobAndAnna();
        pub(2, 11, 10);
        pub(1, 21, 20);
        call("/app/public/takepartin.php", "p1=2&p2=2");
        pub(1, 12, 25); // Anna does not take part
        final MainActivity activity = signedIn(false);
        // The signed-in user takes part in two coming entries: her own at +10 and the one she
        // joined at +20. Both must be marked notified, which gives three pieces when split on the
        // marker, and two notification lines. The one at +25 stays unnotified.
        waitFor(() -> call("/app/public/getpubliclist_4.php", "p1=2&p2=1").split("\"isnotified\":1").length == 3
                && notices(activity).split("\n").length == 2);
        String notices = notices(activity);
        assertTrue(notices, notices.contains("Mindful breathing starts soon with 1 participants."));
        assertTrue(notices, notices.contains("Soon: Bob Ray meditates Loving kindness with you. Get ready!"));
    }

    @Test
    public void subscribedUserIsInvitedToFriendsPub() {
        bobAndAnna();
        pub(1, 11, 90);
        final MainActivity activity = signedIn(true);
        // With subscribed true, sign-in leads the server to record an invitation to the friend's
        // entry and a notification to be posted.
        waitFor(() -> call("/app/public/getpubliclist_4.php", "p1=2&p2=1").contains("\"isinvited\":1"));
        assertTrue(notices(activity).startsWith("Bob Ray invites you to Mindful breathing at "));
    }

    @Test
    public void friendsFromFacebookAreLinkedAndListed() {
        // Only the friend exists on the server beforehand. The signed-in user is registered and
        // linked from the SDK friend list, and the link is checked from the friend's side too.
        call("/app/user/get_user.php", "p1=1&p2=fb2&p3='Bob Ray'&p4=pic");
        final MainActivity activity = signedIn(false);
        waitFor(() -> activity.tvTab2.getAdapter() != null);
        assertEquals("Bob Ray", activity.tvTab2.getAdapter().getItem(0));
        assertTrue(call("/app/friends/get_friends.php", "p1=1").contains("\"nickname\":\"Anna Lee\""));
    }
}
