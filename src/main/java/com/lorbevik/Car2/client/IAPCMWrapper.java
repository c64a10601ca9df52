/*
 * Routes purchases through the GameInterface billing SDK. buyItem records the requested item key,
 * looks up its YD charge ID in IAP and starts billing. The shared payCallback later reports
 * success or cancellation for that stored key to the IAPWrapper base class. init must run first to
 * initialize the SDK and set bIsInit, and the back button hands control to the SDK's exit flow.
 */
package com.lorbevik.Car2.client;

import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.mobilitygames.utils.GameActivity;
import com.mobilitygames.utils.Log;

import java.text.Format;
import java.text.SimpleDateFormat;

public class IAPCMWrapper extends IAPWrapper {
	
	//（1）在您使用本SDK接口之前，须填写以下信息
	public String appId= "YOUR_APP_ID";//游戏在移动MM申请的计费点应用id
	public String appKey= "YOUR_APP_KEY";//游戏在移动MM申请的计费点对应的密钥
	public String cpCode= "YOUR_CP_CODE";//游戏自己的cp代码
	public String cpId = "YOUR_CP_ID";  //cp Id
	public String companyName = "Example Co."; //公司名称
	public String telephone = "4000000000";//客服电话
	public String gameName = "血色天使"; //游戏名称	
	
	/**
	 * Written by buyItem and read by payCallback, so if a second purchase starts before the first
	 * result arrives, the result is reported for the newer item.
	 */
	private String itemId = null;
	Format format  = new SimpleDateFormat("yyyyMMddHHmmss");
	@Override
	public void buyItem(String itemId) {
		super.buyItem(itemId);
		this.itemId = itemId;
		String payCode = IAP.getYDChargeID(itemId);
		Log.d("car2", "buyItem() itemId : "+itemId+" , payCode : "+payCode);
		GameInterface.doBilling(GameActivity.getInstance(), 
				true,
				false,
				payCode, 
				null,  
				payCallback);
	}

	@Override
	public boolean handleBackButtonPress() {
		exitGame();
		// Returning true marks the back press as handled, so the SDK exit flow replaces default
		// back behaviour.
		return true;
	}
	
	@Override
	public void init() {
		super.init();
		Log.d("car2", "");
		GameInterface.initializeApp(GameActivity.getInstance());
		bIsInit = true;
	}
	
	@Override
	public boolean isSound() {
		return GameInterface.isMusicEnabled();
	}

	@Override
	public boolean useThirdMusicController() {
		return true;
	}
	
	@Override
	public void exitGame() {
		GameInterface.exit(GameActivity.getInstance());
	}
	
	@Override
	public boolean isEtype() {
		return true;
	}
	
	// 支付回调
	final GameInterface.IPayCallback  payCallback = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int resultCode, String billingIndex, Object obj) {
			String result = "";
			switch (resultCode) {
			// Result codes 1, 2 and 3 count as success, and every other code is reported as a
			// cancellation.
			case 1:
			case 2:
			case 3:
				result = "购买道具成功！";
				purchaseSuccessful(itemId);
				break;
			default:
				result = "购买道具取消！";
				purchaseCancel(itemId);
			}

			Toast.makeText(GameActivity.getInstance(), result, Toast.LENGTH_SHORT).show();
		}
	};
}
