/*
 * Receives the broadcast scheduled by Date.setReminderNotify and, on each delivery, wakes the
 * screen with a timed full wake lock and plays a short vibration pattern once.
 */
package net.cyriren.buddhaapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        // Held long enough for the vibration below (under 2 s), then freed by the timeout.
        wakeLock.acquire(10 * 1000L);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Alternating off and on durations in milliseconds, beginning with a zero delay.
        long[] mVibratePattern = { 0, 100, 10, 500 ,10, 100, 0, 500 ,10, 100, 10, 500};
        // A repeat index of -1 plays the pattern once.
        int mVibrateRepeat = -1;
        vibrator.vibrate(mVibratePattern, mVibrateRepeat);
        Log.d("mylog7","received alarmintent");
    }
}
