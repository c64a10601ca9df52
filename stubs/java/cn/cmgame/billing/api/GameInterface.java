// Stand-in for China Mobile's game billing SDK (a billing service, not rebuilt): no payment is ever
// taken; every billing answers unpaid unless a test's own call sets it to answer paid.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.util.Log;

public class GameInterface {
	public static final int BILLING_PAID = 1;
	public static final int BILLING_UNPAID = 0;

	private static int billingResult = BILLING_UNPAID;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	/** For tests only: the result every later billing answers. */
	public static void setBillingResultForTest(int resultCode) {
		billingResult = resultCode;
	}

	public static void initializeApp(Activity activity) {
		Log.i("GameInterface", "initializeApp");
	}

	public static void doBilling(Activity activity, boolean useSms, boolean repeated, String payCode,
			String cpParam, IPayCallback callback) {
		Log.i("GameInterface", "doBilling " + payCode);
		callback.onResult(billingResult, payCode, null);
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	public static void exit(Activity activity) {
		activity.finish();
	}
}
