/*
 * Tests AdPublisherConnect against a local AdServer that opens each new user at 100. Recorder puts
 * every notifier callback into a blocking queue, and nextAnswer waits up to ten seconds for the
 * next one, which lets the background tasks finish before each assertion. Cases cover the app id,
 * key and device id chosen at start-up, the connect request's shape, spend, add and get
 * arithmetic, a refused spend, negative amounts and an unreachable server.
 */
package com.sydedor.AdPublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPublisherConnectTest {
	private AdServer server;
	private Application app;
	/**
	 * Filled from the tasks' background threads and drained by the test thread, hence a
	 * thread-safe queue.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

	/** Writes each notifier call to answers, as "currency:amount" or "failed:message". */
	private class Recorder implements GetAmountNotifier, SpendNotifier, AddNotifier {
		public void GetAmountResponse(String currencyName, float amount) {
			answers.add(currencyName + ":" + amount);
		}

		public void GetAmountResponseFailed(String error) {
			answers.add("failed:" + error);
		}

		public void GetSpendResponse(String currencyName, float amount) {
			answers.add(currencyName + ":" + amount);
		}

		public void GetSpendResponseFailed(String error) {
			answers.add("failed:" + error);
		}

		public void GetAddResponse(String currencyName, float amount) {
			answers.add(currencyName + ":" + amount);
		}

		public void GetAddResponseFailed(String error) {
			answers.add("failed:" + error);
		}
	}

	private final Recorder recorder = new Recorder();

	private String nextAnswer() throws InterruptedException {
		// Gives null after ten seconds without an answer, so a missing callback fails as a
		// mismatch with null.
		return answers.poll(10, TimeUnit.SECONDS);
	}

	/** A new instance, as after the app's activity went away (onDestroy calls finalize). */
	private AdPublisherConnect restart() {
		// finalize drops the current instance, so the next call builds a fresh one and reruns its
		// start-up.
		AdPublisherConnect.getAdAppConnectInstance(app).finalize();
		return AdPublisherConnect.getAdAppConnectInstance(app);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new AdServer(100);
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		// Drops the instance so the next test starts from a new one.
		AdPublisherConnect.getAdAppConnectInstance(app).finalize();
		server.stop();
	}

	@Test
	public void startReadsTheManifestConnectsAndKeepsAMadeUpDeviceId() throws Exception {
		AdPublisherConnect connect = AdPublisherConnect.getAdAppConnectInstance(app);
		assertEquals("your_app_id", connect.appId);
		assertEquals("your_secret_key", connect.secretKey);
		// With no manifest or phone id, the id is "emulator" followed by 32 characters from 0-9
		// and a-t.
		assertTrue(connect.deviceId, connect.deviceId.matches("emulator[0-9a-t]{32}"));

		connect.GetAmount(recorder);
		// Comes from the opening balance of 100; the float prints as 100.0.
		assertEquals("金币:100.0", nextAnswer());
		// The first request is the start-up connect call: udid leads, app_id is in the middle, and
		// userID, equal to the device id, ends with a trailing &.
		assertTrue(server.requests.get(0).startsWith("/connect?udid=" + connect.deviceId + "&"));
		assertTrue(server.requests.get(0).contains("&app_id=your_app_id&"));
		assertTrue(server.requests.get(0).endsWith("&userID=" + connect.deviceId + "&"));

		// The made-up id is kept across instances rather than generated again.
		assertEquals(connect.deviceId, restart().deviceId);
	}

	@Test
	public void manifestOrPhoneDeviceIdIsUsedUnlessAnEmulatorGivesZeros() throws Exception {
		// A DEVICE_ID entry in the manifest metadata takes priority and is used as given, case
		// included.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("DEVICE_ID", "Given-Id");
		assertEquals("Given-Id", restart().deviceId);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.remove("DEVICE_ID");

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("35AB0042");
		// The phone's id is lowercased: 35AB0042 becomes 35ab0042.
		assertEquals("35ab0042", restart().deviceId);

		// An all-zero id falls back to a made-up emulator id, as does a missing READ_PHONE_STATE
		// permission.
		shadowOf(phone).setDeviceId("000000000000000");
		assertTrue(restart().deviceId.startsWith("emulator"));

		shadowOf(phone).setReadPhoneStatePermission(false);
		assertTrue(restart().deviceId.startsWith("emulator"));
	}

	@Test
	public void balanceCallsAnswerTheirNotifiers() throws Exception {
		AdPublisherConnect connect = AdPublisherConnect.getAdAppConnectInstance(app);
		connect.SpendAmount(30, recorder);
		// 100 - 30 = 70, then 70 + 5 = 75, and GetAmount confirms the server kept 75.
		assertEquals("金币:70.0", nextAnswer());
		connect.AddAmount(5, recorder);
		assertEquals("金币:75.0", nextAnswer());
		connect.GetAmount(recorder);
		assertEquals("金币:75.0", nextAnswer());
	}

	@Test
	public void refusedSpendPassesTheServersMessage() throws Exception {
		AdPublisherConnect.getAdAppConnectInstance(app).SpendAmount(500, recorder);
		// 500 exceeds the balance of 100, and the notifier receives the server's ErrorMsg text.
		assertEquals("failed:余额不足", nextAnswer());
	}

	@Test
	public void negativeAmountsSendNoRequest() throws Exception {
		AdPublisherConnect connect = AdPublisherConnect.getAdAppConnectInstance(app);
		connect.SpendAmount(-1, recorder);
		connect.AddAmount(-1, recorder);
		// GetAmount runs last, so its answer shows the two negative calls left the balance at 100.
		connect.GetAmount(recorder);
		assertEquals("金币:100.0", nextAnswer());
		// Two requests, the start-up connect and getAmount, show that neither negative call
		// reached the server.
		assertEquals(server.requests.toString(), 2, server.requests.size());
	}

	@Test
	public void unreachableServerAnswersFailed() throws Exception {
		// Stopped before the instance exists, so even connect fails; each call must still answer
		// through its failure callback.
		server.stop();
		AdPublisherConnect connect = AdPublisherConnect.getAdAppConnectInstance(app);
		connect.SpendAmount(1, recorder);
		assertTrue(nextAnswer().startsWith("failed:"));
		connect.AddAmount(1, recorder);
		assertTrue(nextAnswer().startsWith("failed:"));
	}
}
