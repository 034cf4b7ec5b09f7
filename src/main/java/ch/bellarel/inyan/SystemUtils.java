/*
 * Two device helpers: a fixed 300 ms vibration through the system Vibrator, and the ANDROID_ID
 * secure setting returned as the device id.
 */
package ch.bellarel.inyan;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

public class SystemUtils {

	private static final long VIBRATION_MILLIS = 300;

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATION_MILLIS);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
