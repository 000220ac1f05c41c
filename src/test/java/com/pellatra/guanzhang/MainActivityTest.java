/*
 * Robolectric checks of the login screen against StubServer. They cover password login and its
 * refusals, the first-run agreement prompt, the shortcut for a user already logged in, SMS code
 * login with its countdown, the agreement links and session cookie capture. Results are read
 * through AppCase's prefs, the latest toast or alert dialog, and the next started intent. SMS
 * codes are read back from sms.txt in the stub.out folder, where each line holds a mobile number,
 * a space and the code.
 */
package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pellatra.guanzhang.utils.WebUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppCase {

	/**
	 * Eleven digits; the ten-digit form used later is refused as a wrong number.
	 */
	private static final String MOBILE = "13800138000";

	@Test
	public void passwordLoginLandsOnTabs() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((TextView) main.findViewById(R.id.login_user_name_id)).setText("curator");
		((TextView) main.findViewById(R.id.login_pwd_id)).setText("a+b&c%1");
		((CheckBox) main.findViewById(R.id.ty_cb)).setChecked(true);
		// The login still succeeds with +, & and % in the password, so these characters reach the
		// server intact.
		main.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// The server answers user id 3 for this account, and the name and the JSESSIONID cookie
		// are stored as received.
		assertEquals("3", prefs().get("login-user-id"));
		assertEquals("curator", prefs().get("login-user-name"));
		assertTrue(prefs().get("sessionid").startsWith("JSESSIONID="));
		Intent next = started(main);
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		// The login screen finishes after opening the tabs, so back does not return to it.
		assertTrue(main.isFinishing());
	}

	@Test
	public void passwordLoginRefusals() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		View login = main.findViewById(R.id.btn_login);
		// Checks run in order: empty fields first, then the unchecked agreement box, then the
		// server; each alert names the first failure found.
		login.performClick();
		assertEquals("请输入账号和密码", alertText());
		((TextView) main.findViewById(R.id.login_user_name_id)).setText("admin");
		((TextView) main.findViewById(R.id.login_pwd_id)).setText("000000");
		login.performClick();
		assertEquals("请先阅读并同意协议", alertText());
		((CheckBox) main.findViewById(R.id.ty_cb)).setChecked(true);
		login.performClick();
		idle();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A refused login stores no user id, and the missing key reads as an empty string.
		assertEquals("", prefs().get("login-user-id"));
		assertNull(started(main));
	}

	@Test
	public void firstStartAsksForAgreementOnce() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent resolves to MainActivity, so this is the screen a first start shows.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.okBtn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("true", prefs().get("xieyi"));
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		// Once xieyi is true, a new screen makes no prompt, and the latest dialog is still the
		// earlier, dismissed one.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(again.isFinishing());

		// Clearing xieyi brings the prompt back; refusing it finishes the screen and stores
		// nothing.
		prefs().put("xieyi", "");
		MainActivity refused = Robolectric.setupActivity(MainActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancelBtn).performClick();
		assertTrue(refused.isFinishing());
		assertEquals("", prefs().get("xieyi"));
	}

	@Test
	public void loggedInUserGoesStraightToTabs() {
		// With a logged-in state saved, MainActivity opens the tabs at once and finishes without
		// waiting for the form.
		prefs().setLoginedState(1, "admin");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(TabActivity.class.getName(), started(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void smsLoginWithIssuedCode() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView user = (TextView) main.findViewById(R.id.login_user_name_id);
		TextView pwd = (TextView) main.findViewById(R.id.login_pwd_id);
		TextView hqyzm = (TextView) main.findViewById(R.id.hqyzm);
		View dxmmdl = main.findViewById(R.id.dxmmdl);
		// The toggle switches to SMS mode: both hints change and the get-code button shows; the
		// next tap restores the password hints, hides the button and masks the field again.
		dxmmdl.performClick();
		assertEquals(main.getString(R.string.mobileHint), user.getHint().toString());
		assertEquals(main.getString(R.string.yzmHint), pwd.getHint().toString());
		assertEquals(View.VISIBLE, hqyzm.getVisibility());
		dxmmdl.performClick();
		assertEquals(main.getString(R.string.userNameHint), user.getHint().toString());
		assertEquals(View.INVISIBLE, hqyzm.getVisibility());
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		// A third tap leaves the screen in SMS mode for the rest of the test.
		dxmmdl.performClick();

		main.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入手机号和验证码", alertText());
		// Ten digits are refused before any request is sent.
		user.setText("1380013800");
		hqyzm.performClick();
		assertEquals("请输入正确的手机号", alertText());

		user.setText(MOBILE);
		hqyzm.performClick();
		idle();
		String code = lastCode();
		// Right after a code is sent, the button counts down from 60 seconds.
		assertEquals("60秒后重新获取", hqyzm.getText().toString());
		// 59 simulated seconds still leave the countdown running, which is the window in which a
		// tap must not send again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(hqyzm.getText().toString().endsWith("秒后重新获取"));
		hqyzm.performClick();// 倒计时中不再发送
		idle();
		assertEquals(code, lastCode());
		// Two more seconds pass the 60-second mark, and the button shows its original send-code
		// text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(main.getString(R.string.fsYzm), hqyzm.getText().toString());

		((CheckBox) main.findViewById(R.id.ty_cb)).setChecked(true);
		// Picks a code sure to differ from the issued one, so the wrong-code reply is certain.
		pwd.setText(code.equals("000000") ? "000001" : "000000");
		main.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		pwd.setText(code);
		main.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// SMS login with this number stores user id 1 as answered by the server.
		assertEquals("1", prefs().get("login-user-id"));
		assertEquals(TabActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void agreementLinksOpenTheirPages() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView tyview = (TextView) main.findViewById(R.id.tyview);
		Spanned text = (Spanned) tyview.getText();
		List<String> opened = new ArrayList<String>();
		// Each clickable span is clicked in text order, and the SourceUrl of the NewWebView it
		// starts is paired with the span's text.
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			link.onClick(tyview);
			Intent i = started(main);
			assertEquals(NewWebView.class.getName(), i.getComponent().getClassName());
			opened.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + " " + i.getStringExtra("SourceUrl"));
		}
		// Exactly two links are expected, the service agreement then the privacy policy, each
		// opening its own Constant url.
		assertEquals("[服务协议 " + Constant.URL_FWXY + ", 隐私政策 " + Constant.URL_YSZC + "]", opened.toString());
	}

	/** A server that sets its session cookie with no attributes: the cookie is kept and the reply handed on. */
	@Test
	public void sessionCookieWithoutAttributesIsKept() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A bare Set-Cookie with no path, expiry or other attributes.
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s2");
			// Length 2 matches the two-byte ok body written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			// doRequest must return the body unchanged and also store the cookie pair under
			// sessionid.
			assertEquals("ok", new WebUtils(RuntimeEnvironment.getApplication(), null).doRequest(url, "GET", null));
			assertEquals("JSESSIONID=s2", prefs().get("sessionid"));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}

	private static String alertText() {
		// Reads the latest alert's message; with no alert shown yet, the lookup throws
		// NullPointerException.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertMsg)).getText().toString();
	}

	/** The code that the stand-in's SMS outbox holds last for MOBILE. */
	private static String lastCode() throws Exception {
		String code = null;
		// A missing stub.out falls back to target/stub; the last line for MOBILE wins, so a later
		// code replaces an earlier one.
		for (String line : Files.readAllLines(new File(System.getProperty("stub.out", "target/stub"), "sms.txt").toPath())) {
			if (line.startsWith(MOBILE + " ")) {
				// Strips the number and its space, e.g. 13800138000 123456 gives 123456.
				code = line.substring(MOBILE.length() + 1);
			}
		}
		return code;
	}
}
