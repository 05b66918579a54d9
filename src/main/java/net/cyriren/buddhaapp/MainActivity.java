/*
 * Hosts three tabs and connects them to the user session, the joint-meditation and friends lists,
 * the meditation browser and a background player service. onCreate builds the tabs and the player
 * buttons, then starts registering the user. Only when the user reports an update are Together,
 * Friends and content created and the author level loaded, so everything that uses them must allow
 * for null until then. Player commands go out as service intents, and the player's state comes
 * back through a broadcast receiver that is registered only while the activity is resumed. Back
 * navigation first hides instructions, then climbs the meditation levels, and only then leaves.
 */
package net.cyriren.buddhaapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TimePicker;

/**
 * The main screen: joint meditations (tab 0), friends (tab 1), meditations and the player (tab 2).
 */
public class MainActivity extends Activity {

    String ROOT_SITE;
    Date date;
    User thisUser = new User();
    TogetherList Together;
    FriendList Friends;
    Content content;
    TabHost tabHost;
    ListView tvTab1, tvTab2, tvTab3;
    Button add_button;
    /**
     * Two things change this value: the buttons set it as soon as they send a command, and the
     * MEDIAPLAYER broadcast later overwrites it with what the service reports.
     */
    int mpState = 0; // 2 playing, 1 paused, 0 stopped
    boolean isTogetherMeditation = false;
    int tvTab1ClickedPosition = -1;

    BroadcastReceiver playerStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("STATUS");
            // Any status other than PLAY or PAUSE, for example STOP, maps to 0, stopped.
            mpState = status.equals("PLAY") ? 2 : status.equals("PAUSE") ? 1 : 0;
            Log.d("mylog12", "player status " + status);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ROOT_SITE = getString(R.string.root_site);
        date = new Date(this);

        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup must run before addTab here, because the TabHost is found by id and not hosted by
        // a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.tab1)).setContent(R.id.tab1));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.tab2)).setContent(R.id.tab2));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(getString(R.string.tab3)).setContent(R.id.tab3));
        tvTab1 = (ListView) findViewById(R.id.tvTab1);
        tvTab2 = (ListView) findViewById(R.id.tvTab2);
        tvTab3 = (ListView) findViewById(R.id.tvTab3);

        add_button = (Button) findViewById(R.id.add_button);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab index 2 is the meditations tab, where a long tap on a page leads to
                // ChooseTime.
                tabHost.setCurrentTab(2);
                Toast(getString(R.string.choose_meditation));
            }
        });
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { Player("PREV", 2); }
        });
        findViewById(R.id.btnPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: playing pauses and paused resumes. In state 0, stopped, it
                // sends nothing.
                if (mpState == 2) Player("PAUSE", 1);
                else if (mpState == 1) Player("RESUME", 2);
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { Player("NEXT", 2); }
        });
        findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { Player("STOP", 0); }
        });

        Intent intent = getIntent();
        thisUser.setUpdateListener(new OnUpdateListener() {
            @Override
            public void onUpdate() {
                // a new user is heard of twice: after initUser and after initxmpp
                if (Together != null) return;
                thisUser.login(MainActivity.this);
                Together = new TogetherList(MainActivity.this, 1);
                Friends = new FriendList(MainActivity.this);
                content = new Content(MainActivity.this);
                // The authors key is the top level, the same key onBackPressed treats as the point
                // where back leaves the app.
                content.Load("authors", 0, 0);
            }
        });
        // The listener is set before this call so that the first update reaches it. The sign-in
        // extras are passed on unchanged.
        thisUser.initUser(this, 1, intent.getStringExtra("FbID"), intent.getStringExtra("nickname"), intent.getStringExtra("imageUrl"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the STATUS request that follows asks the
        // service to report again and bring mpState up to date.
        registerReceiver(playerStatus, new IntentFilter("MEDIAPLAYER"));
        // Passing the current mpState leaves the local state unchanged until the broadcast answer
        // arrives.
        Player("STATUS", mpState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(playerStatus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both null checks are needed because Together and its sNotify exist only after the user
        // update.
        if (Together != null && Together.sNotify != null) Together.sNotify.cancel(true);
    }

    @Override
    public void onBackPressed() {
        // The order matters. Open instructions are closed first. On tab 2 below the authors level,
        // Load with -1 goes one level up. Only otherwise does the activity finish.
        if (Together != null && Together.isShowInstructions) Together.HideInstructions();
        else if (tabHost.getCurrentTab() == 2 && content != null && !content.key.equals("authors")) content.Load("", 0, -1);
        else super.onBackPressed();
    }

    /**
     * Sends action to MediaPlayerService and takes state as the player's state.
     */
    void Player(String action, int state) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.putExtra("ACTION", action);
        startService(intent);
        // The state is set to the expected value at once, before the service acts. The receiver
        // corrects it if the service reports something else.
        mpState = state;
    }

    /**
     * Asks for a time today, then makes a joint meditation of med_id at that time.
     */
    void ChooseTime(final int med_id) {
        // The dialog opens at 12:00 in 24-hour mode. Together must already exist, because the
        // callback uses it.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hour and minute are joined without padding, so 13 and 5 give 13:5 before
                // getTime; the same initdate then drives both the new joint meditation and the
                // reminder.
                String initdate = date.TodayAddTime(date.getTime(hourOfDay + ":" + minute) + ":00");
                Together.AddPublic(med_id, initdate);
                date.setReminderNotify(initdate);
                // Tab 0 shows the joint-meditation list that the new entry is added to.
                tabHost.setCurrentTab(0);
            }
        }, 12, 0, true).show();
    }

    /**
     * A notification; remind is true for the start-soon reminder, which also sounds and vibrates.
     */
    public void SendNotifyMessage(int id, String text, boolean remind) {
        // The id is also the PendingIntent request code, so notifications with different ids keep
        // separate intents. Tapping one reopens MainActivity, and auto-cancel removes it.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.play1)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class), 0));
        if (remind) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    public void Toast(String text) {
        android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show();
    }

    public void gotoExternal(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the instructions page of meditation med_id.
     */
    public void loadPage(int med_id) {
        WebView page = (WebView) findViewById(R.id.WebView1);
        page.setVisibility(View.VISIBLE);
        // med_id becomes the p1 query parameter under the root site, so 21 loads
        // get_instructions.php?p1=21.
        page.loadUrl(ROOT_SITE + "/app/get_instructions.php?p1=" + med_id);
    }
}
