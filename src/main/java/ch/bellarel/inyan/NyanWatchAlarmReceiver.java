/*
 * Runs when the alarm broadcast arrives. It reads the chosen sound file name from the game's
 * private preferences, or the default if none is saved, and shows the notification with that
 * sound.
 */
package ch.bellarel.inyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NyanWatchAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String soundName = context.getSharedPreferences(
				iNyan.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).getString(
				iNyan.ALARM_SOUND_KEY, iNyan.DEFAULT_ALARM_SOUND);
		NotifyManager.showNyanWatchNotification(context, soundName);
	}
}
