/*
 * Robolectric tests of sharing: Twitter and Facebook posts through the game's share dialog, the
 * "like" image send, and e-mail. Before each test a fresh game is launched and a 4x4 PNG is
 * written to the app cache as the screenshot. SocialNetwork logs each post under the tag
 * "SocialNetwork", and posts() reads those messages back. Each test checks the post by its log
 * line and the outcome by the latest toast.
 */
package ch.bellarel.inyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private iNyan game;
	private String screenshot;

	@Before
	public void launch() throws IOException {
		game = StartTest.launch(StartTest.playStore()).get();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real, readable file is written so photo posts succeed; adding ".gone" to its path
			// gives a file that does not exist.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		screenshot = file.getPath();
	}

	private static List<String> posts() {
		return ShadowLog.getLogsForTag("SocialNetwork").stream().map(log -> log.msg)
				.collect(Collectors.toList());
	}

	// Edits the dialog's text, taps Post, and returns the title the dialog had
	private static String post(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = dialog.findViewById(R.id.share_text);
		// A null text keeps the text the dialog was filled with.
		if (text != null) {
			edit.setText(text);
		}
		// Post is the positive button. Idling the looper lets the posting and its toast finish
		// before the title is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void twitterSharePostsThePhotoWithTheEditedText() {
		iNyan.twitterShare(screenshot, "I got 100 coins");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("I got 100 coins", ((EditText) dialog.findViewById(R.id.share_text)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.share_image).getVisibility());
		assertEquals("Post to Twitter", post("I got 200 coins"));
		// Network 1 is Twitter, and the edited text is posted, not the text the share started
		// with.
		assertEquals(List.of("network 1 posts " + screenshot + ": I got 200 coins"), posts());
		assertEquals("Posted to twitter successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterShareWithoutImagePostsTheMessage() {
		iNyan.twitterShare(null, "Nyan!");
		post(null);
		// Without an image, a plain message is posted, so the log line has no path.
		assertEquals(List.of("network 1 posts: Nyan!"), posts());
	}

	@Test
	public void failedPostIsRetriedTwice() {
		iNyan.twitterShare(screenshot + ".gone", "Nyan!");
		post(null);
		// The photo cannot be read, so every attempt fails. Three log lines mean the first try
		// plus two retries, and no success toast appears.
		assertEquals(3, posts().size());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookScreenshotStartsWithEmptyText() {
		iNyan.facebookShare(screenshot, "I got 100 coins");
		assertEquals("Post to Facebook", post(null));
		// Facebook is network 4. The screenshot is posted with empty text even though a message
		// was passed.
		assertEquals(List.of("network 4 posts " + screenshot + ": "), posts());
		assertEquals("Posted to facebook successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookAchievementNeedsTheFacebookApp() {
		iNyan.facebookShare(null, "I have a new achievement - Nyan Master");
		ShadowLooper.idleMainLooper();
		// With no image, the achievement share gets the "Unable to share" toast.
		assertEquals("Unable to share right now.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeScreenshotSendsTheImage() {
		iNyan.likeScreenshot(screenshot + ".gone");
		// For a file that does not exist, no activity is started.
		assertNull(shadowOf(game).getNextStartedActivity());
		iNyan.likeScreenshot(screenshot);
		Intent sent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpg", sent.getType());
		assertEquals(Uri.fromFile(new File(screenshot)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// checkActivities(true) makes startActivity throw when no activity handles the intent, and
		// the game must answer that with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		iNyan.likeScreenshot(screenshot);
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to share right now.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailShareAttachesTheScreenshot() {
		iNyan.emailShare(screenshot, "Nyan!");
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals("message/rfc822", mail.getType());
		assertEquals("iNyan", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Nyan!", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(screenshot)), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The one-argument emailShare sends no attachment; with no mail app, the game must show
		// its toast.
		iNyan.emailShare("Nyan!");
		ShadowLooper.idleMainLooper();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
