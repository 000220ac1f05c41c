/*
 * Performs one HTTP request as an AsyncTask, taking URL, method and an optional body from the
 * execute() arguments. It sends a stored session cookie and a login-id cookie read through
 * SharedPreferencesUtils. A session cookie from a 200 response is saved for later requests.
 * doRequest returns the body or a marker string. onPostExecute turns the markers into toasts or
 * silent returns, and passes any other result, with whichRequest, to a context that implements
 * HttpRequestCallBack.
 */
package com.pellatra.guanzhang.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellatra.guanzhang.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
* WebService工具类
*/
public class WebUtils extends AsyncTask<String, Void, String>{
	
	/**
	 * Marker results: ERROR_ARGS when fewer than two arguments are given, ERROR_NOTCONNECT when a
	 * ConnectException occurs.
	 */
	private static final String ERROR_ARGS="ERROR_ARGS";
	private static final String ERROR_NOTCONNECT="ERROR_NOTCONNECT";
	private Context context;
	private String whichRequest;
	
	public WebUtils(Context context, String whichRequest){
		this.context=context;
		this.whichRequest=whichRequest;
	}
	
	@SuppressLint("DefaultLocale")
	public String doRequest(String urlStr,String type,String entity){
		String res=null;
		try { 
			
			//设置请求方式
		    URL ur = new URL(urlStr);
		    HttpURLConnection mConnection=(HttpURLConnection)ur.openConnection(); 
		    mConnection.setRequestMethod(type);	
		    //设置超时时间和读取超时为10秒
		    mConnection.setReadTimeout(10000);
		    mConnection.setConnectTimeout(10000);
		    
		    //设置sessionid,cookie
		    SharedPreferencesUtils share=new SharedPreferencesUtils(context);
		    
		    // Set by the session-saving step after an earlier 200 response.
		    String sessionid=share.get("sessionid");
			if(StringUtils.isNotBlank(sessionid)){
				mConnection.setRequestProperty("Cookie", sessionid);
			}
		    
			String userid=share.get("login-user-id");
			if(StringUtils.isNotBlank(userid)){
			    //把cookie放到headers中
			    String cookie=mConnection.getRequestProperty("cookie");
			    // Reads back the Cookie set above, since header names are case-insensitive; e.g.
			    // session "s=1" and user 7 give "s=1;" + COOKIE_LOGIN_ID_APP + "=7;
			    // ostype=android".
			    cookie=(cookie==null?"":cookie+";")+Constant.COOKIE_LOGIN_ID_APP+"="+userid+"; ostype="+"android";
			    mConnection.setRequestProperty("cookie", cookie);
			}
		    
		    // A body is written only for POST, in any letter case; entity must then be non-null,
		    // otherwise the exception makes the result null.
		    if("POST".equals(type.toUpperCase())){
				  mConnection.setDoOutput(true);  
				  //通过connection连接，获取输出流
				  OutputStream os = mConnection.getOutputStream();
				  os.write(entity.getBytes("utf-8"));
				  os.flush();
				  os.close(); 
			}
		    int i= mConnection.getResponseCode();
			if(i==200){
				  String cookieval = mConnection.getHeaderField("set-cookie");
				  String sessionpos="";
				  Log.d("WebUtils", sessionpos);
				  if(cookieval!=null){
					  // Keeps only the name=value part before the first ';', and stores it only if
					  // it contains "session" in any case, replacing the earlier value.
					  sessionpos=cookieval.split(";")[0];
					  if(sessionpos.toLowerCase().contains("session")){
						  share.put("sessionid", sessionpos);
					  }
				  }
				  
				  InputStream is = mConnection.getInputStream();							  
				  ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
				  byte[] buf=new byte[1024];
				  int len=-1;  //读取的真实长度
				  while((len=is.read(buf))!=-1){
					  bos1.write(buf, 0, len);
				  }							  
				  is.close();
				  bos1.close();
				  res=new String(bos1.toByteArray());
				  Log.d("WebUtils", res);
			}else{
				Log.e("WebUtils", "http responseCode" + mConnection.getResponseCode());
				res="ERRORCODE"+mConnection.getResponseCode();
			}
		}catch (ConnectException e) {
			Log.e("pellatra-android", String.valueOf(e));
			res=ERROR_NOTCONNECT;
		}catch (Exception e) {
			Log.e("pellatra-android", String.valueOf(e));
			res=null;			
		}
		return res;
	}

	@Override
	protected String doInBackground(String... params) {
		String result;
		
		// Fewer than two arguments makes no request; a third argument becomes the body only when
		// there are exactly three.
		if(params.length<2){
			result=ERROR_ARGS;
		}else{						
			String urlstr=params[0];
			String type=params[1];
			
			if(params.length==3){
				String entity=params[2];
				result = doRequest(urlstr,type,entity);
			}else{
				result = doRequest(urlstr,type,null);
			}									
						
		}
	    return result;
	}
	
	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		// ERROR_ARGS and "ERRORCODE…" results return without a toast; "500" matches only when the
		// whole body is exactly that text.
		if(ERROR_NOTCONNECT.equals(result)){
			ToastUtils.show(context, "连接服务器失败，请检查您的网络");
			return;
		}else if(ERROR_ARGS.equals(result)){
			return;
		}else if(result==null ){
			ToastUtils.show(context, "请求失败");
			return;
		}else if(result.startsWith("ERRORCODE")){
			return;
		}else if(result.equals("500")){
			ToastUtils.show(context, "系统错误,请联系管理员");
			return;
		}
		if(context instanceof HttpRequestCallBack){
			((HttpRequestCallBack)context).httpCallBack(result,whichRequest);
		}
	}	
}
