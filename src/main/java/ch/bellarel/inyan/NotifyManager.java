/*
 * Shows and clears the alarm notification, and loops a sound from the app's assets while the
 * notification is up. Both calls share the single static alarmPlayer. Showing first releases any
 * player left from an earlier alarm. Hiding cancels the notification by its fixed id and releases
 * the player. So at most one alarm sound from this class plays at a time.
 */
package ch.bellarel.inyan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public class NotifyManager {

	private static final String TAG = "NotifyManager";

	private static final int NYAN_WATCH_NOTIFICATION_ID = 1;

	private static MediaPlayer alarmPlayer;

	// Shows the Nyan Watch notification and plays the alarm sound from the assets
	public static void showNyanWatchNotification(Context context, String soundName) {
		// Tapping the notification opens the iNyan activity, and setAutoCancel removes the
		// notification on that tap.
		PendingIntent openGame = PendingIntent.getActivity(context, 0,
				new Intent(context, iNyan.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.nyanWatchTitle))
				.setContentText(context.getString(R.string.nyanWatchText))
				.setContentIntent(openGame).setAutoCancel(true).build();
		getNotificationManager(context).notify(NYAN_WATCH_NOTIFICATION_ID,
				notification);

		stopAlarmSound();
		try {
			AssetFileDescriptor sound = context.getAssets().openFd(soundName);
			alarmPlayer = new MediaPlayer();
			alarmPlayer.setDataSource(sound.getFileDescriptor(),
					sound.getStartOffset(), sound.getLength());
			// The caller owns the descriptor, and MediaPlayer no longer needs it once
			// setDataSource has returned.
			sound.close();
			alarmPlayer.setLooping(true);
			alarmPlayer.prepare();
			alarmPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "Error playing " + soundName + ": " + e);
			// On any failure the half-built player is released, so the notification stays up
			// without sound.
			stopAlarmSound();
		}
	}

	public static void hideNyanWatchNotification(Context context) {
		getNotificationManager(context).cancel(NYAN_WATCH_NOTIFICATION_ID);
		stopAlarmSound();
	}

	/**
	 * The field is nulled after release, so later calls find no player to reuse; DeviceJobsTest
	 * reads it by reflection and expects null.
	 */
	private static void stopAlarmSound() {
		if (alarmPlayer != null) {
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
