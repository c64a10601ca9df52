package com.valnetec.analyse;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lib.net.http.ZipUtil;
import com.lorbevik.Car2.AppTestSupport;
import com.lorbevik.Car2.constants.ChukongContants;
import com.valnetec.analyse.api.SettingProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestSupport {
	/**
	 * The number of uploads before the test; uploaded() skips these.
	 */
	private int uploads;

	/** The app's first start fetched the server's settings; start again so that they are in force. */
	@Before
	public void startWithServerSettings() throws Exception {
		// The first start writes the fetched settings here, under the app id; waitFor polls until
		// the file is non-empty.
		File cache = new File(FileUtil.getRootDir() + "joyCache/setting/" + ChukongContants.APP_ID + "/cache");
		waitFor(() -> cache.length() > 0);
		restartApp();
		idleWorker();
		uploads = server.events().size();
	}

	private static void idleWorker() {
		// Storage and upload work is queued on this handler's looper; idling runs it to completion
		// on the test thread.
		shadowOf(EventHandlerHolder.getHandler().getLooper()).idle();
	}

	private static void network(int type) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Reports a connected active network of the given type; wifi and mobile lead to different
		// upload behaviour.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void breakServer() throws Exception {
		// Binds a free port and closes it again, so nothing listens there; HTTP through that proxy
		// port fails until useAsProxy restores the real one.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	private static List<String> stored(String category) {
		List<String> files = new ArrayList<String>();
		new EventStorage(category).listFiles(files);
		return files;
	}

	private String uploaded() {
		// Concatenates the JSON of every upload since the baseline, so a check such as
		// contains("\"race\"") finds an event by its name.
		return String.join("", server.events().subList(uploads, server.events().size()));
	}

	private static void record(String name, boolean sync) {
		new EventTask(name, sync).run();
		idleWorker();
	}

	@Test
	public void startLoadsTheCachedSettingsAndFetchesFreshOnes() throws Exception {
		// Restarts with the server unreachable, so the values below can only have come from the
		// cache. Reading the string "name" as an int gives the default 5.
		breakServer();
		try {
			restartApp();
		} finally {
			server.useAsProxy();
		}
		SettingProvider settings = SettingManager.getInstance();
		assertEquals(7, settings.getInt("game", "level", 0));
		assertEquals("cars", settings.getString("game", "name", null));
		assertTrue(settings.getBoolean("game", "open", false));
		assertEquals(5, settings.getInt("game", "name", 5));
		idleWorker();
		assertEquals(300, Config.getMaxCount());
		assertEquals(600, Config.getUploadInterval());
		assertEquals(3600, Config.getDiscardSeconds());

		String cache = ((SettingManager) settings).getCachePath();
		// Counts open descriptors before 50 reads. A leak of one descriptor per read would exceed
		// the margin of 25.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			SettingCallback.readFileBytes(cache);
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 25); // each read closes its file

		// The device model must appear in the next settings request as parameter 47.
		ShadowBuild.setModel("Pixel 5");
		restartApp();
		waitFor(() -> server.settingsQuery() != null && URLDecoder.decode(server.settingsQuery(), UTF_8).contains("&47=Pixel 5&99="));
	}

	@Test
	public void mobileEventsAreStoredAndUploadedWhenTheFileIsFullOrOld() throws Exception {
		// On the default network one event is written as a compressed JSON array into a single "l"
		// file and is not uploaded.
		record("race", false);
		List<String> files = stored("l");
		assertEquals(1, files.size());
		JSONArray events = new JSONArray(ZipUtil.decompress(Files.readAllBytes(new File(files.get(0)).toPath())));
		assertEquals("race", events.getJSONObject(0).getString("name"));
		assertEquals("", uploaded());

		// Records until the "l" file is sent and removed; the bound of 100 keeps a broken
		// threshold from looping forever.
		for (int i = 0; i < 100 && !stored("l").isEmpty(); i++) {
			record("lap" + i, false);
		}
		assertTrue(stored("l").isEmpty());
		assertTrue(uploaded().contains("\"race\""));

		record("pit", false);
		Field lastLowTime = EventManager.class.getDeclaredField("lastLowTime"); // the file was begun 601 s ago
		lastLowTime.setAccessible(true);
		// Sets the field alone, which uploads nothing; the next record checks the age of the file
		// and sends it.
		lastLowTime.setLong(EventManager.getInstance(), System.currentTimeMillis() - 601_000);
		assertFalse(uploaded().contains("\"pit\""));
		record("finish", false);
		assertTrue(stored("l").isEmpty());
		assertTrue(uploaded().contains("\"pit\""));
	}

	@Test
	public void eventsGoUpAtOnceOnWifiOrWhenSetToUploadImmediately() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		record("wifi", false);
		assertTrue(uploaded().contains("\"wifi\""));

		network(ConnectivityManager.TYPE_MOBILE);
		Context app = RuntimeEnvironment.getApplication();
		// After a restart with coco_uploadimm set to "TRUE", a sync event on mobile is uploaded at
		// once and nothing is left in "h".
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("coco_uploadimm", "TRUE").commit();
		restartApp();
		record("mobile", true);
		assertTrue(uploaded().contains("\"mobile\""));
		assertTrue(stored("h").isEmpty());
	}

	@Test
	public void beginAndEndArriveAsOneEventWithItsDuration() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// An end without a begin must send nothing. The same task is reused after a begin, and the
		// 50 ms sleep sets the lower bound of the duration.
		EventTask end = new EventTask("lap", false);
		end.isEnd = true;
		end.run();
		idleWorker();
		assertEquals("", uploaded());

		EventTask begin = new EventTask("lap", false);
		begin.isBegin = true;
		begin.run();
		Thread.sleep(50);
		end.run();
		idleWorker();
		assertEquals(1, server.events().size() - uploads);
		long duration = new JSONArray(uploaded()).getJSONObject(0).getLong("duration");
		assertTrue(duration >= 50 && duration < 5000);
	}

	@Test
	public void eventsThatFailToGoUpAreStoredAndGoUpAtTheUploadTime() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		breakServer();
		try {
			record("offline", true);
		} finally {
			server.useAsProxy();
		}
		assertEquals(1, stored("h").size());
		// The stored event waits until the upload time: idling at once leaves it in place, and
		// advancing the clock by 61 s makes the delayed task due.
		EventManager.getInstance().setUploadTime(System.currentTimeMillis() + 60_000);
		idleWorker();
		assertEquals(1, stored("h").size());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		idleWorker();
		assertTrue(stored("h").isEmpty());
		assertTrue(uploaded().contains("\"offline\""));
	}

	private static File leftover(String path, String name) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ZipUtil.compress("[{\"name\":\"" + name + "\"}]"));
		return file;
	}

	@Test
	public void nextStartUploadsLeftoversAndDropsStaleOrMisnamedFiles() throws Exception {
		long now = System.currentTimeMillis();
		String dir = EventStorage.getCacheDir();
		// Two recent files must be uploaded. The file from 7,200 s ago, older than the
		// 3,600-second discard age, and the one whose name is not a timestamp must be deleted
		// without being sent.
		File[] files = { leftover(dir + "/h/" + (now - 1000), "high"), leftover(dir + "/l/" + (now - 60_000), "low"),
				leftover(dir + "/l/" + (now - 7_200_000), "stale"), leftover(dir + "/l/junk", "junk") };
		restartApp();
		idleWorker();
		for (File file : files) {
			assertFalse(file.getName(), file.exists());
		}
		assertTrue(uploaded().contains("\"high\""));
		assertTrue(uploaded().contains("\"low\""));
		assertFalse(uploaded().contains("\"stale\""));
		assertFalse(uploaded().contains("\"junk\""));
	}
}
