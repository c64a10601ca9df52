/*
 * Routes the game's purchase and platform calls to one of several IAPWrapper objects, chosen by
 * the type string from IAPUtil.getSIMType and cached per type in IAPMap. getInstance builds the
 * single instance and runs init, which selects a wrapper and calls payInit on it. onPurchaseItem
 * selects the type again for each purchase and switches to "EDITON_DEFAULT" when the item's price
 * reaches MAX_PRICE_LIMIT. Because it replaces currentIAP, later back-button, restore, redeem and
 * exit calls go to the wrapper that handled the last purchase. When currentIAP is null, the
 * forwarding methods skip the call or return a fixed fallback.
 */
package com.lorbevik.Car2;

import android.util.Log;

import com.lorbevik.Car2.client.IAP;
import com.lorbevik.Car2.client.IAPUtil;
import com.lorbevik.Car2.client.IAPWrapper;
import com.lorbevik.Car2.constants.ChukongContants;
import com.mobilitygames.utils.GameActivity;

import java.util.HashMap;

public class IAPInterface
{

	private static IAPInterface mInstance = null;
	private String currentType = "";
	private String lastTimeType = "";
	private int MAX_PRICE_LIMIT = 20;
	private IAPWrapper currentIAP = null;
	/**
	 * Maps each type string to the IAPWrapper created for it, so selecting the same type again
	 * reuses that wrapper instead of calling IAPWrapper.creator again.
	 */
	private HashMap IAPMap = null;

	private IAPInterface()
	{
		IAPMap = new HashMap();
	}

	public static IAPInterface getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new IAPInterface();
			// init runs right after construction, so currentIAP is already set for any caller that
			// goes through getInstance.
			mInstance.init();
		}
		return mInstance;
	}
	
	public void OnMoreGames(){
		if(currentIAP != null){
			currentIAP.getMoreGame();
		}
	}

	public boolean handleBackButtonPress()
	{
		return currentIAP != null ? currentIAP.handleBackButtonPress() : false;
	}

	public boolean handleInfoButton()
	{
		return currentIAP != null ? currentIAP.handleInfoButton() : false;
	}

	public void init()
	{
		currentType = IAPUtil.getSIMType(GameActivity.getInstance());
		
			// With the MuBao_Defalut flag set, the "EDITON_CMGC" type is handled by the
			// "EDITON_MM" wrapper; onPurchaseItem repeats the same remap.
			if (currentType == "EDITON_CMGC" && ChukongContants.MuBao_Defalut)
			{
				currentType = "EDITON_MM";
			}
		

		currentIAP = (IAPWrapper) IAPMap.get(currentType);

		if (currentIAP == null)
		{
			currentIAP = IAPWrapper.creator(currentType);
			IAPMap.put(currentType, currentIAP);
		}
		// payInit is called whether the wrapper came from the cache or was just created.
		currentIAP.payInit();

	}
	

	public boolean isSoundOpen()
	{
		// With no wrapper selected, sound counts as on, while the other boolean queries default to
		// false.
		return currentIAP != null ? currentIAP.isSound() : true;
	}

	public void onExitGame()
	{
		if (currentIAP != null)
		{
			currentIAP.exitGame();
		}
	}

	public void onPurchaseItem(String item)
	{
		System.out.print(" calll onPurchaseItem in java---item=" + item);

		Log.e("买了道具", "--------------------------------" + item);
		Log.e("进入EDITON_DEFAULT","--------------------------------" + item);
		currentType = IAPUtil.getSIMType(GameActivity.getInstance());
		
			if (currentType == "EDITON_CMGC" && ChukongContants.MuBao_Defalut)
			{
				currentType = "EDITON_MM";
			}
		

		// The price comes back from IAP.getMoney as text. If it is "20", then 20 >= 20 and the
		// default wrapper is used; if it is "19", the SIM type is kept. Non-numeric text makes
		// parseInt throw NumberFormatException before any wrapper is chosen.
		if (Integer.parseInt(IAP.getMoney(item)) >= MAX_PRICE_LIMIT)
			currentType = "EDITON_DEFAULT";

		// currentIAP is replaced here, and every later forwarding call uses this wrapper.
		currentIAP = (IAPWrapper) IAPMap.get(currentType);

		if (currentIAP == null)
		{
			currentIAP = IAPWrapper.creator(currentType);
			IAPMap.put(currentType, currentIAP);
		}

		currentIAP.purchaseProduct(item);

	}

	public void onRedeem()
	{
		if (currentIAP != null)
		{
			currentIAP.RedeeWithCode();
		}
	}

	public void onRestore()
	{
		// restoreIAPData runs on the UI thread. currentIAP is read when the Runnable runs, not
		// when it is posted.
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (currentIAP != null)
				{

					currentIAP.restoreIAPData();
				}
			}
		});
	}

	public void onRestoreFailture()
	{
		if (currentIAP != null)
		{
			currentIAP.purchaseRestoreFailed();
		}

	}

	public void onRestoreSucessful()
	{
		if (currentIAP != null)
		{
			currentIAP.purchaseRestoreSuccess();
		}
	}
	
	public boolean useThirdMusicController(){
		return currentIAP != null ? currentIAP.useThirdMusicController() : false;
	}
}
