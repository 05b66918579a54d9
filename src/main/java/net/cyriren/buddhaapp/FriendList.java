/*
 * Keeps the current user's friend list and shows it on the friends tab. Construction starts a
 * chain: the user's Facebook Graph friends are fetched, the raw response is posted to
 * add_friends.php, and on its answer Load fetches get_friends.php, rebuilds Friends from the JSON,
 * refreshes the list view and then calls the update listener. Load can also be called on its own
 * to refresh.
 */
package net.cyriren.buddhaapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendList {

    int Owner;
    ArrayList<String> FbFriends;
    ArrayList<User> Friends= new ArrayList<User>();
    String JSONdata;
    MainActivity parent;
    /**
     * Set to 1 in the constructor and sent as p1 to add_friends.php.
     */
    int app_id;
    public void setUpdateListener(OnUpdateListener listener) { this.listener = listener;    }
    OnUpdateListener listener;

    /**
     * parent.thisUser must already be set, since its id is read here and its fbid in ImportFromFb.
     */
    FriendList(MainActivity _parent) {
        parent=_parent;
        Owner=parent.thisUser.id;
        app_id=1;
        //заполним друзей
        ImportFromFb();
    }
    public void Load() {

        //загрузим друзей
        Friends.clear();
        // Friends was cleared just above, so it stays empty until this answer is parsed.
        String path = parent.ROOT_SITE+"/app/friends/get_friends.php?p1="+String.valueOf(Owner);
        Log.d("mylog8","getting friends "+path);

                final WebExchange2 task = new WebExchange2(path,"");
                task.setUpdateListener(new OnUpdateListener() {
                    @Override
                    public void onUpdate() {
                        // Expects an object whose friends array holds one user object per entry.
                        JSONdata=task.loaded;
                        try {

                            JSONObject dataJsonObj = new JSONObject(JSONdata);
                            JSONArray  jsMassive = dataJsonObj.getJSONArray("friends");
                            for (int i=0;i<jsMassive.length();i++) {
                                    Friends.add((new User()).InitFromJSON(jsMassive.getJSONObject(i)));
                                Log.d("mylog10","nickname= "+jsMassive.getJSONObject(i).toString());
                            }

                        }   catch  (Exception e)    {   e.printStackTrace();                    }
                        // Runs even when parsing fails, so entries read before the failure are
                        // still shown and an empty result shows the no-friends message.
                        FriendViewUpdate();
                        if (listener!=null) listener.onUpdate();
                        Log.d("mylog8","send friends after loading update to UI");

                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    public void ImportFromFb() {
        Log.d("mylog2","Importing from FB "+parent.thisUser.fbid);
        // Requests the friends edge of the user's Facebook id with the current access token.
        GraphRequest  mRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/"+parent.thisUser.fbid+"/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        String path = parent.ROOT_SITE+"/app/friends/add_friends.php";
                        // The whole Graph response text is URL-encoded into the json field,
                        // together with the app id and owner id.
                        String params = "p1="+String.valueOf(app_id)+"&p2="+String.valueOf(Owner)+"&json="+Uri.encode(response.toString());
                        Log.d("mylog2","add friends "+path+" params "+params);
                        final WebExchange2 task = new WebExchange2(path,params);
                        task.setUpdateListener(new OnUpdateListener() {
                            @Override
                            public void onUpdate() {
                                Log.d("mylog2","POSTED and get answer "+task.loaded);
                                // Reloading only after the server answers means the list reflects
                                // the friends just posted.
                                Load();
                            }
                        });
                        // Runs on AsyncTask's default serial executor, while Load uses the thread
                        // pool.
                        task.execute();


                    }
                });

        mRequest.executeAsync();
    }


    public void ImportFromPhone() {
        Log.d("mylog2","Importing from PHONE");
    }


/**
 * Users with a null nickname are skipped, so list positions match Friends indices only when every
 * nickname is set.
 */
public ArrayList<String> getFriendsNames() {
    //из друзей получим только имена в соответствующем порядке для массива текст вью
    ArrayList<String> names=new ArrayList<String>();
    for (int i=0;i<Friends.size();i++) {
        User user=Friends.get(i);
        if(user.nickname!=null) names.add(user.nickname);
    }
    return names;
}

/**
 * Replaces the adapter of the friends list each time, or clears it and shows the empty message
 * when there are no friends.
 */
void FriendViewUpdate()  {
    //наполняем список с закладки, на которой друзья
    if (Friends.size()>0) {
        HideEmpty();
        ArrayAdapter<String> names = new ArrayAdapter<String>(parent,
                android.R.layout.simple_list_item_1, getFriendsNames());
        parent.tvTab2.setAdapter(names);
    } else {
        parent.tvTab2.setAdapter(null);
        ShowEmpty();
    }
}

    public void ShowEmpty() {
        //show message that u dont have friends yet
        TabHost tabHost = (TabHost) parent.findViewById(R.id.tabhost);
        // The message is shown only while the friends tab, index 1, is open.
        if (tabHost.getCurrentTab()==1)  {
            TextView emptymess=(TextView)parent.findViewById(R.id.empty_friends_mess);
            emptymess.setVisibility(View.VISIBLE);
        }
    }

    public void HideEmpty() {
        //hide message that u dont have friends yet
        TextView emptymess=(TextView)parent.findViewById(R.id.empty_friends_mess);
        emptymess.setVisibility(View.INVISIBLE);
    }

}
