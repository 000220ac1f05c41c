/*
 * Shows a web page inside the app and exposes itself to page scripts as "app" and, in the normal
 * layout, also as "headerBar" and "footerBar". onCreate picks one of two layouts from the
 * SourceUrl extra; the normal path runs initWebView, which sets up clients and loads the page once
 * network is present. Links clicked in the page never load in place: in-domain links open a new
 * NewWebView, and other links go to the system through openOutside. Server replies arrive in
 * httpCallBack and are routed by markCode first and the request name second; scripts call
 * enterShare to start sharing.
 */
package com.pellatra.guanzhang;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatra.guanzhang.interfaces.WebHeaderBar;
import com.pellatra.guanzhang.utils.HttpRequestCallBack;
import com.pellatra.guanzhang.utils.MobUtils;
import com.pellatra.guanzhang.utils.NetworkUtils;
import com.pellatra.guanzhang.utils.StringUtils;
import com.pellatra.guanzhang.utils.ToastUtils;
import com.pellatra.guanzhang.view.X5WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWebView extends WebHeaderBar implements HttpRequestCallBack {
	private int pubKonType;
	private RelativeLayout ll_facechoose;
	private ProgressBar bar;
	private Intent intent;
	public X5WebView x5Webview;
	/**
	 * Static, so it outlives this activity; it is set to "fromDeleteArtWorks" only after the
	 * delete-success reply.
	 */
	static String deletFlag = null;

	public NewWebView() {
		pubKonType = 0;
	}

	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = super.getIntent();
		String SourceUrl = intent.getStringExtra("SourceUrl");
		// URLs containing this marker use the X5 layout with only the "app" interface; all others
		// go through initWebView.
		if (SourceUrl.contains("app/detail.htmabcd")) {
			setContentView(R.layout.x5_webview_main);
			init();
			x5Webview = findViewById(R.id.wv_main3);
			x5Webview.addJavascriptInterface(this, "app");
			back.setVisibility(View.VISIBLE);
			x5Webview.loadUrl(SourceUrl);
		} else {
			setContentView(R.layout.webview_main);
			bar = findViewById(R.id.secProgressBar);
			intent = super.getIntent();
			init();
			initWebView();
			ListView listView = new ListView(this);
			listView.addHeaderView(titleLayout);
		}
		back.setVisibility(View.VISIBLE);
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView() {
		// start-添加本类内的js与android交互接口
		webview = findViewById(R.id.wv_main2);
		setWebview(webview);
		// The same activity is registered under three script names, so pages can call its
		// @JavascriptInterface methods such as enterShare through any of them.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "headerBar");
		webview.addJavascriptInterface(this, "footerBar");
		webview.addJavascriptInterface(this, "app");
		swipeLayout = findViewById(R.id.swipe_container);

		webview.setWebViewClient(new webViewClient());
		WebChromeClient wvcc;
		String url, SourceUrl = intent.getStringExtra("SourceUrl");
		// For "publish", SourceUrl is only a flag: the real address comes from the "address"
		// extra, and markCode sends later replies to the type popup.
		if ("publish".equals(SourceUrl)) {// 发布页面
			wvcc = new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if (newProgress == 100) {
						bar.setVisibility(View.GONE);
					} else {
						if (View.GONE == bar.getVisibility())
							bar.setVisibility(View.VISIBLE);
						bar.setProgress(newProgress);
					}
					super.onProgressChanged(view, newProgress);
				}

			};

			this.markCode = "publishTypeShow";
			url = intent.getStringExtra("address");
		} else {
			wvcc = new webChromeClient();
			url = SourceUrl;
		}
		webview.setWebChromeClient(wvcc);
		final String targetUrl = url;
		// The load is posted to the view's queue and checks the network first; with no network,
		// the title shows the error and nothing is loaded.
		webview.post(new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtils.isNetwork(NewWebView.this)) {
					TextView txt_err = NewWebView.this.findViewById(R.id.title);
					txt_err.setText("网络异常");
					ToastUtils.show(NewWebView.this, "连接服务器失败，请检查您的网络");
				} else {
					NewWebView.this.loadUrl(targetUrl);
				}
			}
		});
		// end-添加本类内的js与android交互接口
	}

	// 访问服务器接口后，回调方法
	@Override
	public void httpCallBack(String result, String whitchRequest) {
		// markCode takes priority, so while it is "publishTypeShow" every reply is parsed for a
		// "list" array and shown in a bottom popup.
		if (markCode == "publishTypeShow") {// 类型选择弹框
			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONArray josnArray = jsonObject.getJSONArray("list");
				popShow(view, josnArray, true, Gravity.BOTTOM, null, markCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (markCode == "knowledgeTypeVisible") {
		} else {
			if (whitchRequest == "share1") {// 分享失败
				ToastUtils.show(this, "分享失败");
			} else if (whitchRequest == "share2") {// 分享成功
				ToastUtils.show(this, "分享成功");
			} else if (whitchRequest == "share3") {// 分享取消
				ToastUtils.show(this, "分享取消");
			} else if ("userHeadUpdate".equals(whitchRequest)) {// 用户头像修改成功
				reloadWebView();
			} else {
				ToastUtils.show(this, "删除成功");
				deletFlag = "fromDeleteArtWorks";
				this.finish();// 删除成功后，关闭当前页面
			}
		}
	}

	public void reloadWebView() {
		if (NetworkUtils.isNetwork(this)) {
			// Cookies are synced before the reload, so the reloaded page sees the current session.
			cookieSyn();
			webview.reload();
		} else {
			ToastUtils.show(this, "连接服务器失败，请检查您的网络");
		}
	}

	// start-生命周期开发
	protected void onPause() {
		if (webview != null) {
			try {
				// Lets the page close its own open features before the activity pauses; any
				// failure is ignored so that onPause still runs.
				webview.loadUrl("javascript:backClose();");// 先关闭当前页面功能的js
			} catch (Exception e) {
				;
			}
		}
		super.onPause();
	}

	// end-生命周期开发

	// start-js调用android方法
	@JavascriptInterface
	public void enterShare(String _path, final String _title, final String _url) {
		if (webview != null) {
			// A blank path, or one equal to URL_IMG_DFS after trimming and lowercasing, is passed
			// on as null, meaning no image.
			final String path = (StringUtils.isBlank(_path)
					|| _path.trim().toLowerCase()
							.equals(Constant.URL_IMG_DFS)) ? null
									: _path;
			// Called on a script thread, so reading the WebView URL and title is posted to the UI
			// thread.
			this.webview.post(new Runnable() {
				@Override
				public void run() {
					String url = NewWebView.this.webview.getUrl();
					if (StringUtils.isNotBlank(_url)) {
						url = _url;
					} else if (url.startsWith("https")) {
						url = url.replace("https://", "http://");
					}
					String uid = null;
					if (url.contains("w=my")) {
						try {
							uid = url.split("\\?")[1].split("\\&")[0]
									.split("\\=")[1];
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// webview只能在UI线程读取标题
					String title = StringUtils.isBlank(_title)
							? NewWebView.this.webview.getTitle() : _title;
					MobUtils.share(NewWebView.this, "示例平台", title,
							url, path, uid, null, null);
				}
			});
		}
	}

	// end-js调用android方法

	/**
	 * 本站(Constant.BASE_DOMAIN 及其子域名)以外的链接交给系统浏览器打开, 不在带js接口的webview中加载
	 * 
	 * @return 链接是否已交出
	 */
	public static boolean openOutside(Context context, String url) {
		// Hosts equal to BASE_DOMAIN or ending in "." plus it stay in the app; with base
		// "example.org", "m.example.org" stays, but "badexample.org" and URLs without a host are
		// handed to the system.
		String host = Uri.parse(url).getHost();
		if (host != null && (host.equals(Constant.BASE_DOMAIN) || host.endsWith("." + Constant.BASE_DOMAIN))) {
			return false;
		}
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Returns true even when no app could open the link, so the link is also not loaded in the
		// app.
		return true;
	}

	// start-增强功能
	class webChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				bar.setVisibility(View.GONE);
			} else {
				if (View.GONE == bar.getVisibility())
					bar.setVisibility(View.VISIBLE);
				bar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!NetworkUtils.isNetwork(NewWebView.this)) {
				TextView txt_err = NewWebView.this.findViewById(R.id.title);
				txt_err.setText("网络异常");
				ToastUtils.show(NewWebView.this, "连接服务器失败，请检查您的网络");
			} else {
				if (!openOutside(NewWebView.this, url)) {
					Intent i = new Intent();
					i.setClass(NewWebView.this, NewWebView.class);
					i.putExtra("SourceUrl", url);
					NewWebView.this.startActivityForResult(i, 0);
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Pull-to-refresh is set up again on every page finish; when webViewRefresh is "true"
			// it reloads the current URL and hides the spinner after one second.
			if ("true".equals(NewWebView.this.webViewRefresh)) {
				swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					public void onRefresh() {
						if (NetworkUtils.isNetwork(NewWebView.this)) {
							String homeUri = NewWebView.this.webview.getUrl();
							NewWebView.this.loadUrl(homeUri);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									swipeLayout.setRefreshing(false);
								}
							}, 1000);
						} else {
							ToastUtils.show(NewWebView.this, "连接服务器失败，请检查您的网络");
							swipeLayout.setRefreshing(false);
						}
					}
				});
			} else {
				swipeLayout.setEnabled(false);
				swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					public void onRefresh() {
						swipeLayout.setRefreshing(false);
					}
				});
			}
			// The page's own onload() is called only on pages whose URL contains BASE_DOMAIN or
			// the literal address below.
			if (NewWebView.this.webview.getUrl().indexOf(Constant.BASE_DOMAIN) != -1
					|| NewWebView.this.webview.getUrl().indexOf(
							"203.0.113.82") != -1) {
				NewWebView.this.webview.post(new Runnable() {
					public void run() {
						NewWebView.this.loadUrl("javascript:onload();");// 执行本页面的onload方法
					}
				});
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// A certificate error cancels the load instead of continuing.
			handler.cancel(); // 证书校验失败时拒绝加载
		}
	}
	// end-增强功能
}
