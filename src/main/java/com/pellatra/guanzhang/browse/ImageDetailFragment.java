/*
 * Shows one picture in a fragment page and loads it off the main thread. newInstance stores the
 * url in the arguments bundle. onCreateView inflates the layout, shows the spinner and starts
 * LoadImageTask with that url. The task's bitmap is set on the ImageView back on the main thread.
 * Urls starting with http are streamed over the network; any other url is read as a local file
 * path.
 */
package com.pellatra.guanzhang.browse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pellatra.guanzhang.R;

import java.io.InputStream;
import java.net.URL;

/**
 * 单张图片: 网络图片或本地文件(file:///)
 */
public class ImageDetailFragment extends Fragment {
	private ImageView mImageView;
	private ProgressBar progressBar;

	public static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		progressBar.setVisibility(View.VISIBLE);
		new LoadImageTask().execute(getArguments().getString("url"));
		return v;
	}

	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			try {
				if (url.startsWith("http")) {
					InputStream inputStream = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					return bitmap;
				}
				return BitmapFactory.decodeFile(Uri.parse(url).getPath());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}
			// The spinner is hidden whether or not a bitmap arrived, so a picture that cannot be
			// loaded ends as a blank page rather than endless loading.
			progressBar.setVisibility(View.GONE);
		}
	}
}
