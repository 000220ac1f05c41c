/*
 * Opens on the product list, and can check for, download and install an app upgrade. checkVersion
 * sends a tagged request, and the answer comes back through httpCallBack. That handler compares
 * the server's version with the installed one and asks the user to upgrade. The inherited share
 * preferences count how often the offer was declined, capping the prompt at five. Accepting starts
 * updateVersionTask, which saves the APK into private storage while a progress dialog is shown. A
 * network-change receiver is registered for the length of the download, and the task cancels
 * itself if the connection drops. A finished download that passes the signature check is handed to
 * the system installer by openFile.
 */
package com.pellatra.guanzhang;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pellatra.guanzhang.bean.JsonResponse;
import com.pellatra.guanzhang.interfaces.HeaderBar;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Serves as its own click listener, Handler callback and HTTP result callback, so all three kinds
 * of event arrive on the methods below.
 */
public class IndexActivity extends HeaderBar implements View.OnClickListener,
        Handler.Callback, HttpRequestCallBack {

    private Button btnLogout;
    private TextView userName;
    private Button btnAdd;
    private ConnectionChangeReceiver myReceiver;
    private Map<String, Integer> cdata;
    private Handler mHandler;
    private Timer timer;
    private boolean isCanceled = true;
    private boolean Scanflag = false;
    /**
     * Built in httpCallBack before the upgrade prompt appears, then shown, updated and dismissed
     * by updateVersionTask; the task is only started from that prompt, so the dialog already
     * exists when it runs.
     */
    public ProgressDialog dialog;

    /**
     * Download URL for the new APK, taken from the version response's message and read later when
     * the user taps the upgrade button.
     */
    String twurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        loadUrl(Constant.URL_PRODUCE_LIST);
    }

    /**
     * share is created before the request so that httpCallBack can read and write preferences. The
     * tag passed to WebUtils must equal the string httpCallBack tests, or the response is ignored.
     */
    private void checkVersion() {
        share = new SharedPreferencesUtils(this);
        WebUtils web = new WebUtils(this, "isNeedCheckVesion");
        web.execute(Constant.URL_APP_VERSION, "GET");
    }



    /**
     * Clears the stored login state, opens MainActivity and closes this screen.
     */
    public void logout(View view) {
        share.setLogoutState();
        Intent intent = new Intent(IndexActivity.this, MainActivity.class);
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Responses are told apart by the tag given to WebUtils; any tag other than the version check
     * is ignored.
     */
    @Override
    public void httpCallBack(String result, String whichRequest) {
        if ("isNeedCheckVesion".equals(whichRequest)) {
            JsonResponse<String> response = JsonUtils.stringToJson(result,
                    new TypeToken<JsonResponse<String>>() {
                    }.getType());
            // A null response covers both a failed request and JSON that could not be parsed; the
            // raw text is shown so the cause can be seen.
            if (response == null) {
                ToastUtils.show(this, "请求失败,或者解析返回数据错误 , result = " + result);
            } else {
                // The server sends the version string in result and the APK download URL in
                // message.
                version = response.getResult();
                // 获取到服务的最新版本，升级app
                twurl = response.getMessage();
                String versionName = getVersionName();
                // A server version newer than the one stored at the last prompt resets the decline
                // count. For example, stored "1.2" and server "1.3" give a negative comparison, so
                // check_number becomes "0" and the user is asked again even after earlier
                // refusals.
                if (share.isContainsKey("serviceVersionCode")) {
                    if (StringUtils.compareVersion(share.get("serviceVersionCode"), version) < 0) {// 老版本低于服务最新版本
                        // 修改 提示次数 为0
                        share.put("check_number", "0");
                    }
                }

                // check_number is compared as a string against "5", so stored counts "0" to "4"
                // allow the prompt and "5" stops it; a missing key also allows it.
                if (!share.isContainsKey("check_number")
                        || share.get("check_number").compareTo("5") < 0) {
                    if (NetworkUtils.isNetwork(this)) {
                        dialog = new ProgressDialog(IndexActivity.this);
                        dialog.setTitle("升级中..");
                        dialog.setCancelable(false);
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // A positive comparison means the server version is newer than the
                        // installed versionName; an equal or older server version shows no prompt.
                        if (StringUtils.compareVersion(version, versionName) > 0) {
                            // 弹出更新
                            share.put("newVersionOne", "true");
                            share.put("serviceVersionCode", version);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("新版本");
                            builder.setMessage("检测到新版本，是否需要升级");
                            builder.setCancelable(false);
                            builder.setPositiveButton("现在升级",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The task reads twurl from the field, which was set
                                            // from the same response before the dialog was built.
                                            updateVersionTask task = new updateVersionTask();
                                            task.execute(twurl);
                                        }
                                    });
                            builder.setNegativeButton("下次再说",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // A decline adds one to the stored count, starting
                                            // from "1" when there is none; only numeric strings
                                            // are ever stored, so parseInt has valid input.
                                            if (share.isContainsKey("check_number")) {
                                                share.put("check_number",
                                                        ((Integer.parseInt(share.get("check_number")) + 1) + ""));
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                logout(v);
                break;
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the Handler the message was not consumed.
        return false;
    }

    /**
     * Takes the APK URL as its only parameter, reports whole-number percentages and returns a map
     * with "isDownloaded" (Boolean) and, once the output file opened, "file".
     */
    class updateVersionTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 注册一个广播
            registerReceiver();
            dialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            boolean isDownloaded = false;
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(params[0]);
            HttpResponse response;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // 应用私有目录, 别的应用改不了校验过的安装包
            File file1 = getFilesDir();
            if (!file1.exists()) {
                file1.mkdir();
            }

            // A fixed name is reused on every upgrade; opening a FileOutputStream on it truncates
            // any earlier download.
            File file = new File(file1, "淘娃.apk");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e("HttpErrorRecieveDemo", e.toString());
                    e.printStackTrace();
                }
            }
            // Readable by all apps so that the installer can open a plain file URI on releases
            // before Android 7.0.
            file.setReadable(true, false);
            Log.i("HttpErrorRecieveDemo", "file.exists():" + file.exists() + ">>");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // This early map has no "file" entry; onPostExecute checks isDownloaded first, so
                // the false value stops evaluation before the file is read.
                map.put("isDownloaded", isDownloaded);
                return map;
            }

            try {
                response = client.execute(get);
                Log.i("HttpErrorRecieveDemo", "resultCode:" + response.getStatusLine().getStatusCode() + ">>");
                long file_length = response.getEntity().getContentLength();
                Log.i("HttpErrorRecieveDemo", "file_length:" + file_length);
                long total_length = 0;
                byte data[] = new byte[1024];
                int progress_value = 0;
                Log.i("HttpErrorRecieveDemo", response.getStatusLine().getStatusCode() + ">>");
                // Any status other than 200 writes nothing and leaves isDownloaded false, so the
                // user sees the failure toast.
                if (response.getStatusLine().getStatusCode() == 200) {
                    Log.i("HttpErrorRecieveDemo", !NetworkUtils.isNetwork(IndexActivity.this) + ">>network");
                    // 读取安装包数据
                    InputStream is = response.getEntity().getContent();
                    int len;
                    while ((len = is.read(data)) != -1) {
                        Log.i("HttpErrorRecieveDemo", !NetworkUtils.isNetwork(IndexActivity.this) + ">>network1");
                        total_length += len; // 统计总进度
                        // For example, 51200 bytes received of 102400 gives (51200 / 102400) × 100
                        // = 50.
                        progress_value = (int) (((float) total_length / file_length) * 100); // 计算出已完成的百分比
                        publishProgress(progress_value); // 更新进度条
                        fos.write(data, 0, len);
                        fos.flush();
                        // Returning null after cancellation is harmless: a cancelled AsyncTask
                        // calls onCancelled instead of onPostExecute, so the null map is never
                        // read.
                        if (isCancelled()) {
                            return null;
                        }
                        // A download counts as complete only when the computed percentage reaches
                        // exactly 100, which happens when the bytes received equal the reported
                        // content length.
                        if (progress_value == 100) {
                            isDownloaded = true;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs on the cancellation return, so the connection is
                // shut down and the file closed on every path after fos opened.
                client.getConnectionManager().shutdown();
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            map.put("isDownloaded", isDownloaded);// 是否下载完毕
            map.put("file", file);// 下载后的文件
            return map;
        }

        /**
         * 更新下载进度
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // 刷新过程中，判断网络的变化，如果网络没连接，则取消广播接受，释放资源
            if (!NetworkUtils.isNetwork(IndexActivity.this))
                this.cancel(true);
            if (isCancelled()) {
                dialog.dismiss();
                // unregisterReceiver nulls the field, so this check and the one in onPostExecute
                // stop the receiver from being unregistered twice.
                if (myReceiver != null) {
                    unregisterReceiver();
                }

            } else {
                dialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            super.onPostExecute(map);
            // Every path that reaches here put "isDownloaded" in the map, so the unboxing has a
            // value.
            boolean isDownloaded = (Boolean) map.get("isDownloaded");
            Log.i("isDownloaded", isDownloaded + ">>");
            dialog.dismiss();
            if (myReceiver != null) {
                unregisterReceiver();
            }
            // Installation proceeds only when the download reached 100 percent and the file passes
            // TabActivity.isSignedLikeInstalledApp; otherwise a failure toast is shown.
            if (isDownloaded && TabActivity.isSignedLikeInstalledApp(IndexActivity.this, (File) map.get("file"))) {
                Log.i("openfile:", "openfile>>start");
                openFile((File) map.get("file")); // 安装APK
                Log.i("openfile:", "openfile>>end");
            } else {
                ToastUtils.show(IndexActivity.this, "更新失败");
            }
        }
    }

    /**
     * 注册广播，监听网络状态
     */
    private void registerReceiver() {
        // Listens for connectivity broadcasts while the download runs.
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        registerReceiver(myReceiver, mFilter);
    }

    /**
     * 取消广播
     */
    private void unregisterReceiver() {
        // This calls the one-argument Context method, not the no-argument wrapper it sits in;
        // nulling the field marks the receiver as released.
        unregisterReceiver(myReceiver);
        myReceiver = null;
    }

    /**
     * Starts the system installer for the APK in a new task, with the package-archive MIME type
     * and read permission granted on the URI.
     */
    private void openFile(File file) {
        Log.e("OpenFile", file.getName());
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 私有文件: Android 7.0 起安装器经 FileProvider 授权读取, 之前直接读世界可读的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The FileProvider authority must equal the one the provider is declared with, and the
        // provider's paths must cover the files directory, or getUriForFile throws
        // IllegalArgumentException.
        intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                : FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
