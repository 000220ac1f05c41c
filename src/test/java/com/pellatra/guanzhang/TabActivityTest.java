/*
 * Tests TabActivity's five web tabs. Each tab is a TabFragment whose WebView exposes that fragment
 * to pages as "app". loggedIn() stores a login state and a session cookie before building the
 * activity, because without a login the screen sends the user to MainActivity. The tests cover tab
 * switching and icons, the login gate, the bridge's loads, cookies and calls, link handling and
 * pull to refresh, share reporting, cache clearing and the double-back exit.
 */
package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class TabActivityTest extends AppCase {

	private static ActivityController<TabActivity> loggedIn() {
		// The login and session id are stored before setup, because the checks below find them in
		// use as soon as the screen has started.
		prefs().setLoginedState(1, "admin");
		prefs().put("sessionid", "JSESSIONID=s1");
		ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
		idle();
		return c;
	}

	private static TabFragment shown(TabActivity tabs) {
		// Tabs keep their fragments and hide the ones not shown, so the first fragment that is not
		// hidden is the current tab.
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f != null && !f.isHidden()) {
				return (TabFragment) f;
			}
		}
		return null;
	}

	private static ShadowWebView web(TabFragment tab) {
		return shadowOf(tab.webview);
	}

	private static TabFragment app(TabActivity tabs) {
		// The "app" bridge object is the shown TabFragment itself.
		return (TabFragment) web(shown(tabs)).getJavascriptInterface("app");
	}

	/** A finger down and up on the view, dispatched from the window's root. */
	private static void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Sending the touch from the root lets it reach the view at that point. The idle then
			// lets the tab switch finish.
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + 1, xy[1] + 1, 0));
		}
		idle();
	}

	@Test
	public void tappedTabShowsItsPageAndSelectedIcon() {
		TabActivity tabs = loggedIn().get();
		int[] icons = { R.id.imgb_sjfx, R.id.imgb_zx, R.id.imgb_x, R.id.imgb_gj, R.id.imgb_w };
		int[] plain = { R.drawable.sjfx, R.drawable.zx, R.drawable.x, R.drawable.gj, R.drawable.w };
		int[] selected = { R.drawable.sjfxxz, R.drawable.zxxz, R.drawable.xxz, R.drawable.gjxz, R.drawable.wxz };
		String[] urls = { Constant.URL_TAB_SJFX, Constant.URL_TAB_ZX, Constant.URL_TAB_X, Constant.URL_TAB_GJ, Constant.URL_TAB_W };
		// Each tap must load that tab's URL and give only its own icon the selected drawable;
		// every other icon keeps its plain one.
		for (int i : new int[] { 4, 3, 2, 1, 0 }) {
			tap(tabs.findViewById(icons[i]));
			assertEquals(urls[i], web(shown(tabs)).getLastLoadedUrl());
			for (int j = 0; j < icons.length; j++) {
				ImageButton icon = (ImageButton) tabs.findViewById(icons[j]);
				assertEquals(i == j ? selected[j] : plain[j], shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		}
		assertEquals(5, tabs.getSupportFragmentManager().getFragments().size()); // made once, shown again
	}

	@Test
	public void withoutLoginCreateTapAndResumeOpenLogin() {
		TabActivity out = Robolectric.setupActivity(TabActivity.class);
		assertEquals(MainActivity.class.getName(), started(out).getComponent().getClassName());

		ActivityController<TabActivity> c = loggedIn();
		ShadowActivity tabs = shadowOf(c.get());
		// Clearing the queue drops what was started while logged in, so the next checks see only
		// the login screen.
		tabs.clearNextStartedActivities();
		prefs().setLogoutState();
		// Once the login is gone, both a tab button tap and a pause and resume start MainActivity.
		c.get().findViewById(R.id.btn_zx).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), tabs.getNextStartedActivity().getComponent().getClassName());
		c.pause().resume();
		assertEquals(MainActivity.class.getName(), tabs.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bridgeLoadsPagesWithSessionCookies() {
		TabActivity tabs = loggedIn().get();
		TabFragment tab = shown(tabs);
		// The session id from prefs, a login-id cookie and an OS cookie are set for the app
		// domain.
		String cookies = CookieManager.getInstance().getCookie(Constant.DOMAIN);
		for (String c : new String[] { "JSESSIONID=s1", "cookie_login_id_app=1", "ostype=android" }) {
			assertTrue(cookies, cookies.contains(c));
		}
		TabFragment app = app(tabs);
		// The same resolution rules as NewWebView apply: a full URL loads as given, a leading "/"
		// is resolved against DOMAIN, and an empty string reloads.
		app.loadWebView("http://other.example/a.htm");
		idle();
		assertEquals("http://other.example/a.htm", web(tab).getLastLoadedUrl());
		app.loadWebView("/b.htm");
		idle();
		assertEquals(Constant.DOMAIN + "/b.htm", web(tab).getLastLoadedUrl());
		app.loadWebView("");
		idle();
		assertEquals(1, web(tab).getReloadInvocations());

		app.toastAlert("已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// callBackData puts the string into the activity's result intent as "retData".
		app.callBackData("done()");
		assertEquals("done()", shadowOf(tabs).getResultIntent().getStringExtra("retData"));
		assertEquals("1.0.0", app.getVersionName());
	}

	@Test
	public void linksOpenNewScreenAndOwnPagesRunOnload() {
		TabActivity tabs = loggedIn().get();
		TabFragment tab = shown(tabs);
		WebViewClient client = web(tab).getWebViewClient();
		// An own-domain link opens NewWebView for result, and a link to another host goes to an
		// ACTION_VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(tab.webview, Constant.DOMAIN + "/d.htm"));
		ShadowActivity.IntentForResult link = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(NewWebView.class.getName(), link.intent.getComponent().getClassName());
		assertEquals(Constant.DOMAIN + "/d.htm", link.intent.getStringExtra("SourceUrl"));
		assertTrue(client.shouldOverrideUrlLoading(tab.webview, "https://other.example/e.htm"));
		Intent browser = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://other.example/e.htm", browser.getDataString());
		// The "retData" from a returning screen is run as JavaScript in the tab.
		shadowOf(tabs).receiveResult(link.intent, 0, new Intent().putExtra("retData", "back()"));
		idle();
		assertEquals("javascript:back()", web(tab).getLastLoadedUrl());

		// the page moved on by itself; pull to refresh reloads where it is now
		String page = Constant.DOMAIN + "/list.htm?p=2";
		// pushEntryToHistory moves the WebView's current URL without a load call. Refresh must
		// then reload the page the WebView is on now.
		web(tab).pushEntryToHistory(page);
		client.onPageFinished(tab.webview, page);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tab.swipeLayout, "mListener")).onRefresh();
		assertEquals(page, web(tab).getLastLoadedUrl());
		idle();
		// The onload() for the own-domain page runs only after idling.
		assertEquals("javascript:onload();", web(tab).getLastLoadedUrl());

		// A page on another host gets no onload(): after it finishes, the last load is still its
		// own URL.
		tab.loadUrl("http://other.example/a.htm");
		client.onPageFinished(tab.webview, "http://other.example/a.htm");
		idle();
		assertEquals("http://other.example/a.htm", web(tab).getLastLoadedUrl());
	}

	@Test
	public void completedShareOfSharePageIsReported() throws Exception {
		TabActivity tabs = loggedIn().get();
		TabFragment app = app(tabs);
		// Both ids are random for this run, so finding one in transfers.txt can only come from the
		// share made here.
		String shared = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
		String url = Constant.DOMAIN + "/share.htm?id=7";
		// Sharing the share.htm page through "wx" opens a chooser. Its send intent holds the
		// title, a space and the URL.
		app.addShare("", "好展", url, "wx", shared, "示例画廊");
		idle();
		Intent chooser = started(tabs);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("好展 " + url, send.getStringExtra(Intent.EXTRA_TEXT));
		// A share with an empty URL is not reported, so its id must not show up in the file.
		app.addShare("", "好展", "", "qq", other, "示例画廊");
		idle();
		String transfers = new String(Files.readAllBytes(new File(System.getProperty("stub.out"), "transfers.txt").toPath()), "UTF-8");
		assertTrue(transfers.contains(shared));
		assertFalse(transfers.contains(other));
	}

	@Test
	public void clearCacheShowsSizeAndClearsOnConfirm() throws Exception {
		TabActivity tabs = loggedIn().get();
		TabFragment app = app(tabs);
		// With an empty cache, clearCache only shows a toast.
		app.clearCache();
		assertEquals("您的应用很干净~", ShadowToast.getTextOfLatestToast());
		// Example: 2048 bytes is shown as 2.0KB (2048 / 1024). Confirming deletes the file and
		// shows a done toast.
		File cached = new File(tabs.getCacheDir(), "page.bin");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2048]);
		}
		app.clearCache();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("缓存大小：2.0KB", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(cached.exists());
		assertEquals("清除缓存完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesEveryScreen() throws Exception {
		// MainActivity is started first, so the test can see that the exit also finishes screens
		// other than the tabs.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabActivity tabs = loggedIn().get();
		int toasts = ShadowToast.shownToastCount();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two presses more than two seconds apart each show the exit hint and close nothing. A
		// third press within two seconds of the second finishes both screens.
		tabs.dispatchKeyEvent(back);
		Thread.sleep(2100); // the app reads the wall clock
		tabs.dispatchKeyEvent(back);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(tabs.isFinishing());
		tabs.dispatchKeyEvent(back);
		assertTrue(tabs.isFinishing());
		assertTrue(main.isFinishing());
	}
}
