package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppCase {

	@Test
	public void passwordLoginLandsOnTabs() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((TextView) main.findViewById(R.id.login_user_name_id)).setText("admin");
		((TextView) main.findViewById(R.id.login_pwd_id)).setText("123456");
		((CheckBox) main.findViewById(R.id.ty_cb)).setChecked(true);
		main.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", prefs().get("login-user-id"));
		assertTrue(prefs().get("sessionid").startsWith("JSESSIONID="));
		Intent next = started(main);
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
