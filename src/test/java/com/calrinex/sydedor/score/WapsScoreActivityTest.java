/*
 * Drives the score screen on Robolectric against a local AdServer reached through the JVM proxy
 * settings, with a mounted card and a saved score of 20 set up before each test. Opening the
 * screen moves the server balance into the saved score and shows it as 金币; with no card the server
 * balance is left alone, with no server the local score shows as 积分, and leaving early closes the
 * progress dialog. The button starts the offer wall with signed parameters.
 */
package com.calrinex.sydedor.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import com.calrinex.sydedor.timeoff.R;
import com.sydedor.AdPublisher.AddNotifier;
import com.sydedor.AdPublisher.AdPublisherConnect;
import com.sydedor.AdPublisher.AdsOffersWebView;
import com.sydedor.AdPublisher.XmlUtils;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class WapsScoreActivityTest {
	private AdServer server;
	/**
	 * Set by each test; tearDown destroys it unless the test already did.
	 */
	private ActivityController<WapsScoreActivity> controller;

	/** A mounted SD card with 4 MB free, as a phone has; Robolectric's default is none. */
	static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 blocks of the default 4096 bytes, about 4 MB, above the one-megabyte minimum
		// StorageTools needs to save.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	/** Runs the main looper until the score line changes from what it showed, and returns the new line. */
	static String waitForScore(WapsScoreActivity activity, String before) throws InterruptedException {
		TextView score = activity.findViewById(R.id.score);
		// Up to 400 polls of 25 ms give the background request about ten seconds; each idle runs
		// what was posted to the main looper, where the screen gets its answer.
		for (int i = 0; i < 400 && score.getText().toString().equals(before); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the current text even after the limit, so a timeout shows up as an assertion
		// mismatch.
		return score.getText().toString();
	}

	@Before
	public void setUp() throws Exception {
		mountSdCard();
		// Score 20 on the card and 150 on the server, so a full transfer shows 20 + 150 = 170.
		MusicBi.saveMusicBi(20);
		server = new AdServer(150);
		// Sends the SDK's requests for its fixed host to this local server through http.proxyHost
		// and http.proxyPort.
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		// Skips destroy when the test has already destroyed the activity.
		if (!controller.get().isDestroyed())
			controller.destroy();
		server.stop();
	}

	@Test
	public void openingMovesTheServerBalanceIntoTheSavedScoreAndRestartAsksAgain() throws Exception {
		controller = Robolectric.buildActivity(WapsScoreActivity.class).setup();
		// 20 saved plus 150 from the server gives 170, and the line uses the server's currency
		// name.
		assertEquals("您有金币:170", waitForScore(controller.get(), ""));
		// The dialog was shown during loading, so the latest dialog exists and must now be closed.
		assertFalse("the progress dialog is shown, then dismissed", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(170, MusicBi.getMusicBi());

		// Adds 30 to the server balance, which the transfer left at 0; the empty notifier is
		// needed only because AddAmount takes one.
		AdPublisherConnect.getAdAppConnectInstance(controller.get()).AddAmount(30, new AddNotifier() {
			public void GetAddResponse(String currencyName, float amount) {
			}

			public void GetAddResponseFailed(String error) {
			}
		});
		// Restarting the stopped activity makes it ask the server again; passing 170 as the old
		// text waits for 170 + 30 = 200.
		controller.pause().stop().restart();
		assertEquals("您有金币:200", waitForScore(controller.get(), "您有金币:170"));
	}

	@Test
	public void withoutACardTheServerBalanceIsNotSpent() throws Exception {
		// Unmounts after setUp mounted the card; the line still carries the server's currency name
		// but keeps the saved 20.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		controller = Robolectric.buildActivity(WapsScoreActivity.class).setup();
		assertEquals("您有金币:20", waitForScore(controller.get(), ""));
		// The request log is the failure message, so any spend attempt shows in the output.
		assertFalse(server.requests.toString(), server.requests.toString().contains("/spendAmount"));
	}

	@Test
	public void leavingBeforeAnAnswerClosesTheProgressDialogAndItsTimer() {
		// An executor that drops every task keeps the request from running, so the dialog stays
		// up.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		controller = Robolectric.buildActivity(WapsScoreActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Checks that nothing is still scheduled on the main looper 30 seconds or later.
		assertTrue("no 30-second timer is left",
				shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().compareTo(Duration.ofSeconds(30)) < 0);
	}

	@Test
	public void unreachableServerShowsTheLocalScore() throws Exception {
		// Stopping the server first makes every request fail; the line then shows the saved 20
		// under 积分.
		server.stop();
		controller = Robolectric.buildActivity(WapsScoreActivity.class).setup();
		assertEquals("您有积分:20", waitForScore(controller.get(), ""));
	}

	@Test
	public void buttonOpensTheOfferWallOnTheServersOffersPage() throws Exception {
		controller = Robolectric.buildActivity(WapsScoreActivity.class).setup();
		controller.get().findViewById(R.id.button1).performClick();

		Intent offers = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AdsOffersWebView.class.getName(), offers.getComponent().getClassName());
		String params = offers.getStringExtra("URL_PARAMS");
		// Prefixing ? lets Uri parse the bare parameter string as a query.
		Uri query = Uri.parse("?" + params);
		String deviceId = query.getQueryParameter("udid");
		assertEquals("your_app_id", query.getQueryParameter("app_id"));
		// verifier is the MD5 of app id, secret key, timestamp and the device id twice, in that
		// order.
		assertEquals(XmlUtils.hash("your_app_id" + "your_secret_key" + query.getQueryParameter("timestamp")
				+ deviceId + deviceId), query.getQueryParameter("verifier"));

		AdsOffersWebView wall = Robolectric.buildActivity(AdsOffersWebView.class, offers).setup().get();
		WebView web = (WebView) shadowOf(wall).getContentView();
		// The wall loads the offers endpoint with exactly the parameter string it was given.
		assertEquals("http://ws1.sdkserver.example/showOffers?" + params, shadowOf(web).getLastLoadedUrl());
	}
}
