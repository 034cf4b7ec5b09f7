/*
 * Launch helpers shared by all the test classes, plus a launch smoke test. playStore builds a
 * BillingServiceStandIn with a price per product id, by default for all four coin packs. launch
 * makes that object the service the Play Store billing bind intent reaches. It then sets the clock
 * and media lengths and runs iNyan through Robolectric's setup(), which creates, starts and
 * resumes the activity.
 */
package ch.bellarel.inyan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.android.vending.billing.BillingServiceStandIn;
import com.androidsocialnetworks.lib.SocialNetworkManager;

import java.util.Calendar;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start: Android's part, hosted by Robolectric, then iNyan launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static BillingServiceStandIn playStore(Map<String, String> prices) {
		return new BillingServiceStandIn(RuntimeEnvironment.getApplication(), prices);
	}

	static BillingServiceStandIn playStore() {
		return playStore(Map.of(iNyan.PRODUCT_ID_1000_COINS, "1.00 EUR",
				iNyan.PRODUCT_ID_2000_COINS, "2.00 EUR", iNyan.PRODUCT_ID_5000_COINS, "4.50 EUR",
				iNyan.PRODUCT_ID_10000_COINS, "8.00 EUR"));
	}

	static ActivityController<iNyan> launch(BillingServiceStandIn billing) {
		// Action and package must match the intent the game binds with; otherwise the bind reaches
		// no service and getService stays null.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// Sets Robolectric's clock to the Calendar's current time, which the alarm tests compute
		// their times from.
		SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
		// Every media source reports a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return Robolectric.buildActivity(iNyan.class).setup();
	}

	@Test
	public void launchShowsTheGameAndConnectsBilling() {
		iNyan game = launch(playStore()).get();
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(game.getFragmentManager().findFragmentByTag("social_network_tag") instanceof SocialNetworkManager);
		// A non-null service shows that binding reached onServiceConnected during setup().
		assertNotNull(game.getServiceConnection().getService());
	}
}
