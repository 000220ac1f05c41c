/*
 * Hosts a five-tab screen whose tabs are web-backed TabFragment instances, and checks for and
 * installs app updates. onCreate sends a logged-out user to MainActivity, and otherwise builds the
 * tab bar, shows the first tab and starts the version check. The check's reply comes back through
 * httpCallBack, which may offer an update dialog. Accepting it runs updateVersionTask, which
 * downloads the package, shows progress in the shared ProgressDialog and hands the file to the
 * installer. The preference keys "check_number" and "serviceVersionCode" carry the decline count
 * and the last seen server version between launches.
 */
package com.pellatra.guanzhang;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.pellatra.guanzhang.bean.JsonResponse;
import com.pellatra.guanzhang.utils.ConnectionChangeReceiver;
import com.pellatra.guanzhang.utils.HttpRequestCallBack;
import com.pellatra.guanzhang.utils.JsonUtils;
import com.pellatra.guanzhang.utils.NetworkUtils;
import com.pellatra.guanzhang.utils.SharedPreferencesUtils;
import com.pellatra.guanzhang.utils.StringUtils;
import com.pellatra.guanzhang.utils.ToastUtils;
import com.pellatra.guanzhang.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TabActivity extends FragmentActivity implements View.OnClickListener,HttpRequestCallBack {
	/**
	 * Each LinearLayout is a clickable tab cell, and the ImageButton with the same suffix is the
	 * icon inside it that switches between its normal and selected drawable.
	 */
	private LinearLayout btn_sjfx, btn_zx, btn_x, btn_gj, btn_w;
	private ImageButton imgb_sjfx, imgb_zx, imgb_x, imgb_gj, imgb_w;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means no press
	 * yet, so the first press always shows the toast.
	 */
	private long exitTime = 0;

	/**
	 * Created lazily by initFramet on first selection and then kept, so a tab keeps its state when
	 * the user switches away and back.
	 */
	private TabFragment tab1, tab2, tab3, tab4, tab5;
	/**
	 * Created in httpCallBack and used by updateVersionTask for download progress.
	 */
	public ProgressDialog dialog;
	protected String version;
	/**
	 * checkVersion replaces this instance before httpCallBack reads it.
	 */
	protected SharedPreferencesUtils share = new SharedPreferencesUtils(this);
	/**
	 * Download address of the newer package, taken from the message field of the version reply.
	 */
	protected String updateUrl;
	
	/**
	 * Registered for connectivity changes only while a download runs; null whenever it is not
	 * registered.
	 */
	private ConnectionChangeReceiver myReceiver;
	protected static final String TAG = "HttpErrorRecieveDemo";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		SharedPreferencesUtils share = new SharedPreferencesUtils(
				TabActivity.this);
		Intent intent = new Intent();
		// Without a login the tabs are never built, MainActivity is started and this screen closes.
		// onClick and onResume repeat this check, so a logout while the activity is open is also caught.
		if (!share.isLogined()) {
			intent.setClass(TabActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			initView();
			initFramet(1);
			checkVersion();
		}
		
		
		
	}

	private void initView() {
		btn_sjfx = (LinearLayout) findViewById(R.id.btn_sjfx);
		btn_sjfx.setOnClickListener(this);
		btn_zx = (LinearLayout) findViewById(R.id.btn_zx);
		btn_zx.setOnClickListener(this);
		btn_x = (LinearLayout) findViewById(R.id.btn_x);
		btn_x.setOnClickListener(this);
		btn_gj = (LinearLayout) findViewById(R.id.btn_gj);
		btn_gj.setOnClickListener(this);
		btn_w = (LinearLayout) findViewById(R.id.btn_w);
		btn_w.setOnClickListener(this);

		imgb_sjfx = (ImageButton) findViewById(R.id.imgb_sjfx);
		imgb_zx = (ImageButton) findViewById(R.id.imgb_zx);
		imgb_x = (ImageButton) findViewById(R.id.imgb_x);
		imgb_gj = (ImageButton) findViewById(R.id.imgb_gj);
		imgb_w = (ImageButton) findViewById(R.id.imgb_w);

	}

	/**
	 * Unlike onCreate, a logged-out click opens MainActivity without finishing this activity, and
	 * no tab is switched.
	 */
	public void onClick(View whitch) {
		SharedPreferencesUtils share = new SharedPreferencesUtils(
				TabActivity.this);
		Intent intent = new Intent();
		if (!share.isLogined()) {
			intent.setClass(TabActivity.this, MainActivity.class);
			startActivity(intent);
		} else {
			switch (whitch.getId()) {
			case R.id.btn_sjfx:
				initFramet(1);
				break;
			case R.id.btn_zx:
				initFramet(2);
				break;
			case R.id.btn_x:
				initFramet(3);
				break;
			case R.id.btn_gj:
				initFramet(4);
				break;
			case R.id.btn_w:
				initFramet(5);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Hides every tab fragment that exists and resets all five icons to the unselected drawable,
	 * so initFramet only has to show one fragment and highlight one icon.
	 */
	private void hideFramet(FragmentTransaction transaction) {
		if (tab1 != null) {
			transaction.hide(tab1);
		}
		if (tab2 != null) {
			transaction.hide(tab2);
		}
		if (tab3 != null) {
			transaction.hide(tab3);
		}
		if (tab4 != null) {
			transaction.hide(tab4);
		}
		if (tab5 != null) {
			transaction.hide(tab5);
		}
		imgb_sjfx.setImageResource(R.drawable.sjfx);
		imgb_zx.setImageResource(R.drawable.zx);
		imgb_x.setImageResource(R.drawable.x);
		imgb_gj.setImageResource(R.drawable.gj);
		imgb_w.setImageResource(R.drawable.w);

	}

	/**
	 * Takes the tab number 1 to 5, hides all tabs, then adds the chosen fragment on first use or
	 * shows it again later. Any other number never reaches commit, so the hides are discarded and
	 * nothing changes.
	 */
	private void initFramet(int whitch) {
		FragmentManager framentManager = getSupportFragmentManager();
		FragmentTransaction transaction = framentManager.beginTransaction();
		hideFramet(transaction);
		switch (whitch) {
		case 1:
			if (tab1 == null) {
				tab1 = new TabFragment(
						Constant.URL_TAB_SJFX);
				transaction.add(R.id.tab_framelayout, tab1);
			} else {
				transaction.show(tab1);
			}
			imgb_sjfx.setImageResource(R.drawable.sjfxxz);
			transaction.commit();
			break;
		case 2:
			if (tab2 == null) {
				tab2 = new TabFragment(
						Constant.URL_TAB_ZX);
				transaction.add(R.id.tab_framelayout, tab2);
			} else {
				transaction.show(tab2);
			}
			imgb_zx.setImageResource(R.drawable.zxxz);
			transaction.commit();
			break;
		case 3:
			if (tab3 == null) {
				tab3 = new TabFragment(
						Constant.URL_TAB_X);
				transaction.add(R.id.tab_framelayout, tab3);
			} else {
				transaction.show(tab3);
			}
			imgb_x.setImageResource(R.drawable.xxz);
			transaction.commit();
			break;
		case 4:
			if (tab4 == null) {
				tab4 = new TabFragment(Constant.URL_TAB_GJ);
				transaction.add(R.id.tab_framelayout, tab4);
			} else {
				transaction.show(tab4);
			}
			imgb_gj.setImageResource(R.drawable.gjxz);
			transaction.commit();
			break;
		case 5:
			if (tab5 == null) {
				tab5 = new TabFragment(
						Constant.URL_TAB_W);
				transaction.add(R.id.tab_framelayout, tab5);
			} else {
				transaction.show(tab5);
			}
			imgb_w.setImageResource(R.drawable.wxz);
			transaction.commit();
			break;

		}
	}

	/**
	 * 页面获取到焦点
	 */
	@Override
	protected void onResume() {
		// A logout that happens while the activity is in the background is caught when it regains
		// focus.
		super.onResume();
		SharedPreferencesUtils share = new SharedPreferencesUtils(TabActivity.this);
		Intent intent = new Intent();
		if (!share.isLogined()) {
			intent.setClass(TabActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms exit. For example, a press at t=0 shows the toast, a
			// press at t=1500 calls exit, and a press at t=2500 would only show the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtils.show(getApplicationContext(), "再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				ExitApplicationUtils.getInstance().exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The tag "isNeedCheckVesion" is the one httpCallBack matches, so changing it here means
	 * changing it there too.
	 */
	private void checkVersion() {
		share = new SharedPreferencesUtils(this);
		WebUtils web = new WebUtils(this, "isNeedCheckVesion");
		web.execute(Constant.URL_APP_VERSION,
				"GET");
	}
	
	/**
	 * Returns the installed versionName, which httpCallBack compares with the server's version
	 * string.
	 */
	public String getVersionName() {
		PackageInfo packInfo = null;
		try {

			PackageManager packageManager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}
	
	/**
	 * Registered in onPreExecute and released either in onPostExecute or when onProgressUpdate
	 * cancels the task.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		myReceiver = new ConnectionChangeReceiver();
		registerReceiver(myReceiver, filter);
	}

	private void unregisterReceiver() {
		this.unregisterReceiver(myReceiver);
		myReceiver = null;
	}
	
	/**
	 * The intent starts the system installer for the downloaded package.
	 */
	private void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The file is private: from Android 7.0 the installer reads it through the FileProvider with
		// a read grant, before that straight from the world-readable file.
		Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
				: FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		// The read grant lets the installer open the content Uri. The FileProvider authority must
		// match a provider declared as the package name plus ".fileprovider".
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, has this app's
	 * package name, and its signature array equals the installed app's. If any check fails, or the
	 * installed package can't be found, it returns false.
	 */
	static boolean isSignedLikeInstalledApp(Context context, File file) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
				file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0
				|| !context.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Downloads the package from params[0] into a fixed file in the app's private storage while reporting
	 * percentage progress. It hands the file to the installer only after a complete download with
	 * a matching signature.
	 */
	class updateVersionTask extends AsyncTask<String, Integer, Map<String, Object>> {
		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			registerReceiver();
			dialog.show();
		}
		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			// The map carries "isDownloaded" and, after a download attempt, "file", and
			// onPostExecute reads both.
			Map<String, Object> resultMap = new HashMap<String, Object>();
			Boolean isDownloaded = false;
			// publishProgress方法可更新进度信息
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// 创建存放文件的文件夹: 应用私有目录, 别的应用改不了校验过的安装包
				File tmpFile = getFilesDir();
			if (!tmpFile.exists()) {
				tmpFile.mkdir();
			}

			// 创建存放文件的文件
			File file = new File(tmpFile, "博物云.apk");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}

			// World-readable so that before Android 7.0 the installer can open it through a plain
			// file Uri.
			file.setReadable(true, false);
			Log.i(TAG, "file.exists():" + file.exists() + ">>");
			FileOutputStream fos = null;
			try {
				// If the stream can't be opened, the map holds only false, and onPostExecute stops
				// at that flag before reading "file".
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				resultMap.put("isDownloaded", isDownloaded);
				return resultMap;
			}
			try{
			HttpResponse httpResponse = httpClient.execute(httpGet);
				Log.i(TAG, "resultCode:"
						+ httpResponse.getStatusLine().getStatusCode() + ">>");
			// 获取文件内容的总大小
				long file_length = httpResponse.getEntity().getContentLength();
			Log.i(TAG, "file_length:" + file_length);
			long total_length = 0;
			int message;
			byte[] data = new byte[1024]; // 用来存储每次读取到的数据
				Log.i(TAG, httpResponse.getStatusLine().getStatusCode() + ">>");
				// Only a 200 response is read. Any other status returns the empty file with
				// isDownloaded still false.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					Log.i(TAG, (!NetworkUtils.isNetwork(TabActivity.this))
							+ ">>network");
					InputStream is = httpResponse.getEntity().getContent();
				// 当读完后该变量值为-1
					while ((message = is.read(data)) != -1) {
						Log.i(TAG, (!NetworkUtils.isNetwork(TabActivity.this))
								+ ">>network1");
						total_length += message;
						// The percentage is computed from bytes so far over the reported length.
						// For example, 1024000 of 2048000 bytes gives 50, and the flag is set only
						// when it reaches exactly 100.
						int progress_value = (int) (((float) total_length / file_length) * 100);
			publishProgress(progress_value);
						fos.write(data, 0, message);
						fos.flush();
				// 当该退出对话框显示后或者根据网络状态进行判断处理
				if (isCancelled()) {
					// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so this
					// null result is never read there.
					return null;
				}
						if (progress_value == 100) {
				isDownloaded = true;
						}
								}
							}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				// Runs on every path out of the try block, so the connection manager is shut down
				// and the file stream closed after success, error or cancellation.
				httpClient.getConnectionManager().shutdown();
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			resultMap.put("isDownloaded", isDownloaded);
			resultMap.put("file", file);
			return resultMap;
		}
		// onProgressUpdate方法用于更新进度信息
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Losing the network cancels the task with interruption. Because onPostExecute then
			// won't run, the dialog and receiver are released here.
			super.onProgressUpdate(values);
			// 当手机没有网络时取消更新
			if (!NetworkUtils.isNetwork(TabActivity.this)) {
				cancel(true);
			}
			if (isCancelled()) {
				dialog.dismiss();
				if (myReceiver != null) {
					unregisterReceiver();
				}
			} else {
				dialog.setProgress(values[0]);
			}
		}
		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(Map<String, Object> resultMap) {
			super.onPostExecute(resultMap);
			Boolean isDownloaded = (Boolean) resultMap.get("isDownloaded");
			Log.i("isDownloaded", isDownloaded + ">>");
			dialog.dismiss();
			// The null check avoids unregistering twice when onProgressUpdate has already released
			// the receiver.
			if (myReceiver != null) {
				unregisterReceiver();
			}
			// The installer opens only for a complete download whose package name and signatures
			// match the running app. Anything else shows the failure toast.
			if (isDownloaded && isSignedLikeInstalledApp(TabActivity.this, (File) resultMap.get("file"))) {
				Log.i("openfile:", "openfile>>start");
				openFile((File) resultMap.get("file"));
				Log.i("openfile:", "openfile>>end");
			} else {
				ToastUtils.show(TabActivity.this, "更新失败");
			}
		}
	}

	@Override
	public void httpCallBack(String result, String whichRequest) {
		// In the version reply, result holds the server version and message holds the package
		// download URL.
		if ("isNeedCheckVesion".equals(whichRequest)) {
			JsonResponse<String> response = JsonUtils.stringToJson(result,
					new TypeToken<JsonResponse<String>>() {
					}.getType());
			if (response == null) {
				ToastUtils.show(this, "请求失败,或者解析返回数据错误 , result = "
						+ result);
			} else {
			version = response.getResult();
			updateUrl = response.getMessage();
			String versionName = getVersionName();
			// 服务端版本更新后重置提示次数
			if (share.isContainsKey("serviceVersionCode") && StringUtils.compareVersion(share.get("serviceVersionCode"), version) < 0) {
				share.put("check_number", "0");
			}
				// The prompt is offered while check_number is absent or sorts before "5" as a
				// string. For example, "4" passes and "5" does not.
				if (!share.isContainsKey("check_number")
						|| share.get("check_number").compareTo("5") < 0) {

				if (NetworkUtils.isNetwork(TabActivity.this)) {
					// The dialog must be assigned before updateVersionTask runs, because
					// onPreExecute and onProgressUpdate use it without checking for null.
					dialog = new ProgressDialog(
							TabActivity.this);
					dialog.setTitle("升级中..");
					dialog.setCancelable(false);
					dialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

					// Both values are compared part by part as numbers. The prompt appears only when
					// the server version is newer than the installed versionName.
					if (StringUtils.compareVersion(version, versionName) > 0) {
						// The server version is stored so the next reply can be compared with it
						// for the reset above.
						share.put("newVersionOne", "true");
						share.put("serviceVersionCode", version);
						AlertDialog.Builder builder = new AlertDialog.Builder(
							TabActivity.this);
				builder.setTitle("新版本");
				builder.setMessage("检测到新版本，是否需要升级");
				builder.setCancelable(false);
				builder.setPositiveButton("现在升级",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								// The download starts only after the confirm dialog closes, and it
								// uses the URL saved from the reply.
								new updateVersionTask()
										.execute(new String[] { updateUrl });
							}
						});
				builder.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
								// Each "later" press adds one to the stored count, for example "2"
								// becomes "3". The first press stores "1".
								if (share.isContainsKey("check_number")) {
									share.put("check_number",
											Integer.parseInt(share
													.get("check_number")) + 1
													+ "");
								} else {
									share.put("check_number", "1");
								}
							}
						});
				builder.show();
					}
			}
				}
			}
			}
	}

}
