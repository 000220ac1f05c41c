/*
 * Read-only user record of a numeric id and a login name, exposed through getters only.
 */
package com.pellatra.guanzhang.bean;

/**
 * 登录用户
 */
public class TicketEmploy {
	private int id;
	private String loginName;

	public int getId() {
		return id;
	}

	public String getLoginName() {
		return loginName;
	}
}
