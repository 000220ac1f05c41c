/*
 * Hosts one web page in a WebView inside a fragment and links it to the native app. onCreateView
 * inflates the layout, and initWebView sets up a JavaScript bridge named app, a navigation client
 * and a progress client, then queues the first load of the constructor URL. Every load goes
 * through loadUrl, which first writes session, login and platform cookies for Constant.DOMAIN.
 * Link clicks never navigate this WebView; they open NewWebView for a result, and any retData that
 * comes back is run in this page as JavaScript.
 */
package com.pellatra.guanzhang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pellatra.guanzhang.utils.DataCleanManager;
import com.pellatra.guanzhang.utils.MobUtils;
import com.pellatra.guanzhang.utils.SharedPreferencesUtils;
import com.pellatra.guanzhang.utils.StringUtils;
import com.pellatra.guanzhang.utils.ToastUtils;

import java.io.File;

/**
 * 首页的查看
 */
public class TabFragment extends Fragment {

    /**
     * Load progress indicator; webChromeClient hides it at 100 percent and shows it again for
     * lower values.
     */
    private ProgressBar bar;
    public WebView webview;
    /**
     * Start page for initWebView; only the one-argument constructor sets it, so it stays null when
     * the no-argument constructor is used.
     */
    private String url;
    public SwipeRefreshLayout swipeLayout;

    public TabFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public TabFragment(String url) {
        super();
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_tab_fragment, container, false);
        bar = (ProgressBar) view.findViewById(R.id.secProgressBar);

        initWebView(view);

