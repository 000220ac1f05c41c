/*
 * Checks the right-hand compound icon on the login screen's PellaTraEditText fields. A tap on the
 * user name icon clears the text, a tap on the password icon switches between masked and plain
 * text, and taps elsewhere leave the field as it is. Taps are sent from the window's root like
 * real touches, so the field's position in the window is part of what is tested.
 */
package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;

import com.pellatra.guanzhang.view.PellaTraEditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PellaTraEditTextTest extends AppCase {

	@Test
	public void rightIconClearsUserNameAndEyeTogglesPassword() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		PellaTraEditText user = (PellaTraEditText) main.findViewById(R.id.login_user_name_id);
		PellaTraEditText pwd = (PellaTraEditText) main.findViewById(R.id.login_pwd_id);
		// Index 2 of getCompoundDrawables is the right-hand drawable, and both fields have one.
		assertNotNull(user.getCompoundDrawables()[2]);
		assertNotNull(pwd.getCompoundDrawables()[2]);
		user.setText("admin");
		tapAt(user, 5);// 图标以外
		assertEquals("admin", user.getText().toString());
		tapAt(user, user.getWidth() - 5);
		assertEquals("", user.getText().toString());

		// The password starts masked, and each icon tap toggles it.
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		tapAt(pwd, pwd.getWidth() - 5);
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		tapAt(pwd, pwd.getWidth() - 5);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

		// the screen's content sits 100 px from the screen's left edge: the text area is no icon
		main.findViewById(android.R.id.content).setPadding(100, 0, 0, 0);
		// Idling lets a layout pass apply the padding, so getLocationInWindow reports the shifted
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		user.setText("admin");
		// Example: with the 100 px offset, this tap lands at window x of 100 plus the field's x
		// plus a third of its width. That point is in the text area, so it must not clear the
		// field.
		tapAt(user, user.getWidth() / 3);
		assertEquals("admin", user.getText().toString());
		tapAt(user, user.getWidth() - 5);
		assertEquals("", user.getText().toString());
	}

	/** A finger down and up at x within the field, dispatched from the window's root. */
	private static void tapAt(PellaTraEditText field, int x) {
		int[] xy = new int[2];
		// x is turned into a window coordinate by adding the field's window position, and y is the
		// field's vertical middle.
		field.getLocationInWindow(xy);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(now, now, action, xy[0] + x, xy[1] + field.getHeight() / 2f, 0);
			// Dispatching from the root sends the touch down through the parent views to the
			// field.
			field.getRootView().dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
