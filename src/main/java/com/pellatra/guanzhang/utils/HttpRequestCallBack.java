/*
 * Callback that receives a response string plus a tag naming which request produced it.
 */
package com.pellatra.guanzhang.utils;

public interface HttpRequestCallBack {
	public void httpCallBack(String response,String whichRequest);
}
