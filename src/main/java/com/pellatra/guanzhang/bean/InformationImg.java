/*
 * Read-only holder of a list picture's path, filled from JSON under the field name picPath.
 */
package com.pellatra.guanzhang.bean;

/**
 * 列表中的图片
 */
public class InformationImg {
	private String picPath;

	public String getPicPath() {
		return picPath;
	}
}
