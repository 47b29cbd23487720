package com.calrinex.sydedor.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrinex.sydedor.timeoff.R;
import com.sydedor.AdPublisher.AdsOffersWebView;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class WapsScoreActivityTest {
	private AdServer server;
	private ActivityController<WapsScoreActivity> controller;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		server = new AdServer(150);
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	/** Runs the main looper until the score line shows text, as the screen does when the server answers. */
	static String waitForScore(WapsScoreActivity activity, String prefix) throws InterruptedException {
		TextView score = activity.findViewById(R.id.score);
		for (int i = 0; i < 200 && !score.getText().toString().startsWith(prefix); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return score.getText().toString();
	}

	@Test
	public void openingMovesTheServerBalanceIntoTheSavedScore() throws Exception {
		MusicBi.saveMusicBi(20);
		controller = Robolectric.buildActivity(WapsScoreActivity.class).setup();
		assertEquals("您有金币:170", waitForScore(controller.get(), "您有金币"));
		assertEquals(170, MusicBi.getMusicBi());
	}
}
