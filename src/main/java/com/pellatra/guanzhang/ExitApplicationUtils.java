/*
 * Keeps one process-wide list of the app's live activities so that exit() can finish them all at
 * once. HeaderBar.onCreate hands the Application to register. After that, the lifecycle callbacks
 * add an activity when it is created or started and drop it when it is destroyed. The list lives
 * in the lazily built singleton. Activities created before registration are picked up when they
 * next start.
 */
package com.pellatra.guanzhang;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的页面, 退出程序时全部关闭
 */
public class ExitApplicationUtils implements Application.ActivityLifecycleCallbacks {
	private static ExitApplicationUtils instance;
	private Application application;
	private List<Activity> activityList = new ArrayList<Activity>();

	private ExitApplicationUtils() {
	}

	/**
	 * synchronized so that two threads can never both see null and build separate instances.
	 */
	public static synchronized ExitApplicationUtils getInstance() {
		if (instance == null) {
			instance = new ExitApplicationUtils();
		}
		return instance;
	}

	/** 只注册一次 */
	public void register(Application app) {
		// A repeat call with the same Application is skipped, so the callbacks are never added
		// twice; a different Application clears the list first.
		if (application != app) {
			application = app;
			activityList.clear();
			app.registerActivityLifecycleCallbacks(this);
		}
	}

	/** 关闭所有页面 */
	public void exit() {
		// Loops over a copy and empties the live list first, so removals made by
		// onActivityDestroyed never touch the list being iterated.
		List<Activity> openList = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : openList) {
			activity.finish();
		}
	}

	private void add(Activity activity) {
		// The contains check keeps each activity once, since both onActivityCreated and
		// onActivityStarted report the same activity.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		add(activity);
	}

	// 注册时已创建的页面在 onStart 时记录
	@Override
	public void onActivityStarted(Activity activity) {
		add(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		activityList.remove(activity);
	}
}
