/*
 * Started service that streams a list of audio URLs one after another, driven by ACTION extras in
 * start intents: PLAY loads a list and starts its first track, while NEXT, PREV, PAUSE, RESUME,
 * STOP and STATUS act on the current player. Each track gets a fresh MediaPlayer prepared
 * asynchronously. Its completion listener either resumes an interrupted track from where it
 * stopped or moves on, stopping after the last one. A partial wake lock and a Wi-Fi lock are held
 * while playing and freed on completion or stop, and state is reported through a MEDIAPLAYER
 * broadcast.
 */
package net.cyriren.buddhaapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class MediaPlayerService extends Service   {

    private static final String ACTION_PLAY = "action.PLAY";
    private static final String ACTION_PAUSE = "action.PAUSE";
    private MediaPlayer mediaPlayer = null;
    /**
     * Set only by the PLAY command; NEXT, PREV and Play read it, so they need a PLAY first.
     */
    ArrayList<String> urls; //список путей к файлам
    /**
     * Last command received; Stop reads it to choose between stopping the service and broadcasting
     * status.
     */
    String ACTION="";
    WifiManager.WifiLock wifiLock;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    /**
     * Position indexes urls; CurrentDuration is the prepared track's length in milliseconds, used
     * to tell a real end from a dropped stream.
     */
    int Position,CurrentDuration;




    @Override
    public void onCreate() {
        Log.d("mylog14","OnCreate MediaService");
    }

    /**
     * Millisecond position where the last completed track stopped, or where Pause was called.
     */
    int currentPos = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ACTION=intent==null ? "" : intent.getStringExtra("ACTION"); // null when the system restarts it
        Log.d("mylog14","Start intent ACTION="+ACTION);
        switch (ACTION) {
            case "PLAY":
                urls=intent.getStringArrayListExtra("LIST");
                Position=0;
                Play(0);break;
            case "NEXT": Next(); break;
            case "PREV": Previous(); break;
            case "PAUSE": Pause();break;
            case "RESUME": Resume();break;
            case "STOP": Stop();break;
            case "STATUS":
                SendStatus();
                break;
        }
        Log.d("mylog10",String.valueOf(urls));
        // START_STICKY lets the system recreate the service after it is killed, passing a null
        // intent, which gives an empty ACTION.
        return START_STICKY;
    }




    /**
     * Creates the partial wake lock and Wi-Fi lock on first use and acquires each one that is not
     * already held, so repeated calls hold each at most once.
     */
    public void WakeLock() {
        if (wakeLock == null) {

            powerManager = (PowerManager) getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "MediaPlayerService");
            }

            if (wakeLock != null) {
                    if (!wakeLock.isHeld())
                        wakeLock.acquire();
            }



            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ContentValues");
                    wifiLock.setReferenceCounted(true);
                }
            }
            if (wifiLock != null) {
                if(!wifiLock.isHeld())
                    wifiLock.acquire();
            }
        }

        public void WakeRelease() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }





    /**
     * seekto is the start offset in milliseconds; 0 starts the track from the beginning.
     */
    public void Play(final int seekto) { //воспроизводим playlist

        Log.d("mylog15","INIT MediaPlayer with track number "+Position+" of total tracks "+urls.size());
        try {
            //Play Selected Music
            if(mediaPlayer != null){
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(urls.get(Position));
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Locks are taken before the asynchronous prepare so the CPU and Wi-Fi stay on while
            // streaming.
            WakeLock();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //если в конце услышали ошибку, начнем сначала и доиграем до пределов
                    //иначе доиграем следующий фаил
                    //если ошибка возникла на последнем, то конец
                    WakeRelease();
                    Log.d("mylog15","ONCOMPLETETrackEvent is present");
                    currentPos=mp.getCurrentPosition();
                    mp.release();

                    // An early completion counts as a dropped stream: with CurrentDuration 600000
                    // and currentPos 420000, 420000 is below 599700, so the track restarts at
                    // 420000.
                    if (currentPos<CurrentDuration-300) {
                        Log.d("mylog15","Track retry in ONCOMPLETE from "+String.valueOf(currentPos));
                        //повторим здесь с нужной позиции, так как большая ошибка случилась до конца вещания
                        Play(currentPos);
                    } else {
                        //переходим к следующему
                        //проверяем осталось ли что-то для воспроизведения
                        if (Position<urls.size()-1) {
                            Next();
                        } else { //конец листа, выходим
                            Stop();
                        }
                    }

                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { //когда трек подготовлен
                @Override
                public void onPrepared(MediaPlayer mp) {

                    Log.d("mylog10","start playing");
                    CurrentDuration=mp.getDuration();
                    Log.d("mylog15","Track is PREPARED with total "+CurrentDuration);
                    // With an offset, start waits for the seek to finish so playback begins at the
                    // right place.
                    if (seekto>0) {
                        mp.seekTo(seekto);
                        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    } else  mp.start();
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    Log.d("mylog15","Mediaplayer buffering is "+String.valueOf(percent)+" percent");
                }
            });

            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists; after an explicit STOP command the service stops itself,
     * otherwise, as at the end of the list, it broadcasts STOP status.
     */
    public void Stop() {
        Log.d("mylog15","STOP Media function");
        if(mediaPlayer != null){
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            }catch(Exception e){
                e.printStackTrace();
            }
            // set after the try: a player already released at the end of the list throws above
            mediaPlayer=null;
            WakeRelease();
            //отправить статус
            if (!ACTION.equals("STOP")) SendStatus(); else stopSelf();

        }
    }

    /**
     * Reports STOP when no player exists, else PLAY or PAUSE from isPlaying, as the STATUS extra
     * of a MEDIAPLAYER broadcast.
     */
    public void SendStatus() {
        String status="STOP"; //плеер не проинициализирован - считаем что он стоп
        if (mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) status="PLAY";
            else status="PAUSE";
        }
        Log.d("mylog12","Sending STATUS from service is "+status);
        Intent intent = new Intent();
        intent.setAction("MEDIAPLAYER");
        intent.putExtra("STATUS",status);
        sendBroadcast(intent);
    }
    public void Next() {
        // On the last track Position stays put, so Play(0) restarts that track.
        if (Position<urls.size()-1) Position++;
        Log.d("mylog15","after ONCOMPLETE try play NEXT with POSITION="+String.valueOf(Position));
        Play(0);
    }
    /**
     * On the first track, that track is restarted from the beginning.
     */
    public void Previous() {
        if (Position>0) Position--; //включаем предыдущую дорожку
        Play(0);
    }

    public void Pause() {
        currentPos = mediaPlayer.getCurrentPosition(); //остановили и запомнили
        mediaPlayer.pause();
    }

    /**
     * Continues from where Pause left the player.
     */
    public void Resume() {
        mediaPlayer.start();
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
