package com.talrador.installer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrador.downloader.AsyncDownloadRequest;
import com.talrador.downloader.AsyncDownloadTask;

import java.io.File;
import java.util.HashMap;

public abstract class InstallerBaseActivity extends Activity implements Handler.Callback {
	protected File gameDataFile;	
	private int installerInitStatus;
	
	//A constant indicating if this is a product that uses Installer functionality or not.
	public final static boolean NO_INSTALLER = true;
	
	//SharedPreferences settings that "InstallerBaseActivity" class provides.
	public static final String PREFS_APP_SETTINGS = "_InstallerAppSettings";
	public static final String PREFS_APP_VERSION = "_installerAppVersion";
	public static final String PREFS_GAME_DATA_DOWNLOAD = "_GameDataState";
	public static final String PREFS_GAME_DATA_IS_UPDATING = "_isGameDataUpdating";
	
	//Installer status values that can be returned when a installer init from a local/online source is requested.
	public static final int INSTALLER_STATUS_MISSING_GAME_DATA = 0;
	public static final int INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE = 1; 
	public static final int INSTALLER_STATUS_INCOMPLETE_GAME_DATA = 2;
	public static final int INSTALLER_STATUS_CAN_SKIP_INSTALL = 3;
	public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_READ = 4;
	public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_WRITE = 5;
	
	//GPU type values
	public static final int GPU_TYPE_SNAPDRAGON = 6;
	public static final int GPU_TYPE_POWERVR = 7;
	public static final int GPU_TYPE_TEGRA = 8;
	public final static int GPU_TYPE_GENERIC = 9;
	protected int GPUType;
	protected Handler installerEventsHandler; 
	
	protected AsyncDownloadTask asyncDownload;
	private boolean installerUpdateAvailable = false;
	/**
	 * This field is used to return the String path for the application's package file.
	 */
	public static String GAME_DATA_LOCAL_PATH;
	
	/**
	 * Default public constructor.
	 */
	public InstallerBaseActivity(){
		super();
	}
	
	/**
	 * A template method used to choose the best video driver dependant location for the app's expansion packs.
	 * @param GPUType The type of GPU that has been detected, among GPU_TYPE_SNAPDRAGON, GPU_TYPE_POWERVR, GPU_TYPE_TEGRA or GPU_TYPE_GENERIC.
	 * @return A String containing the remote URL path for the app game data root directory. 
	 */
	public abstract String getGameDataUrl(int GPUType);
	
	/**
	 * Returns the remote file name of the APK/ZIP file that contains the app's game data, dependant on the video driver type.
	 */
	public abstract String getRemoteGameDataApkFilename(int GPUType);
	
	/**
	 * Returns the full remote URL for the app's game data file dependant on the video driver type.
	 * @param GPUType The type of GPU setting that has been previously detected the app's initialization stage.
	 */
	public String getGameDataFullUrl(int GPUType) {
		return getGameDataUrl(GPUType) + getRemoteGameDataApkFilename(GPUType);
	}
	
	/**
	 * This method returns a String value of the future name that the game data package will have in the external storage system. 
	 * @return The String name that the game data package file will have once it has been downloaded to the local storage.
	 */	
	private String getLocalGameDataApkFilename() {
		return "gameData.apk";
	}
	
	//*** UTILITIES START ***
		
	/**
	 * A helper method that returns the build version of the current app package.  
	 * @return The int value corresponding to the build version.
	 */
	private int getAppVersion() {
		int versionReturned = 0;
		try {
			PackageInfo pm = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionReturned = pm.versionCode;
		} catch (Exception e) {
			Log.e("Installer","Error while trying to get the version code for the current app!");
			e.printStackTrace();
		}
		return versionReturned;
	}
	
	/**
	 * A helper method that saves the current app version to the application shared preferences.
	 */
	private void saveAppVersion() {
		SharedPreferences prefsSaveInstance = getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefsSaveInstance.edit();
		prefsEditor.putInt(PREFS_APP_VERSION, getAppVersion());
		prefsEditor.commit();    	
	}
	
