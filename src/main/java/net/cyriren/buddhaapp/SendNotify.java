/*
 * Runs a background loop that walks the activity's shared session list once a minute. On each pass
 * it sends a one-time reminder for joined sessions close to their start and advances each
 * session's pState. The loop stops when the task is cancelled or when parent.Together is null.
 * When any session changed during a pass, the list view is redrawn on the main thread.
 */
package net.cyriren.buddhaapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class SendNotify extends AsyncTask<Void, Void, Void> {

    OnUpdateListener listener;
    TogetherList tList;
    MainActivity parent;
    /**
     * Set during a pass when any session was notified or changed phase; it decides whether the
     * view is refreshed.
     */
    boolean changed = false;

    SendNotify(MainActivity parent)
    {
        this.parent = parent;

    }
    public void setUpdateListener(OnUpdateListener ul){listener = ul;}  //слушатель обновления
    @Override
    protected Void doInBackground(Void... voids) {
        // Each iteration is one pass. cancel(true) interrupts the sleep, and the next iteration
        // sees isCancelled and returns.
        while(true)
        {
            Log.d("mylog7","NOTIFY CHECK"); // DEBUG
            if (!isCancelled())
            {
                try {
                    if (parent.Together != null) { // если там что-то есть (короче если инициализирован)
                        changed = false; // не изменился еще тогареве то есть
                        for (int i = 0; i < parent.Together.Publics.size(); i++) {
                            // A reminder needs all four conditions: isAfterNow with offset 30, the
                            // user taking part, isNotified still 0 and pState still 0.
                            if (parent.date.isAfterNow(parent.Together.Publics.get(i).initdate, 30) && parent.Together.Publics.get(i).istakepart == 1 && parent.Together.Publics.get(i).isNotified == 0 && parent.Together.Publics.get(i).pState ==0) {
                                parent.Together.Publics.get(i).setNotified( parent, parent.thisUser.id);

                                // The owner gets a message that includes the participant count;
                                // everyone else gets one naming the owner.
                                if (parent.Together.Publics.get(i).owner != parent.thisUser.id) {
                                    parent.SendNotifyMessage(parent.Together.Publics.get(i).pub_id, parent.getString(R.string.public36) +" "+ parent.Together.Publics.get(i).owner_name + " " + parent.getString(R.string.public37) +" "+ parent.Together.Publics.get(i).Meditation + parent.getString(R.string.public38), true);
                                } else {
                                    parent.SendNotifyMessage(parent.Together.Publics.get(i).pub_id, parent.Together.Publics.get(i).Meditation + " " + parent.getString(R.string.public39) +" "+ parent.Together.Publics.get(i).count +" "+ parent.getString(R.string.public40), true);
                                }
                                changed = true;
                            }

                            // The phase checks run after the reminder, so a session can be
                            // notified and move to phase 1 in the same pass.
                            if (parent.date.isAfterNow(parent.Together.Publics.get(i).initdate, 0) && parent.Together.Publics.get(i).pState == 0) {
                                parent.Together.Publics.get(i).pState = 1;
                                changed = true;
                            }
                            // Any phase other than 2 jumps straight to 2 here, including 0 when
                            // both checks hold in one pass.
                            if (parent.date.isAfterNow(parent.Together.Publics.get(i).initdate, -60) && parent.Together.Publics.get(i).pState != 2) {
                                parent.Together.Publics.get(i).pState = 2;
                                changed = true;
                            }

                        }
                        if (changed) {
                            // List views may only be updated from the main thread, so the redraw
                            // is posted to its looper.
                            new Handler(parent.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    parent.Together.ViewUpdate(); // перерисовываем список
                                }
                            });
                        }
                        TimeUnit.MINUTES.sleep(1);
                    } else
                    {
                        return null;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop then goes on to the cancellation
                    // check.
                    e.printStackTrace();
                }
            } else
            {
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);


    }
}
