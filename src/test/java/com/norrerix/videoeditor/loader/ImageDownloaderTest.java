/*
 * Tests ImageDownloader against a local HTTP server that holds /a.jpg until the release latch
 * opens, answers /b.jpg with 404, /text with plain text and any other path with the served
 * picture. One test checks that unusable local, thumbnail and remote loads each report an error,
 * in two rounds. It also checks that a remote load whose cache folder path is a plain file errors
 * on both calls. The other test checks that a picture whose download ends after the list is
 * filtered is written into the map of the item it was started for.
 */
package com.norrerix.videoeditor.loader;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.adapter.ListMapAdapter;
import com.norrerix.videoeditor.cache.PictureUrlCache;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded from their bytes, as on a device
public class ImageDownloaderTest {
	HttpServer server;
	String site;
	byte[] picture;
	/**
	 * Keeps the /a.jpg reply pending while the filter runs; stop opens it so no handler thread
	 * stays waiting.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	/** A picture server on this machine: /a.jpg once released, /text a page, the rest missing. */
	@Before
	public void serve() throws Exception {
		picture = Files.readAllBytes(media("DCIM/served.jpg", 0).toPath());
		BitmapFactory.decodeByteArray(picture, 0, picture.length); // the first picture work on this thread, as on a screen
		// Port 0 lets the system pick a free port, read back below to build site.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool lets the /a.jpg handler wait without blocking replies to other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/text") ? "hello".getBytes() : picture;
			if (path.equals("/a.jpg")) {
				try {
					// The wait is capped at 30 seconds, so the reply still goes out if the latch
					// is never opened.
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			exchange.sendResponseHeaders(path.equals("/b.jpg") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		site = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	/** Each answer a listener gets: "ok" or "error". */
	private static ImageDownloader.DownloadListener into(final List<String> answers) {
		return new ImageDownloader.DownloadListener() {
			public void onSuccess(String localPath) {
				answers.add("ok");
			}

			public void onError(String errorMsg) {
				answers.add("error");
			}
		};
	}

	@Test
	public void aLoadThatFailsAnswersEveryCallerOfItsUrl() throws Exception {
		File broken = storage("DCIM/broken.jpg");
		Files.write(broken.toPath(), "not a picture".getBytes());
		File brokenClip = storage("DCIM/broken.mp4");
		Files.write(brokenClip.toPath(), "not a video".getBytes());
		// Synchronized because listeners may be called from download threads while the test thread
		// reads the list.
		List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		// A second round repeats the same path and URLs after they have already failed once, so a
		// failure must still answer new callers.
		for (int i = 0; i < 2; i++) {
			ImageDownloader.loadLocalImage(broken.getPath(), into(answers));
			ImageDownloader.loadVideoThumbnail(brokenClip.getPath(), into(answers));
			ImageDownloader.loadRemoteImage(site + "/text", into(answers));
			// waitFor polls until all three answers have arrived; every one must be "error", so
			// their order does not matter.
			waitFor(() -> answers.size() == 3);
			assertEquals(List.of("error", "error", "error"), answers);
			answers.clear();
		}

		String folder = PictureUrlCache.imageDir;
		PictureUrlCache.imageDir = storage("full").getPath() + "/";
		// A file of zero bytes sits where the folder should be, so the downloaded picture cannot
		// be stored under it.
		Files.write(new File(PictureUrlCache.imageDir).toPath(), new byte[0]);
		try {
			ImageDownloader.loadRemoteImage(site + "/c.jpg", into(answers));
			waitFor(() -> answers.size() == 1);
			ImageDownloader.loadRemoteImage(site + "/c.jpg", into(answers));
			waitFor(() -> answers.size() == 2);
		} finally {
			// imageDir is static and shared, so it is put back even when a wait fails.
			PictureUrlCache.imageDir = folder;
		}
		assertEquals(List.of("error", "error"), answers);
	}

	@Test
	public void aDownloadEndingAfterAFilterGoesToItsOwnItem() throws Exception {
		HashMap<String, String> a = new HashMap<String, String>(), b = new HashMap<String, String>();
		a.put("name", "alpha");
		a.put("icon", site + "/a.jpg");
		b.put("name", "beta");
		b.put("icon", site + "/b.jpg");
		List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>(List.of(a, b));
		ListMapAdapter<HashMap<String, String>> adapter = new ListMapAdapter<HashMap<String, String>>(
				RuntimeEnvironment.getApplication(), items, R.layout.vde_export_listview_item,
				new String[] {"icon", "name"}, new int[] {R.id.vde_itemImage, R.id.vde_itemText});
		FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
		adapter.getView(0, null, list);
		adapter.getView(1, null, list);
		// First visible 0, one visible, two in all: only alpha is on screen.
		adapter.onScroll(null, 0, 1, 2); // alpha's picture is being downloaded
		adapter.getFilter().filter("beta");
		// Filtering runs asynchronously, so the count is awaited before alpha's reply is released.
		waitFor(() -> adapter.getCount() == 1);
		release.countDown();
		// Once stored, the icon entry is swapped from the URL to a local file path.
		waitFor(() -> !a.get("icon").startsWith("http"));
		assertTrue(new File(a.get("icon")).exists());
		// beta keeps its URL: it was never in the visible range, and its address answers 404
		// anyway.
		assertEquals(site + "/b.jpg", b.get("icon"));
	}
}
