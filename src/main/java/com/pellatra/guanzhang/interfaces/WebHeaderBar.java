/*
 * A web-page activity built on HeaderBar that the page's JavaScript drives through the
 * AppInterfaces bridge. Through it the page toggles the title bar, the back and right-hand
 * buttons, the comment bar and pull-to-refresh, loads URLs, opens the camera, and starts sharing
 * or image browsing. Bridge calls arrive off the UI thread, so most of them post their view
 * changes to the webview. Results from started activities come back through onActivityResult.
 * There the static backCount closes a chain of pages, a returned JS snippet is run, the page is
 * refreshed, or a picked or taken picture is uploaded. The upload reply reaches JavaScript in
 * httpUploadCallBack. init must run before the bridge is used, since it finds the views and
 * creates the handler.
 */
package com.pellatra.guanzhang.interfaces;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatra.guanzhang.Constant;
import com.pellatra.guanzhang.MainActivity;
import com.pellatra.guanzhang.R;
import com.pellatra.guanzhang.browse.ImagePagerActivity;
import com.pellatra.guanzhang.utils.MobUtils;
import com.pellatra.guanzhang.utils.NetworkUtils;
import com.pellatra.guanzhang.utils.SharedPreferencesUtils;
import com.pellatra.guanzhang.utils.StringUtils;
import com.pellatra.guanzhang.utils.ToastUtils;
import com.pellatra.guanzhang.utils.UploadHeadImageUtils;
import com.pellatra.guanzhang.utils.UploadImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;

