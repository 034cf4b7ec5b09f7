/*
 * Hosts the native game engine's activity and connects its static entry points to Android
 * services: social posting, email and screenshot sharing, a level melody player, a daily alarm,
 * and in-app coin purchases with cached prices. Static methods reach the live activity through
 * sharedInstance, which onCreate sets, and they do nothing while it is still null. A purchase runs
 * from binding the billing service, through the buy intent and onActivityResult, to
 * onPurchaseResult. That method records the developer payload, grants coins through
 * NativeInterface once per payload, and then consumes the purchase. Posting to a social network
 * runs from a confirmation dialog to login, then to posting, and a failed post may be retried.
 */
package ch.bellarel.inyan;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the connection callback lets onIAPServiceConnected run once the billing service
 * bound in onCreate is ready.
 */
public class iNyan extends Cocos2dxActivity implements IAPServiceConnection.IAPServiceConnectedCallback {

	static {
		// Loaded in the static initializer, so the native library is present before any activity
		// instance exists; a missing library surfaces later as the UnsatisfiedLinkError caught in
		// onProductPurchased.
		System.loadLibrary("cocos2dcpp");
	}

	/**
	 * Both constants name the same preferences file, so cached prices, recorded purchase payloads
	 * and the alarm sound share one store.
	 */
	public static final String IAP_PREFERENCES_FILE = "inyan_prefs";
	public static final String SHARED_PREFERENCES_FILE = "inyan_prefs";
	/**
	 * Joined with the integer product id, giving keys such as "localized_price_100123".
	 */
	public static final String LOCALIZED_PRICE_KEY = "localized_price_";
	/**
	 * Despite the name, the string set stored under this key holds developer payloads, not
	 * purchase tokens.
	 */
	public static final String PURCHASE_TOKEN_KEY = "purchase_tokens";

	// Facebook
	private static final int REQUEST_CODE_LIKE_SCREENSHOT = 1003;

	private static final String TAG = "iNyanActivity";

	/**
	 * Assigned only in onCreate and never cleared in this class.
	 */
	private static iNyan sharedInstance;

	private UiLifecycleHelper uiHelper;

	private static final int REQUEST_CODE_BUY_PRODUCT = 1001;

	private IAPServiceConnection iapServiceConnection;

	private static final int REQUEST_CODE_EMAIL_SHARE = 1002;

	/**
	 * True only when onPause paused the player, so onResume restarts only a melody that the
	 * lifecycle interrupted.
	 */
	private static boolean nyanHeroMelodyPaused = false;

	private static boolean isNyanHeroMute = false;

	/**
	 * Records a pause made by pauseNyanHeroMelody, so setNyanHeroMute also changes the volume of a
	 * paused player.
	 */
	private static boolean isNyanHeroPaused = false;

	/**
	 * The single static player. It is set to null on completion when it is still current, on stop,
	 * and whenever a player call throws.
	 */
	private static MediaPlayer mp;

	private static final String SOCIAL_NETWORK_TAG = "social_network_tag";

	private SocialNetworkManager mSocialNetworkManager;

	/**
	 * These counters hold retries of failed posts. They are shared across all posts and reset on
	 * success or when the retry limit is reached.
	 */
	private int badFacebookAttempts = 0;

	private int badTwitterAttempts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager fragment survives activity recreation, so an existing one is reused; a new
		// one is added under the tag that onActivityResult uses to find it.
		mSocialNetworkManager = (SocialNetworkManager) getFragmentManager()
				.findFragmentByTag(SOCIAL_NETWORK_TAG);
		if (mSocialNetworkManager == null) {
			mSocialNetworkManager = SocialNetworkManager.Builder.from(this)
					.twitter("YOUR_TWITTER_CONSUMER_KEY",
							"YOUR_TWITTER_CONSUMER_SECRET")
					.facebook().build();
			getFragmentManager().beginTransaction()
					.add(mSocialNetworkManager, SOCIAL_NETWORK_TAG).commit();
		}

		// The helper is created with no session callback and must receive each lifecycle call
		// below so that pending Facebook dialog calls are tracked.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		sharedInstance = this;

