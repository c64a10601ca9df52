/*
 * Drives IAPInterface against a live game activity under Robolectric, choosing the billing path
 * through the SIM subscriber id set on the shadow TelephonyManager. Purchase tests read the
 * outcome from the Unity and GameInterface log tags and the latest toast. Redeem tests go through
 * the real dialog and the local server's codes. The last test checks IAPUtil and CCUtil helpers on
 * real files, a gzip HTTP server and shadowed wifi and network state.
 */
package com.lorbevik.Car2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.cmgame.billing.api.GameInterface;

import com.lorbevik.Car2.client.IAPUtil;
import com.lorbevik.Car2.client.IAPWrapper.EPayType;
import com.sun.net.httpserver.HttpServer;
import com.talrador.unityLauncher.UnityLauncherNativeActivity;
import com.valnetec.redeem.CCUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class IAPInterfaceTest extends AppTestSupport {
	/**
	 * Built before each test; its system services are the shadows the tests adjust.
	 */
	private UnityLauncherNativeActivity game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(UnityLauncherNativeActivity.class).setup().get();
	}

	/**
	 * IAPUtil picks the edition from this id: the helpers test maps ids starting 46003, 46006,
	 * 46002 and 310260 to EGAME, CU, CMGC and DEFAULT.
	 */
	private void sim(String imsi) {
		shadowOf(game.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
	}

	@Test
	public void chinaMobileBillsTheItemAndTellsTheGame() {
		sim("460001234567890");
		IAPInterface iap = IAPInterface.getInstance();
		iap.onPurchaseItem("201");
		// Item 201 is billed with code 001; the billing result is unpaid by default, so the game
		// is told of a cancel.
		assertEquals("doBilling 001", lastLog("GameInterface"));
		assertEquals("购买道具取消！", ShadowToast.getTextOfLatestToast());
		assertEquals("IAPInterface.purchaseCancel(201)", lastLog("Unity"));

		// The billing result is static state, so the finally puts it back even if the purchase
		// throws and later tests stay unpaid.
		GameInterface.setBillingResultForTest(GameInterface.BILLING_PAID);
		try {
			iap.onPurchaseItem("201");
		} finally {
			GameInterface.setBillingResultForTest(GameInterface.BILLING_UNPAID);
		}
		assertEquals("购买道具成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("IAPInterface.purchaseSuccessful(201)", lastLog("Unity"));
	}

	@Test
	public void dearItemsAndOtherCarriersAreNotBilled() {
		sim("460001234567890");
		// Item 195 is cancelled even on the id that billed item 201, and an id starting 46001 gets
		// a cancel for 201.
		IAPInterface.getInstance().onPurchaseItem("195");
		assertEquals("IAPInterface.purchaseCancel(195)", lastLog("Unity"));
		sim("460011234567890");
		IAPInterface.getInstance().onPurchaseItem("201");
		assertEquals("IAPInterface.purchaseCancel(201)", lastLog("Unity"));
		// No doBilling line is logged, so both cancels came without billing.
		assertTrue(ShadowLog.getLogsForTag("GameInterface").stream().noneMatch(log -> log.msg.startsWith("doBilling")));
	}

	private void redeem(String code) throws InterruptedException {
		IAPInterface.getInstance().onRedeem();
		// onRedeem builds the dialog on the main thread, so that queue must run before the dialog
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		// Toasts are cleared and the Unity log count noted, so waitFor can tell when this click
		// has produced a result.
		ShadowToast.reset();
		int logs = ShadowLog.getLogsForTag("Unity").size();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			// Idling on each poll runs whatever the redeem posts to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.shownToastCount() > 0 || ShadowLog.getLogsForTag("Unity").size() > logs;
		});
	}

	@Test
	public void redeemCodeGrantsItsItemOnce() throws Exception {
		server.addRedeemCode("CARS2-105", 105);
		redeem("CARS2-105");
		// The server grants 105 for this code, and the game receives item 195.
		assertEquals("IAPInterface.purchaseSuccessful(195)", lastLog("Unity"));
		redeem("CARS2-105");
		assertEquals("The code has been used", ShadowToast.getTextOfLatestToast());
		// The second refusal's message changes once this RedeemCode preferences file is cleared,
		// so it depends on that file; the third refusal comes from a check that survives clearing
		// it.
		game.getSharedPreferences("RedeemCode", 0).edit().clear().commit(); // as on another phone
		redeem("CARS2-105");
		assertEquals("Redeem code has been used!", ShadowToast.getTextOfLatestToast());
		redeem("NO-SUCH-CODE");
		assertEquals("Redeem unkonwn error occured!", ShadowToast.getTextOfLatestToast());
		redeem("");
		assertEquals("The code is invalid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameCallsReachTheWrapper() {
		IAPInterface iap = IAPInterface.getInstance();
		// With no SIM set, each query gives the base answer: sound on, no third-party music, and
		// neither button handled.
		assertTrue(iap.isSoundOpen());
		assertFalse(iap.useThirdMusicController());
		assertFalse(iap.handleInfoButton());
		assertFalse(iap.handleBackButtonPress());
		iap.OnMoreGames();
		iap.onRestore();
		// onRestore's toast appears only after the main looper runs, unlike the two direct calls
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("恢复购买失败！", ShadowToast.getTextOfLatestToast());
		iap.onRestoreSucessful();
		assertEquals("恢复购买成功！", ShadowToast.getTextOfLatestToast());
		iap.onRestoreFailture();
		assertEquals("恢复购买失败！", ShadowToast.getTextOfLatestToast());
		iap.onExitGame();
		assertTrue(game.isFinishing());
	}

	@Test
	public void chinaMobileBackButtonExitsThroughTheSdk() throws Exception {
		sim("460071234567890");
		IAPInterface iap = IAPInterface.getInstance();
		assertTrue(iap.useThirdMusicController());
		// On this id the back press is handled, and the game is already finishing when the call
		// returns.
		assertTrue(iap.handleBackButtonPress());
		assertTrue(game.isFinishing());
	}

	@Test
	public void helpersWorkOnRealInput() throws Exception {
		String[][] sims = { { "460031234567890", "EDITON_EGAME", "ETypeCTCC" }, { "460061234567890", "EDITON_CU", "ETypeCUCC" },
				{ "460021234567890", "EDITON_CMGC", "ETypeCMCC" }, { "310260000000000", "EDITON_DEFAULT", "ETypeNO" } };
		for (String[] s : sims) {
			sim(s[0]);
			assertEquals(s[1], IAPUtil.getSIMType(game));
			assertEquals(EPayType.valueOf(s[2]), IAPUtil.getSMSAdapter(game));
		}
		sim(null);
		assertEquals(EPayType.ETypeNO, IAPUtil.getSMSAdapter(game));

		assertEquals("900150983cd24fb0d6963f7d28e17f72", IAPUtil.encodeMD5String("abc"));
		File file = new File(game.getFilesDir(), "abc.txt");
		Files.write(file.toPath(), "abc".getBytes());
		// The file digest matches the string digest for the same bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", IAPUtil.getFileMD5(file));
		Files.write(file.toPath(), "lap37".getBytes());
		assertEquals("05646dac2fe073d32c33568ae9b29e42", IAPUtil.getFileMD5(file));

		WifiManager wifi = game.getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		assertEquals("02:11:22:33:44:55", IAPUtil.getLocalMacAddress(game));
		shadowOf(info).setMacAddress("02:66:77:88:99:00");
		// The changed address is not seen; the first result is kept.
		assertEquals("02:11:22:33:44:55", IAPUtil.getLocalMacAddress(game));

		assertTrue(IAPUtil.isNetworkConnected(game));
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(IAPUtil.isNetworkConnected(game));

		HttpServer gzip = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gzip.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			// Length 0 sends the body chunked; every response is gzip-encoded, and only /v has
			// content.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
				out.write(exchange.getRequestURI().getPath().equals("/v") ? "{\"version\":3}".getBytes() : new byte[0]);
			}
		});
		gzip.start();
		try {
			String url = "http://127.0.0.1:" + gzip.getAddress().getPort();
			assertEquals("{\"version\":3}", IAPUtil.getResultJsonValue(url + "/v"));
			// The empty body is fetched on its own thread with a 10-second limit, so a hang fails
			// the test instead of stalling it; the result is an empty string.
			assertEquals("", Executors.newSingleThreadExecutor().submit(() -> IAPUtil.getResultJsonValue(url + "/empty")).get(10, TimeUnit.SECONDS));
		} finally {
			gzip.stop(0);
		}

		// Clearing the cached id makes getUid work it out again, this time without phone-state
		// permission, and the same id comes back on a second call.
		setStatic(CCUtil.class, "mDeviceId", null);
		shadowOf(game.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		String uid = CCUtil.getUid(game);
		assertTrue(uid.startsWith("emulator"));
		assertEquals(uid, CCUtil.getUid(game));
	}
}