/**
 * 对 webview 进行 封装操作
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
public class WebHeaderBar extends HeaderBar implements AppInterfaces, Handler.Callback {
	public Context context;
	private Map<String, Integer> edata;
	// Created in init with this activity as callback; setFaceBarShow sends the comment bar type as
	// the message what.
	public Handler handler;
	// Holds the last value from setAppRefresh; only "false" changes anything.
	public String webViewRefresh = "true";
	public RelativeLayout comment_mask;
	public LinearLayout footerBarLayoutFace;
	public LinearLayout btn_face;
	public LinearLayout btn_xj;
	// The last setFaceBarShow type, stored as text.
	public String commentFlag = "0";
	public SwipeRefreshLayout swipeLayout;
	public TextView marginTop;
	public TextView marginTop2;

	public static String uploadUrl = "";
	/** js中方法名称 **/
	public static String callbackJs = "";
	/** 返回时需要连续关闭的页面数 **/
	public static int backCount = 0;
	// Set by callBackData so the back button does not replace that result with a plain RESULT_OK.
	public boolean isCallBackData = false;
	public EditText et_comment;
	public Button btn_comment;
	public LinearLayout layout_comment;
	private static boolean scanflag = false;
	private static final int SDK_PAY_FLAG = 1;
	private static Timer timer;
	private int order_id = 0;
	// Starts at 1; setFaceBarShow sets it to 2 for type 4 and never sets it back.
	private int xjcode = 1;
	public int rightAreaCode = 0;

	private Handler mHandler;
	private boolean isCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Messages on this handler get the default handling only while isCanceled is false.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!isCanceled) {
					super.handleMessage(msg);
				}
			}
		};
	}

	/** 初始化标题栏 */
	@Override
	public void init() {
		super.init();
		marginTop = (TextView) findViewById(R.id.marginTop);
		marginTop2 = (TextView) findViewById(R.id.marginTop2);
		handler = new Handler(this);
		comment_mask = (RelativeLayout) findViewById(R.id.comment_mask);
		layout_comment = (LinearLayout) findViewById(R.id.layout_comment);
		et_comment = (EditText) findViewById(R.id.et_comment);
		btn_comment = (Button) findViewById(R.id.btn_comment);
		btn_face = (LinearLayout) findViewById(R.id.btn_face);
		btn_xj = (LinearLayout) findViewById(R.id.btn_xj);
		footerBarLayoutFace = (LinearLayout) findViewById(R.id.footerBarLayoutFace);
		// Set after super.init, so context is null until init has run.
		context = this;
		// Must come after the views are looked up, since it attaches listeners to title bar views.
		webHeadOnclick();

	}

	/** 标题栏监听事件 **/
	public void webHeadOnclick() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (back.getVisibility() == View.VISIBLE) {
					// A tap does nothing unless the back arrow is visible. While pages are still
					// to be closed (backCount > 0) and no callBackData result is set, it returns
					// plain RESULT_OK so the caller's onActivityResult continues the chain.
					if (backCount > 0 && !isCallBackData) {
						setResult(RESULT_OK);
					}
					finish();
				}
			}
		});
		caozuoLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webview.post(new Runnable() {
					@Override
					public void run() {
						// A blank functionName makes the right-hand button tap do nothing.
						if (!StringUtils.isBlank(functionName)) {
							loadUrl("javascript:" + functionName);
						}
					}
				});
			}
		});
		titleLinear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadUrl("javascript:" + titleFunctionName);
			}
		});
	}

	@Override
	public WebView getWebview() {
		return webview;
	}

	/** 设置webview */
	@Override
	public void setWebview(WebView webview) {
		this.webview = webview;
	}

	/** 显示或隐藏标题栏 */
	@Override
	@JavascriptInterface
	public void setShow(final String bool) {
		// Bridge methods run off the UI thread, so the view change is posted. Any value other than
		// "true", null included, hides the bar and the marginTop spacer with it.
		webview.post(new Runnable() {
			@Override
			public void run() {
				if ("true".equals(bool)) {
					titleLayout.setVisibility(View.VISIBLE);
					marginTop.setVisibility(View.VISIBLE);
				} else {
					titleLayout.setVisibility(View.GONE);
					marginTop.setVisibility(View.GONE);
				}
			}
		});
	}

	/** 显示或隐藏返回按钮 */
	@Override
	@JavascriptInterface
	public void leftAreaSetShow(final String bool) {
		webview.post(new Runnable() {
			@Override
			public void run() {
				// Only the exact string "true" shows the back arrow.
				if ("true".equals(bool)) {
					back.setVisibility(View.VISIBLE);
				} else {
					back.setVisibility(View.GONE);
				}
			}
		});
	}

	/** 显示或隐藏标题右边的操作按钮 */
	@Override
	@JavascriptInterface
	public void rightAreaSetShow(final String bool) {
		webview.post(new Runnable() {
			@Override
			public void run() {
				if ("true".equals(bool)) {
					caozuo.setVisibility(View.VISIBLE);
				} else {
					// Hiding also hides caozuo_img, but "true" shows only the text button.
					caozuo.setVisibility(View.GONE);
					caozuo_img.setVisibility(View.GONE);
				}
			}
		});
	}

	/** 设置标题右边按钮的文字和点击时调用的JS方法 */
	@Override
	@JavascriptInterface
	public void rightAreaSet(int code, final String showText, final String functionName) {
		// Stored at once rather than in the posted runnable, so the next caozuoLayout tap runs it;
		// code is not used.
		this.functionName = functionName;
		webview.post(new Runnable() {
			@Override
			public void run() {
				caozuo.setVisibility(View.VISIBLE);
				caozuo.setText(showText);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void openCamera(final String whereOpenCamera) {

		webview.post(new Runnable() {
			@Override
			public void run() {
				initCamera(webview);
				if (windowShowView == null)
					windowShowView = findViewById(R.id.webview_main);
				// A blank value leaves the previously stored whereOpenCamera in place;
				// onActivityResult reads it back through whereOpenCamera().
				if (whereOpenCamera != null && !"".equals(whereOpenCamera)) {
					SharedPreferencesUtils share = new SharedPreferencesUtils(WebHeaderBar.this);
					if (!StringUtils.isBlank(whereOpenCamera)) {
						share.put("whereOpenCamera", whereOpenCamera);
					}
				}
				popUpWindow.showAtLocation(windowShowView, Gravity.BOTTOM, 0, 0);
			}
		});
	}

	/**
	 * 获取当前应用版本号
	 * 
	 * @return
	 */
	@Override
	@JavascriptInterface
	public String getVersionName() {
		PackageInfo packInfo = null;
		try {
			PackageManager packageManager = this.getPackageManager();
			// Flags 0 is enough here, since only versionName is read and returned to JavaScript.
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}

	/**
	 * 打开图片浏览
	 * 
	 * @param shareFlag
	 *            传给图片浏览页面的分享标记
	 */
	@Override
	@JavascriptInterface
	public void browseImgs(String[] imgUrls, int index, String[] remarks, String[] titles, String shareFlag) {
		// A null or empty URL array opens nothing.
		if (imgUrls == null || imgUrls.length == 0)
			return;
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", imgUrls);
		intent.putExtra("image_index", index);
		intent.putExtra("image_remarks", remarks);
		intent.putExtra("titles", titles);
		intent.putExtra(ImagePagerActivity.EXTRA_SHARE_FLAG, shareFlag);
		// The result comes back to onActivityResult with PUBLISH_IMG_REQUESTCODE.
		startActivityForResult(intent, Constant.PUBLISH_IMG_REQUESTCODE);
	}

	/* 吐出alert框 */
	@Override
	@JavascriptInterface
	public void toastAlert(String str) {
		ToastUtils.show(this, str);
	}

	/**
	 * 加载URL,无网络时标题显示网络异常,URL为空时重新加载当前页
	 * 
	 * @param url
	 *            , <br>
	 */
	@Override
	@JavascriptInterface
	public void loadWebView(final String url) {
		webview.post(new Runnable() {
			@Override
			public void run() {
				// Without a network only the title text changes and nothing loads. Otherwise http
				// and https URLs load as given, any other URL is appended to Constant.DOMAIN
				// ("a/b.html" becomes DOMAIN + "a/b.html"), and a null or empty URL reloads the
				// current page.
				if (!NetworkUtils.isNetwork(WebHeaderBar.this)) {
					((TextView) findViewById(R.id.title)).setText("网络异常");
				} else {
					if (url != null && !url.isEmpty()) {
						if (url.startsWith("http://") || url.startsWith("https://"))
							loadUrl(url);
						else {
							loadUrl(Constant.DOMAIN + url);
						}
					} else
						webview.reload();
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pellatra.guanzhang.interfaces.AppInterfaces#isNetwork()
	 */
	@Override
	@JavascriptInterface
	public boolean isNetwork() {
		return NetworkUtils.isNetwork(WebHeaderBar.this);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pellatra.guanzhang.interfaces.AppInterfaces#close()
	 */
	@Override
	@JavascriptInterface
	public void close() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key finishes at once and returns true so the key is consumed; unlike
		// the title back button, it sets no backCount result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 设置app刷新开关 */
	@Override
	@JavascriptInterface
	public void setAppRefresh(String isRefresh) {
		webViewRefresh = isRefresh;
		// Only "false" acts: it disables the swipe and stops any running refresh. Other values do
		// not enable it again.
		if ("false".equals(webViewRefresh)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setEnabled(false);
					swipeLayout.setRefreshing(false);
				}
			});
		}
	}

	@Override
	public void goNativeControllerView(int code, String param) {
	}

	// The JS expression run, after a "javascript:" prefix, when the right-hand button is tapped;
	// titleFunctionName does the same for title taps.
	public String functionName = "";
	public String titleFunctionName = "";

	// 设置默认评论框默认信息
	@Override
	@JavascriptInterface
	public void setFaceBarText(final String text) {
		webview.post(new Runnable() {
			@Override
			public void run() {
				et_comment.setText(text);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void setPlaceholderText(final String text) {
		webview.post(new Runnable() {
			@Override
			public void run() {
				// Sets the hint shown while the comment input is empty.
				et_comment.setHint(text);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void setTitle(final String title, final int code, final String jsFunc) {
		// Stored even when webview is null, so a title tap can still run jsFunc.
		titleFunctionName = jsFunc;
		// The parameter title shadows the field, so the title view is captured here for the
		// runnable.
		RadioButton t = this.title;

		if (webview != null) {

			webview.post(new Runnable() {
				@Override
				public void run() {
					t.setVisibility(View.VISIBLE);
					// An empty title hides the view, though its text is still set.
					if (title.isEmpty())
						t.setVisibility(View.GONE);
					t.setText(title);
				}
			});
		}
	}

	/**
	 * 快速评论框
	 * 
	 * @param isShow 是否显示评论栏
	 * 
	 */
	@Override
	@JavascriptInterface
	public void setFaceBarShow(final String isShow, final int type) {
		commentFlag = type + "";
		// The message makes handleMessage show the face footer and hide layout_comment for types
		// 1, 3, 4 and 5; it is sent before the view runnable is posted.
		handler.sendEmptyMessage(type);
		if (type == 3 || type == 4) {
			// For types 3 and 4, httpUploadCallBack passes upload results to the page's
			// faceBarCallBack function.
			callbackJs = "faceBarCallBack";
			cjCode = 1;
		}
		webview.post(new Runnable() {

			@Override
			public void run() {
				if ("true".equals(isShow)) {
					layout_comment.setVisibility(View.VISIBLE);
				} else {
					layout_comment.setVisibility(View.GONE);
				}
				// Type 5 hides the face button, and nothing here shows it again.
				if (type == 5) {
					btn_face.setVisibility(View.GONE);
				}

				// Types 3 and 4 show btn_xj; every other type hides it.
				if (type == 3 || type == 4) {
					btn_xj.setVisibility(View.VISIBLE);
					if (type == 4) {
						xjcode = 2;
					}
				} else {
					btn_xj.setVisibility(View.GONE);
				}
			}
		});

	}

	/** 回调数据结果接口 */
	@Override
	@JavascriptInterface
	public void callBackData(String retData) {
		// The page stays open; the result only applies once it finishes, and the back button then
		// keeps it.
		isCallBackData = true;
		Intent intent = new Intent();
		intent.putExtra("retData", retData);
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cookies are synced again each time the page comes back to the foreground.
		cookieSyn();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK counts, and results for TAKE_PHOTO_REQUESTCODE are ignored.
		if (resultCode == RESULT_OK && requestCode != Constant.TAKE_PHOTO_REQUESTCODE) {
			// backCount is static, so pages unwind in a chain. With backCount 2, a child returns
			// OK and this page drops it to 1, passes the result on and closes. Its parent then
			// drops it to 0, stays open and handles the data.
			backCount--;
			if (backCount > 0) {
				// A non-blank retData is forwarded unchanged; otherwise the parent gets plain
				// RESULT_OK.
				if (data != null && StringUtils.isNotBlank(data.getStringExtra("retData"))) {
					callBackData(data.getStringExtra("retData"));
				}
				else {
					setResult(RESULT_OK);
				}
				close();
			} else {
				if (data != null) {
					String retData = data.getStringExtra("retData");
					// At the last page retData is run as JavaScript, and the return skips the
					// refresh and upload steps.
					if (!StringUtils.isBlank(retData)) {
						loadUrl("javascript:" + retData);
						return;
					}
				}
				// 从登录等页面返回后刷新页面
				if (requestCode == Constant.PUBLISH_ART_WORKS_REQUESTCODE || requestCode == Constant.BACK_REQUESTCODE) {
					if (webview != null) {
						webview.post(new Runnable() {
							@Override
							public void run() {
								loadUrl("javascript:refresh()");
							}
						});
					}
				}
				// 相册选择的图片存入拍照用的图片文件
				if (requestCode == Constant.SELECT_PHOTO_REQUESTCODE && data != null && data.getData() != null) {
					try {
						// The picked image is copied in 1024-byte chunks into the head image file,
						// so gallery and camera pictures share one upload path.
						InputStream in = getContentResolver().openInputStream(data.getData());
						OutputStream out = new FileOutputStream(getHeadImageFilePath());
						byte[] buf = new byte[1024];
						for (int len; (len = in.read(buf)) != -1;) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The head image check comes first whatever the request code. Other gallery or
				// crop results upload under the "uploadPic" tag, which httpUploadCallBack matches.
				String scan = whereOpenCamera();
				if (Constant.OPEN_PHONE_WHERE_INFO_HEAD.equals(scan)) {
					UploadHeadImageUtils upload = new UploadHeadImageUtils(this, 1);
					upload.execute(getHeadImageFilePath());
					showProcess();
				} else if (requestCode == Constant.SELECT_PHOTO_REQUESTCODE || requestCode == Constant.TAKE_PHOTO_CROP_REQUEST) {
					new UploadImageUtils(this, "uploadPic").execute(Collections.singletonList(getHeadImageFilePath()));
					showProcess();
				}
			}
		}
	}

	@Override
	public void httpUploadCallBack(final String result, String whichRequest) {
		// The progress dialog closes for every upload, but only "uploadPic" results reach
		// JavaScript. They are passed to callbackJs inside single quotes.
		dismiss();
		if ("uploadPic".equals(whichRequest)) {
			webview.post(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:" + callbackJs + "('" + escapeJsString(result) + "')");
				}
			});
		}
	}

	/** 将文本转换为可放入JS单引号字符串中的形式 */
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c < 0x20
					|| c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean handleMessage(Message message) {
		// Type 2 and any other value do nothing here.
		switch (message.what) {
		case 1:
		case 3:
		case 4:
		case 5:
			footerBarLayoutFace.setVisibility(View.VISIBLE);
			layout_comment.setVisibility(View.GONE);
			et_comment.setFocusable(true);
			et_comment.setFocusableInTouchMode(true);
			break;
		default:
			break;
		}
		// Returning false lets Handler's own handleMessage run too, which does nothing in the base
		// class.
		return false;
	}

	@Override
	public void loadUrl(String url) {
		// Cookies are synced before every load, javascript: calls included.
		cookieSyn();
		webview.loadUrl(url);
	}

	@Override
	@JavascriptInterface
	public void skipBackCount(int backCount) {
		// Static, so the count is shared by every WebHeaderBar; the back button and
		// onActivityResult read it.
		WebHeaderBar.backCount = backCount;
	}

	@Override
	@JavascriptInterface
	public void bottomSetShow(final String bool) {
	}

	@Override
	public void setShowType(String bool, int code) {

	}

	@Override
	@JavascriptInterface
	public void enterShare(final String path, final String title, final String shareUrl, final String utitle) {
		if (webview != null) {

			// A blank path, or one equal to Constant.URL_IMG_DFS after trimming and lowercasing,
			// becomes null.
			final String _path = StringUtils.isBlank(path) || path.trim().toLowerCase().equals(Constant.URL_IMG_DFS) ? null : path;
			webview.post(new Runnable() {
				@Override
				public void run() {
					String url = webview.getUrl();
					if (StringUtils.isNotBlank(shareUrl))
						url = shareUrl;
					else if (url.startsWith("https")) {
						url = url.replace("https://", "http://");
					}
					String id = null;
					// For URLs containing "w=my", id is the value of the first query parameter:
					// ".../p?uid=12&w=my" gives "uid=12&w=my", then "uid=12", then "12". A URL
					// that does not split this way logs the error and leaves id null.
					if (url.contains("w=my")) {
						try {
							id = url.split("\\?")[1].split("\\&")[0].split("\\=")[1];
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// webview只能在UI线程读取标题
					String _title = StringUtils.isBlank(title) ? webview.getTitle() : title;
					// utitle goes first, and way and orderId are passed as null.
					MobUtils.share(WebHeaderBar.this, utitle, _title, url, _path, id, null,null);
				}
			});
		}
	}

	@Override
	@JavascriptInterface
	public void addShare(final String path, final String title, final String shareUrl,final String way,final String orderId) {
		final String _path = StringUtils.isBlank(path) || path.trim().toLowerCase().equals(Constant.URL_IMG_DFS) ? null : path;
		webview.post(new Runnable() {
			@Override
			public void run() {
				String url = webview.getUrl();
				if (StringUtils.isNotBlank(shareUrl))
					url = shareUrl;
				else if (url.startsWith("https")) {
					url = url.replace("https://", "http://");
				}
				String id = null;
				if (url.contains("w=my")) {
					try {
						id = url.split("\\?")[1].split("\\&")[0].split("\\=")[1];
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// webview只能在UI线程读取标题
				String _title = StringUtils.isBlank(title) ? webview.getTitle() : title;
				// Same URL, id and title rules as enterShare, but with a fixed first label and
				// with way and orderId passed on.
				MobUtils.share(WebHeaderBar.this, "示例画廊", _title, url, _path, id, way, orderId);
			}
		});
	}

	@Override
	public void browseImgsNews(String[] imgUrls, int index, String[] remarks, String[] titles, String shareFlag, String[] times, String[] userIds,
			String[] userNicks, String[] userHeads, String[] ids) {
	}

	@Override
	@JavascriptInterface
	public void logOut() {
		// Clears the login state, opens MainActivity and finishes this page.
		share.setLogoutState();
		Intent intent = new Intent(this, MainActivity.class);
		startActivityForResult(intent, 0);
		finish();
	}

	@Override
	@JavascriptInterface
	public void enterLogin() {

		webview.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				i.setClass(WebHeaderBar.this, MainActivity.class);
				// BACK_REQUESTCODE makes onActivityResult run the page's refresh() when login
				// returns RESULT_OK, backCount reaches 0 and no retData comes back.
				startActivityForResult(i, Constant.BACK_REQUESTCODE);
			}
		});
	}

}
