package com.talrador.unityLauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

public class CustomUnityPlayerProxyActivity extends Activity {
	
   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
 
       final String[] libclasses = { "com.talrador.unityLauncher.UnityLauncherActivity", "com.talrador.unityLauncher.UnityLauncherNativeActivity" };
       copyPlayerPrefs(this, libclasses);
       
       Class<?> unityPlayerActivity = null;
       try {
    	   unityPlayerActivity = Class.forName(libclasses[(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? 1 : 0]);
    	   Intent in = new Intent(getApplicationContext(), unityPlayerActivity);
           // start Launcher activity without a transition animation
           in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

           Bundle extras = getIntent().getExtras();
          
           if (extras != null) {
               // pass on possible extra's to copy to intent
               in.putExtras(extras);
           }
           startActivity(in);					
       } catch (ClassNotFoundException e) {
    	   e.printStackTrace();
       }
       finally {
    	   finish();
       }
  
   }
   
   /**
    * Copy the PlayerPrefs data from the activities that in the future will be used by Unity to the file that it will use.
    * @param origActivity A reference to the currently active activity.
    * @param activities A list of activities from which data will be copied.
    */
   protected static void copyPlayerPrefs(Context origActivity, String[] activities) {
	   SharedPreferences unityPlayerPrefs = origActivity.getSharedPreferences(origActivity.getPackageName(), Context.MODE_PRIVATE);
	   //copy player prefs from Activity to place where Unity checks if the playerprefs file exists for its activity to the new activities,
	   //but skip it if we already copied the data earlier (on a previous install, even with a version update).       
	   if (unityPlayerPrefs.getAll().isEmpty()) {
		   SharedPreferences.Editor accessPreferences = unityPlayerPrefs.edit();
		   for (String activityName : activities) {
			   Map<String, ?> prefs = origActivity.getSharedPreferences(activityName, Context.MODE_PRIVATE).getAll();	    		   
			   if (!prefs.isEmpty()) {
				   for (Map.Entry<String, ?> entry : prefs.entrySet()) {
					   Object v = entry.getValue();
					   if (v.getClass() == Integer.class) accessPreferences.putInt(entry.getKey(), (Integer) v);
					   else if (v.getClass() == Float.class) accessPreferences.putFloat(entry.getKey(), (Float) v);
					   else if (v.getClass() == String.class) accessPreferences.putString(entry.getKey(), (String) v);
				   }
				   accessPreferences.commit();
			   }	    		   
		   }
	   }   	
   }
}
