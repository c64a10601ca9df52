/*
 * Shared setup for the app tests. There is one local server per JVM, serving settings.json from a
 * temp folder, and it is made the proxy before each test class. External storage reads as mounted
 * in every test. After each test the static singletons are cleared, so the next test builds them
 * again.
 */
package com.lorbevik.Car2;

import android.os.Environment;
import android.os.Handler;

import com.valnetec.analyse.EventHandlerHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The stand-in server, reached through the proxy settings before the app starts, and a fresh app for each test. */
public abstract class AppTestSupport {
	/**
	 * The values are JSON strings; Config reads these three analyse keys, whose own defaults are
	 * 8192, 600 and 604800.
	 */
	public static final String SETTINGS = "{\"analyse\":{\"max_count\":\"300\",\"upload_interval\":\"600\",\"discard_seconds\":\"3600\"},"
			+ "\"game\":{\"level\":\"7\",\"name\":\"cars\",\"open\":\"true\"}}";
	protected static File serverDir;
	protected static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server field is static and set once, so later test classes reuse the server and its
		// folder.
		if (server == null) {
			serverDir = Files.createTempDirectory("standin").toFile();
			Files.write(new File(serverDir, "settings.json").toPath(), SETTINGS.getBytes(StandardCharsets.UTF_8));
			server = new StandInServer(serverDir);
		}
		server.useAsProxy();
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopApp() throws Exception {
		resetSingletons();
	}

	/** Stops the app's process and starts it again. */
	protected static void restartApp() throws Exception {
		resetSingletons();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Drops the app's singletons, as a new process would. */
	private static void resetSingletons() throws Exception {
		Handler worker = (Handler) getStatic(EventHandlerHolder.class, "handler");
		if (worker != null) {
			// Quitting the looper ends the old worker thread; the next getHandler starts a new
			// one, which begins again with message 0.
			worker.getLooper().quit();
		}
		setStatic(EventHandlerHolder.class, "handler", null);
		// Fields are found by name through reflection, so renaming any of them makes
		// getDeclaredField throw in every test's @After.
		setStatic(Class.forName("com.valnetec.analyse.EventManager"), "instance", null);
		setStatic(Class.forName("com.valnetec.analyse.SettingManager"), "instance", null);
		setStatic(IAPInterface.class, "mInstance", null);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// The newest message for the tag, or null when nothing was logged under it.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms up to 500 times, about five seconds, then checks once more before
		// failing.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
