package com.calrinex.sydedor.score;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calrinex.sydedor.timeoff.R;
import com.sydedor.AdPublisher.AdsOffersWebView;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, its Android host here (see README): the ad-server stand-in with an opening
 * balance, a phone with an SD card that holds a saved score, then the score screen. It prints the score line
 * that the screen shows, presses the button and prints the URL that the offer wall loads.
 * The plain test run does not pick this class up; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		float openingBalance = 150;
		int savedScore = 20;
		AdServer server = new AdServer(openingBalance);
		// The proxy must be set before the activity is built, since its setup starts the server
		// requests.
		server.useAsProxy();
		// Saving needs a mounted card with room, so mount before saveMusicBi.
		WapsScoreActivityTest.mountSdCard();
		MusicBi.saveMusicBi(savedScore);
		System.out.println("saved score: " + savedScore + ", balance on the ad server: " + openingBalance);

		WapsScoreActivity screen = Robolectric.buildActivity(WapsScoreActivity.class).setup().get();
		// Waits for the first non-empty line; with 20 saved and 150 on the server the screen is
		// expected to show 您有金币:170.
		System.out.println("score screen: " + WapsScoreActivityTest.waitForScore(screen, ""));

		screen.findViewById(R.id.button1).performClick();
		Intent offers = shadowOf(screen).getNextStartedActivity();
		AdsOffersWebView wall = Robolectric.buildActivity(AdsOffersWebView.class, offers).setup().get();
		System.out.println("offer wall: " + shadowOf((WebView) shadowOf(wall).getContentView()).getLastLoadedUrl());
		server.stop();
	}
}
