package com.pellatra.guanzhang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pellatra.guanzhang.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** Common setup: the stand-in server, AsyncTasks run in place, helpers to drive the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Before
	public void startServer() {
		StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected static SharedPreferencesUtils prefs() {
		return new SharedPreferencesUtils(RuntimeEnvironment.getApplication());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent that the activity started last, or null. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
