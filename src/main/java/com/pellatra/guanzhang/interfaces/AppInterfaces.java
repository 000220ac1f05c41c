/*
 * Declares the calls a web page can make into the native app: showing or hiding parts of the title
 * bar and bottom area, loading URLs, setting up the comment bar, opening the camera, sharing,
 * browsing images, login and logout, and handing a result string back to the page that opened this
 * one. WebHeaderBar implements it and exposes most of these methods to JavaScript.
 */
package com.pellatra.guanzhang.interfaces;

/**
 * 操作标题栏，展示面板等接口
 * 
 * @see {@link WebHeaderBar}
 * 
 */
public interface AppInterfaces {

	/*** 退出 */
	public void close();

	/** 加载URL */
	public void loadWebView(String url);

	/** 是否联网 */
	public boolean isNetwork();

	/**
	 * Takes an integer code and a string parameter.
	 */
	public void goNativeControllerView(int code, String param);

	/** 显示或隐藏标题栏 */
	public void setShow(String bool);

	/**
	 * The implementation stores whereOpenCamera before showing the picture pop-up, so the photo
	 * result can be routed later.
	 */
	public void openCamera(String whereOpenCamera);

	/** 设置标题 */
	public void setTitle(String title, int code, String jsFunc);

	/**
	 * Shows the given text as a toast.
	 */
	public void toastAlert(String str);

	/** 进入登录页面 */
	public void enterLogin();

	/** 分享 path为图片路径,title为标题,shareUrl为分享链接 */
	public void enterShare(String path, String title, String shareUrl, String utitle);
	
	/** 分享改版 path为图片路径,title为标题,shareUrl为分享链接 */
	public void addShare(String path, String title, String shareUrl,String way,String orderId);

	/** 版本号 */
	public String getVersionName();

	/** 设置后退计数 */
	public void skipBackCount(int backCount);

	/** 设置APP刷新开关 */
	public void setAppRefresh(String isRefresh);

	/** 设置评论框 快速评论会有悬浮评论栏 */
	public void setFaceBarShow(String isShow, int type);
	
	/** 设置评论框 设置评论输入框默认值 */
	public void setFaceBarText(String text);
	
	/** 设置评论框 设置评论输入框默认评论提示 */
	public void setPlaceholderText(String text);

	/**
	 * Takes the image URLs, the index of the first image to show, and more string arrays that go
	 * with the images.
	 */
	public void browseImgsNews(String[] imgUrls, int index, String[] remarks, String[] titles, String shareFlag,
			String[] times, String[] userIds, String[] userNicks, String[] userHeads, String[] ids);

	/** 回调数据结果接口 */
	public void callBackData(String data);

	/** 退出登录清空share对象 */
	public void logOut();

	public void setShowType(String bool, int code);

	/* 底部显示与隐藏 */
	public void bottomSetShow(String bool);

	/* 标题左边显示与隐藏 */
	public void leftAreaSetShow(String bool);

	/* 标题右边显示与隐藏 */
	public void rightAreaSetShow(String bool);

	/* 设置标题右边的文字和点击时调用的JS方法 */
	public void rightAreaSet(int code, String showText, String functionName);
}
