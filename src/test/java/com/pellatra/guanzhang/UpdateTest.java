package com.pellatra.guanzhang;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.pellatra.guanzhang.utils.HttpRequestCallBack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The self-update against the stand-in server (version 1.0.1, manifest 1.0.0), in TabActivity and
 * in IndexActivity's copy of it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UpdateTest extends AppCase {
	static final File STUB_APK = new File("stubs/data/artvale-android-guanzhang.apk");

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { TabActivity.class, "博物云.apk" }, { IndexActivity.class, "淘娃.apk" } });
	}

	private final Class<? extends Activity> screen;
	private final String apkName;

	public UpdateTest(Class<? extends Activity> screen, String apkName) {
		this.screen = screen;
		this.apkName = apkName;
	}

	/**
	 * The prompt, then "现在升级": the whole package lands in the app's private files with the progress
	 * dialog, and the installer gets it through the FileProvider.
	 */
	@Test
	public void newerVersionDownloadsAndInstallsThePackage() throws Exception {
		Activity a = open();
		File apk = new File(a.getFilesDir(), apkName);
		archiveSignedWith(a, apk, "0a0b");
		assertTrue(prompts(a, "1.0.1"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本", shadowOf(prompt).getTitle());
		prompt.getButton(BUTTON_POSITIVE).performClick();
		idle();
		byte[] stub = Files.readAllBytes(STUB_APK.toPath());
		assertArrayEquals(stub, Files.readAllBytes(apk.toPath()));
		assertEquals(100, dialog(a).getProgress());
		assertFalse(dialog(a).isShowing());
		assertFalse(listening());
		Intent install = started(a);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(ContentResolver.SCHEME_CONTENT, install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File copy = new File(a.getCacheDir(), "installer.apk");
		// left open: closing it needs java.io opened to reflection
		Files.copy(a.getContentResolver().openInputStream(install.getData()), copy.toPath());
		assertArrayEquals(stub, Files.readAllBytes(copy.toPath()));
	}

	/** A package signed otherwise, or a package file that can't be written: no installer, and the task ends. */
	@Test
	public void packageThatCanNotBeCheckedIsNotInstalled() {
		Activity a = open();
		File apk = new File(a.getFilesDir(), apkName);
		archiveSignedWith(a, apk, "0c0d");
		download(a);
		assertTrue(apk.length() > 0);
		assertNull(started(a));

		apk.delete();
		apk.mkdirs();
		download(a);
		assertFalse(dialog(a).isShowing());
		assertFalse(listening());
		assertNull(started(a));
	}

	/** "下次再说" counts; 5 stops the prompt; a newer server version resets the count; not newer or no network: none. */
	@Test
	public void promptRules() {
		Activity a = open();
		assertTrue(prompts(a, "1.0.9"));
		later();
		assertEquals("1", prefs().get("check_number"));
		prefs().put("check_number", "4");
		assertTrue(prompts(a, "1.0.9"));
		later();
		assertEquals("5", prefs().get("check_number"));
		assertFalse(prompts(a, "1.0.9"));
		assertTrue(prompts(a, "1.0.10"));
		assertEquals("0", prefs().get("check_number"));
		assertFalse(prompts(a, "1.0.0"));
		connectivity().setActiveNetworkInfo(null);
		assertFalse(prompts(a, "1.0.11"));
		((HttpRequestCallBack) a).httpCallBack("<html>", "isNeedCheckVesion");
		assertEquals("请求失败,或者解析返回数据错误 , result = <html>", ShadowToast.getTextOfLatestToast());
	}

	/** The network drops while the download runs: the receiver tells, the task cancels and its dialog closes. */
	@Test
	public void lostNetworkCancelsTheDownload() {
		Activity a = open();
		prompts(a, "1.0.1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the click: the task downloads, its progress is queued
		assertTrue(dialog(a).isShowing());
		connectivity().setActiveNetworkInfo(null);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("网络连接已断开，下载已停止", ShadowToast.getTextOfLatestToast());
		assertEquals(0, dialog(a).getProgress());
		assertFalse(dialog(a).isShowing());
		assertNull(started(a));
		assertFalse(listening());
	}

	private Activity open() {
		// the FileProvider keeps its roots for the process; each test has new folders
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		prefs().put("login-user-id", "1");
		Activity a = Robolectric.setupActivity(screen);
		idle();
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	/** The installed app carries signature 0a0b; the archive at apk reads as this package signed with hex. */
	private static void archiveSignedWith(Activity a, File apk, String hex) {
		PackageManager pm = a.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = a.getPackageName();
		archive.signatures = new Signature[] { new Signature(hex) };
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
	}

	private static void download(Activity a) {
		prompts(a, "1.0.1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ProgressDialog dialog(Activity a) {
		return ReflectionHelpers.getField(a, "dialog");
	}

	/** Hands the activity a version reply as the server would send it; true if a prompt showed. */
	private static boolean prompts(Activity a, String version) {
		Dialog before = ShadowDialog.getLatestDialog();
		((HttpRequestCallBack) a).httpCallBack("{\"success\":true,\"result\":\"" + version + "\",\"message\":\""
				+ Constant.APP_UPGRADED + "\"}", "isNeedCheckVesion");
		idle();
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
