/*
 * WebView subclass whose two constructors both turn on JavaScript and install a plain
 * WebViewClient, so that clicked links load inside this view rather than in another app.
 */
package com.pellatra.guanzhang.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 详情页的WebView: 开启js(页面调用 "app" 接口), 链接在本控件内打开
 */
public class X5WebView extends WebView {
	public X5WebView(Context context) {
		super(context);
		init();
	}

	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
	}
}
