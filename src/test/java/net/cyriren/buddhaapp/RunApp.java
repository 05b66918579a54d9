package net.cyriren.buddhaapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example, not a test: the app in its host as Android starts it, against the server
 * replacement that its own command started. The stand-in's account comes from
 * -Daccount=id,First,Last,pictureUrl[,friendId:Friend Name...]. It signs in, lets MainActivity
 * load, prints what each tab shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String[] account = System.getProperty("account", "fb1,Anna,Lee,http://127.0.0.1:18086/pic/fb1.png").split(",");
        Map<String, String> friends = new LinkedHashMap<>();
        for (int i = 4; i < account.length; i++) friends.put(account[i].split(":")[0], account[i].split(":")[1]);
        FacebookSdk.setAccount(account[0], account[1], account[2], account[3], friends);

        activity_facebook_login login = Robolectric.setupActivity(activity_facebook_login.class);
        login.findViewById(R.id.login_button).performClick();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        AppTest.waitFor(() -> main.Together != null && main.Together.sNotify != null && main.tvTab3.getAdapter() != null);
        long settle = System.currentTimeMillis() + 1000;
        AppTest.waitFor(() -> System.currentTimeMillis() > settle);

        System.out.println("Signed in as " + main.thisUser.nickname + " (user " + main.thisUser.id + ")");
        System.out.println("Tab 0, together:");
        for (Public p : main.Together.Publics) {
            System.out.println("  " + p.Meditation + " by " + p.owner_name + ", " + p.showdate + ", state " + p.pState + ", " + p.count + " taking part");
        }
        show(main.findViewById(R.id.empty_mess));
        System.out.println("Tab 1, friends:");
        print(main.tvTab2.getAdapter());
        show(main.findViewById(R.id.empty_friends_mess));
        System.out.println("Tab 2, meditations:");
        print(main.tvTab3.getAdapter());

        // the host shows every tab's content at once; Android shows the current tab's only
        main.findViewById(R.id.tab2).setVisibility(View.GONE);
        main.findViewById(R.id.tab3).setVisibility(View.GONE);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screenshot.png");
    }

    static void print(ListAdapter items) {
        for (int i = 0; items != null && i < items.getCount(); i++) System.out.println("  " + items.getItem(i));
    }

    static void show(View message) {
        if (message.getVisibility() == View.VISIBLE) System.out.println("  " + ((TextView) message).getText());
    }
}
