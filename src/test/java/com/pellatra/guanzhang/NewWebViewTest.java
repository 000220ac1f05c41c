/*
 * Drives NewWebView screens under Robolectric and checks how the page's JavaScript bridge and the
 * WebView client change what the screen shows and loads. The tests cover the title bar and refresh
 * control, URL resolution against Constant.DOMAIN, own-domain links opening new screens for
 * result, login and logout, sharing, an offline start, the detail view, the publish type picker
 * and the comment bar. Each test opens a screen with open(), which runs setup and then idles so
 * that loads posted during start-up have happened. last() reads the URL the shadow WebView loaded
 * most recently, so many checks compare it with "javascript:..." strings. WebHeaderBar holds
 * static state that the tests change, so that state is reset after every test.
 */
package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellatra.guanzhang.interfaces.WebHeaderBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NewWebViewTest extends AppCase {
	/**
	 * PAGE is on the app's own domain, so loads and links from it take the own-domain paths.
	 */
	static final String PAGE = Constant.DOMAIN + "/page.htm";

	@After
	public void resetStatics() {
		WebHeaderBar.backCount = 0;
		WebHeaderBar.callbackJs = "";
	}

	static NewWebView open(Intent i) {
		// Runs the activity through create, start and resume with the given intent, then idles the
		// main looper so work posted during setup runs before the caller asserts.
		NewWebView w = Robolectric.buildActivity(NewWebView.class, i).setup().get();
		idle();
		return w;
	}

	static NewWebView open(String url) {
		// The "SourceUrl" extra is the page the screen loads first.
		return open(new Intent(RuntimeEnvironment.getApplication(), NewWebView.class).putExtra("SourceUrl", url));
	}

	static String last(NewWebView w) {
		// Null when the WebView has loaded nothing, which the offline test relies on.
		return shadowOf(w.webview).getLastLoadedUrl();
	}

	@Test
	public void pageLoadsAndDrivesTheTitleBar() {
		NewWebView w = open(PAGE);
		assertEquals(PAGE, last(w));
		assertSame(w, shadowOf(w.webview).getJavascriptInterface("headerBar"));
		View bar = w.findViewById(R.id.secProgressBar);
		// Progress of 100 hides the secondary progress bar.
		shadowOf(w.webview).getWebChromeClient().onProgressChanged(w.webview, 100);
		assertEquals(View.GONE, bar.getVisibility());
		// These bridge calls are made as a page would make them; the idle that follows lets any UI
		// work they post run before the checks.
		w.setShow("false");
		w.rightAreaSet(0, "保存", "save()");
		w.setTitle("", 0, "pick()");
		w.setAppRefresh("false");
		idle();
		assertEquals(View.GONE, w.titleLayout.getVisibility());
		assertEquals("保存", w.caozuo.getText().toString());
		assertEquals(View.GONE, w.title.getVisibility());
		assertFalse(w.findViewById(R.id.swipe_container).isEnabled());
		// A tap on the right-hand area runs the JavaScript given to rightAreaSet, and a tap on the
		// title runs the JavaScript given to setTitle.
		w.caozuoLayout.performClick();
		idle();
		assertEquals("javascript:save()", last(w));
		w.titleLinear.performClick();
		assertEquals("javascript:pick()", last(w));
		// A path starting with "/" is resolved against Constant.DOMAIN, a full URL loads as given,
		// and an empty string reloads the current page, which the shadow counts once.
		w.loadWebView("/other.htm");
		idle();
		assertEquals(Constant.DOMAIN + "/other.htm", last(w));
		w.loadWebView("https://other.example/s.htm");
		idle();
		assertEquals("https://other.example/s.htm", last(w));
		w.loadWebView("");
		idle();
		assertEquals(1, shadowOf(w.webview).getReloadInvocations());
		assertEquals("1.0.0", w.getVersionName());
		// Keys other than back are not consumed, and close() finishes the screen.
		assertFalse(w.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(w.isFinishing());
		w.close();
		assertTrue(w.isFinishing());
	}

	@Test
	public void ownDomainLinksOpenNewScreensAndDataGoesBackSkipBackCountScreens() {
		NewWebView a = open(PAGE);
		WebViewClient client = shadowOf(a.webview).getWebViewClient();
		// When a page finishes, its onload() hook is run.
		client.onPageFinished(a.webview, PAGE);
		idle();
		assertEquals("javascript:onload();", last(a));
		// A link to another host is handled by sending an ACTION_VIEW intent to a browser, and
		// this WebView's URL stays unchanged.
		assertTrue(client.shouldOverrideUrlLoading(a.webview, "http://other.example/y.htm"));
		Intent browser = started(a);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/y.htm", browser.getDataString());
		assertEquals("javascript:onload();", last(a));
		// An SSL error is answered by cancelling the load; the one-element array lets the
		// anonymous handler record the call.
		boolean[] cancelled = { false };
		client.onReceivedSslError(a.webview, new SslErrorHandler() {
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		a.webview.loadUrl(PAGE);
		// An own-domain link is not loaded in place; it is started for result as a new NewWebView
		// with the link as SourceUrl. Here a opens b, and b opens c.
		client.shouldOverrideUrlLoading(a.webview, Constant.DOMAIN + "/b.htm");
		Intent toB = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Constant.DOMAIN + "/b.htm", toB.getStringExtra("SourceUrl"));
		NewWebView b = open(toB);
		shadowOf(b.webview).getWebViewClient().shouldOverrideUrlLoading(b.webview, Constant.DOMAIN + "/c.htm");
		Intent toC = shadowOf(b).getNextStartedActivityForResult().intent;
		NewWebView c = open(toC);
		// Example: c is told to skip 2 screens and to hand back "done(1)". Back finishes c, and b
		// finishes itself with RESULT_OK when it gets c's result. The data therefore reaches a,
		// which runs it as JavaScript.
		c.skipBackCount(2);
		c.callBackData("done(1)");
		c.backLayout.performClick();
		assertTrue(c.isFinishing());
		shadowOf(b).receiveResult(toC, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		shadowOf(a).receiveResult(toB, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		assertEquals("javascript:done(1)", last(a));
	}

	@Test
	public void backReportsOkWhileScreensAreToBeSkipped() {
		NewWebView w = open(PAGE);
		// With one screen to skip, back reports RESULT_OK and no result intent, because no
		// callback data was given.
		w.skipBackCount(1);
		w.backLayout.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertNull(shadowOf(w).getResultIntent());
	}

	@Test
	public void loginFromThePageRefreshesItAndLogOutLeavesForLogin() {
		NewWebView w = open(PAGE);
		// enterLogin starts MainActivity for result. Logging in there and returning its result
		// code makes this page run refresh().
		w.enterLogin();
		idle();
		Intent toLogin = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), toLogin.getComponent().getClassName());
		// The login form is filled and submitted through its own views.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toLogin).setup().get();
		((TextView) main.findViewById(R.id.login_user_name_id)).setText("admin");
		((TextView) main.findViewById(R.id.login_pwd_id)).setText("123456");
		((CheckBox) main.findViewById(R.id.ty_cb)).setChecked(true);
		main.findViewById(R.id.btn_login).performClick();
		idle();
		shadowOf(w).receiveResult(toLogin, shadowOf(main).getResultCode(), null);
		idle();
		assertEquals("javascript:refresh()", last(w));
		// Logging out clears the stored user id, starts MainActivity and finishes this screen.
		w.logOut();
		assertEquals("", prefs().get("login-user-id"));
		assertEquals(MainActivity.class.getName(), started(w).getComponent().getClassName());
		assertTrue(w.isFinishing());
	}

	@Test
	public void sharesGoToTheShareSheetAndACompletedOrderShareIsReported() {
		NewWebView w = open(PAGE);
		// With an empty URL, the shared text is the title, a space and the current page URL. The
		// share sheet carries the send intent in EXTRA_INTENT.
		w.enterShare("", "标题", "");
		idle();
		Intent sheet = started(w).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("标题 " + PAGE, sheet.getStringExtra(Intent.EXTRA_TEXT));
		// A "wx" share of the share.htm order page also starts an activity and is reported with a
		// success toast.
		w.addShare(null, "订单", Constant.DOMAIN + "/share.htm?orderId=88", "wx", "88");
		idle();
		assertNotNull(started(w));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkTheTitleSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen sets a network error title and toast and loads
		// nothing, so last() is null.
		shadowOf(cm).setActiveNetworkInfo(null);
		NewWebView w = open(PAGE);
		assertEquals("网络异常", w.title.getText().toString());
		assertEquals("连接服务器失败，请检查您的网络", ShadowToast.getTextOfLatestToast());
		assertNull(last(w));
	}

	@Test
	public void detailPageShowsTheX5View() {
		// A SourceUrl containing "app/detail.htm" is loaded in the wv_main3 view, and the back
		// button is shown.
		NewWebView w = open(PAGE + "?app/detail.htmabcd");
		assertEquals(PAGE + "?app/detail.htmabcd", shadowOf((WebView) w.findViewById(R.id.wv_main3)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, w.back.getVisibility());
	}

	@Test
	public void publishModeOffersTheTypesAndHandsTheChosenOneToThePage() {
		// In publish mode, SourceUrl is the word "publish" and the page comes from the "address"
		// extra.
		NewWebView w = open(new Intent(RuntimeEnvironment.getApplication(), NewWebView.class)
				.putExtra("SourceUrl", "publish").putExtra("address", Constant.DOMAIN + "/publish.htm"));
		assertEquals(Constant.DOMAIN + "/publish.htm", last(w));
		// The type list reply is passed straight to httpCallBack. Each entry becomes a row in the
		// popup; picking a row closes the popup and passes that entry's JSON to publishTypeShow.
		w.httpCallBack("{\"list\":[{\"name\":\"油画\",\"code\":\"1\"}]}", null);
		assertTrue(w.popUpWindow.isShowing());
		LinearLayout rows = w.popUpWindow.getContentView().findViewById(R.id.view_type_layout);
		assertEquals("油画", ((TextView) rows.getChildAt(0)).getText().toString());
		rows.getChildAt(0).performClick();
		assertFalse(w.popUpWindow.isShowing());
		assertEquals("javascript:publishTypeShow({\"name\":\"油画\",\"code\":\"1\"})", last(w));
	}

	@Test
	public void commentBarShowsHidesAndTakesItsTexts() {
		NewWebView w = open(PAGE);
		// setFaceBarShow("true", 3) shows the comment bar and btn_xj and sets the static callback
		// name. setFaceBarShow("false", 5) hides the bar, btn_face and btn_xj.
		w.setFaceBarShow("true", 3);
		w.setFaceBarText("好");
		w.setPlaceholderText("写评论");
		idle();
		assertEquals(View.VISIBLE, w.layout_comment.getVisibility());
		assertEquals(View.VISIBLE, w.btn_xj.getVisibility());
		assertEquals("faceBarCallBack", WebHeaderBar.callbackJs);
		assertEquals("好", w.et_comment.getText().toString());
		assertEquals("写评论", w.et_comment.getHint().toString());
		w.setFaceBarShow("false", 5);
		idle();
		assertEquals(View.GONE, w.layout_comment.getVisibility());
		assertEquals(View.GONE, w.btn_face.getVisibility());
		assertEquals(View.GONE, w.btn_xj.getVisibility());
	}
}
