/*
 * Converts times between the device zone and UTC strings of the form yyyy-MM-dd HH:mm:ss, formats
 * today's date, and schedules a reminder alarm delivered to Alarm. On malformed input the parsers
 * print a stack trace and return an empty string, or null from ToDate. setReminderNotify and
 * isAfterNow both read their input through ToDate, so they take device-local time strings.
 */
package net.cyriren.buddhaapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Date {
        MainActivity mActivity;
        /**
         * Today's date, captured once at construction; month is Calendar's zero-based value, so
         * January is 0.
         */
        int date, year, month;


    public Date(MainActivity mainActivity) {
            this.mActivity=mainActivity;
            final Calendar c = Calendar.getInstance();
            this.date = c.get(Calendar.DAY_OF_MONTH);
            this.month = c.get(Calendar.MONTH);
            this.year = c.get(Calendar.YEAR);
        }

    public String TodayToString() {
        // Adds one because month is zero-based, so month 0 is printed as 01.
        return String.format("%04d-%02d-%02d",year,month+1,date);
    }
    public String Date(int _date,int _month,int _year) {
        // _month is written as given, with no zero-based adjustment.
        return String.format("%04d-%02d-%02d",_year,_month,_date);
    }
    public String TodayAddTime(String time) {
        return TodayToString()+" "+time;
    }
    /**
     * Reads the input as UTC and prints it in the device zone: 12:00:00 becomes 15:00:00 on a
     * device at UTC+3.
     */
    public String ToClientDateTime(String IncomeDB) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));


        String output="";
        java.util.Date convertedDate = null;
        try {
            convertedDate = server.parse(IncomeDB);
            server.setTimeZone(TimeZone.getDefault());
            output=  server.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  output;
    }
    /**
     * Same UTC reading, but the output comes from the client pattern, which formats in the
     * device's default zone with the time first.
     */
    public String ToClientDateTimeShow(String IncomeDB) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat client = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));


        String output="";
        java.util.Date convertedDate = null;
        try {
            convertedDate = server.parse(IncomeDB);
            server.setTimeZone(TimeZone.getDefault());
            output=  client.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  output;
    }
    /**
     * Reverse of ToClientDateTime: 15:00:00 local on a device at UTC+3 becomes 12:00:00.
     */
    public String ToServerDateTime(String IncomeClient) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(TimeZone.getDefault());

        String output="";
        java.util.Date convertedDate = null;
        try {
            convertedDate = server.parse(IncomeClient);
            server.setTimeZone(TimeZone.getTimeZone("UTC"));
            output=  server.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  output;
    }
        /**
         * Parses as device-local time, so the result is the instant that this local clock reading
         * denotes.
         */
        public java.util.Date ToDate(String IncomeDB) {
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            server.setTimeZone(TimeZone.getDefault());

            java.util.Date convertedDate = null;
            try {
                convertedDate = server.parse(IncomeDB);
                server.setTimeZone(TimeZone.getTimeZone("UTC"));
            }   catch (ParseException e) {
                e.printStackTrace();
            }
            return  convertedDate;
        }

    public void setReminderNotify (String fulldate) {
 Calendar calendar = Calendar.getInstance();
                    AlarmManager alarmMgr = null;
        Intent intent=new Intent(mActivity,Alarm.class);
        // Request code 0 and an identical intent give the same PendingIntent on every call, so a
        // new reminder replaces the previous pending one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mActivity, 0, intent, 0);

        alarmMgr = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
        calendar.setTime(ToDate(fulldate));
        Log.d("mylog7","installed alarm to "+fulldate);
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }


    /**
     * True when fulldate falls before now plus minute_add minutes; with minute_add 10, a time 5
     * minutes ahead returns true.
     */
    public boolean isAfterNow(String fulldate,int minute_add) {
        java.util.Date datenow=new java.util.Date(Calendar.getInstance().getTimeInMillis()+minute_add*60*1000L);
        return ToDate(fulldate).before(datenow);
    }

/**
 * Reads a leading HH:mm value and writes it back in two-digit form, so 7:05 becomes 07:05;
 * unparsable input gives an empty string.
 */
public String getTime (String dateline) {
    SimpleDateFormat server = new SimpleDateFormat("HH:mm");

    String output="";
    java.util.Date convertedDate = null;
    try {
        convertedDate = server.parse(dateline);
        output=  server.format(convertedDate);
    } catch (ParseException e) {
        e.printStackTrace();
    }
    return output;
}
}
