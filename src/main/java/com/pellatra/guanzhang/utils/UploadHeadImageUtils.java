/*
 * Uploads one image file as a multipart POST on a background thread, then tells the server to
 * attach the returned image URL. doInBackground calls upload, which sends a single img part and
 * returns the response body on HTTP 200 or null otherwise. onPostExecute runs on the UI thread: it
 * dismisses the host's header bar, shows a toast on failure, or reads the url field from the JSON
 * reply and sends it with uploadType to the upload callback endpoint through WebUtils.
 */
package com.pellatra.guanzhang.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.pellatra.guanzhang.Constant;
import com.pellatra.guanzhang.interfaces.HeaderBar;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class UploadHeadImageUtils extends AsyncTask<File, Void, String> {

	private Context context;
	private ImageView imageView;
	/**
	 * Passed through unchanged as the uploadType query parameter of the callback request.
	 */
	private int uploadType;

	public UploadHeadImageUtils(Context context, int uploadType) {
		this.context = context;
		this.uploadType = uploadType;
	}

	public UploadHeadImageUtils(Context context, int uploadType,
			ImageView imageView) {
		this.context = context;
		this.uploadType = uploadType;
		this.imageView = imageView;
	}

	public String upload(File img) {
		String url = Constant.URL_UPLOAD;
		String result = null;
		// A random UUID serves as the multipart boundary, so it is very unlikely to appear inside
		// the image bytes.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data";
		HttpURLConnection conn = null;

		try {
			URL _url = new URL(url);
			conn = (HttpURLConnection) _url.openConnection();
			// Both connecting and reading give up after 5 seconds; a timeout lands in the catch
			// and yields null.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty(
					"user-agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.130 Safari/537.36");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			// Multipart header for the single image part
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"artapp-app.png\""
					+ LINE_END);
			sb.append("Content-Type: image/jpeg; charset=utf-8" + LINE_END);
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes());
			// The whole file is read into memory in 512-byte chunks before it is written to the
			// request body.
			InputStream is = new FileInputStream(img);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bytes = new byte[512];
			int len = 0;
			while ((len = is.read(bytes)) != -1) {
				bos.write(bytes, 0, len);
			}
			bos.flush();
			bos.close();
			is.close();
			byte[] fileBytes = bos.toByteArray();
			dos.write(fileBytes);
			dos.write(LINE_END.getBytes());
			// The closing delimiter is the boundary with -- on both sides, which ends the
			// multipart body.
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
					.getBytes();
			dos.write(end_data);
			dos.flush();

			// Asking for the response code sends the request and waits for the server's reply.
			int res = conn.getResponseCode();

			// Any status other than 200 is logged and returns null, which the caller reports as a
			// failed connection.
			if (res == 200) {

				InputStream input = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = input.read(buffer)) != -1) {
					baos.write(buffer, 0, length);
				}
				baos.flush();
				input.close();
				baos.close();
				dos.close();
				result = new String(baos.toByteArray());
				Log.d("WebUtils", result);
			} else {

				Log.e("WebUtils", "http responseCode" + conn.getResponseCode());
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	@Override
	protected String doInBackground(File... args) {

		// publishProgress with no values schedules onProgressUpdate on the UI thread, which only
		// calls the superclass.
		publishProgress();

		// Only the first file argument is uploaded.
		File file = args[0];
		String result = this.upload(file);
		return result;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {

		// When the host context implements HeaderBar, its dismiss runs before the result is
		// handled, on both success and failure.
		if (context instanceof HeaderBar) {
			HeaderBar info = (HeaderBar) context;
			info.dismiss();
		}

		if (result == null) {
			ToastUtils.show(context, "上传失败,不能连接到上传服务器");
		} else {

			try {

				// The reply must be JSON with a url field; a missing field or bad JSON lands in
				// the catch and shows an upload failure toast.
				JSONObject obj = new JSONObject(result);
				String imgUrl = obj.getString("url");
				WebUtils web = new WebUtils(this.context, "userHeadUpdate");
				web.execute(Constant.URL_UPLOAD_CALLBACK + "?url="
						+ StringUtils.urlEncode(imgUrl) + "&uploadType=" + this.uploadType, "GET", null);

			} catch (Exception ex) {
				ex.printStackTrace();
				ToastUtils.show(context, "上传失败");
			}

		}
	}

}
