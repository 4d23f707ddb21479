/*
 * Robolectric tests that start iGame through the package's launch intent, call its static entry
 * points and check the results through shadows. The results checked are messages logged by the SDK
 * classes, started intents, alert dialogs, wake locks, toasts and files. launch() keeps the
 * controller so a test can drive the lifecycle later, and tests that need fixed device identifiers
 * call setDevice before launch. The download test serves the package from a local HTTP server and
 * polls until the background thread has finished.
 */
package org.lorranor.iGame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorranor.VideoPlay.VideoPlayActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class iGameTest {

	/** An input method that is active, as with a focused text field; Robolectric's never is. */
	@Implements(InputMethodManager.class)
	public static class ActiveInputMethodManager extends ShadowInputMethodManager {
		/**
		 * Reporting an active input method lets hideKeyboard_job5 test the path taken when a
		 * keyboard is actually up.
		 */
		@Implementation
		protected boolean isActive() {
			return true;
		}
	}

	/** Records the expand call that Robolectric's StatusBarManager ignores. */
	@Implements(StatusBarManager.class)
	public static class ExpandingStatusBarManager extends ShadowStatusBarManager {
		/**
		 * The test has no handle on the shadow instance Robolectric creates, so the flag is static
		 * and read through the class.
		 */
		static boolean expanded = false;

		@Implementation
		protected void expandNotificationsPanel() {
			expanded = true;
		}
	}

	/**
	 * Kept so exitOnRequest_job3 can pause, stop and destroy the same activity after exitGame.
	 */
	private ActivityController<iGame> controller;

	private iGame launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest's launcher entry points at iGame, so every test starts the game
		// the way the launcher would.
		assertEquals(iGame.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(iGame.class, intent).setup();
		return controller.get();
	}

	private void setDevice(String imei) {
		Context context = RuntimeEnvironment.getApplication();
		// Fixed identifiers let deviceIdentity_job9 rebuild the expected MD5 by hand.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		Secure.putString(context.getContentResolver(), Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		shadowOf(info).setMacAddress("66:77:88:99:AA:BB");
		// setMacAddress changes the fetched WifiInfo object, so it is handed back for later
		// getConnectionInfo calls to return.
		shadowOf(wm).setConnectionInfo(info);
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static AlertDialog clickLatestDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Idling the main looper runs the handlers the click posted, such as the dismiss, before
		// the caller checks anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void launch_job1() {
		setDevice("860000000000001");
		iGame game = launch();
		// 6 is the value of SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
		assertEquals(6, game.getRequestedOrientation());
		// Thirty-two uppercase hex digits are the 16 bytes of an MD5 digest.
		assertTrue(iGame.getMD5DeviceId().matches("[0-9A-F]{32}"));
		assertEquals(iGame.getCombinedDeviceID(), iGame.getMD5DeviceId());
		// Each SDK init must be logged exactly once per launch.
		assertEquals(1, logs("UserSystemPurchaseUtil").size());
		assertEquals(1, logs("IAppPay").size());
		assertTrue(logs("ReYunTrack").get(0).startsWith("initWithKeyAndChannelId"));
	}

	@Test
	public void backKeyAsksBeforeLeaving_job2() {
		iGame game = launch();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("确定离开游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button closes the dialog and leaves the game running.
		assertFalse(clickLatestDialog(DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertFalse(game.isFinishing());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		// The positive button ends the activity and also kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void exitOnRequest_job3() {
		iGame game = launch();
		iGame.exitGame();
		// The sound helper logs two calls here.
		assertEquals(2, logs("Cocos2dxHelper").size());
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		controller.pause().stop().destroy();
		// exitSdk is looked for only after destroy, the last lifecycle step.
		assertTrue(logs("ReYunTrack").contains("exitSdk"));
	}

	@Test
	public void roleEvents_job4() {
		launch();
		iGame.extenInter("createRole", "{\"roleId\":\"r1\"}");
		iGame.extenInter("roleLogin", "{\"roleId\":\"r2\"}");
		List<String> reyun = logs("ReYunTrack");
		assertTrue(reyun.contains("setRegisterWithAccountID r1"));
		assertTrue(reyun.contains("setLoginSuccessBusiness r2"));
	}

	@Test
	public void roleEventsWithBadJsonOrOtherTypes() {
		launch();
		iGame.extenInter("createRole", "not json");
		iGame.extenInter("roleLogin", "{}");
		// Bad JSON and a missing roleId are still reported, with an empty id; a null id would have
		// logged "null" instead.
		assertTrue(logs("ReYunTrack").contains("setRegisterWithAccountID "));
		assertTrue(logs("ReYunTrack").contains("setLoginSuccessBusiness "));
		int before = logs("ReYunTrack").size();
		iGame.extenInter("purchase", "{\"roleId\":\"r1\"}");
		iGame.extenInter("rename", "{\"roleId\":\"r1\"}");
		// Other event types must add nothing to the tracking log.
		assertEquals(before, logs("ReYunTrack").size());
	}

	@Test
	@Config(shadows = ActiveInputMethodManager.class)
	public void hideKeyboard_job5() {
		iGame game = launch();
		InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown through the shadow first, so closeKeyBoard has something to hide.
		imm.showSoftInput(new View(game), 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		game.closeKeyBoard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void tabletCheck_job6() {
		launch();
		assertFalse(iGame.isTablet());
		RuntimeEnvironment.setQualifiers("large");
		// A fresh launch makes the activity pick up the "large" qualifier.
		launch();
		assertTrue(iGame.isTablet());
	}

	@Test
	public void metaData_job7() {
		iGame game = launch();
		Bundle metaData = new Bundle();
		metaData.putInt("GAME_CHANNEL", 42);
		// The metadata is put into the package info after launch; getActivityInfo must read it at
		// call time, and an absent key gives 0.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
		assertEquals(42, iGame.getActivityInfo("GAME_CHANNEL"));
		assertEquals(0, iGame.getActivityInfo("MISSING_KEY"));
	}

	@Test
	public void openURL_job8() {
		iGame game = launch();
		iGame.openURL("https://example.org/news");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/news"), intent.getData());
	}

	@Test
	public void deviceIdentity_job9() throws Exception {
		setDevice("860000000000001");
		launch();
		assertEquals("860000000000001", iGame.getIMEI());
		assertEquals("860000000000001", iGame.getDeviceId_2());
		assertEquals("a1b2c3d4e5f60718", iGame.getAndroidID());
		assertEquals("00:11:22:33:44:55", iGame.getBTMacAddress());
		assertEquals("66:77:88:99:AA:BB", iGame.getWLanMacAddress());
		assertEquals("66:77:88:99:AA:BB", iGame.getMacAddress());
		assertTrue(iGame.getUniqueID().matches("35[0-9]{13}"));
		String joined = "860000000000001" + iGame.getUniqueID() + "a1b2c3d4e5f60718" + "66:77:88:99:AA:BB" + "00:11:22:33:44:55";
		StringBuilder md5 = new StringBuilder();
		// Same scheme as the code under test: IMEI, unique ID, Android ID, WLAN MAC and Bluetooth
		// MAC joined and hashed, each byte as two uppercase hex digits, so byte -1 becomes "FF".
		for (byte b : MessageDigest.getInstance("MD5").digest(joined.getBytes())) {
			md5.append(String.format("%02X", b));
		}
		assertEquals(md5.toString(), iGame.getCombinedDeviceID());
		assertEquals(md5.toString(), iGame.getMD5DeviceId());
	}

	@Test
	public void deviceIdFallsBackToAndroidId() {
		// With no IMEI, the second device id falls back to the Android ID.
		setDevice(null);
		launch();
		assertEquals("a1b2c3d4e5f60718", iGame.getDeviceId_2());
	}

	@Test
	public void appAndSystemInfo_job10() {
		launch();
		assertEquals("org.lorranor.iGame", iGame.getBundleIdentifier());
		assertEquals("1.0.0", iGame.getVersionName());
		assertEquals(100, iGame.getVersionCode());
		assertEquals(35, iGame.getVersionNum());
	}

	@Test
	public void keepScreenOn_job11() {
		launch();
		iGame.keepScreenOn(false);
		// Turning the screen off before any keep-on request must leave the latest wake lock
		// released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		iGame.keepScreenOn(true);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		iGame.keepScreenOn(false);
		assertFalse(lock.isHeld());
		// Two calls to keep the screen on, then one to let it sleep: the lock must not stay held.
		iGame.keepScreenOn(true);
		iGame.keepScreenOn(true);
		lock = ShadowPowerManager.getLatestWakeLock();
		iGame.keepScreenOn(false);
		assertFalse(lock.isHeld());
	}

	@Test
	public void downloadUpdate_job12() throws Exception {
		final byte[] apk = "a new game package".getBytes();
		// Port 0 lets the system pick a free port. Only /game/update.apk has a handler, so
		// missing.apk gets a 404, which drives the failure path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game/update.apk", exchange -> {
			// Sending the length lets getContentLength return it, so the progress branch runs.
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			iGame game = launch();
			iGame.update(base + "/game/update.apk");
			Intent started = shadowOf(game).getNextStartedActivity();
			assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
			// update starts DownloadActivity and sets the download flag before any bytes arrive.
			assertTrue(iGame.isDownload());
			DownloadActivity download = downloadUntilDone(started);
			Intent install = shadowOf(download).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installer intent must point at a file holding exactly the served bytes.
			assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
			assertFalse(iGame.isDownload());

			iGame.update(base + "/game/missing.apk");
			download = downloadUntilDone(shadowOf(game).getNextStartedActivity());
			// On failure no installer starts, a toast explains, and the flag is still cleared.
			assertNull(shadowOf(download).getNextStartedActivity());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
			assertFalse(iGame.isDownload());
		} finally {
			// The server is stopped in finally, so its port is released even when an assertion
			// fails.
			server.stop(0);
		}
	}

	private static DownloadActivity downloadUntilDone(Intent intent) throws InterruptedException {
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		// The download runs on its own thread and posts its result to the main looper. The loop
		// therefore sleeps and idles that looper every 10 ms until the activity finishes, giving
		// up after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !download.isFinishing() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(download.isFinishing());
		return download;
	}

	@Test
	@Config(shadows = ExpandingStatusBarManager.class)
	public void expandNotificationBar_job13() {
		launch();
		iGame.showNotification();
		assertTrue(ExpandingStatusBarManager.expanded);
	}

	@Test
	public void networkCheck_job14() {
		iGame game = launch();
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// A null active network counts as no connection.
		assertFalse(iGame.isConnectNetwork());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(iGame.isConnectNetwork());

		iGame.showNetWorkTips();
		assertEquals("检查网络链接", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The positive button's handler prints to standard output, so the output is captured, then
		// restored in finally before anything is checked.
		System.setOut(new PrintStream(printed));
		try {
			assertFalse(clickLatestDialog(DialogInterface.BUTTON_POSITIVE).isShowing());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("network ok"));
	}

	@Test
	public void languageCheck_job15() {
		launch();
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINA);
			// Only Simplified Chinese for China counts: zh_TW and en_US both give false. The
			// default locale is restored afterwards for other tests.
			assertTrue(iGame.curLanguageIsCN());
			Locale.setDefault(Locale.TAIWAN);
			assertFalse(iGame.curLanguageIsCN());
			Locale.setDefault(Locale.US);
			assertFalse(iGame.curLanguageIsCN());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void playAnimation_job16() throws Exception {
		iGame game = launch();
		iGame.playVideo();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());

		VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
		// The content view's first child is the VideoView the activity built in code.
		VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		String uri = shadowOf(video).getVideoURIString();
		assertEquals("android.resource://org.lorranor.iGame/" + R.raw.video, uri);
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		player.getContentResolver().openInputStream(Uri.parse(uri)).transferTo(clip);
		// The path is relative, so the test expects to run with the module directory as its
		// working directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/video.mp4")), clip.toByteArray());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Calling the completion listener directly stands for the video ending.
		assertTrue(player.isFinishing());

		// A second, fresh player is needed because the first one is already finishing.
		player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
		video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
		assertTrue(player.isFinishing());
	}

	@Test
	public void removeFolder_job17() throws Exception {
		iGame game = launch();
		File folder = new File(game.getFilesDir(), "docs");
		new File(folder, "sub/deeper").mkdirs();
		new File(folder, "sub/deeper/a.txt").createNewFile();
		new File(folder, "b.txt").createNewFile();
		File kept = new File(game.getFilesDir(), "keep.txt");
		kept.createNewFile();
		// The name is resolved under getFilesDir: nested folders and files inside "docs" go, but a
		// sibling file stays.
		iGame.removeDocumentFolder("docs");
		assertFalse(folder.exists());
		assertTrue(kept.exists());
	}
}
