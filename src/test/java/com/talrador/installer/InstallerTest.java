/*
 * Drives the game-data installer, the Unity proxy and the game activity through Robolectric, end
 * to end. Each test serves or removes a file in serverDir, launches InstallerActivity and presses
 * its buttons. It waits on the background download, then checks the screen, the downloaded file,
 * the started activities and the stored preferences. The helpers below are shared by the tests:
 * launch, wait for the download, read the next started activity, and check the ready screen.
 */
package com.talrador.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorbevik.Car2.AppTestSupport;
import com.talrador.unityLauncher.CustomUnityPlayerProxyActivity;
import com.talrador.unityLauncher.UnityLauncherNativeActivity;
import com.torleRix.installer.InstallerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import prinonor.Cars2WorldGrandPrixReadandRace.R;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest extends AppTestSupport {

	/**
	 * Runs after every test so that a renderer set by one test cannot carry over; GpuStandIn then
	 * falls back to its default renderer name.
	 */
	@After
	public void genericGpu() {
		System.clearProperty("gpu.renderer");
	}

	private static byte[] serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// A pattern that differs from byte to byte and with the name, so a truncated, shifted or
		// wrong file fails the array comparison. For "gameData_Generic.apk" (length 20) it begins
		// 20, 51, 82, 113, then (byte) 144 = -112.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + name.length());
		Files.write(new File(serverDir, name).toPath(), data);
		return data;
	}

	private static InstallerActivity launch() {
		return Robolectric.buildActivity(InstallerActivity.class).setup().get();
	}

	private static void finishDownload(InstallerActivity installer) throws Exception {
		// Blocks on the download's future for up to 20 seconds, so a stuck download fails with a
		// timeout instead of hanging. Idling the main looper afterwards runs the completion work
		// that was posted there, such as the progress update and the activity start.
		installer.asyncDownload.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String startedClass(Activity activity) {
		// Takes the next queued start intent; if nothing was started this throws a
		// NullPointerException, which fails the test.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The installer's idle state: only OK shows, together with the prompt that asks to allow the
	 * download.
	 */
	private static void assertInstallerReady(InstallerActivity installer) {
		assertEquals(View.VISIBLE, installer.btnOk.getVisibility());
		assertEquals(View.GONE, installer.btnCancel.getVisibility());
		assertEquals(View.GONE, installer.progressBar.getVisibility());
		assertEquals(installer.getString(R.string.installer_download_allow), installer.msgTxtView.getText().toString());
	}

	@Test
	public void firstLaunchDownloadsTheGameDataAndStartsTheGameThenSkipsTheInstaller() throws Exception {
		// Large enough that the download runs in several steps before the progress bar reaches
		// 100.
		byte[] data = serve("gameData_Generic.apk", 300_000);
		InstallerActivity installer = launch();
		assertInstallerReady(installer);
		installer.btnOk.performClick();
		assertEquals(View.VISIBLE, installer.progressBar.getVisibility());
		finishDownload(installer);
		assertEquals(100, installer.progressBar.getProgress());
		File file = new File(InstallerBaseActivity.GAME_DATA_LOCAL_PATH);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));

		Intent proxy = shadowOf(installer).getNextStartedActivity();
		assertEquals(CustomUnityPlayerProxyActivity.class.getName(), proxy.getComponent().getClassName());
		Activity proxyActivity = Robolectric.buildActivity(CustomUnityPlayerProxyActivity.class, proxy).setup().get();
		Intent game = shadowOf(proxyActivity).getNextStartedActivity();
		UnityLauncherNativeActivity unity = Robolectric.buildActivity(UnityLauncherNativeActivity.class, game).setup().get();
		// The game activity runs from the downloaded file as its code path, which shows that the
		// proxy passed the file on.
		assertEquals(file.getPath(), unity.getPackageCodePath());

		// With the data now present, a second launch never binds its buttons (btnOk stays null)
		// and goes straight to the proxy.
		InstallerActivity next = launch();
		assertNull(next.btnOk);
		assertEquals(CustomUnityPlayerProxyActivity.class.getName(), startedClass(next));
	}

	@Test
	public void powerVrRendererDownloadsThePowerVrFile() throws Exception {
		// GpuStandIn answers glGetString(GL_RENDERER) with this value, and the installer must pick
		// the PowerVR type from it and download the PowerVR file.
		System.setProperty("gpu.renderer", "PowerVR SGX 540");
		byte[] data = serve("gameData_PowerVR.apk", 1000);
		InstallerActivity installer = launch();
		assertEquals(InstallerBaseActivity.GPU_TYPE_POWERVR, installer.GPUType);
		installer.btnOk.performClick();
		finishDownload(installer);
		assertArrayEquals(data, Files.readAllBytes(new File(InstallerBaseActivity.GAME_DATA_LOCAL_PATH).toPath()));
	}

	@Test
	public void cancelStopsTheDownloadAndResetsTheScreen() throws Exception {
		// A 5 MB file keeps the download running while Cancel is clicked.
		serve("gameData_Generic.apk", 5_000_000);
		InstallerActivity installer = launch();
		installer.btnOk.performClick();
		installer.btnCancel.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(installer.asyncDownload.isCancelled());
		assertInstallerReady(installer);
		assertNull(shadowOf(installer).getNextStartedActivity());
	}

	@Test
	public void missingFileShowsTheFailureDialogWhoseButtonResetsTheScreen() throws Exception {
		// Without the file the download fails, which must show the failure dialog.
		new File(serverDir, "gameData_Generic.apk").delete();
		InstallerActivity installer = launch();
		installer.btnOk.performClick();
		finishDownload(installer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(installer.getString(R.string.installer_download_failed), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertInstallerReady(installer);
	}

	@Test
	public void okWithoutExternalStorageShowsTheStorageDialog() {
		// With external storage removed, OK must show the storage dialog and must never create a
		// download task.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		InstallerActivity installer = launch();
		installer.btnOk.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(installer.getString(R.string.installer_externalStorage_error), shadowOf(dialog).getMessage().toString());
		assertNull(installer.asyncDownload);
	}

	@Test
	public void newVersionCodeRemovesTheOldGameDataAndRunsTheInstaller() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(InstallerUtils.getAppExternalStoragePath(context) + "/gameData.apk");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		context.getSharedPreferences(InstallerBaseActivity.PREFS_GAME_DATA_DOWNLOAD, 0).edit().putLong("bytesDownloaded", -1).commit();
		SharedPreferences settings = context.getSharedPreferences(InstallerBaseActivity.PREFS_APP_SETTINGS, 0);
		settings.edit().putInt(InstallerBaseActivity.PREFS_APP_VERSION, 0).commit();

		InstallerActivity installer = launch();
		assertFalse(file.exists());
		assertInstallerReady(installer);
		assertEquals(1, settings.getInt(InstallerBaseActivity.PREFS_APP_VERSION, 0));
	}

	@Test
	public void ringerModeChangesReachTheGameUntilItCloses() {
		// The game registers a receiver for ringer-mode broadcasts and forwards each one to Unity;
		// the UnityPlayer stub logs it under the tag "Unity". Once the game is destroyed, no
		// receiver for the intent may remain.
		ActivityController<UnityLauncherNativeActivity> game = Robolectric.buildActivity(UnityLauncherNativeActivity.class).setup();
		AudioManager audio = game.get().getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		Intent changed = new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION);
		game.get().sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AndroidAppEvents.AudioManagerEventRingerChanged(silent)", lastLog("Unity"));
		game.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed).isEmpty());
	}

	/**
	 * The proxy copies the preferences stored under the old activity's name into the package-named
	 * preferences, forwards its extras to the game and finishes. A second launch after coins was
	 * changed to 1 still reads 1500, which shows the copy happens only once.
	 */
	@Test
	public void proxyCopiesOldPlayerPrefsOnceAndPassesTheExtrasOn() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		SharedPreferences old = context.getSharedPreferences("com.talrador.unityLauncher.UnityLauncherActivity", 0);
		old.edit().putInt("coins", 1500).putString("car", "mcqueen").putFloat("volume", 0.5f).commit();
		Intent launch = new Intent(context, CustomUnityPlayerProxyActivity.class).putExtra("level", 3);
		Activity proxy = Robolectric.buildActivity(CustomUnityPlayerProxyActivity.class, launch).setup().get();
		SharedPreferences unity = context.getSharedPreferences(context.getPackageName(), 0);
		assertEquals(1500, unity.getInt("coins", 0));
		assertEquals("mcqueen", unity.getString("car", null));
		assertEquals(0.5f, unity.getFloat("volume", 0), 0);
		Intent game = shadowOf(proxy).getNextStartedActivity();
		assertEquals(UnityLauncherNativeActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra("level", 0));
		assertTrue(proxy.isFinishing());

		old.edit().putInt("coins", 1).commit();
		Robolectric.buildActivity(CustomUnityPlayerProxyActivity.class, launch).setup();
		assertEquals(1500, unity.getInt("coins", 0));
	}
}
