/*
 * Checks under Robolectric that the game's launcher activity starts the Unity player, Umeng
 * analytics and the billing SDK. It also checks that the methods Unity calls return device data,
 * route purchases and show the exit dialog. Each test gets a fresh activity from launch() and acts
 * on it directly or through its controller. Results are checked as log lines by tag through
 * assertLogged, or by polling Umeng's MobclickAgent output through awaitUmeng. close() shuts down
 * any activity a test left alive.
 */
package com.fenriza.adventure.youxijidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Each test starts the game from the manifest's launcher entry, as Android's launcher would, and
 * plays Unity's part by calling the activity's public methods. What the engine and the billing SDK
 * received is read from the stand-ins' log lines, and what Umeng recorded from its debug envelopes.
 * Umeng keeps its records across runs, so the ids that a test looks for are unique to its run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own suffix for the
	 * ids it looks for.
	 */
	private final String run = UUID.randomUUID().toString();
	private ActivityController<UnityPlayerNativeActivity> controller;
	private UnityPlayerNativeActivity activity;
	private TelephonyManager telephony;

	@Before
	public void launch() {
		// Set before setup() so Umeng writes, from the first lifecycle call on, the debug lines
		// that awaitUmeng reads.
		MobclickAgent.setDebugMode(true);
		Context app = RuntimeEnvironment.getApplication();
		// Resolving the launch intent fails the test unless the manifest declares this activity as
		// the launcher entry.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UnityPlayerNativeActivity.class.getName(), intent.getComponent().getClassName());
		// setup() drives the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
		activity = controller.get();
		telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@After
	public void close() {
		// Some tests destroy the activity themselves, and tearing it down a second time is not a
		// valid lifecycle step.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	@Test
	public void launchStartsUnityUmengAndBilling() throws Exception {
		assertTrue(activity.getApplication() instanceof CmApplication);
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View view = activity.mUnityPlayer.getView();
		// The Unity view must be the first child of the content frame.
		assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(view.isFocused());
		assertLogged("UnityPlayer", "init 1 false");
		assertLogged("UnityPlayer", "resume");
		assertLogged("GameInterface", "initializeApp");
		// Either message passes, because whether Umeng starts or extends a session depends on what
		// earlier runs left behind. (?s) lets .* cross the newlines that join log messages.
		awaitUmeng(false, log -> log.matches("(?s).*(Start new|Extend current) session.*"));
	}

	@Test
	public void lifecycleReachesUmengAndUnity() throws Exception {
		controller.pause();
		assertLogged("UnityPlayer", "pause");
		controller.resume();
		String log = awaitUmeng(false, l -> l.contains("Extend current session"));
		// Umeng warns when resume arrives without a matching pause, so this checks that both calls
		// reached it in order.
		assertFalse(log.contains("onResume called before onPause"));
		controller.windowFocusChanged(false);
		assertLogged("UnityPlayer", "windowFocusChanged false");
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Getting the same instance after the landscape change shows the activity handles the
		// change itself rather than being recreated.
		assertSame(activity, controller.get());
		assertLogged("UnityPlayer", "configurationChanged");

		activity.SetUserID("player-" + run);
		activity.StartGame();
		controller.pause().stop().destroy();
		assertLogged("UnityPlayer", "quit");
		// No flush here, so the puid record must come from the activity's own teardown.
		awaitUmeng(false, l -> l.contains("\"puid\":\"player-" + run + "\""));
	}

	@Test
	public void multipleKeysGoToUnityOthersToDefaultDispatch() {
		// Arguments are downTime, eventTime, action, code and repeat, so the player should log
		// "onKeyMultiple 29 3", since KEYCODE_A is 29.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3)));
		assertLogged("UnityPlayer", "onKeyMultiple " + KeyEvent.KEYCODE_A + " 3");
		// Cleared so the empty check below sees only what the plain key-down produced.
		ShadowLog.clear();
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
	}

	@Test
	public void startGameSignsInTheUser() throws Exception {
		activity.SetUserID("u1-" + run);
		activity.StartGame();
		awaitUmeng(true, log -> log.contains("\"puid\":\"u1-" + run + "\""));
	}

	@Test
	public void payReportRecordsCashAndCoin() throws Exception {
		long start = System.currentTimeMillis();
		activity.UMPayReport("6-60");
		// "6-60" must yield cash 600 and coin 6000. Matching ts against the start time ignores pay
		// records that Umeng kept from earlier runs.
		Pattern pay = Pattern.compile("\\{\"id\":\"pay\",\"ts\":(\\d+),\"du\":0,\"user_level\":\"1\","
				+ "\"source\":2,\"cash\":600,\"coin\":6000\\}");
		awaitUmeng(true, log -> pay.matcher(log).results().anyMatch(m -> Long.parseLong(m.group(1)) >= start));
	}

	@Test
	public void payReportWithoutDashThrows() {
		// Input with no dash must fail inside the call with this exception rather than report
		// anything.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> activity.UMPayReport("660"));
	}

	@Test
	public void eventReportsRecordEachIdOnce() throws Exception {
		String levelUp = "level_up_" + run, bossDown = "boss_down_" + run;
		activity.UMEventReport(levelUp);
		activity.UMEventReport(bossDown);
		assertLogged(activity.TAG, "EventID: " + levelUp);
		assertLogged(activity.TAG, "EventID: " + bossDown);
		String log = awaitUmeng(true, l -> l.contains(levelUp) && l.contains(bossDown));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences even when the id ends the log; for example, "aXbX" split on X
		// gives 3 pieces, which means 2 occurrences.
		assertEquals(1, log.split("\"id\":\"" + levelUp + "\"", -1).length - 1);
		assertEquals(1, log.split("\"id\":\"" + bossDown + "\"", -1).length - 1);
	}

	@Test
	public void deviceInfo() {
		shadowOf(telephony).setDeviceId("860000000000001");
		assertEquals("860000000000001", activity.GetIMEI());
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("0a:1b:2c:3d:4e:5f", activity.GetMacAddress());
		shadowOf(telephony).setLine1Number("8610123");
		// The line number "8610123" must come back as "010123".
		assertEquals("010123", activity.PhoneNumber());
		assertEquals("1.0", activity.GetVersion());
		assertEquals("com.fenriza.adventure.youxijidi", activity.GetPackegeName());
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void imeiIsEmptyOnlyOnTabletsWithoutRadio() {
		shadowOf(telephony).setDeviceId("860000000000001");
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("", activity.GetIMEI());
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals("860000000000001", activity.GetIMEI());
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		RuntimeEnvironment.setQualifiers("+xxhdpi");
		assertEquals("860000000000001", activity.GetIMEI());
	}

	@Test
	public void phoneNumberNeedsTenAfterTheFirstDigit() {
		// "1086123" gives an empty string, and a null line number also gives an empty string
		// rather than an exception.
		shadowOf(telephony).setLine1Number("1086123");
		assertEquals("", activity.PhoneNumber());
		shadowOf(telephony).setLine1Number(null);
		assertEquals("", activity.PhoneNumber());
	}

	@Test
	public void unityCallSendsToAndroidDevice() {
		activity.UnityCall("F", "d");
		// Unity's function name and argument go to the AndroidDevice game object unchanged.
		assertLogged("UnityPlayer", "UnitySendMessage AndroidDevice F d");
	}

	@Test
	public void purchaseBillsOnTheUiThreadAndReportsUnpaid() throws Exception {
		// PurchaseItem is called from a non-UI thread. No doBilling line right after join shows
		// the billing was posted, and idling the main looper runs it.
		Thread unity = new Thread(() -> activity.PurchaseItem("P001"));
		unity.start();
		unity.join();
		assertTrue(ShadowLog.getLogsForTag("GameInterface").stream().noneMatch(item -> item.msg.startsWith("doBilling")));
		shadowOf(Looper.getMainLooper()).idle();
		// "P001" reaches billing as "001", and with no real payment the SDK answer 2 comes back to
		// Unity as a failure.
		assertLogged("GameInterface", "doBilling true false 001 ");
		assertLogged("UnityPlayer", "UnitySendMessage AndroidDevice OnPurchaseFailure BillingResult: 2");
	}

	@Test
	public void onlyBillingIndexes001002And013PassFalse() {
		// Only indexes 001, 002 and 013 pass false as the second flag. Any other index, such as
		// 005, passes true.
		for (String item : new String[] { "P002", "P013", "P005" })
			activity.PurchaseItem(item);
		assertLogged("GameInterface", "doBilling true false 002 ");
		assertLogged("GameInterface", "doBilling true false 013 ");
		assertLogged("GameInterface", "doBilling true true 005 ");
	}

	@Test
	public void billingAnswersReachUnity() {
		activity.PurchaseItem("P001");
		// Result "0" reports success with the original product id, while "10" reports TimeOut.
		activity.billingCallBack.onResult(1, "001", "0");
		assertLogged("UnityPlayer", "OnPurchaseSuccess {\"productId\":\"P001\"}");
		activity.billingCallBack.onResult(1, "001", "10");
		assertLogged("UnityPlayer", "OnPurchaseFailure TimeOut");
	}

	@Test
	public void moreGamesOpensTheSdkPage() {
		activity.MoreGame();
		assertLogged("GameInterface", "viewMoreGames");
		// After the more-games page opens, the state reads 1.
		assertEquals(1, activity.GetMoreGameState());
	}

	@Test
	public void exitDialogCancelKeepsTheGameRunning() {
		activity.ExitGame();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("取消", cancel.getText().toString());
		cancel.performClick();
		// Idling lets the cancel click's dismissal run before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void soundStateFollowsTheSdk() {
		assertEquals(1, activity.GetSoundState());
		// The property is cleared in finally so later tests see the default state of 1.
		System.setProperty("cmgame.music", "false");
		try {
			assertEquals(0, activity.GetSoundState());
		} finally {
			System.clearProperty("cmgame.music");
		}
	}

	private static void assertLogged(String tag, String text) {
		// Matches a substring of any message logged under the tag so far in the test.
		assertTrue(tag + " logged no " + text, ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text)));
	}

	/**
	 * Returns Umeng's debug log once done holds for it, waiting up to twenty seconds for Umeng's
	 * worker. With flush, each wait ends Umeng's session by signing in a new user, so that it packs
	 * what it has recorded.
	 */
	private static String awaitUmeng(boolean flush, Predicate<String> done) throws InterruptedException {
		// 40 tries at 500 ms each make the twenty-second limit.
		for (int i = 0; i < 40; i++) {
			// Messages are joined with newlines so one predicate can check records spread over
			// several lines.
			String log = ShadowLog.getLogsForTag("MobclickAgent").stream().map(item -> item.msg)
					.collect(Collectors.joining("\n"));
			if (done.test(log))
				return log;
			if (flush)
				UMGameAgent.onProfileSignIn("flush-" + UUID.randomUUID());
			Thread.sleep(500);
		}
		throw new AssertionError("Umeng did not record what was awaited");
	}
}
