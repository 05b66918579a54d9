/*
 * Base for the app's Robolectric tests. Each test gets a fresh local server loaded from a
 * catalogue file and a preset SDK account with one friend, and both are torn down afterwards.
 * Helpers seed server data by calling its endpoints directly, start MainActivity with the sign-in
 * extras, and run the main looper until background answers have arrived.
 */
package net.cyriren.buddhaapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;

import server.AppServer;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The server replacement on the port of the root_site setting, the stand-in's account Anna Lee
 * (fb1) with her friend Bob Ray (fb2), and MainActivity started as the sign-in screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    AppServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(Path.of("stubs/server/catalogue.txt"));
        server.start(AppServer.PORT);
        FacebookSdk.setAccount("fb1", "Anna", "Lee", "http://127.0.0.1:18086/pic/fb1.png", Map.of("fb2", "Bob Ray"));
    }

    @After
    public void stopServer() {
        // The activity is taken down only when a test started one. This unregisters its receiver
        // and cancels its sNotify before the server goes away.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** Bob Ray (user 1) and Anna (user 2), friends since an earlier sign-in. */
    void bobAndAnna() {
        // The order of the two get_user calls decides which user gets id 1 and which gets id 2.
        call("/app/user/get_user.php", "p1=1&p2=fb2&p3='Bob Ray'&p4=http://127.0.0.1:18086/pic/fb2.png");
        call("/app/user/get_user.php", "p1=1&p2=fb1&p3='Anna Lee'&p4=http://127.0.0.1:18086/pic/fb1.png");
        call("/app/friends/add_friends.php", "p1=1&p2=2&json={\"data\":[{\"id\":\"fb2\"}]}");
    }

    /** A joint meditation of owner on med, starting minutes from now; its UTC start. */
    String pub(int owner, int med, int minutes) {
        // A negative minutes value gives a meditation that has already started: -120 began two
        // hours ago. The start goes in quotes in the request.
        String start = utc(minutes);
        call("/app/public/addpublic_4.php", "p1=" + owner + "&p2=" + med + "&p3='" + start + "'");
        return start;
    }

    String call(String path, String parameters) {
        return server.call(path, parameters, "http://127.0.0.1:" + AppServer.PORT);
    }

    /** Anna signed in: MainActivity with her extras, once her lists have loaded. */
    MainActivity signedIn(boolean subscribed) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("net.cyriren.buddhaapp", "net.cyriren.buddhaapp.MainActivity")
                .putExtra("nickname", "Anna Lee").putExtra("imageUrl", "http://127.0.0.1:18086/pic/fb1.png").putExtra("FbID", "fb1");
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        final MainActivity activity = controller.get();
        // subscribed must be set before setup, because setup runs onCreate, which starts the user
        // flow.
        activity.thisUser.subscribed = subscribed;
        controller.setup();
        // Waits for everything the tests rely on: the joint-meditation list, its sNotify, and the
        // first meditation level in tab 3.
        waitFor(() -> activity.Together != null && activity.Together.sNotify != null && activity.tvTab3.getAdapter() != null);
        return activity;
    }

    static String utc(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long factor keeps the product in long arithmetic. For example, 90 adds 5,400,000 ms
        // to now.
        return format.format(new java.util.Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** Runs the main looper until done holds, as answers arrive from background threads. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, idling the main looper so that posted onPostExecute callbacks run.
        // Fails the test after 10 s.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
