/*
 * An ImageView whose extra constructor stores a width, height and type; drawing is left entirely
 * to ImageView.
 */
package com.pellatra.guanzhang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class ArtWorkImageView extends ImageView {
	private int width;
	private int height;
	private int type;
	
	public ArtWorkImageView(Context context) {
		super(context);
	}
	
	public ArtWorkImageView(Context context,int width,int height,int type) {
		super(context);
		this.width=width;
		this.height=height;
		this.type=type;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
