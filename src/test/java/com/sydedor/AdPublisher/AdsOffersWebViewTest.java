/*
 * Tests the offer wall's link handling and the install receiver it registers, against a local
 * AdServer opened with a zero balance. A plain offer link stays in the WebView, while a link with
 * a package parameter starts a view intent and registers a receiver. An install of another package
 * leaves it in place; installing the offered one launches that app, reports installReceive with
 * the wall's parameters plus the package, and unregisters the receiver.
 */
package com.sydedor.AdPublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdsOffersWebViewTest {
	private AdServer server;

	@Before
	public void setUp() throws Exception {
		server = new AdServer(0);
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void broadcastInstalled(Application app, String packageName) {
		// Uses the package: scheme the wall's filter requires, then idles the main looper so the
		// receiver runs before the assertions.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installingAnOfferedAppLaunchesItAndReportsIt() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// The trailing & matters: the wall appends package= directly to this string.
		Intent start = new Intent(app, AdsOffersWebView.class).putExtra("URL_PARAMS", "udid=abc&app_id=your_app_id&");
		AdsOffersWebView wall = Robolectric.buildActivity(AdsOffersWebView.class, start).setup().get();
		WebView web = (WebView) shadowOf(wall).getContentView();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// No package parameter, so the link is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://ws1.sdkserver.example/showOffers?page=2"));
		String download = "http://ws1.sdkserver.example/download?package=com.example.game";
		assertTrue(client.shouldOverrideUrlLoading(web, download));
		Intent view = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(download, view.getDataString());

		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		// Gives the offered app a launcher activity so the receiver has something to start.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

		broadcastInstalled(app, "com.example.other");
		assertNull(shadowApp.getNextStartedActivity());
		// The unrelated install neither launches anything nor removes the receiver.
		assertEquals(1, shadowApp.getRegisteredReceivers().size());

		broadcastInstalled(app, "com.example.game");
		assertEquals(game, shadowApp.getNextStartedActivity().getComponent());
		// The report carries the wall's parameters followed by package=com.example.game, in that
		// order.
		assertEquals("/installReceive?udid=abc&app_id=your_app_id&package=com.example.game",
				server.requests.get(0));
		// After its own package is installed the receiver is gone, so a later install of it is not
		// reported again.
		assertEquals(0, shadowApp.getRegisteredReceivers().size());
	}
}
