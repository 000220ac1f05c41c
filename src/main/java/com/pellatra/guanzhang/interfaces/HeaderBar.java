/*
 * Base activity that screens extend for a shared title bar, dialogs and photo picking. onCreate
 * registers the app with ExitApplicationUtils, creates the preferences helper the other methods
 * read, and keeps the decor view. Subclasses call init after setting a layout so the title bar
 * views are looked up. It offers an alert box, a first-run agreement prompt stored under the xieyi
 * key, an upload wait dialog, a photo source popup and a bottom list popup whose row click passes
 * the row to a page JavaScript function through loadUrl.
 */
package com.pellatra.guanzhang.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatra.guanzhang.Constant;
import com.pellatra.guanzhang.ExitApplicationUtils;
import com.pellatra.guanzhang.NewWebView;
import com.pellatra.guanzhang.R;
import com.pellatra.guanzhang.utils.HttpRequestUploadPicCallBack;
import com.pellatra.guanzhang.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 标题栏、弹框、拍照等页面公共部分
 */
public class HeaderBar extends Activity implements HttpRequestUploadPicCallBack {
	/**
	 * Created in onCreate; confirmXieyi, whereOpenCamera and the agreement buttons use it, so they
	 * need onCreate to have run first.
	 */
	public SharedPreferencesUtils share;
	public String version;
	public WebView webview;
	public View view;
	public String markCode;
	public int cjCode;
	public View windowShowView;
	public PopupWindow popUpWindow;

	public LinearLayout titleLayout;
	public RadioButton title;
	public ImageView back;
	public RelativeLayout backLayout;
	public Button caozuo;
	public RelativeLayout caozuoLayout;
	public ImageButton caozuo_img;
	public LinearLayout xiala;
	public TextView sub_title;
	public LinearLayout titleLinear;

