/*
 * Uploads each file in a list as its own multipart/form-data POST to Constant.URL_UPLOAD, as an
 * AsyncTask. upload() runs on the background thread and keeps the response body of every request
 * that returns status 200. onPostExecute then parses each body as JSON, turns every usable "path"
 * into an ImageBean, and serializes that list to JSON. It hands the JSON, together with
 * whichRequest, to the context if the context implements HttpRequestUploadPicCallBack. If no file
 * succeeds, it shows a toast instead and calls dismiss() on a HeaderBar context.
 */
package com.pellatra.guanzhang.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellatra.guanzhang.Constant;
import com.pellatra.guanzhang.bean.ImageBean;
import com.pellatra.guanzhang.interfaces.HeaderBar;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageUtils extends AsyncTask<List<File>, Void, List<String>> {
	private String whichRequest;
	private Context context;
	
	/**
	 * context is used for toasts and as the receiver of callbacks; whichRequest is passed back
	 * unchanged so the receiver can tell requests apart.
	 */
	public UploadImageUtils(Context context,String whichRequest){
		this.context=context;
		this.whichRequest=whichRequest;
	}
	
    /**
	 * 提交数据到服务器
	 * 
	 * @param imglist 上传文件
	 * @return 每个上传成功的文件的服务器返回内容
	 */
	public List<String> upload(List<File> imglist) {  
		String fileType="multipart/form-data";

		// One boundary is made per upload() call and reused for every file's request; a random
		// UUID makes it unlikely to occur inside the image bytes.
		String BOUNDARY = UUID.randomUUID().toString();  // 边界标识   随机生成
        String PREFIX = "--" ; 
        String LINE_END = "\r\n";
        
        List<String> result=new ArrayList<String>();
		// Each file gets its own connection, and exceptions are caught inside the loop, so one
		// failed file does not stop the others; it is only missing from the result.
		for (File file : imglist) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(Constant.URL_UPLOAD);   
		        conn = (HttpURLConnection) url.openConnection();  
		        conn.setReadTimeout(5 * 1000);  
		        conn.setConnectTimeout(5 * 1000) ; 
		        conn.setDoInput(true);  // 允许输入流  
		        conn.setDoOutput(true); // 允许输出流  
		        conn.setUseCaches(false);  // 不允许使用缓存  
		        conn.setRequestMethod("POST"); // 请求方式  
		        conn.setRequestProperty("Charset", "UTF-8");  
		        conn.setRequestProperty("connection", "keep-alive");  

		        conn.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.130 Safari/537.36");
		             
		        // The boundary declared here must match the delimiter lines written into the body
		        // below.
		        conn.setRequestProperty("Content-Type", fileType + ";boundary=" + BOUNDARY);  
		        
		        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		        
		        String fileName=file.getName();
		        
		        StringBuffer sb = new StringBuffer();  
                sb.append(PREFIX); // 通过两个短线表示开始换行  
                sb.append(BOUNDARY); // 然后跟上边界标示 用于区分每个参数  
                sb.append(LINE_END);  
                
                // The form field is always named "img" and the part type is always image/jpeg,
                // whatever the file actually is.
                sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + fileName  
                        + "\"" + LINE_END);  
                sb.append("Content-Type: " + "image/jpeg" 
                        + "; charset=" + "utf-8" + LINE_END);
                // The blank line separates the part headers from the raw file bytes.
                sb.append(LINE_END);
                
                dos.write(sb.toString().getBytes()); 
		        
		        // The whole file is buffered in memory before writing, so memory use grows with
		        // file size.
		        FileInputStream fis = new FileInputStream(file);  
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		             
		        byte[] buffer = new byte[512];  
		        int count = 0;  
		        while((count = fis.read(buffer)) != -1){  
		            bos.write(buffer, 0, count);  
		        }  
		        bos.flush();  
		        bos.close();  
		        fis.close();  
		        
		        dos.write(bos.toByteArray());  
		             
		        dos.write(LINE_END.getBytes());  
		        // Closing delimiter: with boundary "abc" the body ends with "\r\n--abc--\r\n",
		        // which marks the end of the last part.
		        byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  // 数据结束标志  
		        dos.write(end_data);   
		        dos.flush();
		        
		        // 得到相应码  
		        int res = conn.getResponseCode();  
		             
		        // Only 200 counts as success; any other status is logged and that file adds
		        // nothing to the result.
		        if(res==200)  
		        {  
		                InputStream is=conn.getInputStream();
		                ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
		                byte[] buf=new byte[1024];
		                int len=-1;  //读取的真实长度
		                while((len=is.read(buf))!=-1){
		                	bos1.write(buf, 0, len);
		                }
		                bos1.flush();
		                is.close();
		                bos1.close();
		                dos.close();
		                String json = new String(bos1.toByteArray());
		                result.add(json);
		                Log.d("pellatra-android",json);
		        }  
		        else
		        {
		                Log.e("pellatra-android", "http responseCode" + conn.getResponseCode());  
		        }
		        	             
			} catch (Exception e) {  
				// Any exception (bad URL, timeout, I/O) is only printed, so the file is silently
				// skipped.
				e.printStackTrace();  
			} finally {
				// Runs on success and on failure, so each connection is released before the next
				// file.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return result;         
	}  

	@Override
	protected List<String> doInBackground(List<File>... params) {
		   this.publishProgress();
		   // Only the first list passed to execute() is used, so execute() must receive at least
		   // one list.
		   List<File> imglist = params[0];
		   List<String> json =upload(imglist);		   
		   return json;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		   super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(List<String> result) {
		super.onPostExecute(result);
		
		// An empty result means no file got a 200 response.
		if(result==null || result.size()==0){
			ToastUtils.show(context, "作品图片上传失败");	
			if(context instanceof HeaderBar){
				((HeaderBar)context).dismiss();
			}
			return;
		}
		List<ImageBean> imgList=new ArrayList<ImageBean>();
		for (String json : result) {
			try {
				JSONObject imgobj=new JSONObject(json);
				
				// A body that is not JSON or has no "error" field throws JSONException and is
				// skipped by the catch below.
				int error=imgobj.getInt("error");
				
				// error == 1 drops this image; the log message says the server rejected it as too
				// large.
				if(error==1){
	            	Log.d("pellatra-android","上传失败,图片太大");
	            	continue;
				}
				
				String path=imgobj.getString("path");
				
				ImageBean it_img=new ImageBean();
				it_img.setPic_path(path);
				imgList.add(it_img);
			} catch (JSONException e) {
				e.printStackTrace();
			}				
		}
		// Second failure case: responses arrived, but none yielded a path.
		if(imgList.size()==0){
			ToastUtils.show(context, "发布作品失败,图片上传失败");
			if(context instanceof HeaderBar){
				((HeaderBar)context).dismiss();
			}
			return;
		}
		String json = JsonUtils.toJsonString(imgList);
		
		Log.d("pellatra-android", "作品图片上传返回json="+json);		
		// If the context does not implement the callback, the built JSON is only logged.
		if(context instanceof HttpRequestUploadPicCallBack){
			((HttpRequestUploadPicCallBack)context).httpUploadCallBack(json,whichRequest);
		}
	}
}
