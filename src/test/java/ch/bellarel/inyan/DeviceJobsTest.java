/*
 * Robolectric tests of the game's device-side calls: the daily alarm with its notification and
 * sound, the level melody and mute, vibration, device id and keep-screen-on. Each test launches a
 * fresh iNyan through StartTest. It then drives the static iNyan methods and checks the shadows of
 * the system services. The media players are read from the private static fields alarmPlayer and
 * mp by reflection, so renaming those fields breaks these tests.
 */
package ch.bellarel.inyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	private ActivityController<iNyan> controller;
	private iNyan game;

	@Before
	public void launch() {
		// StartTest.launch binds BillingServiceStandIn, sets the clock to now and gives every
		// media source a 1000 ms length before setup().
		controller = StartTest.launch(StartTest.playStore());
		game = controller.get();
	}

	/**
	 * Gives null when the field is null, for example after a release, so tests can assert that no
	 * player is left.
	 */
	private static ShadowMediaPlayer player(Class<?> owner, String field) {
		MediaPlayer player = ReflectionHelpers.getStaticField(owner, field);
		return player == null ? null : shadowOf(player);
	}

	// The time the given hours from now, to the minute
	private static Calendar hoursFromNow(int hours) {
		Calendar time = Calendar.getInstance();
		// The hour is added on the whole date, so it may roll into another day; only hour and
		// minute are passed on. Seconds and milliseconds are zeroed because the alarm is set from
		// hour and minute alone. Example: at 14:37:22, hoursFromNow(1) gives 15:37:00.000.
		time.add(Calendar.HOUR_OF_DAY, hours);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	@Test
	public void nyanWatchAlarmRingsAtTheSetTime() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		Calendar later = hoursFromNow(1);
		iNyan.setNyanWatchAlarm(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE),
				"BirdAlarm.mp3", false);
		// A time still ahead today must trigger today, at exactly that minute.
		assertEquals(later.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

		// An hour ago, with repeat on, has passed today, so the alarm is expected at the same time
		// tomorrow, repeating every day. Example: at 00:30 this gives yesterday's 23:30; adding a
		// day gives today's 23:30, which is also what the game schedules for 23:30.
		Calendar passed = hoursFromNow(-1);
		iNyan.setNyanWatchAlarm(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE),
				"BirdAlarm.mp3", true);
		// The second call leaves one alarm, not two.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		passed.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(passed.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals("BirdAlarm.mp3", game.getSharedPreferences(iNyan.SHARED_PREFERENCES_FILE, 0)
				.getString(iNyan.ALARM_SOUND_KEY, null));

		// fireAlarm sends the broadcast, and idling the main looper runs the receiver, which shows
		// the notification and starts the sound.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Nyan Watch", shadowOf(notifications).getAllNotifications().get(0).extras
				.getString(Notification.EXTRA_TITLE));
		assertEquals(ShadowMediaPlayer.State.STARTED, player(NotifyManager.class, "alarmPlayer").getState());

		// Returning to the game through pause and resume is expected to cancel the notification
		// and release the alarm player.
		controller.pause().resume();
		assertEquals(0, shadowOf(notifications).size());
		assertNull(player(NotifyManager.class, "alarmPlayer"));

		iNyan.cancelNyanWatchAlarm();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void nyanHeroMelodyPausesWithTheGame() {
		iNyan.playNyanHeroMelody(3);
		ShadowMediaPlayer melody = player(iNyan.class, "mp");
		// Level 3 must play the raw resource level_3 through its android.resource URI.
		assertEquals(DataSource.toDataSource(game,
				Uri.parse("android.resource://ch.bellarel.inyan/" + R.raw.level_3)), melody.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, melody.getState());
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, melody.getState());
		controller.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, melody.getState());
		iNyan.setNyanHeroMute(true);
		// Mute sets the running player's volume to 0 rather than stopping it.
		assertEquals(0f, melody.getLeftVolume(), 0f);
		iNyan.stopNyanHeroMelody();
		// Stopping must leave the player released (state END).
		assertEquals(ShadowMediaPlayer.State.END, melody.getState());
	}

	// A released player throws, as on a device
	private static void emulateDevice(ShadowMediaPlayer melody) {
		melody.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
	}

	@Test
	public void nyanHeroMelodyFollowsMuteAfterItEnds() {
		iNyan.setNyanHeroMute(false);
		iNyan.playNyanHeroMelody(1);
		ShadowMediaPlayer melody = player(iNyan.class, "mp");
		emulateDevice(melody);
		// Robolectric's players start at volume 0, a device's at 1
		assertEquals(1f, melody.getLeftVolume(), 0f);
		// Two seconds pass the 1000 ms length StartTest gives every source, so melody 1 has
		// completed when mute is set. Under EMULATE, any call that the player's state does not
		// allow throws and fails the test.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		iNyan.setNyanHeroMute(true);

		iNyan.playNyanHeroMelody(2);
		emulateDevice(player(iNyan.class, "mp"));
		iNyan.stopNyanHeroMelody();
		iNyan.setNyanHeroMute(false);
		controller.pause().resume();
		// After a stop, mp is null, and resuming the game must not start a new melody.
		assertNull(player(iNyan.class, "mp"));
	}

	@Test
	public void vibrateReachesTheVibrator() {
		iNyan.vibrate();
		assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void deviceIdIsTheAndroidId() {
		// The id is written into the settings first, so deviceId must read ANDROID_ID when it is
		// called.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("a1b2c3d4", iNyan.deviceId());
	}

	@Test
	public void setScreenOnKeepsTheScreenOn() {
		iNyan.setScreenOn(true);
		assertTrue(shadowOf(game.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		iNyan.setScreenOn(false);
		assertFalse(shadowOf(game.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}
}
