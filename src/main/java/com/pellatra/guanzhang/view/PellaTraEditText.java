/*
 * An EditText that treats a finger lift over its right or left compound drawable as a click and
 * passes it to the matching listener. rightClear and passwordToggle each install a right listener,
 * which clears the text or toggles password masking. Only one right listener is held at a time, so
 * the last call wins.
 */
package com.pellatra.guanzhang.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class PellaTraEditText extends EditText 
{  
    public PellaTraEditText(Context context){
        super(context);  
    }  
    public PellaTraEditText(Context context, AttributeSet attrs){  
        super(context, attrs);  
    }  
    public PellaTraEditText(Context context, AttributeSet attrs, int defStyle){  
        super(context, attrs, defStyle);  
    }  
    /**
     * Indexes into getCompoundDrawables(), which is ordered left, top, right, bottom.
     */
    final int DRAWABLE_LEFT = 0;  
    final int DRAWABLE_TOP = 1;  
    final int DRAWABLE_RIGHT = 2;  
    final int DRAWABLE_BOTTOM = 3;  
    /**
	 * 右边的的接口
	 */
	private DrawableRightListener mRightListener;
	
	/**
	 * 左边的接口
	 */
	private DrawableLeftListener mLeftListener;
	
	/**
	 * 设置右边的接口
	 * 
	 * @param listener
	 */
	public void setDrawableRightListener(DrawableRightListener listener)
	{
		this.mRightListener = listener;
	}
	
	/**
	 * 设置左边的接口
	 * 
	 * @param listener
	 */
	public void setDrawableLeftListener(DrawableLeftListener listener)
	{
		this.mLeftListener = listener;
	}
	/**
	 * 右边的接口
	 *
	 */
	public interface DrawableRightListener
	{
		public void onDrawableRightClick(View view);
	}
	
	/**
	 * 左边插图的接口
	 *
	 */
	public interface DrawableLeftListener
	{
		public void onDrawableLeftClick(View view);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{

			// Only the lift is tested, so the hit test uses where the finger left the screen.
			case MotionEvent.ACTION_UP:
				
				if (mRightListener != null)
				{
					Drawable drawableRight = getCompoundDrawables()[DRAWABLE_RIGHT];
					
					// The right hit zone is the drawable width plus 50 px from the right edge;
					// e.g. view width 400 and drawable 40 gives x ≥ 310.
					if (drawableRight != null && event.getX() >= (getWidth() - drawableRight.getBounds().width() - 50))
					{
						mRightListener.onDrawableRightClick(PellaTraEditText.this);
						// Returning true consumes the lift, so EditText does not also handle it.
						return true;
					}
				}
				// The right drawable is checked first, so it wins if both zones are hit.
				if (mLeftListener != null) 
		        {  
					Drawable drawableLeft = getCompoundDrawables()[DRAWABLE_LEFT];
		                // 这里的drawableLeft.getBounds().width()就是drawableLeft的宽度    
		                if (drawableLeft != null && event.getX() <= drawableLeft.getBounds().width())  
		                {  
		                		mLeftListener.onDrawableLeftClick(PellaTraEditText.this);  
							return true;  
						}  
				}
			
			// An ACTION_UP that hits no drawable falls through here and, like every other event,
			// goes to EditText.
			default:
				break;
		}
		
		return super.onTouchEvent(event);
		
	}  
    
	/**
	 * 点击右侧图标时清空内容
	 */
	public void  rightClear()
	{
		// Long-press is turned off, so holding the field no longer triggers a long click.
		this.setLongClickable(false);
		final PellaTraEditText text=this;
		this.setDrawableRightListener(new DrawableRightListener() {
			
			@Override
			public void onDrawableRightClick(View view) 
			{
				text.setText("");
			}
		});
	}
	
	/**
	 * 点击右侧图标时切换密码的显示与隐藏
	 */
	public void  passwordToggle()
	{
		this.setLongClickable(false);
		final PellaTraEditText text=this;
		this.setDrawableRightListener(new DrawableRightListener() {
			
			@Override
			public void onDrawableRightClick(View view) 
			{
				TransformationMethod method = text.getTransformationMethod();
				// Masked text becomes visible; anything else becomes masked.
				if(method instanceof PasswordTransformationMethod)
				{
					text.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); 
				}
				else
				{
					 text.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}
}
