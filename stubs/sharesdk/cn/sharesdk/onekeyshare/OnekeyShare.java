// Stand-in for the share SDK: shares through Android's own share sheet.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
	private List<String> hiddenPlatforms = new ArrayList<String>();
	private String platform;
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;
	private String title;
	private String text;
	private String url;

	public void addHiddenPlatform(String name) {
		hiddenPlatforms.add(name);
	}

	public void setPlatform(String name) {
		platform = name;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	// The share sheet has no edit page and no sign-in: these two change nothing here.
	public void setSilent(boolean silent) {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// The share sheet takes text only: the link goes with setUrl, an image is not sent.
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageUrl(String imageUrl) {
	}

	public void show(Context context) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(title);
		params.setText(text);
		params.setUrl(url);
		Platform target = platformOf(platform == null || hiddenPlatforms.contains(platform) ? Wechat.NAME : platform);
		if (customizeCallback != null) {
			customizeCallback.onShare(target, params);
		}

		String body = params.getText() == null ? "" : params.getText();
		if (params.getUrl() != null) {
			body = body + " " + params.getUrl();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, "分享到");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
		if (callback != null) {
			callback.onComplete(target, Platform.ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	private Platform platformOf(String name) {
		if (QQ.NAME.equals(name)) {
			return new QQ();
		}
		if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments();
		}
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo();
		}
		return new Wechat();
	}
}
