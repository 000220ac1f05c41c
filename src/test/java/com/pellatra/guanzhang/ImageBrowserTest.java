/*
 * Robolectric checks of the picture browser and the thumbnail loader, run against StubServer with
 * AsyncTasks run in place by AppCase. Test pictures are blank PNGs written with ImageIO, either
 * into the uploads folder under stub.out, which URL_IMG_DFS urls read from, or under /sdcard for
 * file urls. pager builds ImagePagerActivity from an intent and drains the main looper. shown
 * finds the fragment for a url and reads back its decoded bitmap.
 */
package com.pellatra.guanzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pellatra.guanzhang.bean.InformationImg;
import com.pellatra.guanzhang.browse.ImagePagerActivity;
import com.pellatra.guanzhang.utils.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ImageBrowserTest extends AppCase {

	/** A new w x h PNG in the folder. */
	private static File png(File dir, int w, int h) throws Exception {
		dir.mkdirs();
		// nanoTime keeps each name distinct, so pictures from earlier calls or runs never collide.
		File f = new File(dir, "p" + System.nanoTime() + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private static File uploads() {
		// Unlike lastCode in MainActivityTest, there is no default here: an unset stub.out gives a
		// relative uploads folder.
		return new File(System.getProperty("stub.out"), "uploads");
	}

	private static ImagePagerActivity pager(Intent intent) {
		ImagePagerActivity a = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		// Draining the looper lets the load tasks post their results, so the images are set before
		// any assert.
		idle();
		return a;
	}

	/** The picture that the page of this url shows. */
	private static Bitmap shown(ImagePagerActivity a, String url) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Null entries are skipped because the fragment manager's list can contain them.
			if (f != null && url.equals(f.getArguments().getString("url"))) {
				// The hidden spinner shows that the page's load task has finished, whether or not
				// it got a picture.
				assertEquals(View.GONE, f.getView().findViewById(R.id.loading).getVisibility());
				BitmapDrawable d = (BitmapDrawable) ((ImageView) f.getView().findViewById(R.id.image)).getDrawable();
				return d == null ? null : d.getBitmap();
			}
		}
		throw new AssertionError("no page for " + url);
	}

	private static List<InformationImg> imgs(String picPath) {
		// Builds the list through Gson, since InformationImg has no setter for picPath.
		return new Gson().fromJson("[{\"picPath\":\"" + picPath + "\"}]", new TypeToken<List<InformationImg>>() {}.getType());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void browseImgsPagesThroughPictures() throws Exception {
		String host = Constant.URL_IMG_DFS + "/";
		// Two real pictures of different sizes plus a name with no file behind it, which must end
		// with no bitmap.
		String[] urls = { host + png(uploads(), 30, 20).getName(), host + png(uploads(), 40, 10).getName(), host + "none.png" };
		NewWebView web = Robolectric.buildActivity(NewWebView.class,
				new Intent().putExtra("SourceUrl", Constant.URL_PRODUCE_LIST)).setup().get();
		// An empty url array must start no activity at all.
		web.browseImgs(new String[0], 0, null, null, "1");
		assertNull(started(web));
		// Index 1 opens on the second of three pictures, so the indicator reads 2/3 and the second
		// remark and title are shown.
		web.browseImgs(urls, 1, new String[] { "r0", "r1", " " }, new String[] { "t0", "t1", "t2" }, "1");
		// The pager is started for a result, so it shows up among started-for-result activities.
		Intent next = shadowOf(web).getNextStartedActivityForResult().intent;
		ImagePagerActivity a = pager(next);
		assertEquals("2/3", text(a, R.id.indicator));
		assertEquals("r1", text(a, R.id.image_remark));
		assertEquals(View.VISIBLE, a.findViewById(R.id.remark_layout).getVisibility());
		assertEquals("t1", text(a, R.id.tv_info_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_share).getVisibility());
		// The delete button stays hidden when the intent has no showOptionBtn.
		assertEquals(View.GONE, a.findViewById(R.id.btn_delete).getVisibility());
		// Width 30 and height 10 match the PNGs that were written, proving that each page decoded
		// its own file.
		assertEquals(30, shown(a, urls[0]).getWidth());
		assertEquals(10, shown(a, urls[1]).getHeight());
		assertNull(shown(a, urls[2]));

		((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		assertEquals("3/3", text(a, R.id.indicator));
		assertEquals("t2", text(a, R.id.tv_info_title));
		// The third remark is a single space, and its remark area is hidden, so whitespace counts
		// as no remark.
		assertEquals(View.GONE, a.findViewById(R.id.remark_layout).getVisibility());
		// A tap on the picture area closes the browser.
		a.findViewById(R.id.imagebrowlayout).performClick();
		assertTrue(a.isFinishing());

		// The same intent with share flag 0 hides the share button that flag 1 showed.
		next.putExtra(ImagePagerActivity.EXTRA_SHARE_FLAG, "0");
		assertEquals(View.GONE, pager(next).findViewById(R.id.img_share).getVisibility());
	}

	@Test
	public void optionButtonsReturnTheFileName() throws Exception {
		File f = png(new File("/sdcard/browse"), 8, 6);
		String url = "file://" + f.getPath();
		Intent intent = new Intent().putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, new String[] { url })
				.putExtra("showOptionBtn", "1");
		ImagePagerActivity a = pager(intent);
		assertEquals(8, shown(a, url).getWidth());
		a.findViewById(R.id.btn_delete).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确认要删除?", ((TextView) dialog.findViewById(R.id.alertMsg)).getText().toString());
		// Cancel closes the confirm dialog and keeps the browser open; only OK sets a result.
		dialog.findViewById(R.id.cancelBtn).performClick();
		assertTrue(!dialog.isShowing() && !a.isFinishing());
		a.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("delete", shadowOf(a).getResultIntent().getStringExtra("optType"));
		// The expected name is the path without its leading slash, e.g. /sdcard/browse/p1.png
		// gives sdcard/browse/p1.png.
		assertEquals(f.getPath().substring(1), shadowOf(a).getResultIntent().getStringExtra("deleteFileName"));

		// A fresh activity checks the main picture button apart from the delete result already
		// set.
		a = pager(intent);
		a.findViewById(R.id.btn_mainpic).performClick();
		assertEquals("setMainPic", shadowOf(a).getResultIntent().getStringExtra("optType"));
		assertEquals(f.getPath().substring(1), shadowOf(a).getResultIntent().getStringExtra("mainFileName"));
	}

	@Test
	public void imageLoaderFetchesThumbnailsCachesAndStops() throws Exception {
		File f = png(uploads(), 30, 20);
		List<InformationImg> list = imgs("/" + f.getName());
		final ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		iv.setTag("/" + f.getName());
		GridView grid = new GridView(RuntimeEnvironment.getApplication());
		grid.setAdapter(new BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int i) { return iv; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View v, ViewGroup p) { return iv; }
		});
		// The grid is measured and laid out so that it has iv as a child before the loader runs.
		grid.measure(500, 500);
		grid.layout(0, 0, 500, 500);
		ImageLoader loader = new ImageLoader();
		loader.setList(list);
		loader.setGridView(grid);
		loader.load(0, 1);
		idle();
		Bitmap thumb = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// The 30 by 20 source comes back as 200 by 200, so thumbnails are scaled to a fixed size
		// whatever the source shape.
		assertEquals(200, thumb.getWidth());
		assertEquals(200, thumb.getHeight());

		assertTrue(f.delete());
		iv.setImageDrawable(null);
		loader.load(0, 1);
		// The file is gone and the view was cleared, yet the same bitmap object returns, so it
		// came from the loader's cache, not the server.
		assertSame(thumb, ((BitmapDrawable) iv.getDrawable()).getBitmap());

		loader.setList(list = imgs("/" + png(uploads(), 9, 9).getName()));
		iv.setTag(list.get(0).getPicPath());
		iv.setImageDrawable(null);
		List<Runnable> queued = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so stopAllTask is called before any of them has begun.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		loader.load(0, 1);
		loader.stopAllTask();
		for (Runnable r : queued) {
			r.run();
		}
		idle();
		// The queued tasks did run after stopAllTask, yet the view stays empty, so stopped tasks
		// never set their result.
		assertNull(iv.getDrawable());
	}
}
