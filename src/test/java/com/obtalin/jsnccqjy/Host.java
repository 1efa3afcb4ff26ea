package com.obtalin.jsnccqjy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.core.request.Request;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** The device's part in tests and the start: the main looper, started activities, page URLs. */
class Host {
	/** Path -> {status, body}: what the backend answers instead of the file under stubs/www. */
	static final Map<String, String[]> answers = new ConcurrentHashMap<>();
	static final List<String> hits = new CopyOnWriteArrayList<>();
	private static HttpServer backend;

	/**
	 * Serves stubs/www on a free port, saves its address as the user would and points the app at it;
	 * clears what an earlier test left in the app's shared state.
	 */
	static void start() throws Exception {
		Field requests = Global.class.getDeclaredField("executor"); // what an earlier test queued ends first
		requests.setAccessible(true);
		((ExecutorService) requests.get(Global.instance())).submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
		if (backend == null) {
			backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			backend.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				hits.add(path);
				String[] answer = answers.get(path);
				File file = new File("stubs/www" + path);
				int status = answer != null ? Integer.parseInt(answer[0]) : file.isFile() ? 200 : 404;
				byte[] body = answer != null ? answer[1].getBytes(StandardCharsets.UTF_8)
						: file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			backend.start();
		}
		answers.clear();
		hits.clear();
		String address = "127.0.0.1:" + backend.getAddress().getPort();
		LocalData.saveIp(RuntimeEnvironment.getApplication(), address);
		Global.applyIp(address);
		Global.ACCESSTOKEN = Global.ACCOUNT = Global.APPUNITID = Global.VERSION = "";
		Global.instance().setTitleResponse(null);
		Request.getInstance().removeDataCache();
	}

	static String base() {
		return Configuration.DEFAULT_BASEURL;
	}

	static void answer(String page, int status, String body) {
		answers.put("/nccqjy/" + page, new String[] { String.valueOf(status), body });
	}

	/** Runs the main looper, its clock moved on by the given time, until the condition holds (10 s at most). */
	static boolean runUntil(long clockMs, BooleanSupplier done) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** Starts the activity that the given one asked for last, as Android would, or returns null. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The URL that the first WebView shown by the activity loaded last. */
	static String url(Activity activity) {
		WebView webView = webView(activity.getWindow().getDecorView());
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
