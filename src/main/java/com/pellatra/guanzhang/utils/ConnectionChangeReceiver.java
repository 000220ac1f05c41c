/*
 * On each connectivity broadcast it asks NetworkUtils.isNetwork and shows a toast that the
 * download stopped only when no connection is up.
 */
package com.pellatra.guanzhang.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 下载更新时监听网络变化, 断网时提示下载停止(下载任务自己在断网时取消)
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!NetworkUtils.isNetwork(context)) {
			ToastUtils.show(context, "网络连接已断开，下载已停止");
		}
	}
}
