/*
 * Links the game's purchase and redeem calls to Android and sends each result back to the Unity
 * object UNITY_OBJECT as a purchaseSuccessful or purchaseCancel message with the item id. creator
 * picks the class for an edition, and purchaseProduct runs the one-time init through payInit
 * before buyItem. In this class buyItem cancels every purchase, because isEtype returns false.
 */
package com.lorbevik.Car2.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbevik.Car2.constants.ChukongContants;
import com.mobilitygames.utils.GameActivity;
import com.mobilitygames.utils.Log;
import com.unity3d.player.UnityPlayer;
import com.valnetec.CCRedeemListener;
import com.valnetec.redeem.CCRedeemInstance;

// The edition without a billing channel; editions with one extend it.
public class IAPWrapper {

	public enum EPayType { ETypeNO, ETypeCMCC, ETypeCUCC, ETypeCTCC }

	// the game object that receives the purchase results
	public static final String UNITY_OBJECT = "IAPInterface";

	/**
	 * Set once init has run, so payInit registers with the redeem service only on the first
	 * purchase.
	 */
	public boolean bIsInit = false;

	public static IAPWrapper creator(String edition) {
		// The literal is compared first, so a null edition falls through to the base class.
		if ("EDITON_CMGC".equals(edition)) {
			return new IAPCMWrapper();
		}
		return new IAPWrapper();
	}

	public void init() {
		CCRedeemInstance.getInstance().init(GameActivity.getInstance(), ChukongContants.APP_ID, ChukongContants.CHANNEL);
		bIsInit = true;
	}

	public void payInit() {
		if (!bIsInit) {
			init();
		}
	}

	public void purchaseProduct(String itemId) {
		payInit();
		buyItem(itemId);
	}

	public void buyItem(String itemId) {
		// With isEtype() true nothing happens here; otherwise the game is told the purchase was
		// cancelled, so it is not left waiting.
		if (!isEtype()) {
			Log.d("car2", "buyItem() no billing channel for item " + itemId);
			purchaseCancel(itemId);
		}
	}

	public void purchaseSuccessful(String itemId) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, "purchaseSuccessful", itemId);
	}

	public void purchaseCancel(String itemId) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, "purchaseCancel", itemId);
	}

	public void RedeeWithCode() {
		final Activity activity = GameActivity.getInstance();
		// Views must be built on the UI thread, so the dialog is posted there whatever thread
		// calls this.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(activity);
				new AlertDialog.Builder(activity)
						.setTitle("请输入兑换码")
						.setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Surrounding spaces are trimmed; the outcome reaches
								// redeemListener, not this call.
								CCRedeemInstance.getInstance().redeemWithCode(input.getText().toString().trim(), redeemListener);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}

	final CCRedeemListener redeemListener = new CCRedeemListener() {
		public void redeemSuccess(int num) {
			// The granted number is mapped to an item id by IAP.getRedeemCode and delivered as a
			// purchase.
			purchaseSuccessful(IAP.getRedeemCode(num));
		}

		public void redeemFailed(int code, String message) {
			// The service's own message is shown; the game is sent nothing on failure.
			Toast.makeText(GameActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
		}
	};

	// SMS billing keeps no purchases to restore
	public void restoreIAPData() {
		purchaseRestoreFailed();
	}

	public void purchaseRestoreSuccess() {
		Toast.makeText(GameActivity.getInstance(), "恢复购买成功！", Toast.LENGTH_SHORT).show();
	}

	public void purchaseRestoreFailed() {
		Toast.makeText(GameActivity.getInstance(), "恢复购买失败！", Toast.LENGTH_SHORT).show();
	}

	public boolean isSound() {
		return true;
	}

	public boolean useThirdMusicController() {
		return false;
	}

	public boolean handleBackButtonPress() {
		return false;
	}

	public boolean handleInfoButton() {
		return false;
	}

	public void exitGame() {
		GameActivity.getInstance().finish();
	}

	// this build has no more-games service
	public void getMoreGame() {
		Log.d("car2", "getMoreGame() no more games service");
	}

	public boolean isEtype() {
		return false;
	}
}
