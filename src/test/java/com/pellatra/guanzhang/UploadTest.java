package com.pellatra.guanzhang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pellatra.guanzhang.interfaces.WebHeaderBar;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class UploadTest extends AppCase {
	private NewWebView page;

	@Before
	public void openPage() {
		prefs().setLoginedState(2, "guanzhang");
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		page = Robolectric.buildActivity(NewWebView.class,
				new Intent().putExtra("SourceUrl", Constant.DOMAIN + "/user_index.htm")).setup().get();
		idle();
		WebHeaderBar.callbackJs = "faceBarCallBack";
	}

	@After
	public void resetCallback() {
		WebHeaderBar.callbackJs = "";
	}

	@Test
	public void takenHeadPictureIsUploadedRecordedAndPageReloads() throws Exception {
		Intent camera = tap("userHead", R.id.takePhoto);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(12, 9, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		List<String> heads = Files.readAllLines(new File(System.getProperty("stub.out", "target/stub"), "heads.txt").toPath());
		String head = heads.get(heads.size() - 1);
		assertTrue(head, head.startsWith("2 " + Constant.URL_IMG_DFS + "/"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(head.substring(2)));
		assertEquals(1, shadowOf(page.webview).getReloadInvocations());
	}

	@Test
	public void pickedPictureReachesThePageCallback() throws Exception {
		assertNull(tap("general", R.id.btn_cancel));
		Intent gallery = tap("general", R.id.selectPhoto);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		pick(gallery, png.toByteArray());
		String js = shadowOf(page.webview).getLastLoadedUrl(), prefix = "javascript:faceBarCallBack('";
		assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
		JSONArray pics = new JSONArray(js.substring(prefix.length(), js.length() - 2).replace("\\u0022", "\""));
		assertEquals(1, pics.length());
		assertArrayEquals(png.toByteArray(), fetch(Constant.URL_IMG_DFS + pics.getJSONObject(0).getString("pic_path")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedUploadsToastAndCloseTheDialog() throws Exception {
		String shown = shadowOf(page.webview).getLastLoadedUrl();
		pick(tap("general", R.id.selectPhoto), new byte[2 * 1024 * 1024 + 1]);
		assertEquals("发布作品失败,图片上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, shadowOf(page.webview).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Intent camera = tap("userHead", R.id.takePhoto);
		new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		assertEquals("上传失败,不能连接到上传服务器", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, shadowOf(page.webview).getReloadInvocations());
	}

	/** The page calls openCamera(where); the user taps a button of the popup. */
	private Intent tap(String where, int button) {
		page.openCamera(where);
		idle();
		assertTrue(page.popUpWindow.isShowing());
		page.popUpWindow.getContentView().findViewById(button).performClick();
		assertFalse(page.popUpWindow.isShowing());
		return started(page);
	}

	/** The gallery hands back a content Uri of the picture. */
	private void pick(Intent gallery, byte[] picture) {
		Uri uri = Uri.parse("content://media/external/images/media/" + picture.length);
		shadowOf(page.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** The device's media provider, which the camera intent asks to scan its output file: it hands back the file's Uri. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}
}
