/*
 * Drives the meditation browser and the player service end to end using Robolectric's media player
 * shadow. Tracks get fixed lengths, every created player is recorded, and the service intents the
 * activity started are run by hand in order. This lets the tests step through play, pause, resume,
 * next, previous, stop, completion and recovery from a broken track, and check that mpState
 * follows.
 */
package net.cyriren.buddhaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTest {
    /**
     * These must match the URLs the server lists as tracks, because media info is registered per
     * data source.
     */
    static final String TRACK1 = "http://127.0.0.1:18086/app/audio/111.wav", TRACK2 = "http://127.0.0.1:18086/app/audio/112.wav";
    /**
     * Every player the service creates, in creation order. A new one appears at each track change.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    ServiceController<MediaPlayerService> service;

    static List<String> items(MainActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = activity.tvTab3.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    /** Waits for the meditations tab to list first, then taps position. */
    static void tap(final MainActivity activity, final String first, int position) {
        // Waits because each load replaces the list in the background.
        waitFor(() -> items(activity).size() > 0 && items(activity).get(0).equals(first));
        // A null view is fine, because the click listener uses only the position.
        activity.tvTab3.performItemClick(null, position, 0);
    }

    /**
     * The tracks of meditation 11 listed, each 3 s long, the second breaking off after 1 s; the
     * players throw on calls in a wrong state, as on a device.
     */
    MainActivity tracks() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.MediaInfo second = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // A completion at 1 s of a 3 s track stands for a track that breaks off early.
        second.scheduleEventAtOffset(1000, (player, shadow) -> shadow.invokeCompletionListener());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), second);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        MainActivity activity = signedIn(false);
        // Goes down from authors to pages to tracks by tapping the first row each time.
        tap(activity, "Ajahn Sumedho", 0);
        tap(activity, "Mindful breathing", 0);
        waitFor(() -> items(activity).size() > 0 && items(activity).get(0).equals(TRACK1));
        return activity;
    }

    /** Runs the service with the next intent that the activity started, as the host would. */
    void run(MainActivity activity, String action) {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(action, intent.getStringExtra("ACTION"));
        // The first intent creates the service. Later ones reuse the same instance, as repeated
        // starts reach one running service.
        service = service == null ? Robolectric.buildService(MediaPlayerService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
        // Idling lets broadcasts and posted player callbacks run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertPlays(String url, MediaPlayer player) {
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void browseDownAndBackUp() {
        MainActivity activity = signedIn(false);
        activity.tabHost.setCurrentTab(2);
        // Position 1 is the second author. Its one page lists three tracks, and each back goes up
        // one level until the authors level, where back finishes.
        tap(activity, "Ajahn Sumedho", 1);
        tap(activity, "Loving kindness", 0);
        waitFor(() -> items(activity).size() == 3 && items(activity).get(2).endsWith("/app/audio/213.wav"));
        activity.onBackPressed();
        waitFor(() -> items(activity).equals(List.of("Loving kindness")));
        activity.onBackPressed();
        waitFor(() -> items(activity).equals(List.of("Ajahn Sumedho", "Tara Brach")));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsDriveThePlayerAndStatusFollows() {
        MainActivity activity = tracks();
        shadowOf(activity).clearStartedServices();
        activity.tvTab3.performItemClick(null, 1, 0);
        Intent play = shadowOf(activity).peekNextStartedService();
        // Tapping row 1 queues only the tracks from row 1 on.
        assertEquals(List.of(TRACK2), play.getStringArrayListExtra("LIST"));
        activity.tvTab3.performItemClick(null, 0, 0);
        // Drops the row 1 intent that was only peeked, so run gets the PLAY sent for row 0.
        shadowOf(activity).getNextStartedService();
        run(activity, "PLAY");
        assertPlays(TRACK1, players.get(0));

        activity.findViewById(R.id.btnPause).performClick();
        run(activity, "PAUSE");
        assertFalse(players.get(0).isPlaying());
        // Forcing 2 shows that the STATUS broadcast after resume sets the state back to what the
        // service reports: 1, paused.
        activity.mpState = 2;
        activity.onPause();
        activity.onResume();
        run(activity, "STATUS");
        assertEquals(1, activity.mpState);
        activity.findViewById(R.id.btnPause).performClick();
        run(activity, "RESUME");
        assertTrue(players.get(0).isPlaying());

        activity.findViewById(R.id.btnNext).performClick();
        run(activity, "NEXT");
        // Each track change uses a new player: next plays on players 1 and previous on players 2.
        assertPlays(TRACK2, players.get(1));
        activity.findViewById(R.id.btnPrev).performClick();
        run(activity, "PREV");
        assertPlays(TRACK1, players.get(2));
        activity.findViewById(R.id.btnStop).performClick();
        run(activity, "STOP");
        assertEquals(0, activity.mpState);
        // Stop must end the service and release both locks.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(service.get().wakeLock.isHeld());
        assertFalse(service.get().wifiLock.isHeld());
        // restarted by the system after it was killed: no intent
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
    }

    @Test
    public void brokenTrackReplaysFromWhereItStoppedAndListEndStops() {
        MainActivity activity = tracks();
        shadowOf(activity).clearStartedServices();
        activity.tvTab3.performItemClick(null, 0, 0);
        run(activity, "PLAY");
        assertEquals(2, activity.mpState);
        // 3100 ms passes the end of the 3 s first track, so completion moves to track 2 on a new
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertPlays(TRACK2, players.get(1));

        // 1100 ms more reaches the break-off at 1 s, and a third player replays track 2 from at
        // least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertPlays(TRACK2, players.get(2));
        assertTrue(players.get(2).getCurrentPosition() >= 1000);

        // 2100 ms more ends the remaining 2 s. With no track after it, playback stops: no new
        // player and mpState 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(3, players.size());
        assertEquals(0, activity.mpState);
    }
}
