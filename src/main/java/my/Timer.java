/*
 * Schedules notifications with AlarmManager and shows them when the alarm broadcast reaches this
 * receiver. start packs the id, title and text into the broadcast intent. onReceive builds the
 * notification from those extras, and tapping the notification opens BootView.
 */
package my;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.R;
import air.free.freecell.spider.solitaire.view.BootView;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 定时通知：到时间后显示通知，点击打开app
public class Timer extends BroadcastReceiver {
    // 同一id的定时会替换之前的
    public static void start(int id, boolean repeat, long startTime, int intervalSeconds, String title, String text) {
        Intent intent = new Intent(App.ins, Timer.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        // The request code is the id, and FLAG_UPDATE_CURRENT refreshes the extras, so a second
        // start with the same id replaces the pending alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(App.ins, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) App.ins.getSystemService(Context.ALARM_SERVICE);
        // The long literal keeps large second counts from overflowing int. The first trigger is
        // one interval after startTime; for example, 259200 seconds from now triggers at now plus
        // 259,200,000 ms.
        long interval = intervalSeconds * 1000L;
        if (repeat) {
            // RTC alarms use wall-clock time and do not wake a sleeping device.
            am.setRepeating(AlarmManager.RTC, startTime + interval, interval, pi);
        } else {
            am.set(AlarmManager.RTC, startTime + interval, pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, BootView.class), 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the timer id, so a later firing of the same timer replaces the
        // notification still shown.
        nm.notify(intent.getIntExtra("id", 0), notification);
    }
}