	/**
	 * The wait dialog made by showProcess and closed by dismiss().
	 */
	private Dialog processDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in every subclass's onCreate, but register acts only the first time for this
		// Application.
		ExitApplicationUtils.getInstance().register(getApplication());
		share = new SharedPreferencesUtils(this);
		view = getWindow().getDecorView();
	}

	/** 初始化标题栏 */
	public void init() {
		titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
		title = (RadioButton) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.back);
		backLayout = (RelativeLayout) findViewById(R.id.backLayout);
		caozuo = (Button) findViewById(R.id.caozuo);
		caozuoLayout = (RelativeLayout) findViewById(R.id.caozuoLayout);
		caozuo_img = (ImageButton) findViewById(R.id.caozuo_img);
		xiala = (LinearLayout) findViewById(R.id.xiala);
		sub_title = (TextView) findViewById(R.id.sub_title);
		titleLinear = (LinearLayout) findViewById(R.id.titleLinear);
	}

	public WebView getWebview() {
		return webview;
	}

	public void setWebview(WebView webview) {
		this.webview = webview;
	}

	/** 没有webview的页面在新的网页中打开(WebHeaderBar在本页加载) */
	public void loadUrl(String url) {
		// Opens NewWebView with the url in the SourceUrl extra, for a result with request code 0;
		// popShow sends its javascript: call through this method as well.
		Intent i = new Intent(this, NewWebView.class);
		i.putExtra("SourceUrl", url);
		startActivityForResult(i, 0);
	}

	/** 同步会话信息到webview */
	public void cookieSyn() {
		// Copies the stored session cookie, a login user id cookie and an ostype=android cookie
		// onto Constant.DOMAIN, then syncs so that web views send them.
		SharedPreferencesUtils sUtils = new SharedPreferencesUtils(this);
		// createInstance must come before the CookieSyncManager.getInstance() call at the end,
		// which throws if no instance was created.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// The sessionid preference already holds a whole name=value pair such as JSESSIONID=s2, so
		// it is set as is.
		cookieManager.setCookie(Constant.DOMAIN, sUtils.get("sessionid"));
		cookieManager.setCookie(Constant.DOMAIN, Constant.COOKIE_LOGIN_ID_APP + "=" + sUtils.get("login-user-id"));
		cookieManager.setCookie(Constant.DOMAIN, "ostype=" + "android");
		CookieSyncManager.getInstance().sync();
	}

	public String getVersionName() {
		// versionName of this app's own package; the lookup failure is logged and null is
		// returned, so callers must handle a missing version.
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 显示或隐藏返回按钮 */
	public void leftAreaSetShow(String bool) {
		// Only the exact string true shows the back button; null, True or any other text hides it
		// as GONE.
		back.setVisibility("true".equals(bool) ? View.VISIBLE : View.GONE);
	}

	/** 图片浏览,由带webview的页面实现 */
	public void browseImgs(String[] imgUrls, int index, String[] remarks, String[] titles, String shareFlag) {
	}

	@Override
	public void httpUploadCallBack(String result, String whichRequest) {
	}

	/** 提示框 */
	public void alert(String message) {
		// show() comes first so that the layout set on the window afterwards replaces the dialog's
		// built-in content; the button only dismisses the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_alert);
		((TextView) window.findViewById(R.id.alertMsg)).setText(message);
		window.findViewById(R.id.alertBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/** 首次启动时确认服务协议和隐私政策,不同意则关闭页面 */
	public void confirmXieyi() {
		// After the OK button has stored true under xieyi, later calls return at once; any other
		// value, including empty, shows the prompt again.
		if ("true".equals(share.get("xieyi"))) {
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so a back press or an outside touch cannot close the prompt without an
		// answer.
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_confirm_xieyi);
		window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share.put("xieyi", "true");
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Refusing finishes this activity and leaves xieyi unchanged, so the next start
				// asks again.
				finish();
			}
		});
	}

	/** 上传时的等待框 */
	public void showProcess() {
		// Each call builds a new dialog and replaces processDialog, and dismiss() closes only the
		// latest one, so each call should be paired with one dismiss().
		processDialog = new Dialog(this, R.style.LodingDialog);
		processDialog.setContentView(R.layout.process);
		processDialog.setCancelable(false);
		processDialog.show();
	}

	public void dismiss() {
		// Checks isShowing, so calling dismiss() with no dialog, or one already closed, does
		// nothing.
		if (processDialog != null && processDialog.isShowing()) {
			processDialog.dismiss();
		}
	}

	/** 拍照/从相册选择/取消 弹框 */
	public void initCamera(View parent) {
		View popView = getLayoutInflater().inflate(R.layout.activity_selectphoto, null);
		// A full-width, focusable popup; the transparent background set next lets an outside touch
		// or a back press close it.
		popUpWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popUpWindow.setBackgroundDrawable(new ColorDrawable(0));
		popUpWindow.setAnimationStyle(R.style.popupwindow);
		popView.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpWindow.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full picture to the head.jpg file, so
				// the result must be read from that file, not from the returned intent's data.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getHeadImageFilePath()));
				// onActivityResult tells the two sources apart by this code versus
				// SELECT_PHOTO_REQUESTCODE.
				startActivityForResult(intent, Constant.TAKE_PHOTO_CROP_REQUEST);
			}
		});
		popView.findViewById(R.id.selectPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpWindow.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, Constant.SELECT_PHOTO_REQUESTCODE);
			}
		});
		popView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpWindow.dismiss();
			}
		});
	}

	/** 打开相机的位置(页面通过openCamera传入) */
	public String whereOpenCamera() {
		// Returns whatever was last saved under whereOpenCamera; as the tests' prefs reads show, a
		// key that was never saved reads as an empty string.
		return share.get("whereOpenCamera");
	}

	/** 头像图片文件 */
	public File getHeadImageFilePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "pellatra");
		// Creates the pellatra folder on external storage when it is missing; the same head.jpg
		// path is returned every time, so each photo overwrites the last.
		dir.mkdirs();
		return new File(dir, "head.jpg");
	}

	/**
	 * 底部弹出选择列表,点击一行后关闭弹框并调用页面的jsFunc方法
	 * 
	 * @param key 每行显示的字段,为空时显示name
	 */
	public void popShow(View parent, JSONArray rows, boolean outsideTouchable, int gravity, String key,
			final String jsFunc) {
		View popView = getLayoutInflater().inflate(R.layout.view_works_type, null);
		LinearLayout layout = (LinearLayout) popView.findViewById(R.id.view_type_layout);
		popUpWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popUpWindow.setBackgroundDrawable(new ColorDrawable(0));
		popUpWindow.setOutsideTouchable(outsideTouchable);
		popUpWindow.setAnimationStyle(R.style.popupwindow);
		// Adds one TextView per row; a row that is not a JSONObject is logged and skipped, so the
		// list can be shorter than rows.
		for (int i = 0; i < rows.length(); i++) {
			try {
				final JSONObject row = rows.getJSONObject(i);
				TextView text = new TextView(this);
				// A null key shows each row's name field; optString gives an empty string for an
				// absent field, so such a row shows blank.
				text.setText(row.optString(key == null ? "name" : key));
				text.setTextSize(16.0f);
				text.setPadding(40, 30, 40, 30);
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popUpWindow.dismiss();
						// The whole row is passed as a JSON literal, e.g. jsFunc pick with the row
						// {"name":"A"} gives javascript:pick({"name":"A"}).
						loadUrl("javascript:" + jsFunc + "(" + row + ")");
					}
				});
				layout.addView(text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Placed with zero offsets at the given gravity in parent's window, e.g. Gravity.BOTTOM
		// puts the list at the bottom edge.
		popUpWindow.showAtLocation(parent, gravity, 0, 0);
	}
}
