/*
 * Holds one uploaded picture path, which is set only through its setter before JSON conversion.
 */
package com.pellatra.guanzhang.bean;

/**
 * 上传后的图片路径, 转为json交给页面
 */
public class ImageBean {
	private String pic_path;

	public void setPic_path(String pic_path) {
		this.pic_path = pic_path;
	}
}