        return view;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView(View view) {

        webview = (WebView) view.findViewById(R.id.wv_tab);
        WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(true);
        // Exposes every @JavascriptInterface method of this fragment to page scripts as
        // window.app, so a page can call, for example, app.toastAlert('hi').
        webview.addJavascriptInterface(this, "app");

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        // Both clients are inner classes, so they reach bar, swipeLayout, cookieSyn and loadUrl of
        // this fragment.
        webview.setWebViewClient(new webViewClient());
        webview.setWebChromeClient(new webChromeClient());

        // The first load is queued on the WebView's message queue instead of being run directly,
        // so it runs after onCreateView has returned the view.
        webview.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    /**
     * Single entry point for loads: cookies are written first so the request carries them, and the
     * javascript: URLs from onActivityResult and onPageFinished take the same route.
     */
    public void loadUrl(String url) {
        //初始化会话信息
        cookieSyn();
        webview.loadUrl(url); //加载web资源
    }

    /**
     * 定义JS需要调用的方法
     * 被JS调用的方法必须加入@JavascriptInterface注解
     */
    @JavascriptInterface
    public void toastAlert(String msg) {
        ToastUtils.show(getContext(), msg);
    }

    /**
     * Bridge calls arrive off the main thread, so the load is posted to the WebView. A null or
     * empty url reloads the current page. Absolute http or https URLs load as given. Anything else
     * is appended to Constant.DOMAIN, so 'a/b.html' loads Constant.DOMAIN + 'a/b.html'.
     */
    @JavascriptInterface
    public void loadWebView(final String url) {
        webview.post(new Runnable() {
            @Override
            public void run() {
                if (url != null && !url.isEmpty()) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        loadUrl(url);
                    } else {
                        loadUrl(Constant.DOMAIN + url);
                    }
                } else {
                    webview.reload();
                }
            }
        });

    }

    /**
     * Writes three cookies for Constant.DOMAIN from stored preferences: the stored sessionid value
     * as a whole cookie string, the login user id under Constant.COOKIE_LOGIN_ID_APP, and
     * ostype=android. The final sync() flushes them to the store the WebView reads.
     */
    public void cookieSyn() {
        SharedPreferencesUtils sUtils = new SharedPreferencesUtils(getActivity());

        // createInstance must come before the CookieSyncManager.getInstance call below, which
        // throws if no instance has been created.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setCookie(Constant.DOMAIN, sUtils.get("sessionid"));
        cookieManager.setCookie(Constant.DOMAIN, Constant.COOKIE_LOGIN_ID_APP + "=" + sUtils.get("login-user-id"));
        cookieManager.setCookie(Constant.DOMAIN, "ostype=" + "android");

        CookieSyncManager.getInstance().sync();
    }

    /**
     * 回调数据传递到html端
     **/
    @JavascriptInterface
    public void callBackData(String retData) {
        // The intent becomes the host activity's result when that activity finishes, with result
        // code RESULT_CANCELED, so the page can hand retData back to whoever started the activity.
        Intent retIntent = new Intent();
        retIntent.putExtra("retData", retData);
        getActivity().setResult(Activity.RESULT_CANCELED, retIntent);
    }

    /**
     * Receives results from NewWebView screens started by webViewClient. A non-blank retData is
     * run in this page as a javascript: URL, so retData 'refresh()' becomes the load
     * 'javascript:refresh()'. A null intent or a blank value does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            final String retData = intent.getStringExtra("retData");
            if (!StringUtils.isBlank(retData)) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript:" + retData);
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 分享信息
     */
    @JavascriptInterface
    public void addShare(String picUrl, final String shareTitle, final String shareUrl, final String way, final String orderid, final String shareObj) {
        // A blank picture URL, or one that equals Constant.URL_IMG_DFS after trimming and
        // lowercasing, becomes null, so the share carries no image.
        final String finalPicUrl = StringUtils.isBlank(picUrl) || picUrl.trim().toLowerCase().equals(Constant.URL_IMG_DFS)
                ? null : picUrl;

        webview.post(new Runnable() {
            @Override
            public void run() {
                String currUrl = webview.getUrl();
                if (StringUtils.isNotBlank(shareUrl)) {
                    currUrl = shareUrl;
                } else if (currUrl.startsWith("https")) {
                    currUrl = currUrl.replace("https://", "http://");
                }
                String producerId = null;
                if (currUrl.contains("w=my")) {
                    try {
                        String str = currUrl.split("\\?")[1].split("\\&")[0];
                        producerId = str.split("\\=")[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // webview只能在UI线程读取标题
                MobUtils.share(getContext(), shareObj, StringUtils.isBlank(shareTitle) ? webview.getTitle() : shareTitle, currUrl, finalPicUrl, producerId
                        , way, orderid);
            }
        });

    }

    /**
     * 删除缓存
     */
    @JavascriptInterface
    public void clearCache() {
        // Measures the app cache directory. A size above zero opens a non-cancelable dialog that
        // shows DataCleanManager's total cache size and clears all cache on OK; a size of zero
        // only shows a toast. Any exception is printed and swallowed.
        try {
            File webCacheDir = webview.getContext().getCacheDir();
            long cacheSize = DataCleanManager.getFolderSize(webCacheDir);
            if (cacheSize > 0L) {
                AlertDialog.Builder builder = new AlertDialog.Builder(webview.getContext());
                builder.setTitle("清除缓存");
                builder.setMessage("缓存大小：" + DataCleanManager.getTotalCacheSize(webview.getContext()));
                builder.setCancelable(false);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        //执行清除缓存操作
                        DataCleanManager.clearAllCache(webview.getContext());
                        ToastUtils.show(webview.getContext(), "清除缓存完成");
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                ToastUtils.show(webview.getContext(), "您的应用很干净~");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 返回版本信息
     */
    @JavascriptInterface
    public String getVersionName() {
        // Reads versionName of this app's own package with flags 0, so the page can show the
        // installed version.
        PackageInfo packInfo = null;
        try {
            PackageManager packageManager = webview.getContext().getPackageManager();
            packInfo = packageManager.getPackageInfo(webview.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packInfo.versionName;
    }

    /**
     * Sends every link out of this WebView and adds refresh and onload hooks once a page finishes.
     */
    class webViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        /*
                内部分支处理
         */
            if (NewWebView.openOutside(webview.getContext(), url)) {
                return true;
            }
            // Any URL that openOutside does not handle opens in a NewWebView activity. Returning
            // true in both cases keeps this WebView on its current page. Request code 0, started
            // from the fragment, routes the result to onActivityResult above.
            Intent i = new Intent();
            i.setClass(webview.getContext(), NewWebView.class);
            i.putExtra("SourceUrl", url);

            startActivityForResult(i, 0);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The refresh listener is set again after each finished page. A pull re-syncs cookies
            // and reloads the current URL, and the spinner stops after a fixed 1000 ms whether or
            // not loading has ended.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    cookieSyn();
                    loadUrl(webview.getUrl());
                    new Handler()
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeLayout.setRefreshing(false);
                                }
                            }, 1000);
                }
            });
            // Pages whose current WebView URL contains Constant.BASE_DOMAIN get their onload()
            // script function called after loading; the check uses webview.getUrl(), not the url
            // argument.
            if (webview.getUrl().indexOf(Constant.BASE_DOMAIN) != -1) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        //执行javascript onload方法
                        loadUrl("javascript:onload();");
                    }
                });
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
            // 证书无效时中止加载
            handler.cancel();
        }
    }

    class webChromeClient extends WebChromeClient {

        // 获取网页的标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Any lower value shows it again if it is hidden and sets
            // the progress, so a new load after a finished one brings the bar back.
            if (newProgress == 100) {
                bar.setVisibility(View.GONE);

            } else {
                if (bar != null && View.GONE == bar.getVisibility()) {
                    bar.setVisibility(View.VISIBLE);
                }
                bar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);
        }


    }
}
