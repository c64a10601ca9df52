/*
 * Produces a per-device id and caches it in the static mDeviceId. It tries
 * TelephonyManager.getDeviceId first, then Build.SERIAL on API 9 and later. Null, empty,
 * "000000000000000" and "0" count as unusable, as does "unknown" for the serial. If neither is
 * usable, a random "emulator" id is generated once and kept in the "HStjcPrefrences" preferences,
 * so it stays the same across runs. Usable hardware ids are lowercased.
 */
package com.valnetec.redeem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

public class CCUtil {
	
	private static final String PREF_EMULATOR_DEVICE_ID = "emulatorDeviceId";
	private static final String AUC_PREFERENCE = "HStjcPrefrences";
	
	private static String mDeviceId = null;
	
	@SuppressLint("NewApi")
	public static String getUid(Context context){
		// Only a non-null id is cached; a call that ended in an exception returns null and the
		// next call tries again.
		if(mDeviceId != null)
			return mDeviceId;
		try{
			boolean isEMULATOR = false;
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	if(tm != null){
	    		try{
	    			mDeviceId = tm.getDeviceId();
	    		}catch(Exception e){
	    			mDeviceId = null; // not readable, e.g. without the permission: the fallback id below
	    		}
	    	}
	        	
	        if(mDeviceId == null){
	        	isEMULATOR = true;
	        }                                   
	    	else if(mDeviceId.length() == 0 || mDeviceId.equals("000000000000000") || mDeviceId.equals("0")){
	    		isEMULATOR = true;
	    	}
	    	else
	    		mDeviceId = mDeviceId.toLowerCase();
	    	
	    	// Build.SERIAL is read only from GINGERBREAD on, and it replaces the unusable
	    	// telephony id.
	    	if(isEMULATOR &&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)){
	    		isEMULATOR = false;
		    	mDeviceId = android.os.Build.SERIAL;
		    	if(mDeviceId==null)
		    		isEMULATOR = true;
		    	else if(mDeviceId.length() == 0 || mDeviceId.equals("000000000000000") || mDeviceId.equals("0") || mDeviceId.equals("unknown"))
		    		isEMULATOR = true;
		    	else
		    		mDeviceId = mDeviceId.toLowerCase();
	    	}

	    	if(isEMULATOR){
				SharedPreferences prefs = context.getSharedPreferences(AUC_PREFERENCE, Context.MODE_PRIVATE);
				StringBuffer sb = new StringBuffer();
				sb.append("EMULATOR");
				String id = prefs.getString(PREF_EMULATOR_DEVICE_ID, null);
				// A stored id is reused, so the same value survives restarts until the preferences
				// are cleared.
				if (id == null || id.equals("")) {
					String symbolTable = "1234567890abcdefghijklmnopqrstuvw";
					for (int i = 0; i < 32; i++) {
						// Math.random() * 100 cast to int gives 0–99, and % 30 maps that to 0–29,
						// so only the first 30 symbols are used. For 0.57: 57 % 30 = 27, which is
						// 'r'. Indexes 0–9 come up four times in 0–99 and 10–29 three times.
						int p = (int) (Math.random() * 100) % 30;
						sb.append(symbolTable.charAt(p));
					}
					// Lowercasing turns the prefix into "emulator", giving 8 + 32 = 40 characters.
					mDeviceId = sb.toString().toLowerCase();

					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(PREF_EMULATOR_DEVICE_ID, mDeviceId);
					edit.commit();

				} else
					mDeviceId = id;
			}

		}catch(Exception e){
			// Any exception makes the method return null.
			mDeviceId = null;
		}
		
		return mDeviceId;
	}

}
