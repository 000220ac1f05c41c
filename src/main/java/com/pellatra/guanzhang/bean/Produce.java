/*
 * Plain serializable data holder for one product entry: category name and id, name, code,
 * pictures, stock, shelf, remark, ecode and status, each with a getter and setter and no checks or
 * other logic.
 */
package com.pellatra.guanzhang.bean;

import java.io.Serializable;

public class Produce implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable by Java serialization
	 * while the fields stay compatible; changing it makes old serialized data fail to load.
	 */
	private static final long serialVersionUID = 15142322522257L;
		private String categoryName;
		private String name;
		private String code;
		private int categoryId;
		private String pics;
		private int stock;
		private String shelf;
		private String remark;
		private String ecode;
		private int status;
		
	public String getCategoryName() {
			return categoryName;
		}
		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getCode() {
			return code;
		}
		public void setCategoryId(int categoryId) {
			this.categoryId = categoryId;
		}
		public int getCategoryId() {
			return categoryId;
		}
		public void setPics(String pics) {
			this.pics = pics;
		}
		public String getPics() {
			return pics;
		}
		public void setStock(int stock) {
			this.stock = stock;
		}
		public int getStock() {
			return stock;
		}
		public void setShelf(String shelf) {
			this.shelf = shelf;
		}
		public String getShelf() {
			return shelf;
		}
		public void setRemark(String remark) {
			this.remark = remark;
		}
		public String getRemark() {
			return remark;
		}
		public void setEcode(String ecode) {
			this.ecode = ecode;
		}
		public String getEcode() {
			return ecode;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public int getStatus() {
			return status;
		}
}
