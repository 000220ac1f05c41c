package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;

import com.pellatra.guanzhang.view.PellaTraEditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PellaTraEditTextTest extends AppCase {

	@Test
	public void rightIconClearsUserNameAndEyeTogglesPassword() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		PellaTraEditText user = (PellaTraEditText) main.findViewById(R.id.login_user_name_id);
		PellaTraEditText pwd = (PellaTraEditText) main.findViewById(R.id.login_pwd_id);
		assertNotNull(user.getCompoundDrawables()[2]);
		assertNotNull(pwd.getCompoundDrawables()[2]);
		user.setText("admin");
		tapAt(user, user.getLeft() + 5);// 图标以外
		assertEquals("admin", user.getText().toString());
		tapAt(user, user.getRight() - 5);
		assertEquals("", user.getText().toString());

		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		tapAt(pwd, pwd.getRight() - 5);
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		tapAt(pwd, pwd.getRight() - 5);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	private static void tapAt(PellaTraEditText field, float rawX) {
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rawX, field.getHeight() / 2f, 0);
		field.dispatchTouchEvent(up);
		up.recycle();
	}
}
