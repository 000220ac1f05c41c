/*
 * Reads and writes strings in one private preferences file and keeps the login state there under
 * login-user-id and login-user-name. setLoginedState and setLogoutState write those keys,
 * isLogined checks the stored id, and the login getters fall back to "0".
 */
package com.pellatra.guanzhang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesUtils {

	private Context context;

	public SharedPreferencesUtils(Context context) {
		this.context = context;
	}

	public void put(String name, String value) {

		SharedPreferences share = this.context.getSharedPreferences(
				"pellatra-share", Activity.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putString(name, value);
		// commit writes synchronously and blocks until the change is saved.
		edit.commit();

	}

	public String get(String name) {
		SharedPreferences share = this.context.getSharedPreferences(
				"pellatra-share", Activity.MODE_PRIVATE);
		String retValue = share.getString(name, "");
		return retValue;
	}

	public String getLoginUserId() {
		SharedPreferences share = this.context.getSharedPreferences(
				"pellatra-share", Activity.MODE_PRIVATE);
		// A missing key and a blank stored value both yield "0", so after logout this returns "0".
		String retValue = share.getString("login-user-id", "0");
		if(StringUtils.isBlank(retValue)){
			retValue = "0";
		}
		return retValue;
	}
	
	public String getLoginUserName() {
		SharedPreferences share = this.context.getSharedPreferences(
				"pellatra-share", Activity.MODE_PRIVATE);
		String retValue = share.getString("login-user-name", "0");
		if(StringUtils.isBlank(retValue)){
			retValue = "0";
		}
		return retValue;
	}

	public boolean isContainsKey(String key) {

		SharedPreferences share = this.context.getSharedPreferences(
				"pellatra-share", Activity.MODE_PRIVATE);
		return share.contains(key);

	}

	public boolean isLogined() {
		// get defaults to an empty string, so a missing or emptied id reads as logged out.
		return StringUtils.isNotBlank(this.get("login-user-id"));
	}

	public void setLoginedState(int id,String name) {
		this.put("login-user-id", String.valueOf(id));
		// String.valueOf turns a null name into the text null.
		this.put("login-user-name", String.valueOf(name));
	}

	public void setLogoutState() {
		this.put("login-user-id", "");
		this.put("login-user-name", "");
	}
}
