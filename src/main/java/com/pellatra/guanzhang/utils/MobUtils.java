/*
 * Opens the one-key share panel for a title, text, link and image, or goes straight to QQ, WeChat
 * or WeChat Moments. A content callback adjusts fields per platform before sending. A completion
 * listener tells the server about a successful share of a share.htm link, passing the order id.
 */
package com.pellatra.guanzhang.utils;

import android.app.Activity;
import android.content.Context;

import com.pellatra.guanzhang.Constant;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class MobUtils {

	private static Activity _context;

	public static void share(final Context context, final String title, final String text,
			final String url, String imageUrl, String id, String way,
			final String orderId) {

		OnekeyShare oks = new OnekeyShare();
		oks.addHiddenPlatform(SinaWeibo.NAME);

		// The way values qq, wx and pyq each pick one target platform; any other value leaves the
		// full panel.
		if ("qq".equals(way)) {
			oks.setPlatform(QQ.NAME);
		}
		if ("wx".equals(way)) {
			oks.setPlatform(Wechat.NAME);
		}
		if ("pyq".equals(way)) {
			oks.setPlatform(WechatMoments.NAME);
		}

		 oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

		 @Override
		 public void onShare(Platform platform, Platform.ShareParams paramsToShare) {


		 // Weibo gets the link appended to its text instead of a separate URL, QZone gets the
		 // title, and Moments uses the text as its title.
		 if ("SinaWeibo".equals(platform.getName())) {
		 paramsToShare.setUrl(null);
		 paramsToShare.setText(text + url);
		 }

		 if ("QZone".equals(platform.getName())) {
		 paramsToShare.setTitle(title);
		 }

		 if("WechatMoments".equals(platform.getName()))
		 {
		 paramsToShare.setTitle(text);
		 }

		 }
		 });

		// The context must be an Activity, or this cast throws ClassCastException.
		_context = (Activity) context;

		
		oks.setSilent(false);
		oks.disableSSOWhenAuthorize();
		oks.setCallback(new PlatformActionListener(){

			@Override
			public void onCancel(Platform platform, int action) {
				
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				
				// Only links containing share.htm trigger the report, sent as a GET request tagged
				// share2.
				if(url.indexOf("share.htm") > -1){
					WebUtils web = new WebUtils(context,"share2");
					web.execute(Constant.URL_GUANZHANG_SHARE + "?orderId=" + orderId,"GET");
				}
				
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				
			}
			
		});
		
		oks.setTitle(title);
		
		oks.setTitleUrl(url);


		oks.setText(text);
		oks.setUrl(url);
		// A blank image URL falls back to a fixed logo image.
		oks.setImageUrl(StringUtils.isBlank(imageUrl) ? "http://res.artapp.example/rich/logo_share.png" : imageUrl);



		oks.show(context);
	}
}
