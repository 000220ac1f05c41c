/*
 * Checks that SelectTypeActivity lists the work categories as rows and returns the picked one to
 * its caller, and checks IndexActivity's start-up and logout. Categories are cached in the static
 * SystemParam.WORKS_TYPE_JSON. That cache is cleared after each test so the next test starts
 * without it. Requests are watched by replacing the AsyncTask executor.
 */
package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SelectTypeTest extends AppCase {

	@After
	public void resetCache() {
		SystemParam.WORKS_TYPE_JSON = new JSONArray();
	}

	private static SelectTypeActivity open() {
		// The "classUrl" extra names the class that the result intent points at.
		SelectTypeActivity a = Robolectric.buildActivity(SelectTypeActivity.class,
				new Intent().putExtra("classUrl", NewWebView.class.getName())).setup().get();
		idle();
		return a;
	}

	private static LinearLayout rows(SelectTypeActivity a) {
		return (LinearLayout) a.findViewById(R.id.select_type_linear);
	}

	@Test
	public void pickedCategoryGoesBackToTheCaller() {
		SelectTypeActivity a = open();
		assertEquals("类别", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// The reply gives four rows; row 1 is the second category.
		assertEquals(4, rows(a).getChildCount());
		assertEquals(View.VISIBLE, rows(a).getVisibility());
		rows(a).getChildAt(1).performClick();
		// Picking a row returns Constant.TYPE_RESULT with that row's name and code, then finishes
		// the screen.
		assertEquals(Constant.TYPE_RESULT, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("国画", result.getStringExtra("name"));
		assertEquals("2", result.getStringExtra("code"));
		assertEquals(NewWebView.class.getName(), result.getComponent().getClassName());
		assertTrue(a.isFinishing());

		// a second opening builds the rows from the cache, with no request
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			throw new AssertionError("request made");
		});
		a = open();
		assertEquals(4, rows(a).getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.back).getVisibility());
		a.findViewById(R.id.backLayout).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void replyWithoutResultLeavesTheListEmpty() {
		int[] requests = { 0 };
		// Requests are counted instead of run, so replies are fed in by hand.
		ShadowPausedAsyncTask.overrideExecutor(r -> requests[0]++);
		SelectTypeActivity a = open();
		// A reply that failed leaves no rows, hides the list and leaves the cache empty.
		a.httpCallBack("{\"success\":false,\"errorMessage\":\"x\"}", null);
		assertEquals(0, rows(a).getChildCount());
		assertEquals(View.GONE, rows(a).getVisibility());
		assertEquals(0, SystemParam.WORKS_TYPE_JSON.length());
		// an empty list is not asked for again
		a.httpCallBack("{\"success\":true,\"result\":[]}", null);
		// Only the request made on opening was counted.
		assertEquals(1, requests[0]);
		assertEquals(0, rows(a).getChildCount());
	}

	@Test
	public void indexOpensProductListAndLogsOut() {
		// With a stored user id, IndexActivity opens the product list in NewWebView at once.
		// Logout clears the id, returns to MainActivity and finishes the screen.
		prefs().put("login-user-id", "1");
		IndexActivity a = Robolectric.setupActivity(IndexActivity.class);
		Intent list = started(a);
		assertEquals(NewWebView.class.getName(), list.getComponent().getClassName());
		assertEquals(Constant.URL_PRODUCE_LIST, list.getStringExtra("SourceUrl"));
		a.findViewById(R.id.btn_logout).performClick();
		assertEquals("", prefs().get("login-user-id"));
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
