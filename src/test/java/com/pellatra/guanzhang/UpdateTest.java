package com.pellatra.guanzhang;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: TabActivity's self-update against the stand-in server (version 1.0.1, manifest 1.0.0). */
public class UpdateTest extends AppCase {
	static final File APK = new File("/sdcard/pellatra/博物云.apk");

	/**
	 * The prompt, then "现在升级": the whole package lands in /sdcard/pellatra with the progress dialog.
	 * Robolectric (SDK 35) cannot read an archive's signatures (getPackageArchiveInfo with GET_SIGNATURES
	 * gives null for any archive, signed or not), so the installer is refused here.
	 */
	@Test
	public void newerVersionDownloadsThePackage() throws Exception {
		APK.delete();
		TabActivity tabs = tabs();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本", shadowOf(prompt).getTitle());
		prompt.getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/artvale-android-guanzhang.apk").toPath()),
				Files.readAllBytes(APK.toPath()));
		assertEquals(100, TabActivity.dialog.getProgress());
		assertFalse(TabActivity.dialog.isShowing());
		assertNull(started(tabs));
		assertFalse(listening());
	}

	/** "下次再说" counts; 5 stops the prompt; a newer server version resets the count; not newer or no network: none. */
	@Test
	public void promptRules() {
		TabActivity tabs = tabs();
		assertTrue(prompts(tabs, "1.0.1"));
		later();
		assertEquals("1", prefs().get("check_number"));
		prefs().put("check_number", "4");
		assertTrue(prompts(tabs, "1.0.1"));
		later();
		assertEquals("5", prefs().get("check_number"));
		assertFalse(prompts(tabs, "1.0.1"));
		assertTrue(prompts(tabs, "1.0.2"));
		assertEquals("0", prefs().get("check_number"));
		assertFalse(prompts(tabs, "1.0.0"));
		connectivity().setActiveNetworkInfo(null);
		assertFalse(prompts(tabs, "1.0.3"));
		tabs.httpCallBack("<html>", "isNeedCheckVesion");
		assertEquals("请求失败,或者解析返回数据错误 , result = <html>", ShadowToast.getTextOfLatestToast());
	}

	/** The network drops while the download runs: the receiver tells, the task cancels and its dialog closes. */
	@Test
	public void lostNetworkCancelsTheDownload() {
		TabActivity tabs = tabs();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the click: the task downloads, its progress is queued
		assertTrue(TabActivity.dialog.isShowing());
		connectivity().setActiveNetworkInfo(null);
		tabs.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("网络连接已断开，下载已停止", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TabActivity.dialog.getProgress());
		assertFalse(TabActivity.dialog.isShowing());
		assertNull(started(tabs));
		assertFalse(listening());
	}

	private static TabActivity tabs() {
		prefs().put("login-user-id", "1");
		TabActivity tabs = Robolectric.setupActivity(TabActivity.class);
		idle();
		return tabs;
	}

	/** Hands the activity a version reply as the server would send it; true if a prompt showed. */
	private static boolean prompts(TabActivity tabs, String version) {
		Dialog before = ShadowDialog.getLatestDialog();
		tabs.httpCallBack("{\"success\":true,\"result\":\"" + version + "\",\"message\":\"" + Constant.APP_UPGRADED
				+ "\"}", "isNeedCheckVesion");
		return ShadowDialog.getLatestDialog() != before;
	}

	private static void later() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
		idle();
	}

	private static org.robolectric.shadows.ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private static boolean listening() {
		return shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