		iapServiceConnection = new IAPServiceConnection();
		iapServiceConnection.setServiceCallback(this);
		// Setting the package limits the bind intent to that one app; BIND_AUTO_CREATE starts the
		// service if needed, and the connection later calls onIAPServiceConnected.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, iapServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Unbinds only when the connection holds a service.
		if (iapServiceConnection.getService() != null) {
			unbindService(iapServiceConnection);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// The flag is cleared whether or not a resume happened, so a later onResume never restarts
		// a melody on stale state.
		if (mp != null && nyanHeroMelodyPaused) {
			resumeNyanHeroMelody();
		}
		nyanHeroMelodyPaused = false;
		NotifyManager.hideNyanWatchNotification(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
		if (mp != null) {
			// The flag is set whenever a player exists, even one that was not playing, so the next
			// onResume will call start on it.
			pauseNyanHeroMelody();
			nyanHeroMelodyPaused = true;
		}
		NotifyManager.hideNyanWatchNotification(this);
	}

	/**
	 * Any id other than 4 selects Twitter. If the network is already connected the post goes out
	 * at once; otherwise login runs first and posting resumes in the success callback. Errors from
	 * login, and any exception thrown here, are shown as a toast.
	 */
	public void doLoginAndShare(final int networkId,
			final String imagePathParam, final String textParam) {

		try {
			SocialNetwork socialNetwork;
			// 4 is the Facebook network id, 1 the Twitter one
			if (networkId == 4) {
				socialNetwork = mSocialNetworkManager
						.getFacebookSocialNetwork();
			} else {
				socialNetwork = mSocialNetworkManager
						.getTwitterSocialNetwork();
			}

			if (socialNetwork.isConnected()) {
				doShare(networkId, imagePathParam, textParam);
			} else {
				socialNetwork
						.requestLogin(new OnLoginCompleteListener() {

							@Override
							public void onLoginSuccess(int socialNetworkID) {
								// The login callback may arrive off the UI thread, so the post is
								// moved back onto it.
								iNyan.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										doShare(networkId, imagePathParam,
												textParam);
									}

								});
							}

							@Override
							public void onError(int socialNetworkID,
									String requestID, String errorMessage,
									Object data) {
								showToast(errorMessage);
							}
						});
			}
		} catch (Exception e) {
			showToast(e.getMessage());
		}
	}

	/**
	 * Picks the network the same way doLoginAndShare does. A null imagePath sends a text post, and
	 * any other path sends that file as a photo with the text as caption. Each request carries a
	 * PostCompleteListener that keeps the path and text, so a failure can retry the same content.
	 */
	private void doShare(int networkId, String imagePath, String text) {
		SocialNetwork socialNetwork;
		if (networkId == 4) {
			socialNetwork = mSocialNetworkManager
					.getFacebookSocialNetwork();
		} else {
			socialNetwork = mSocialNetworkManager
					.getTwitterSocialNetwork();
		}

		if (imagePath == null) {
			// Only text
			socialNetwork.requestPostMessage(text, new PostCompleteListener(
					imagePath, text));
		} else {
			// Text with image
			socialNetwork.requestPostPhoto(new File(imagePath), text,
					new PostCompleteListener(imagePath, text));
		}

	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	/**
	 * Static entry point that opens the share dialog on the UI thread, because dialogs must be
	 * built there; it does nothing before an activity exists.
	 */
	public static void facebookShare(final String imagePath, final String text) {
		if (sharedInstance != null) {
			sharedInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sharedInstance.showShareDialog(4,
							imagePath, text);
				}
			});
		}
	}

	public static void twitterShare(final String imagePath, final String text) {
		if (sharedInstance != null) {
			sharedInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sharedInstance.showShareDialog(1,
							imagePath, text);
				}
			});
		}
	}

	/**
	 * Does nothing if the path is null or the file does not exist. The file is made world-readable
	 * so the receiving app can open the file Uri, and REQUEST_CODE_LIKE_SCREENSHOT keeps the
	 * result away from the social network fragment.
	 */
	public static void likeScreenshot(final String imagePath) {
		if (sharedInstance != null) {
			sharedInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (imagePath != null) {
						File file = new File(imagePath);
						if (file.exists()) {
							sharedInstance.setPermissionForFile(imagePath);
							Intent share = new Intent(Intent.ACTION_SEND);
							share.putExtra(android.content.Intent.EXTRA_STREAM,
									Uri.fromFile(file));
							share.setType("image/jpg");
							try {
								sharedInstance
										.startActivityForResult(share,
												REQUEST_CODE_LIKE_SCREENSHOT);
							} catch (ActivityNotFoundException ex) {
								sharedInstance
										.showToast(sharedInstance
												.getString(R.string.unableToShareScreenshot));
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Can be called from any thread, including network and billing callbacks, because the toast is
	 * always shown on the UI thread.
	 */
	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(iNyan.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getFragmentManager().findFragmentByTag(
				SOCIAL_NETWORK_TAG);
		// Activity result received by the fragment will send it to
		// SocialNetworkMangager and eventually send it to the library
		// social network.
		if (fragment != null && requestCode != REQUEST_CODE_LIKE_SCREENSHOT) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}

		// Buy results are handled here before uiHelper sees them.
		switch (requestCode) {
		case REQUEST_CODE_BUY_PRODUCT:
			onPurchaseResult(data, resultCode);
			break;
		}
		// Every result, whatever its request code, is passed to uiHelper; exceptions from it are
		// only logged so that an unexpected result cannot crash the activity.
		try {
			uiHelper.onActivityResult(requestCode, resultCode, data,
					new FacebookDialog.Callback() {
						@Override
						public void onError(FacebookDialog.PendingCall pendingCall,
								Exception error, Bundle data) {
							error.printStackTrace();
							Log.e(TAG, "" + data);
							if (error.getCause() != null) {
								error.getCause().printStackTrace();
							}
							showToast(String.format("Error: %s",
									error.getLocalizedMessage()));
						}

						@Override
						public void onComplete(FacebookDialog.PendingCall pendingCall,
								Bundle data) {
							// The toast appears only when the native dialog finished with the
							// "post" gesture; a cancel or any other gesture shows nothing.
							if (FacebookDialog.getNativeDialogDidComplete(data)) {
								if ("post".equals(FacebookDialog
										.getNativeDialogCompletionGesture(data))) {
									showToast("Posted to facebook successfully");
								}
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text-only variant that sends no attachment.
	 */
	public static void emailShare(String text) {
		emailShare(null, text);
	}

	public static void emailShare(final String imagePath, final String text) {
		if (sharedInstance != null) {
			sharedInstance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					sharedInstance.doEmailShare(imagePath, text);
				}
			});
		}
	}

	public void doEmailShare(String text) {
		doEmailShare(null, text);
	}

	/**
	 * The message/rfc822 type narrows the chooser to email apps. The attachment is added only when
	 * a path is given, and its file is made readable first so that the mail app can open it.
	 */
	public void doEmailShare(String imagePath, String text) {
		if (imagePath != null) {
			setPermissionForFile(imagePath);
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, "iNyan");
		i.putExtra(Intent.EXTRA_TEXT, text);
		if (imagePath != null) {
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		}
		try {
			startActivityForResult(i, REQUEST_CODE_EMAIL_SHARE);
		} catch (ActivityNotFoundException ex) {
			showToast("There are no email clients installed.");
		}
	}

	/**
	 * A Facebook share without an image goes to the Open Graph dialog. Every other case shows the
	 * custom dialog, whose preview image is hidden when the path is null or the file cannot be
	 * decoded. For Facebook the text field is cleared, so the user writes their own message, while
	 * for Twitter it is pre-filled. The title falls back to the Facebook one for any id other than
	 * 1.
	 */
	public void showShareDialog(int socialNetworkId, final String imagePath,
			String message) {

		if (socialNetworkId == 4 && imagePath == null) {
			showOpenGraphShareDialog(imagePath, message);
		} else {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View v = layoutInflater.inflate(R.layout.dialog_share, null);

			ImageView imgView = v.findViewById(R.id.share_image);
			if (imagePath != null) {
				Bitmap bmp = BitmapFactory.decodeFile(imagePath);
				if (bmp != null) {
					imgView.setImageBitmap(bmp);
				} else {
					imgView.setVisibility(View.GONE);
				}
			} else {
				imgView.setVisibility(View.GONE);
			}

			EditText edt = v.findViewById(R.id.share_text);
			edt.setText(message);
			if (socialNetworkId == 4) {
				edt.setText("");
			}

			int titleResource = R.string.postToFacebook;
			if (socialNetworkId == 1) {
				titleResource = R.string.postToTwitter;
			}
			// The listener carries the network id and image path and reads the edited text only
			// when the button is clicked.
			new AlertDialog.Builder(this)
					.setView(v)
					.setTitle(titleResource)
					.setPositiveButton(R.string.post,
							new OnPostConfirmedClickListener(socialNetworkId,
									imagePath))
					.setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * The only caller shown passes a null imagePath, so the achievement branches are the ones
	 * taken from there. A null image path creates an "achievement" object, and any other path
	 * creates a "screenshot" object that gets the image attached. Every failure, including a
	 * missing native Facebook app, ends in a toast or a logged stack trace.
	 */
	private void showOpenGraphShareDialog(final String imagePath, String message) {
		try {
			if (FacebookDialog
					.canPresentOpenGraphActionDialog(
							this,
							FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {
				OpenGraphObject scoreObject = OpenGraphObject.Factory
						.createForPost("inyan-app:share");

				if (imagePath == null) {
					int i = message.indexOf("new achievement - ");
					if (i > 0) {
						scoreObject.setTitle(message.substring(i + 18));
					} else {
						scoreObject.setTitle(" ");
					}

					scoreObject.setDescription(message);
				} else {
					scoreObject.setTitle(message);
				}

				String objectType = "achievement";
				if (imagePath != null) {
					objectType = "screenshot";
				}

				if (imagePath != null) {
					setPermissionForFile(imagePath);
				}

				// create an Open Graph action
				OpenGraphAction inyanAction = GraphObject.Factory
						.create(OpenGraphAction.class);
				inyanAction.setProperty(objectType, scoreObject);

				List<Bitmap> images = new ArrayList<Bitmap>();
				Bitmap image = BitmapFactory.decodeFile(imagePath);
				if (image != null) {
					images.add(image);
				}

				// create the dialog
				FacebookDialog.OpenGraphActionDialogBuilder dialogBuilder = new FacebookDialog.OpenGraphActionDialogBuilder(
						this, inyanAction, "inyan-app:share",
						objectType);

				if (!dialogBuilder.canPresent()) {
					showToast(getString(R.string.unableToShareScreenshot));
				} else {
					if (images.size() > 0) {
						// An attached image marks the action as explicitly shared, and the second
						// argument asks for user-generated images.
						inyanAction.setExplicitlyShared(true);
						dialogBuilder.setImageAttachmentsForAction(images, true);
					}

					// This request code routes the dialog's result past the fragment forwarding in
					// onActivityResult and into uiHelper.
					FacebookDialog shareDialog = dialogBuilder.setRequestCode(
							REQUEST_CODE_LIKE_SCREENSHOT).build();
					// Tracking the pending call lets uiHelper match the returned result to the
					// callback in onActivityResult.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				}

			} else {
				showToast(getString(R.string.unableToShareScreenshot));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Levels 1 to 5 map to raw tracks, and every other number gives 0, which playNyanHeroMelody
	 * treats as nothing to play.
	 */
	private static int getNyanHeroResource(int number) {
		int resId = 0;
		switch (number) {
		case 1:
			resId = R.raw.level_1;
			break;
		case 2:
			resId = R.raw.level_2;
			break;
		case 3:
			resId = R.raw.level_3;
			break;
		case 4:
			resId = R.raw.level_4;
			break;
		case 5:
			resId = R.raw.level_5;
			break;
		default:
			resId = 0;
			break;
		}
		return resId;
	}

	/**
	 * MediaPlayer.create returns a prepared player, or null on failure. A null player makes the
	 * next call throw, and the catch leaves mp null. The completion listener releases the finished
	 * player and clears mp only if it is still that player, because a later call may already have
	 * replaced mp.
	 */
	public static void playNyanHeroMelody(int number) {
		int resId = getNyanHeroResource(number);
		if (resId != 0) {
			try {

				mp = MediaPlayer.create(sharedInstance, resId);

				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
						if (mp == player) {
							mp = null;
						}
					}
				});

				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer player, int what, int extra) {
						Log.e(TAG, "Error playing file. what: " + what
								+ " extra " + extra);
						return false;
					}
				});

				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						// The mute flag is read when the listener fires, so a mute set meanwhile
						// is honoured.
						float volume = isNyanHeroMute ? 0f : 1f;
						mp.setVolume(volume, volume);
					}
				});

				// create() has already prepared the player, so the listener may not run
				float volume = isNyanHeroMute ? 0f : 1f;
				mp.setVolume(volume, volume);
				mp.start();
				isNyanHeroPaused = false;
			} catch (Exception e) {
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
		}
	}

	/**
	 * Any exception from start releases the player and drops it, so later calls treat the melody
	 * as absent.
	 */
	public static void resumeNyanHeroMelody() {
		if (mp != null) {
			try {
				mp.start();
				isNyanHeroPaused = false;
			} catch (Exception e) {
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
		}
	}

	/**
	 * Pauses only a player that is playing; a player that has finished or was never started is
	 * left as it is.
	 */
	public static void pauseNyanHeroMelody() {
		if (mp != null) {
			try {
				if (mp.isPlaying()) {
					mp.pause();
					isNyanHeroPaused = true;
				}
			} catch (Exception e) {
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
		}
	}

	/**
	 * After stop the player is released and dropped, so a later resume or pause does nothing until
	 * a new melody is played.
	 */
	public static void stopNyanHeroMelody() {
		if (mp != null) {
			try {
				mp.stop();
				mp.release();
				mp = null;
				isNyanHeroPaused = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The flag is stored for future players. The volume changes now only when a player is playing
	 * or was paused through pauseNyanHeroMelody.
	 */
	public static void setNyanHeroMute(boolean isMute) {
		isNyanHeroMute = isMute;
		if (mp != null && (mp.isPlaying() || isNyanHeroPaused)) {
			float volume = isMute ? 0f : 1f;
			try {
				mp.setVolume(volume, volume);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final String ALARM_SOUND_KEY = "alarm_sound";

	public static final String DEFAULT_ALARM_SOUND = "BirdAlarm.mp3";

	/**
	 * Targets hours:minutes today. A time already past moves to tomorrow: asked at 22:00 for 7:30,
	 * today's 7:30 has passed, so the alarm is set for 7:30 the next morning.
	 */
	public static void setNyanWatchAlarm(int hours, int minutes,
			String soundName, boolean isRepeating) {
		if (sharedInstance != null) {

			Calendar dateCal = Calendar.getInstance();
			dateCal.set(Calendar.HOUR_OF_DAY, hours);
			dateCal.set(Calendar.MINUTE, minutes);
			dateCal.set(Calendar.SECOND, 0);
			dateCal.set(Calendar.MILLISECOND, 0);

			long time = dateCal.getTimeInMillis();
			// a time already passed today is scheduled for tomorrow
			if (time < System.currentTimeMillis()) {
				dateCal = Calendar.getInstance();
				dateCal.add(Calendar.DAY_OF_YEAR, 1);
				dateCal.set(Calendar.HOUR_OF_DAY, hours);
				dateCal.set(Calendar.MINUTE, minutes);
				dateCal.set(Calendar.SECOND, 0);
				dateCal.set(Calendar.MILLISECOND, 0);
				time = dateCal.getTimeInMillis();
			}

			if (time > System.currentTimeMillis()) {
				AlarmManager am = (AlarmManager) sharedInstance
						.getSystemService(Context.ALARM_SERVICE);

				Intent i = new Intent(sharedInstance,
						NyanWatchAlarmReceiver.class);
				// This PendingIntent is built the same way as the one in cancelNyanWatchAlarm, so
				// cancel replaces any earlier alarm; only one alarm exists at a time.
				PendingIntent pi = PendingIntent.getBroadcast(sharedInstance,
						0, i, 0);

				am.cancel(pi);

				if (isRepeating) {
					// A repeating alarm fires about once a day from the first time, and the
					// inexact variant lets the system batch it.
					am.setInexactRepeating(AlarmManager.RTC_WAKEUP, time,
							AlarmManager.INTERVAL_DAY, pi);
				} else {
					am.set(AlarmManager.RTC_WAKEUP, time, pi);
				}
			}

			// The sound name is saved on every call, even when no alarm was scheduled.
			SharedPreferences prefs = sharedInstance.getSharedPreferences(
					IAP_PREFERENCES_FILE, MODE_PRIVATE);
			prefs.edit().putString(ALARM_SOUND_KEY, soundName).commit();

		}
	}

	public static void cancelNyanWatchAlarm() {
		if (sharedInstance != null) {
			AlarmManager am = (AlarmManager) sharedInstance
					.getSystemService(Context.ALARM_SERVICE);

			// It matches the PendingIntent built in setNyanWatchAlarm, so the alarm it scheduled
			// is removed.
			Intent i = new Intent(sharedInstance, NyanWatchAlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(sharedInstance, 0, i,
					0);

			am.cancel(pi);
		}
	}

	public static void vibrate() {
		if (sharedInstance != null) {
			SystemUtils.vibrate(sharedInstance);
		}
	}

	public IAPServiceConnection getServiceConnection() {
		return iapServiceConnection;
	}

	/**
	 * When the service connects, the product details are fetched to refresh cached prices, and
	 * past purchases are fetched so that any not yet granted are granted.
	 */
	@Override
	public void onIAPServiceConnected() {
		iapServiceConnection.getProductDetails(this,
				new GetProductsCallback());
		iapServiceConnection.getPurchases(this, new GetPurchasesCallback());
	}

	public static final String PRODUCT_ID_1000_COINS = "ch.bellarel.inyan.1000coins1";
	public static final String PRODUCT_ID_2000_COINS = "ch.bellarel.inyan.2000coins";
	public static final String PRODUCT_ID_5000_COINS = "ch.bellarel.inyan.5000coins";
	public static final String PRODUCT_ID_10000_COINS = "ch.bellarel.inyan.10000coins";

	/**
	 * An unknown pid maps to null and the call is ignored, as it is when no activity exists.
	 */
	public static void purchaseProduct(int pid) {
		String productId = getProductIdentifierString(pid);
		if (productId != null) {
			if (sharedInstance != null) {
				sharedInstance.doPurchaseProduct(productId);
			}
		}
	}

	public void doPurchaseProduct(String productId) {
		Log.e(TAG, "purchasing " + productId);
		// The buy flow continues in PurchaseProductCallback and returns through onActivityResult
		// with REQUEST_CODE_BUY_PRODUCT.
		iapServiceConnection.buyProduct(this, productId,
				new PurchaseProductCallback());
	}

	/**
	 * This is the inverse of getProductIdentifierInteger, and it returns null for any integer it
	 * does not know.
	 */
	private static String getProductIdentifierString(int pid) {
		String id = null;
		switch (pid) {
		case 100123:
			id = PRODUCT_ID_1000_COINS;
			break;
		case 100124:
			id = PRODUCT_ID_2000_COINS;
			break;
		case 100125:
			id = PRODUCT_ID_5000_COINS;
			break;
		case 100126:
			id = PRODUCT_ID_10000_COINS;
			break;
		default:
			id = null;
			break;
		}
		return id;
	}

	/**
	 * Unknown or null strings give -1, and callers accept only positive ids.
	 */
	private static int getProductIdentifierInteger(String pid) {
		int id = -1;
		if (PRODUCT_ID_1000_COINS.equals(pid)) {
			id = 100123;
		} else if (PRODUCT_ID_2000_COINS.equals(pid)) {
			id = 100124;
		} else if (PRODUCT_ID_5000_COINS.equals(pid)) {
			id = 100125;
		} else if (PRODUCT_ID_10000_COINS.equals(pid)) {
			id = 100126;
		}
		return id;
	}

	/**
	 * Runs only when both the billing response and the activity result report success. The payload
	 * is recorded before the grant, so a payload that has already been seen grants nothing. The
	 * purchase is consumed whether or not it was a duplicate, so the same product can be bought
	 * again.
	 */
	private void onPurchaseResult(Intent data, int resultCode) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (responseCode == 0 && resultCode == RESULT_OK) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				String productId = jo.getString("productId");
				String purchaseToken = jo.getString("purchaseToken");
				String developerPayload = jo.getString("developerPayload");
				Toast.makeText(
						this,
						getString(R.string.youHavePurchased) + " " + productId,
						Toast.LENGTH_LONG).show();

				boolean alreadyConsumed = savePurchaseId(developerPayload);
				if (!alreadyConsumed) {
					onProductPurchased(productId);
				}

				iapServiceConnection.consumePurchase(this, purchaseToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches the localized price of each known product. An entry with an unknown id is skipped,
	 * and malformed JSON skips only that entry.
	 */
	private class GetProductsCallback implements IAPServiceConnection.IAPCallback {

		@Override
		public void onSuccess(Bundle data) {

			int response = data.getInt("RESPONSE_CODE", -1);

			if (response == 0) {
				ArrayList<String> responseList = data
						.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object;
					try {
						object = new JSONObject(thisResponse);

						String productId = object.getString("productId");
						int productIdInt = iNyan
								.getProductIdentifierInteger(productId);

						if (productIdInt > 0) {
							String price = object.getString("price");
							saveLocalizedPriceForProduct(productIdInt, price);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onFailure(Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Reads one product id and payload from the bundle and grants the product only the first time
	 * that payload is recorded.
	 */
	private class GetPurchasesCallback implements IAPServiceConnection.IAPCallback {

		@Override
		public void onSuccess(Bundle data) {
			if (data != null) {
				String productId = data.getString("productId");
				if (productId != null) {

					String developerPayload = data
							.getString("developerPayload");

					boolean alreadyConsumed = savePurchaseId(developerPayload);
					if (!alreadyConsumed) {
						onProductPurchased(productId);
					}
				}
			}
		}

		@Override
		public void onFailure(Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Strings that map to no known id are dropped. The grant runs on the UI thread, and a missing
	 * native library gives an error toast in place of a crash.
	 */
	private void onProductPurchased(String productId) {
		if (productId != null) {
			final int prodId = getProductIdentifierInteger(productId);
			if (prodId > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							NativeInterface.onProductPurchased(prodId);
						} catch (UnsatisfiedLinkError e) {
							e.printStackTrace();
							Toast.makeText(iNyan.this, getString(R.string.unknownError),
									Toast.LENGTH_LONG).show();
						}

					}
				});
			}
		}
	}

	/**
	 * Returns whether the payload was already present and records it in either case. For example,
	 * the first call with a payload returns false and grants the product, while a second call with
	 * the same payload returns true.
	 */
	private boolean savePurchaseId(String developerPayload) {
		SharedPreferences prefs = sharedInstance.getSharedPreferences(
				IAP_PREFERENCES_FILE, 0);
		Set<String> puchaseIds = prefs.getStringSet(PURCHASE_TOKEN_KEY, null);
		if (puchaseIds == null) {
			puchaseIds = new HashSet<String>();
		}

		boolean alreadyConsumed = puchaseIds.contains(developerPayload);

		puchaseIds.add(developerPayload);
		prefs.edit().putStringSet(PURCHASE_TOKEN_KEY, puchaseIds).commit();

		return alreadyConsumed;
	}

	public static String deviceId() {
		return SystemUtils.getDeviceId(sharedInstance);
	}

	private void saveLocalizedPriceForProduct(int productId,
			String localizedPrice) {
		String key = LOCALIZED_PRICE_KEY + productId;
		SharedPreferences prefs = sharedInstance.getSharedPreferences(
				IAP_PREFERENCES_FILE, MODE_PRIVATE);
		prefs.edit().putString(key, localizedPrice).commit();
	}

	/**
	 * Returns the cached price when one exists and the built-in default otherwise. For example,
	 * 100124 gives "1.49 CHF" before any fetch, and an unknown id gives "".
	 */
	public static String localizedPriceForProduct(int productId) {
		String defaultPrice = getDefaultPriceForProduct(productId);

		if (sharedInstance != null) {
			return sharedInstance.getLocalizedPriceForProduct(productId,
					defaultPrice);
		} else {
			return defaultPrice;
		}
	}

	public String getLocalizedPriceForProduct(int productId, String defaultPrice) {
		String key = LOCALIZED_PRICE_KEY + productId;
		SharedPreferences prefs = sharedInstance.getSharedPreferences(
				IAP_PREFERENCES_FILE, MODE_PRIVATE);
		return prefs.getString(key, defaultPrice);
	}

	public static final String DEFAULT_PRICE_1000_COINS = "0.99 CHF";
	public static final String DEFAULT_PRICE_2000_COINS = "1.49 CHF";
	public static final String DEFAULT_PRICE_5000_COINS = "3.49 CHF";
	public static final String DEFAULT_PRICE_10000_COINS = "6.99 CHF";

	public static String getDefaultPriceForProduct(int pid) {
		String price = "";
		switch (pid) {
		case 100123:
			price = DEFAULT_PRICE_1000_COINS;
			break;
		case 100124:
			price = DEFAULT_PRICE_2000_COINS;
			break;
		case 100125:
			price = DEFAULT_PRICE_5000_COINS;
			break;
		case 100126:
			price = DEFAULT_PRICE_10000_COINS;
			break;
		}
		return price;
	}

	/**
	 * Makes the file readable by all apps so that other apps can open it through a file Uri; a
	 * missing file is ignored.
	 */
	private void setPermissionForFile(final String imagePath) {
		File file = new File(imagePath);
		if (file.exists()) {
			file.setReadable(true, false);
		}
	}

	/**
	 * Window flags must be changed on the UI thread, so the work is posted there.
	 */
	public static void setScreenOn(final boolean isScreenOn) {
		if (sharedInstance != null) {
			sharedInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sharedInstance.doSetScreenOn(isScreenOn);
				}
			});
		}
	}

	public void doSetScreenOn(boolean isScreenOn) {
		try {
			if (isScreenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class OnPostConfirmedClickListener implements
			DialogInterface.OnClickListener {

		private int socialNetworkId;
		private String imagePath;

		public OnPostConfirmedClickListener(int socialNetworkId,
				String imagePath) {
			this.socialNetworkId = socialNetworkId;
			this.imagePath = imagePath;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The text is read from the dialog at click time, so the user's edits are what gets
			// posted.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Get fields
				EditText edt = ((AlertDialog) dialog)
						.findViewById(R.id.share_text);
				String postMessage = edt.getText().toString();

				doLoginAndShare(socialNetworkId, imagePath, postMessage);

			}
		}
	}

	private class PostCompleteListener implements OnPostingCompleteListener {

		private String imagePath;

		private String message;

		public PostCompleteListener(String imagePath, String message) {
			this.imagePath = imagePath;
			this.message = message;
		}

		@Override
		public void onError(int socialNetworkID, String requestID,
				String errorMessage, Object data) {

			// Facebook retries only when the error ends with that request-body message, while
			// Twitter retries on any error. The counter goes 0, 1, 2, and the third failure resets
			// it to 0 without posting again, so a post is tried at most three times.
			if (socialNetworkID == 4
					&& errorMessage != null
					&& errorMessage
							.toLowerCase(Locale.ENGLISH)
							.endsWith("could not construct request body")) {
				if (badFacebookAttempts < 2) {
					badFacebookAttempts++;
					doLoginAndShare(4, imagePath,
							message);
				} else {
					badFacebookAttempts = 0;
				}
			} else if (socialNetworkID == 1) {
				if (badTwitterAttempts < 2) {
					badTwitterAttempts++;
					doLoginAndShare(1, imagePath,
							message);
				} else {
					badTwitterAttempts = 0;
				}
			}
		}

		@Override
		public void onPostSuccessfully(int socialNetworkID) {

			// A success resets that network's counter, so the next post starts with its full
			// retries.
			if (socialNetworkID == 4) {
				badFacebookAttempts = 0;
				showToast("Posted to facebook successfully");
			} else if (socialNetworkID == 1) {
				badTwitterAttempts = 0;
				showToast("Posted to twitter successfully");
			}
		}

	}

	/**
	 * A zero response starts the returned buy intent for a result. The blank Intent and zero flags
	 * add nothing to it, and a response other than zero is dropped without a message.
	 */
	private class PurchaseProductCallback implements IAPServiceConnection.IAPCallback {

		@Override
		public void onSuccess(Bundle data) {
			int response = data.getInt("RESPONSE_CODE", -1);

			if (response == 0) {
				PendingIntent pendingIntent = data.getParcelable("BUY_INTENT");
				try {
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							REQUEST_CODE_BUY_PRODUCT, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onFailure(Exception e) {
			e.printStackTrace();
			Toast.makeText(iNyan.this, e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

}
