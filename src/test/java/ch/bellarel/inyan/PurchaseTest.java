/*
 * Robolectric tests of buying coins end to end against BillingServiceStandIn. They cover store
 * prices with a fallback, a paid buy credited once and consumed, a cancelled buy, and an owned
 * purchase restored at launch. GameSide replaces NativeInterface's native method, so each credit
 * lands in a list instead of reaching the C++ library. clearCredits empties that static list
 * before each test, because the list outlives any single test.
 */
package ch.bellarel.inyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.GameSide.class)
public class PurchaseTest {

	/** The game's C++ side of NativeInterface: records the products it is told to credit. */
	@Implements(NativeInterface.class)
	public static class GameSide {
		static final List<Integer> credited = new ArrayList<Integer>();

		@Implementation
		protected static void onProductPurchased(int productId) {
			credited.add(productId);
		}
	}

	@Before
	public void clearCredits() {
		GameSide.credited.clear();
	}

	/**
	 * Reads the owned product ids straight from BillingServiceStandIn, so an empty list means
	 * every purchase was consumed.
	 */
	private static List<String> owned(BillingServiceStandIn billing) {
		return billing.getPurchases(3, "ch.bellarel.inyan", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void pricesComeFromTheStoreElseTheDefault() {
		StartTest.launch(StartTest.playStore(Map.of(iNyan.PRODUCT_ID_2000_COINS, "2.00 EUR")));
		// 100124 is the 2000-coin pack, priced by the store. 100123, the 1000-coin pack, has no
		// store price here, so the game's default "0.99 CHF" must appear.
		assertEquals("2.00 EUR", iNyan.localizedPriceForProduct(100124));
		assertEquals("0.99 CHF", iNyan.localizedPriceForProduct(100123));
	}

	@Test
	public void buyingCreditsThePurchaseOnceAndConsumesIt() {
		BillingServiceStandIn billing = StartTest.playStore();
		iNyan game = StartTest.launch(billing).get();
		iNyan.purchaseProduct(100123);
		// The buy intent is sent, and pay() completes the pending buy whose token the started
		// activity's intent carries. It returns the result Intent that the game then receives.
		ShadowActivity.IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
		buy.send();
		Intent paid = billing.pay(shadowOf(game).getNextStartedActivity());

		shadowOf(game).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, paid);
		ShadowLooper.idleMainLooper();
		assertEquals("You have purchased " + iNyan.PRODUCT_ID_1000_COINS, ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(100123), GameSide.credited);
		assertTrue(owned(billing).isEmpty());

		// Delivering the same result again must not credit a second time.
		shadowOf(game).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, paid);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(100123), GameSide.credited);
	}

	@Test
	public void cancelledBuyCreditsNothing() {
		iNyan game = StartTest.launch(StartTest.playStore()).get();
		iNyan.purchaseProduct(100124);
		// A cancel arrives as RESULT_CANCELED with RESPONSE_CODE 1.
		shadowOf(game).callOnActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		ShadowLooper.idleMainLooper();
		assertTrue(GameSide.credited.isEmpty());
	}

	@Test
	public void ownedPurchaseIsRestoredAtLaunchAndConsumed() {
		BillingServiceStandIn billing = StartTest.playStore();
		// The 5000-coin pack (id 100125) is bought and paid before launch, so it is already owned
		// when the game connects. Launch must credit it and consume it.
		PendingIntent buy = billing.getBuyIntent(3, "ch.bellarel.inyan", iNyan.PRODUCT_ID_5000_COINS,
				"inapp", "payload-1").getParcelable("BUY_INTENT");
		billing.pay(shadowOf(buy).getSavedIntent());

		StartTest.launch(billing);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(100125), GameSide.credited);
		assertTrue(owned(billing).isEmpty());
	}
}
