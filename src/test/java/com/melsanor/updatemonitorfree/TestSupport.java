/*
 * Backs the tests with a local HTTP server and direct database access. The first call to serve
 * starts one JDK HttpServer and points http.proxyHost and http.proxyPort at it, so plain-HTTP
 * requests for any host, HOST included, reach it. Each path then answers with the status and body
 * last given for it. The other helpers make the device Wi-Fi-only, idle the main looper while
 * background work runs, and read toasts and stored sites.
 */
package com.melsanor.updatemonitorfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.melsanor.uc.utils.UcDb;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Serves pages on this machine for the made-up host updates.example (reached through the
 * http.proxyHost setting, as EditSiteActivity takes no port), and reads what the app shows and
 * stores.
 */
final class TestSupport {
	static final String HOST = "updates.example";
	/**
	 * These map each path to its body and status; they are concurrent maps because the server
	 * thread reads them while tests write.
	 */
	private static final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private static final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
	private static HttpServer server;

	static synchronized void serve(String path, int status, String html) throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back below for the proxy
			// setting.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String requested = exchange.getRequestURI().getPath();
				// A path that was never served gets an empty body and a 404 status.
				byte[] body = bodies.getOrDefault(requested, "").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(statuses.getOrDefault(requested, 404), body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			// HTTP requests made through the JDK's URL connections, such as Jsoup's, now reach
			// this server, which answers by path alone.
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		// Later calls only replace the entries for their path, even while the server runs.
		bodies.put(path, html);
		statuses.put(path, status);
	}

	/** Idles the main looper until done holds, while the app's AsyncTasks run on their threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds without failing, leaving the caller's asserts to report what
		// is missing.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A last idle runs what the finished work posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes this a Wi-Fi-only device: connected Wi-Fi and no mobile network at all. */
	static void wifiOnly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Null removes the mobile entry entirely, which differs from a disconnected one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	static String lastToast() {
		// UcToast puts the text in its custom view's text view, so it is read from there.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static void insertSite(String label, String url, String text, String textToFind) {
		UcDb db = new UcDb(RuntimeEnvironment.getApplication());
		db.open();
		db.insertData(label, url, text, textToFind, false);
		db.close();
	}

	/** url, texttofind and text of the stored site with this label, or null. */
	static String[] storedSite(String label) {
		UcDb db = new UcDb(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.fetchSites();
		String[] site = null;
		while (c.moveToNext()) {
			// If several rows share the label, the last one read wins.
			if (c.getString(c.getColumnIndex("label")).equals(label)) {
				site = new String[] { c.getString(c.getColumnIndex("url")),
						c.getString(c.getColumnIndex("texttofind")), c.getString(c.getColumnIndex("text")) };
			}
		}
		c.close();
		db.close();
		return site;
	}

	static int storedCount() {
		UcDb db = new UcDb(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.fetchSites();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
}
