/*
 * Starts StubServer, finds the manifest's launcher activity and brings it up through Robolectric
 * as a real launch would. It then prints the text of every visible view. If a dialog is showing,
 * it prints that dialog's text too. Last, it draws the root view into a PNG in the folder named by
 * the buildDir property, or target when that property is unset.
 */
package com.pellatra.guanzhang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: runs the app as its launcher does, under Robolectric, with the stand-in server up,
 * prints the texts of the first screen and saves its picture as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		StubServer.start();
		// A plain Activity, used only as a Context for the package name and PackageManager
		// lookups.
		Activity context = Robolectric.setupActivity(Activity.class);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first match; if the manifest declares no launcher activity, get(0) throws.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(context, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.activityInfo.name);
		printTexts(root);
		// The most recently made dialog, e.g. the agreement prompt on first start; a dialog that
		// is made but no longer showing is skipped.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		// Native graphics mode makes draw produce real pixels; the root must already be laid out,
		// since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("buildDir", "target"), "launch.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone prunes its whole subtree from the output.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text falls back to the hint in brackets, printed as [hint]; a view with
			// neither prints nothing.
			if (text.getText().length() > 0) {
				System.out.println(text.getText());
			} else if (text.getHint() != null) {
				System.out.println("[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
