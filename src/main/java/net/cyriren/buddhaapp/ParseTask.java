/*
 * Fetches one level of the meditation catalogue in the background, then on the main thread turns
 * the JSON array under key into Meditation items and shows them in the meditations list. A tap on
 * a row that is not a track calls Content.Load to go down a level. A tap on a track hands that
 * track and the ones after it to the player service. A long tap on a page starts choosing a time
 * for a joint meditation. When the activity has flagged a joint meditation, a new track list
 * starts playing from its first track.
 */
package net.cyriren.buddhaapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one level of the meditations (authors, pages or tracks) from get_data.php and lists it in
 * the meditations tab: a tap goes down a level, a tap on a track plays the tracks from there.
 */
public class ParseTask extends AsyncTask<Void, Void, String> {

    public static final String LOG_TAG = "mylog3";
    MainActivity mContext;
    String url, key;
    ArrayList<Meditation> items = new ArrayList<Meditation>();

    /**
     * key names both the JSON array to read and the level: authors, pages or tracks.
     */
    ParseTask(MainActivity parent, String url, String key) {
        mContext = parent;
        this.url = url;
        this.key = key;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return WebExchange2.load(url, "");
        } catch (IOException e) {
            Log.d(LOG_TAG, "loading failed " + url + " " + e);
            // An empty answer makes the JSON parse in onPostExecute fail, so the list is shown
            // empty and nothing is thrown.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String json) {
        ArrayList<String> names = new ArrayList<String>();
        try {
            JSONArray cast = new JSONObject(json).getJSONArray(key);
            for (int i = 0; i < cast.length(); i++) {
                Meditation m = new Meditation().InitFromJSON(cast.getJSONObject(i));
                // Every item takes the pid that content holds when this list is shown.
                m.pid = mContext.content.pid;
                items.add(m);
                names.add(m.Name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter and both listeners are replaced on every load, so taps always use this
        // task's items and key.
        mContext.tvTab3.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, names));
        mContext.tvTab3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                if (key.equals("tracks")) Play(position);
                else mContext.content.Load("", items.get(position).id, 1);
            }
        });
        // a long tap on a meditation makes a joint meditation of it
        mContext.tvTab3.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Only pages can become joint meditations. Elsewhere false leaves the long tap
                // unconsumed.
                if (!key.equals("pages")) return false;
                mContext.ChooseTime(items.get(position).id);
                return true;
            }
        });
        if (key.equals("tracks") && mContext.isTogetherMeditation && items.size() > 0) {
            // The flag is cleared before playing, so only the first track list after a joint
            // meditation starts by itself.
            mContext.isTogetherMeditation = false;
            Play(0);
        }
    }

    /**
     * Plays the tracks from position to the end of the list.
     */
    void Play(int position) {
        ArrayList<String> urls = new ArrayList<String>();
        // The Name of a track carries its URL. With three tracks, position 1 queues items 1 and 2.
        for (int i = position; i < items.size(); i++) urls.add(items.get(i).Name);
        Intent intent = new Intent(mContext, MediaPlayerService.class);
        intent.putExtra("ACTION", "PLAY");
        intent.putStringArrayListExtra("LIST", urls);
        mContext.startService(intent);
        // Set to playing at once, as MainActivity.Player does, until a broadcast says otherwise.
        mContext.mpState = 2;
    }
}
