/*
 * Holds a fixed catalogue of purchasable items, built once when the class loads. Each string key
 * maps to an IAP record with four charge IDs, an amount string and a description, and a second
 * table maps integer redeem codes to string item keys. The static getters look up a key and return
 * one field of its record, while getIAP only builds a record and does not register it. Keys and
 * the first charge ID are independent, so key "301" returns YD charge ID "006".
 */
package com.lorbevik.Car2.client;

import java.util.HashMap;
import java.util.Map;

public class IAP {

	public static Map<String, IAP> IAPParams = null;
	/**
	 * Looked up only through getRedeemCode, which returns null for any code outside 100 to 108.
	 */
	public static HashMap<Integer, String> redeemWithCode = null ;
	static {
		IAPParams = new HashMap<String, IAP>();
		IAPParams.put("001", getIAP("001","30000881762701","130154","009","4","解锁目录"));
		IAPParams.put("002", getIAP("002","30000881762702","130155","005","6","解锁赛车2"));
		IAPParams.put("003", getIAP("003","30000881762703","130156","006","6","解锁波多港"));
		IAPParams.put("004", getIAP("004","30000881762704","130157","007","10","解锁伦敦"));
		IAPParams.put("005", getIAP("005","30000881762705","130158","008","15","解锁水箱温泉镇"));
		IAPParams.put("195", getIAP("005","30000815985905","130158","131227020396","20","16000现金"));
		IAPParams.put("301", getIAP("006","30000815985905","130158","131227020396","30","25000现金"));
		IAPParams.put("302", getIAP("007","30000815985905","130158","131227020396","50","43000现金"));
		IAPParams.put("303", getIAP("008","30000815985905","130158","131227020396","100","99999现金"));
		IAPParams.put("201", getIAP("001","30000815985901","130154","131227020392","3","1500现金"));
		IAPParams.put("202", getIAP("002","30000815985902","130155","131227020393","5","3000现金"));
		IAPParams.put("203", getIAP("003","30000815985903","130156","131227020394","8","5000现金"));
		redeemWithCode = new HashMap<Integer, String>() ;
		redeemWithCode.put(100, "004") ;
		redeemWithCode.put(101, "005") ;
		redeemWithCode.put(102, "006") ;
		redeemWithCode.put(103, "120") ;
		
		redeemWithCode.put(104, "194") ;
		redeemWithCode.put(105, "195") ;
		redeemWithCode.put(106, "301") ;
		redeemWithCode.put(107, "302") ;
		redeemWithCode.put(108, "303") ;
	}

	public String _YDChargeID;
	public String _YDMMChargeID;
	public String _DXChargeID;
	public String _LTChargeID;
	/**
	 * Amount kept exactly as passed to getIAP, for example "30" for key "301".
	 */
	public String _Money ;
	public String _Description;

	public static String getRedeemCode(int code)
	{
		return redeemWithCode.get(code) ;
	}
	
	/**
	 * Each getter reads a field of the looked-up record directly, so a key absent from IAPParams
	 * throws NullPointerException instead of returning null.
	 */
	public static String getYDChargeID(String key)
	{
		return IAPParams.get(key)._YDChargeID;
	}
	
	public static String getYDMMChargeID(String key)
	{
		return IAPParams.get(key)._YDMMChargeID;
	}
	
	public static String getDXChargeID(String key)
	{
		return IAPParams.get(key)._DXChargeID;
	}
	
	public static String getLTChargeID(String key)
	{
		return IAPParams.get(key)._LTChargeID;
	}
	
	public static String getMoney(String key)
	{
		return IAPParams.get(key)._Money;
	}
	
	public static String getDescription(String key)
	{
		return IAPParams.get(key)._Description;
	}
	
	/**
	 * Copies its six arguments into a new record in order, so callers must keep the argument order
	 * of the table above.
	 */
	public static IAP getIAP(String YDChargeID,String YDMMChargeID,String DXChargeID,String LTChargeID,String Money,String Description)
	{
		IAP iap = new IAP();
		iap._YDChargeID = YDChargeID;
		iap._YDMMChargeID = YDMMChargeID;
		iap._DXChargeID = DXChargeID;
		iap._LTChargeID = LTChargeID;
		iap._Money = Money;
		iap._Description = Description;
		return iap;
	}
}
