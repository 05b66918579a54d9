/*
 * Holds one shared meditation session loaded from the server and sends the user's actions on it
 * back to the server. InitFromJSON fills the fields from a JSON object and may call Invite at
 * once, which marks the session invited on the server and raises a local notification. Invite,
 * TakePartIn, Dismiss and setNotified each start a WebExchange2 task on the thread pool. When that
 * task reports completion, each calls the listener set through setUpdateListener, so that listener
 * must be set to see the result. UpdateCount fetches the current participant count and nicknames,
 * then shows them in a dialog through ShowInfo.
 */
package net.cyriren.buddhaapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Public{
    /**
     * Nicknames from the last UpdateCount reply. The list stays null until UpdateCount runs, and
     * ShowInfo is only reached from there after the list is assigned.
     */
    ArrayList<String> Participants;
    /**
     * Flags read from the server as 0 or 1 ints; Invite also sets isInvited to 1 locally.
     */
    int isNotified = 0;
    int isInvited = 0;
    int global = 0;
    int count, pub_id, owner, med_id, istakepart;
    /**
     * Session phase: 0 before the start checks pass, 1 once isAfterNow(initdate, 0) holds, 2 once
     * isAfterNow(initdate, -60) holds. TogetherAdapter picks the row's action image from it, and
     * SendNotify advances it over time.
     */
    int pState = 0;
	String Meditation,owner_name,owner_pic,initdate,showdate,JSONdata;
    public Public(){

    }
    public void setUpdateListener(OnUpdateListener ul){listener = ul;}
    /**
     * Single listener shared by Invite, TakePartIn, Dismiss and setNotified; setting a new one
     * replaces the old one for every later completion.
     */
    OnUpdateListener listener;
    public void UpdateCount(final MainActivity parent) {

        // The session id goes in the query string, and the task gets an empty data string.
        String url = parent.ROOT_SITE +  "/app/public/getcount_2.php?p1=" + String.valueOf(pub_id);
        Log.d("mylog6","try to update count " + url);
        final WebExchange2 task = new WebExchange2(url,"");

        task.setUpdateListener(new OnUpdateListener() {
            @Override
            public void onUpdate() {
                JSONdata = task.loaded;
                // A new list is made before parsing, so a malformed reply leaves it empty or
                // partly filled instead of keeping the old names.
                Participants = new ArrayList<String>();
                try {
                    JSONObject mainObject = new JSONObject(JSONdata);
                    // If the reply cannot be parsed, count keeps its earlier value.
                    count = mainObject.getInt("count");
                    JSONArray parArr = mainObject.getJSONArray("participant");
                    for(int i = 0; i < parArr.length();i++){
                        JSONObject par = parArr.getJSONObject(i);
                        Participants.add(par.getString("nickname"));
                        Log.d("mylog8",par.getString("nickname"));
                    }
                    Log.d("mylog8","count of" + Meditation +" is "+String.valueOf(count));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs after the try block, so the dialog is shown even when parsing failed.
                ShowInfo(parent);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Copies the server's fields and returns this, so the call can be chained after construction.
     * A missing or mistyped key throws inside the try, which leaves that field and every later one
     * at its previous value.
     */
    public Public InitFromJSON(MainActivity parent, JSONObject pubJSON){
        Log.d("mylog6", "init public " + pubJSON.toString());
        try {
            pub_id = pubJSON.getInt("pub_id");
            owner = pubJSON.getInt("owner");
            med_id = pubJSON.getInt("med_id");
            count = pubJSON.getInt("count_participants");
            Meditation = pubJSON.getString("meditation");
            istakepart = pubJSON.getInt("istakepart");
            // initdate keeps the client form used for date comparisons and the ShowInfo text,
            // while showdate is the form shown in the list row.
            initdate = parent.date.ToClientDateTime(pubJSON.getString("initdate"));
            showdate = parent.date.ToClientDateTimeShow(pubJSON.getString("initdate"));
            owner_name = pubJSON.getString("owner_name");
            owner_pic = pubJSON.getString("owner_pic");
            isNotified = pubJSON.getInt("isnotified");
            isInvited = pubJSON.getInt("isinvited");
            global = pubJSON.getInt("global");
            Log.d("mylog8","isinvited = " +String.valueOf(isInvited));
            if (parent.date.isAfterNow(initdate,0)) pState = 1;
            // This check runs after the 0 offset check, so its value of 2 wins when both hold.
            if (parent.date.isAfterNow(initdate,-60)) pState = 2;

        }catch (Exception ee) {ee.printStackTrace();}
        Log.d("mylog7","add new Public notify - " +Meditation); // DEBUG
        // Only a subscribed non-owner whose session is not yet invited triggers Invite.
        if (isInvited == 0 && parent.thisUser.id != owner && parent.thisUser.subscribed) Invite(parent);
        return this;
    }
    public void Invite(MainActivity parent){
        // The flag is set before the request starts, so locally the session counts as invited even
        // if the server call fails.
        isInvited = 1;
        String url = parent.ROOT_SITE +  "/app/public/setinvited.php";

        String data = "p1=" + String.valueOf(pub_id) + "&p2=" + String.valueOf(parent.thisUser.id);
        final WebExchange2 task = new WebExchange2(url,data);

        task.setUpdateListener(new OnUpdateListener() {
            @Override
            public void onUpdate() {
                if (listener != null) listener.onUpdate();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The notification goes out right away, not from the completion callback.
        parent.SendNotifyMessage(pub_id,owner_name + " " + parent.getString(R.string.public12) +" "+ Meditation + " " + parent.getString(R.string.public13) + " " + initdate, false);
    }
    public void TakePartIn(MainActivity parent, int user){
        // The request is sent only when the user is not already a participant. istakepart is not
        // changed here, so it only updates when the session is read from JSON again.
        if (istakepart == 0){
            String url = parent.ROOT_SITE +  "/app/public/takepartin.php?p1=" + String.valueOf(user) + "&p2=" + String.valueOf(pub_id);
            Log.d("mylog7",url);
            final WebExchange2 task = new WebExchange2(url,"");

            task.setUpdateListener(new OnUpdateListener() {
                @Override
                public void onUpdate() {
                    if (listener != null) listener.onUpdate();
                }
            });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void Dismiss(MainActivity parent, int user){
        // Mirror of TakePartIn: only a current participant sends the leave request.
        if (istakepart == 1){
            String url = parent.ROOT_SITE +  "/app/public/dismiss_2.php?p1=" + String.valueOf(user) + "&p2=" + String.valueOf(pub_id);
            Log.d("mylog7",url);
            final WebExchange2 task = new WebExchange2(url,"");

            task.setUpdateListener(new OnUpdateListener() {
                @Override
                public void onUpdate() {
                    if (listener != null) listener.onUpdate();
                }
            });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void setNotified(MainActivity parent, int user){
        // Records on the server that this user was notified; the local isNotified field is left
        // unchanged.
        String url = parent.ROOT_SITE +  "/app/public/setnotified.php";
        String data = "p1=" + String.valueOf(pub_id) + "&p2=" + String.valueOf(user);
        final WebExchange2 task = new WebExchange2(url,data);

        task.setUpdateListener(new OnUpdateListener() {
            @Override
            public void onUpdate() {
                if (listener != null) listener.onUpdate();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void ShowInfo (MainActivity parent){
        String infoText = "";
        infoText += Meditation + "\n\n";
        infoText += parent.getString(R.string.public45) +" " + initdate + "\n\n";
        infoText += parent.getString(R.string.public46) + " " + count +"\n";
        // Picks one of two status lines depending on whether the user takes part.
        if (istakepart ==1) infoText += parent.getString(R.string.public47) + "\n";
                        else
                infoText += parent.getString(R.string.public48) + "\n";
        // Only the owner sees the participant nicknames.
        if (parent.thisUser.id == owner) {
            infoText += "\n" + parent.getString(R.string.public49);
            infoText += ParticipantsList(Participants);
        }
        infoText += "\n\n" + parent.getString(R.string.public50);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage(infoText).setPositiveButton("Ok", dialogClickListener).show();
    }
    /**
     * Adds a newline after each nickname, so [a, b] becomes a, newline, b, newline; an empty list
     * gives an empty string.
     */
    String ParticipantsList(ArrayList<String> nicknames){
        String Answer = "";
        for (int i = 0; i<nicknames.size();i++)
        {
            Answer += nicknames.get(i) + '\n';
        }
        return  Answer;
    }

}
