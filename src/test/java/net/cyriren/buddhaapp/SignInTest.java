package net.cyriren.buddhaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookSdk;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {

    @Test
    public void loginButtonSignsInAndOpensMain() {
        activity_facebook_login login = Robolectric.setupActivity(activity_facebook_login.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.maver).getVisibility());
        Button button = (Button) login.findViewById(R.id.login_button);
        assertEquals("Log in", button.getText().toString());
        button.performClick();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Anna Lee", main.getStringExtra("nickname"));
        assertEquals("fb1", main.getStringExtra("FbID"));
        assertEquals("http://127.0.0.1:18086/pic/fb1.png", main.getStringExtra("imageUrl"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void avatarOpensMainOnlyWithProfileAndBackGoesHome() {
        FacebookSdk.setAccount("fb7", "Ananda", "Ananda", "pic", Map.of());
        ActivityController<activity_facebook_login> screen = Robolectric.buildActivity(activity_facebook_login.class).setup();
        activity_facebook_login login = screen.get();
        login.findViewById(R.id.maver).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        // back on the screen after a stop, the profile arrives: main opens once
        screen.pause().stop().restart().resume();
        FacebookSdk.signIn();
        assertEquals("Ananda", shadowOf(login).getNextStartedActivity().getStringExtra("nickname"));
        login.findViewById(R.id.maver).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        FacebookSdk.setAccount(null, null, null, null, Map.of());
        login.findViewById(R.id.login_button).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        login.onBackPressed();
        assertEquals(Intent.CATEGORY_HOME, shadowOf(login).getNextStartedActivity().getCategories().iterator().next());
    }
}
