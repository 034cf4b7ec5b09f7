/*
 * Wraps Google Play's In-app Billing service (API version 3) for one-time "inapp" products. The
 * bound binder is kept in service and reported to an optional connected callback, and each query
 * then goes straight to that service with the activity's package name. Results come back through
 * IAPCallback: the raw response Bundle on success, or on failure any exception, including the
 * NullPointerException raised while service is null. The service must therefore be connected
 * before any query is made.
 */
package ch.bellarel.inyan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class IAPServiceConnection implements ServiceConnection {

	public interface IAPServiceConnectedCallback {
		void onIAPServiceConnected();
	}

	public interface IAPCallback {
		void onSuccess(Bundle data);

		void onFailure(Exception e);
	}

	private static final String TAG = "IAPServiceConnection";

	private static final int API_VERSION = 3;

	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. Every query calls it
	 * directly, so a null here ends in onFailure, or in consumePurchase only in a log line.
	 */
	private IInAppBillingService service;

	private IAPServiceConnectedCallback serviceCallback;

	public void setServiceCallback(IAPServiceConnectedCallback serviceCallback) {
		this.serviceCallback = serviceCallback;
	}

	public IInAppBillingService getService() {
		return service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// service is set before the callback runs, so the callback may query at once.
		service = IInAppBillingService.Stub.asInterface(binder);
		if (serviceCallback != null) {
			serviceCallback.onIAPServiceConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public void getProductDetails(Activity activity, IAPCallback callback) {
		Bundle query = new Bundle();
		// The service reads the product ids to price from the ITEM_ID_LIST key, here the four coin
		// packs.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(
				iNyan.PRODUCT_ID_1000_COINS, iNyan.PRODUCT_ID_2000_COINS,
				iNyan.PRODUCT_ID_5000_COINS, iNyan.PRODUCT_ID_10000_COINS)));
		try {
			callback.onSuccess(service.getSkuDetails(API_VERSION,
					activity.getPackageName(), ITEM_TYPE_INAPP, query));
		} catch (Exception e) {
			callback.onFailure(e);
		}
	}

	// Each owned purchase is handed on, then consumed so that it can be bought again
	public void getPurchases(Activity activity, IAPCallback callback) {
		try {
			Bundle owned = service.getPurchases(API_VERSION,
					activity.getPackageName(), ITEM_TYPE_INAPP, null);
			// With nothing owned, the loop runs zero times and the callback is never called. An
			// exception part way through skips the remaining purchases, but those already handed
			// on stay consumed.
			for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				JSONObject purchase = new JSONObject(json);
				Bundle data = new Bundle();
				data.putString("productId", purchase.getString("productId"));
				data.putString("developerPayload", purchase.getString("developerPayload"));
				callback.onSuccess(data);
				consumePurchase(activity, purchase.getString("purchaseToken"));
			}
		} catch (Exception e) {
			callback.onFailure(e);
		}
	}

	// The payload tells this purchase apart, so that it is credited only once
	public void buyProduct(Activity activity, String productId, IAPCallback callback) {
		try {
			// Each call sends a new random UUID as payload. The whole answer, RESPONSE_CODE and
			// BUY_INTENT alike, goes to onSuccess unread, so the receiver must check the code
			// itself.
			callback.onSuccess(service.getBuyIntent(API_VERSION,
					activity.getPackageName(), productId, ITEM_TYPE_INAPP,
					UUID.randomUUID().toString()));
		} catch (Exception e) {
			callback.onFailure(e);
		}
	}

	public void consumePurchase(Activity activity, String purchaseToken) {
		try {
			service.consumePurchase(API_VERSION, activity.getPackageName(),
					purchaseToken);
		} catch (Exception e) {
			// A failed consume is only logged and not rethrown, so getPurchases goes on to the
			// next purchase.
			Log.e(TAG, "consuming " + purchaseToken + ": " + e);
		}
	}
}