	/**
	 * A helper method that retrieves the previous app version as it was saved to the application shared preferences.
	 * @return The int corresponding to the previous app version.
	 */
	public int getPreviousAppVersion() {
		SharedPreferences prefsSaveInstance = getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);
		return prefsSaveInstance.getInt(PREFS_APP_VERSION, 0);
	}	
	
	/**
	 * This method return's a long value that represent the number of bytes downloaded for a changing application game data download. Useful for resuming a download interrupted by the user or by a device lock.
	 * @return The long value that represents the amount of bytes that have been downloaded for the application game data download.
	 */
	private long getFileDownloadProgress() {
		SharedPreferences prefsSaveInstance = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		long fileSize = prefsSaveInstance.getLong("bytesDownloaded", 0);
		return fileSize;
	}
	
	/**
	 * This method updates the downloaded file size, useful for resuming a download interrupted by the user or by a device lock.
	 * @param bytesDownloaded The current total amount of bytes that have been downloaded for the application game data download.
	 */
	private void saveFileDownloadProgress(long bytesDownloaded) {
		SharedPreferences prefsSaveInstance = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefsSaveInstance.edit();
		prefsEditor.putLong("bytesDownloaded", bytesDownloaded);
		prefsEditor.commit();    
	}
	
	/**
	 * This boolean method indicates whether or not a game data file is being updated. 
	 * @return A boolean value indicating whether or not a game data file is being updated.   
	 */
	private boolean isUpdatingGameDataFile() {
		SharedPreferences prefsSaveInstance = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		return prefsSaveInstance.getBoolean(PREFS_GAME_DATA_IS_UPDATING, false);
	}
	
	/**
	 * This method defines whether or not a game data file is being updated.
	 * @param isUpdating A boolean flag: true indicates an update is available. False indicates the game data is not being updated.   
	 */
	private void setIsUpdatingGameDataFileFlag(boolean isUpdating) {
		SharedPreferences prefsSaveInstance = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefsSaveInstance.edit();
		prefsEditor.putBoolean(PREFS_GAME_DATA_IS_UPDATING, isUpdating);
		prefsEditor.commit();
	}
	
	public AsyncDownloadRequest getDownloadRequest() {
		return new AsyncDownloadRequest(getGameDataFullUrl(GPUType), GAME_DATA_LOCAL_PATH, installerEventsHandler);	
	}
	
	//*** UTILITIES END ***

	@Override 
	protected void onCreate(Bundle savedInstanceState) { //App start	
		super.onCreate(savedInstanceState);
		
		if (!isTaskRoot()) { //App must be started from the launcher activity
		    finish();
		}
		else {
			Log.i("Installer", "Installer current version is: " + getAppVersion());
			Log.i("Installer", "Previous installer version is: " + getPreviousAppVersion());
			//check if external storage is available
			if (InstallerUtils.isExternalStorageAvailable()) {
				gameDataFile = new File(InstallerUtils.getAppExternalStoragePath(this) + "/" + getLocalGameDataApkFilename());
				//The app version changed, so do the upgrade.
				if (getAppVersion() != getPreviousAppVersion()) {
					Log.d("Installer", "Installer update detected!");
					//We are currently dealing with an update from previous app version, ensure a new install is made from fresh content.
					saveFileDownloadProgress(0);
					if (gameDataFile.exists()) {
						gameDataFile.delete();
					}
					//Set the flag that indicates that this is an app update.
					installerUpdateAvailable = true;
					setIsUpdatingGameDataFileFlag(installerUpdateAvailable);
					saveAppVersion();
				}
				else {
					Log.i("Installer", "Installer version is already updated!");
					//The installer was not updated, so proceed with normal content file checks.
					installerUpdateAvailable = isUpdatingGameDataFile();
				}
				
				//Check if the APK/ZIP already exists in device's storage.
				if (gameDataFile.exists() && getFileDownloadProgress()<0) {
					setIsUpdatingGameDataFileFlag(false);
					preInstallerInit(INSTALLER_STATUS_CAN_SKIP_INSTALL);
				}
				else if (!gameDataFile.exists() || getFileDownloadProgress()>=0) //Either the file doesn't exist or a download resuming procedure is taking place.
				{
					preInstallerInit(INSTALLER_STATUS_MISSING_GAME_DATA);
				}
				
			}
			else { preInstallerInit(INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_READ); }	
		}
	}
	
	/**
	 * This method is called by the handleMessage override method from this class when a ON_GAME_CAN_START MSG is received.
	 */
	public abstract void onGameCanStart();
	/**
	 * This method is called by the handleMessage override method from this class when a ON_DOWNLOAD_FAILED MSG is received.
	 */
	protected abstract void onDownloadFailed();
	/**
	 * This method is called by the handleMessage override method from this class when a ON_DOWNLOAD_CANCELED MSG is received.
	 */
	protected abstract void onDownloadCanceled();
	/**
	 * This method is called by the handleMessage override method from this class when a ON_DOWNLOAD_PROGRESS MSG is received.
	 * @param downloadProgress The current download progress.
	 */
	protected abstract void onDownloadProgressUpdated(int downloadProgress);
	/**
	 * This method is called by the handleMessage override method from this class when a INSTALLER_INIT_COMPLETED MSG is received.
	 * @param installerInitStatus The resulting installer status.
	 */
	protected abstract void onInstallerInit(int installerInitStatus);

	/**
	 * Handles messages sent to the hosting application by the OpenGL layer
	 * @param msg The received message object.
	 * @return Always false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case AsyncDownloadTask.MSG_CANCELED:
				onDownloadCanceled();
				break;                
			case AsyncDownloadTask.MSG_DONE:
				saveFileDownloadProgress(-1);
				onGameCanStart();
				break;
			case AsyncDownloadTask.MSG_FAILED:
				onDownloadFailed();
				break;               
			case AsyncDownloadTask.MSG_PROGRESS:
				onDownloadProgressUpdated(msg.arg1);
				break;   
			case 6: //Installer init completed
				installerInit(msg);
				break;
		}  
		return false;
	}
	
	/**
	 * Sets up the GPU type as detected by the Video Driver and sets communication channels between threads.
	 */
	@SuppressWarnings("unchecked")
	protected void installerInit(Message msg) {
		HashMap<String, Object> gpu_info = (HashMap<String, Object>) msg.obj;
		
		GPUType = GPU_TYPE_GENERIC;
		
		//The code checks GPU capabilities to determine a GPUType, an integer value.
		String gpu_renderer = ((String)gpu_info.get("RENDERER")).trim().toLowerCase();
		String gpu_vendor = ((String)gpu_info.get("VENDOR")).trim().toLowerCase();
		
		if (gpu_vendor.equals("qualcomm")) {
			GPUType = GPU_TYPE_SNAPDRAGON;
		} 
		else if (gpu_renderer.split(" ")[0].equals("powervr")) {
			GPUType = GPU_TYPE_POWERVR; 
		} 
		else if (gpu_renderer.equals("nvidia ap")) { 
			GPUType = GPU_TYPE_TEGRA; 
		} 
		
		//Get the full file url based on the detected GPU type
		getGameDataFullUrl(GPUType);
		
		//The default installer status will always be INSTALLER_STATUS_MISSING_GAME_DATA. Otherwise, the status has been already analyzed.
		if (installerInitStatus == INSTALLER_STATUS_MISSING_GAME_DATA) {
			//Set up the events handler and flag a pending update if needed
			if (installerEventsHandler == null) installerEventsHandler = new Handler(this);
			if (installerUpdateAvailable) installerInitStatus = INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE;
		}		
			
		onInstallerInit(installerInitStatus);
	}
	
	protected void preInstallerInit(int initialStatus)
	{
		installerInitStatus = initialStatus;
		InstallerUtils.setupAppGameDataPath(this); 
		GAME_DATA_LOCAL_PATH = InstallerUtils.getAppExternalStoragePath(this) + "/" + getLocalGameDataApkFilename();
		if (initialStatus != INSTALLER_STATUS_CAN_SKIP_INSTALL) getGPUInfo(); else onGameCanStart();		
	}
	
	@Override
	protected void onDestroy() {
		Log.i("Installer", "onDestroy()");
		//clear the download task if the user exits the installer activity, because the AsyncTask base adapter it's tied to the activity lifecicle.
		if (asyncDownload!=null && !asyncDownload.isCancelled() && (asyncDownload.getStatus()==AsyncTask.Status.PENDING || asyncDownload.getStatus()==AsyncTask.Status.RUNNING)){
			asyncDownload.cancel(true);
		}	
		super.onDestroy();
	}
	
	/**
	 * Sets the StubView that will serve as the object to perform the OpenGL initialization that will provide the detected GPU information.
	 */
	private void getGPUInfo() {
		installerEventsHandler = new Handler(this); 
		StubView view = new StubView(this, installerEventsHandler);
		setContentView(view);
	}
}
