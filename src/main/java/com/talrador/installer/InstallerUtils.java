/*
 * Builds the app's external-storage files path and creates that folder, returning an empty path or
 * false whenever external storage is not mounted.
 */
package com.talrador.installer;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class InstallerUtils{  
	/*
	 * Utility functions below.
	 */
	public static String getAppExternalStoragePath(Context ctx){
		// For a package "com.x" the result is the storage root followed by
		// "/Android/data/com.x/files".
		return (isExternalStorageAvailable()) ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/files" : "";
	}

	public static boolean setupAppGameDataPath(Context ctx) {
		// Create the folder for the game data
		if (isExternalStorageAvailable()) {
			File f = new File(getAppExternalStoragePath(ctx)+"/");
			// mkdirs also returns false when the folder already exists, so false here does not by
			// itself mean failure.
			return f.mkdirs();
		}
		else return false;
	}
	
	public static boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
