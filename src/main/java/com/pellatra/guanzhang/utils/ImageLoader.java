/*
 * Loads bitmaps for a grid of image items, either from an in-memory cache or by downloading them
 * on background tasks. Callers set the item list and the grid, then call load for a range of
 * positions. Each image view is found through a tag equal to the item's picture path. A download
 * rewrites that path into a full thumbnail address, but the result is matched and cached under the
 * original path. stopAllTask cancels the downloads still tracked.
 */
package com.pellatra.guanzhang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.GridView;
import android.widget.ImageView;

import com.pellatra.guanzhang.Constant;
import com.pellatra.guanzhang.bean.InformationImg;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageLoader {

	private LruCache<String, Bitmap> imageCache;
	private Set<MyAsyncTask> tasks;

	private List<InformationImg> list = null;

	private GridView gridView;

	public ImageLoader() {
		tasks = new HashSet<MyAsyncTask>();
		// The budget is one eighth of the heap limit in bytes, e.g. a 64 MB limit gives 8 MB;
		// sizeOf counts each bitmap's bytes so eviction works against that budget.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int mCacheSize = maxMemory / 8;
		imageCache = new LruCache<String, Bitmap>(mCacheSize) {
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Keeps the first bitmap stored for a path and ignores null, so a failed download is never
	 * cached.
	 */
	public void addImageToCache(String path, Bitmap bitmap) {
		if (imageCache.get(path) == null && bitmap != null) {
			imageCache.put(path, bitmap);
		}
	}

	public void setList(List<InformationImg> list) {
		this.list = list;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	/**
	 * Covers positions from start up to but not including end, and needs setList and setGridView
	 * first. A cache hit is shown at once; a miss starts one download task.
	 */
	public void load(int start, int end) {
		for (int i = start; i < end; i++) {
			if (imageCache.get(list.get(i).getPicPath()) != null) {
				ImageView imageview = (ImageView) gridView.findViewWithTag(list
						.get(i).getPicPath());
				if (imageview != null) {
					imageview.setImageBitmap(imageCache.get(list.get(i)
							.getPicPath()));
					Log.i("ArtApp", "从缓冲中获取"+list
							.get(i).getPicPath());
				}
			} else {
				MyAsyncTask task = new MyAsyncTask(list.get(i).getPicPath());
				tasks.add(task);
				task.execute();
			}

		}
	}

	public void stopAllTask() {
		for (MyAsyncTask task : tasks) {
			// With AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so its
			// bitmap is neither shown nor cached.
			task.cancel(false);
		}
		tasks.clear();
	}

	private class MyAsyncTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		/**
		 * _url keeps the original path, used as view tag and cache key, while url is rewritten
		 * into the download address.
		 */
		private String _url;

		public MyAsyncTask(String url) {
			this.url = url;
			_url = url;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			InputStream inputStream = null;

			try {
				if(!this.url.contains(Constant.URL_IMG_DFS)){
					this.url = Constant.URL_IMG_DFS + this.url;
				}
				if(!this.url.contains("@")){
					this.url = compsize(this.url);
				}
				
				URL myurl = new URL(this.url);
				inputStream = myurl.openStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			// The view is looked up again after the download, and only a view still tagged with
			// this path receives the bitmap.
			ImageView iv = (ImageView) gridView.findViewWithTag(this._url);

			if (iv != null) {

				if (iv.getTag().equals(this._url)) {
					iv.setImageBitmap(bitmap);
					addImageToCache(this._url, bitmap);
				}

				tasks.remove(this);

			}
		}
	}
	
	// Inserts the 200x200 thumbnail suffix before the file extension
	private  String compsize(String path){
		return path.substring(0, path.lastIndexOf(".")) + "@200_200" + path.substring(path.lastIndexOf("."));
	}
}
