/*
 * Runs a one-screen installer that downloads game data and then hands off to the game's proxy
 * activity. onInstallerInit builds a landscape layout and wires the OK and Cancel buttons to
 * onClick, while getGameDataUrl and getRemoteGameDataApkFilename give the download location for a
 * GPU type. Pressing OK checks external storage, switches the screen to progress mode and runs a
 * fresh AsyncDownloadTask. The onDownload methods then update the bar or show a failure dialog,
 * and onGameCanStart closes this screen and launches the next activity. cancelDownload stops the
 * task and restores the OK screen, and both the Cancel button and the failure dialog use it.
 */
package com.torleRix.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrador.downloader.AsyncDownloadTask;
import com.talrador.installer.InstallerBaseActivity;
import com.talrador.installer.InstallerUtils;
import com.talrador.unityLauncher.CustomUnityPlayerProxyActivity;

import prinonor.Cars2WorldGrandPrixReadandRace.R;

public class InstallerActivity extends InstallerBaseActivity implements View.OnClickListener
{

	  /**
	   * Holds the file name last chosen by getRemoteGameDataApkFilename and keeps its initial text
	   * until that method runs; it is logged only in the fallback case.
	   */
	  private String debugGpu = "Error!!!";
	  
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  @Override
	  public String getGameDataUrl(int nGpuType)
	  {
		  // Every GPU type gets the same base location; only the file name from
		  // getRemoteGameDataApkFilename varies with the type.
		  return "https://203.0.113.10/Cars2/GooglePlay/";
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  @Override
	  public String getRemoteGameDataApkFilename( int nGpuType )
	  {
	    // Maps each known GPU type constant to its own data package name and records it in
	    // debugGpu. Any other value falls back to the generic package, which is the only case
	    // logged: for example, GPU_TYPE_SNAPDRAGON yields gameData_Adreno.apk, while an unlisted
	    // type yields gameData_Generic.apk.
	    switch (nGpuType)
	    {
	      case GPU_TYPE_TEGRA:
	        debugGpu = "gameData_Tegra.apk";
	        return "gameData_Tegra.apk";

	      case GPU_TYPE_POWERVR:
	        debugGpu = "gameData_PowerVR.apk";
	        return "gameData_PowerVR.apk";
	      
	      case GPU_TYPE_SNAPDRAGON:
	    	  debugGpu = "gameData_Adreno.apk";
	    	  return "gameData_Adreno.apk";
	    	  
	      default:
	        debugGpu = "gameData_Generic.apk";
	        Log.i("Installer","The Installer picked the game data: " + debugGpu);
	        return "gameData_Generic.apk";
	    }
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  private void cancelDownload ()
	  {
	     // Cancels only a task that has not finished, meaning one still pending and not already
	     // cancelled, or one running. A finished task is left alone, but the screen below is reset
	     // either way.
	     if ( (!asyncDownload.isCancelled() && asyncDownload.getStatus() == AsyncTask.Status.PENDING) || asyncDownload.getStatus() == AsyncTask.Status.RUNNING )
	     {
	        // Passing true lets AsyncTask interrupt the worker thread mid-download rather than
	        // letting it run on until it checks isCancelled.
	        asyncDownload.cancel(true);
	     }

	     // Restores the idle screen: OK is shown so the user can retry, the progress bar and
	     // Cancel are hidden, and the prompt text is put back.
	     btnOk.setVisibility(View.VISIBLE);
	     progressBar.setVisibility(View.GONE);
	     btnCancel.setVisibility(View.GONE);
	     
	     msgTxtView.setText( getString(R.string.installer_download_allow) );
	     
	     Log.d("Installer" , "onClick( ) => btnCancel");
	  }

	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  @Override
	  public void onClick(View v)
	  {
	     if (v == btnOk)
	     {
	        // Without external storage no download starts; the dialog's only button just closes
	        // it, leaving the OK screen unchanged so the user can try again.
	        if (  !InstallerUtils.isExternalStorageAvailable() )
	        {
	           AlertDialog.Builder builder = new AlertDialog.Builder(this);
	           builder.setCancelable(false).setMessage( R.string.installer_externalStorage_error ).setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {

	              public void onClick (DialogInterface dialog, int whichButton)
	              {
	              }
	           });
	           builder.show();
	        }
	        else
	        {
	           // Switches to the downloading layout before the task starts, and resets the bar to
	           // 0 so a retry does not show the previous run's progress.
	           btnOk.setVisibility(View.GONE);

	           progressBar.setVisibility(View.VISIBLE);
	           progressBar.setProgress(0);

	           btnCancel.setVisibility(View.VISIBLE);

	           msgTxtView.setText( getString(R.string.installer_download_progress) );

	           Log.d("Installer" , "onClick( ) => btnOk => starting download!");

	           // A new task is built on each press because an AsyncTask instance can be executed
	           // only once. Replacing the field also makes cancelDownload act on the current task.
	           asyncDownload = new AsyncDownloadTask();
	           asyncDownload.execute( getDownloadRequest() );
	        }
	     }
	     else if (v == btnCancel)
	     {
	        cancelDownload();
	     }
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  protected void onDownloadCanceled ()
	  {
	     // Only logs; when Cancel is pressed, cancelDownload has already reset the screen.
	     Log.d("Installer" , "onDownloadCanceled() called!");
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  protected void onDownloadFailed ()
	  {
	     Log.d("Installer" , "onDownloadFailed() called!");

	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     // The dialog cannot be dismissed any other way, so the user must press its button, whose
	     // handler runs cancelDownload to stop any leftover task and return to the OK screen for a
	     // retry.
	     builder.setMessage(R.string.installer_download_failed).setCancelable(false).setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {

	        public void onClick (DialogInterface dialog, int whichButton)
	        {
	           cancelDownload();
	        }
	     });
	     builder.show();
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  protected void onDownloadProgressUpdated (int progress)
	  {
	     // Writes the value straight to the bar with no scaling, so it must already be within the
	     // bar's range.
	     progressBar.setProgress(progress);
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  @Override
	  public void onGameCanStart()
	  {
	     Log.d("Installer", "onGameCanStart() called!");
	     
	     //terminate this activity
	     finish ();
	     
	     //start the game
	     Log.d("Installer", "Loading game from: "+GAME_DATA_LOCAL_PATH);
	   
	     // The finish() call above only marks this activity to close; the method keeps running, so
	     // this launch still happens and the installer does not stay in the back stack.
	     Intent i = new Intent(getApplicationContext(), CustomUnityPlayerProxyActivity.class);
	     startActivity(i); 
	     
	     Log.d("Installer", "Closing the Installer activity...");
	  }
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  //----------------------------------------------------------------------------------------------------------------
	  public Button      btnOk;
	  /**
	   * Set by onInstallerInit from the installer_main layout; onClick tells the two buttons apart
	   * by comparing the clicked view against btnOk and btnCancel by reference.
	   */
	  public Button      btnCancel;
	  public TextView    msgTxtView;
	  public ProgressBar progressBar;
	  
	  public String defaultMsgTxt;
	  
	  @Override
	  protected void onInstallerInit( int installerInitStatus )
	  {
		//disable the rotation	  
	    this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		  
	    //draw the layout  	  
	    this.setContentView(R.layout.installer_main);
	
	    // The layout is set before the lookups below because findViewById searches the content
	    // view and would return null without it.
	    Log.d("Installer" , "onInstallerInit( ) called!");
	    
	    //get references to the Views of the layout
	    btnOk = (Button)this.findViewById(R.id.installerBtnOk);
	    // A missing view is only logged, not fatal; a null button simply gets no click listener
	    // below.
	    if ( btnOk == null )
	       Log.e( "Installer" , "Installer layout ERROR! btnOk is NULL");
	    
	    btnCancel = (Button)this.findViewById(R.id.installerBtnCancel);
	    if ( btnCancel == null )
	       Log.e( "Installer" , "Installer layout ERROR! btnCancel is NULL");
	    
	    progressBar = (ProgressBar)this.findViewById(R.id.installerProgressBar);
	    if ( progressBar == null )
	       Log.e( "Installer" , "Installer layout ERROR! progressBar is NULL");
	    
	    msgTxtView = (TextView)this.findViewById(R.id.installerMsgTxtView);
	    if ( msgTxtView == null )
	       Log.e( "Installer" , "Installer layout ERROR! msgTxtView is NULL");
	    
	    //register this activity as listener for the click event
	    if ( btnOk != null )
	       btnOk.setOnClickListener(this);
	       
	    if ( btnCancel != null )
	       btnCancel.setOnClickListener(this);
	  }
}
