/*
 * Keeps the current level of an authors, pages, tracks hierarchy plus a parent id; Load or ReLoad
 * fetches that level's list through a ParseTask on the thread pool.
 */
package net.cyriren.buddhaapp;

import android.os.AsyncTask;

public class Content {
    MainActivity mContext;

    String key="authors";
    Integer pid=0;
    Integer lpid=0;
     Content(MainActivity parent) {
        mContext = parent;
    }
    OnUpdateListener listener;
    public void setUpdateListener(OnUpdateListener listener) { this.listener = listener;    }

    public void Load (String _key,int _pid, int _type) {
        //сначала определим куда пошли
        // -1 к автору
        // 1 к дочке
        // не тронули 0
        if (_key!="") key=_key;
        if (_type!=-1) {
            // Only _type 1 moves down a level; tracks is the bottom, and _type 0 keeps key as it
            // is.
            if (_type==1) switch (key) {
                case "authors": key="pages"; break;
                case "pages": key="tracks"; break;

            }
        } else  switch (key) {
            case "tracks": key="pages"; pid=lpid; break;
            case "pages": key="authors"; pid=lpid; break;

        }
        // Saves the old pid for the next step up; pid 3 followed by _pid 7 gives lpid 3 and pid 7.
        if (_pid!=0) { lpid=pid; pid=_pid; }

        // The authors level sends no p2 parent id.
        String url=mContext.ROOT_SITE+"/app/get_data.php?p1="+key;
        switch (key) {
            case "pages":
                url=url+"&p2="+pid;
                break;
            case "tracks":
                url=url+"&p2="+pid;
                break;
        }

        new ParseTask(mContext, url, key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void ReLoad() {
        Load("",0,0);
    }
}
