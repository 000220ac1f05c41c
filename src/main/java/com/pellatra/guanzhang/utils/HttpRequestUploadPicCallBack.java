/*
 * Callback for upload results, passing the server response and a tag naming the request.
 */
package com.pellatra.guanzhang.utils;

public interface HttpRequestUploadPicCallBack {
	public void httpUploadCallBack(String response,String whichRequest);
}
