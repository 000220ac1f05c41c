/*
 * Full-screen, swipeable image browser. onCreate reads image URLs, a start index, optional remark
 * and title arrays, and share and option flags from the launching intent, and an adapter creates
 * one ImageDetailFragment per URL. The page-change listener keeps the position indicator, remark,
 * title, picPath and pagerPosition in step with the image shown. Delete, after a confirm dialog,
 * and set-main-picture end the activity with RESULT_OK and an intent naming the operation and the
 * current image's path; a tap on the background layout just finishes.
 */
package com.pellatra.guanzhang.browse;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatra.guanzhang.R;
import com.pellatra.guanzhang.utils.StringUtils;

/**
 * Image pager view
 * 
 */
public class ImagePagerActivity extends FragmentActivity {

	/**
	 * Bundle key for the current page, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	/**
	 * Intent extra keys a caller uses to launch this screen; onCreate uses remarks and titles only
	 * when their length equals that of urls.
	 */
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_REMARKS = "image_remarks";
	public static final String EXTRA_IMAGE_TITLES = "titles";
	public static String EXTRA_SHARE_FLAG = "share_flag";

	private HackyViewPager mPager;
	/**
	 * Index of the image shown; set from the intent, from saved state and on each page selection,
	 * and read by delete and setMainPic.
	 */
	private int pagerPosition;
	private TextView indicator;

	private RelativeLayout remark_layout; // 下部的说明信息
	private RelativeLayout info_layout; // 详细的说明信息alert
	private RelativeLayout imagebrowlayout;

	private String[] urls;
	private String[] remarks; // 说明信息
	private String[] titles; // 说明标题
	private TextView image_remark; // 说明信息
	private Button btn_delete;
	private Button btn_mainpic;
	private TextView tv_info_title;

	private String picPath;
	private String title;// 分享文章的标题

	private AlertDialog dialog;
	private ImageButton img_share;// 分享
	private String share_flag;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// 右上的分享
		img_share = (ImageButton) findViewById(R.id.img_share);
		share_flag = getIntent().getStringExtra(EXTRA_SHARE_FLAG);
		// The share button is visible only when the share flag extra is exactly "1".
		if (StringUtils.isNotBlank(share_flag) && "1".equals(share_flag)) {//当前资讯可以分享
			img_share.setVisibility(View.VISIBLE);
		} else {
			img_share.setVisibility(View.GONE);
		}

		remark_layout = (RelativeLayout) findViewById(R.id.remark_layout);

		// 默认的说明信息layout，alert 显示标题的和背景
		remark_layout.setVisibility(View.GONE);
		info_layout = (RelativeLayout) findViewById(R.id.info_layout);
		info_layout.setVisibility(View.GONE);
		ViewGroup.LayoutParams lpbottom = remark_layout.getLayoutParams();
		lpbottom.height = lpbottom.height;
		remark_layout.setLayoutParams(lpbottom);

		tv_info_title = (TextView) findViewById(R.id.tv_info_title);
		tv_info_title.setVisibility(View.GONE);

		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_mainpic = (Button) findViewById(R.id.btn_mainpic);
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		remarks = getIntent().getStringArrayExtra(EXTRA_IMAGE_REMARKS);
		titles = getIntent().getStringArrayExtra(EXTRA_IMAGE_TITLES);
		String showOptionBtn = getIntent().getStringExtra("showOptionBtn");
		// The delete and main-picture buttons are hidden when the showOptionBtn extra is missing
		// or fails the check against "1".
		if (showOptionBtn == null || !"1".endsWith(showOptionBtn)) {
			btn_delete.setVisibility(View.GONE);
			btn_mainpic.setVisibility(View.GONE);
		}

		mPager = (HackyViewPager) findViewById(R.id.pager);
		// The adapter gets the same urls array, so page indices match array indices.
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
		mPager.setAdapter(mAdapter);

		indicator = (TextView) findViewById(R.id.indicator);

		image_remark = (TextView) findViewById(R.id.image_remark);
		image_remark.setMovementMethod(ScrollingMovementMethod.getInstance());

		imagebrowlayout = (RelativeLayout) findViewById(R.id.imagebrowlayout);
		// The remark box is made twice its layout height and at least two lines tall, and
		// ScrollingMovementMethod lets longer text scroll inside it.
		ViewGroup.LayoutParams lpremark = image_remark.getLayoutParams();
		lpremark.height = lpremark.height * 2;
		image_remark.setLayoutParams(lpremark);

		image_remark.setMinLines(2);

		// The indicator starts at page 1 of count. A different start page is corrected by
		// onPageSelected when setCurrentItem below moves the pager; for example, start index 2 of
		// 5 images formats the string with 3 and 5.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
		indicator.setText(text);

		// Remarks are shown only when every image has one entry; a blank remark hides the remark
		// layout for that image.
		if (remarks != null && remarks.length == urls.length) {
			image_remark.setVisibility(View.VISIBLE);
			image_remark.setText(remarks[pagerPosition]);
			if (StringUtils.isBlank(remarks[pagerPosition])) {
				remark_layout.setVisibility(View.GONE);
			} else {
				remark_layout.setVisibility(View.VISIBLE);
			}
		}
		// 显示标题
		if (titles != null && titles.length == urls.length) {
			tv_info_title.setVisibility(View.VISIBLE);
			tv_info_title.setText(titles[pagerPosition]);
			title = titles[pagerPosition];
		}

		picPath = urls[pagerPosition];

		// Registered before setCurrentItem, so a start position other than 0 triggers
		// onPageSelected and refreshes the indicator, remark and title.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
				indicator.setText(text);
				// 添加文件路径
				picPath = urls[position];
				if (remarks != null && remarks.length == urls.length) {
					image_remark.setText(remarks[position]);
					image_remark.scrollTo(0, 0);// 滚动到初始位置
					// 当说明为空的时候不能弹出
					if (StringUtils.isBlank(remarks[position])) {
						remark_layout.setVisibility(View.GONE);
					} else {
						remark_layout.setVisibility(View.VISIBLE);
					}
				}

				// 显示标题
				if (titles != null && titles.length == urls.length) {
					tv_info_title.setText(titles[position]);
					title = titles[position];
				}
				pagerPosition = position;

				img_share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

		});

		// A saved position overrides the intent's start index. The remark and title set above
		// still come from the intent index, and onPageSelected updates them when the pager moves.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		mPager.setCurrentItem(pagerPosition);

		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});

		btn_mainpic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setMainPic();
			}
		});
		// Tapping the layout around the image closes the browser without a result.
		imagebrowlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 点击图片说明时的事件准备
		image_remark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		remark_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		img_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the pager's current page, which onCreate restores when the activity is recreated.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/**
	 * Makes a new ImageDetailFragment for each URL; as a state pager adapter it removes fragments
	 * for distant pages and keeps their saved state.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public String[] fileList;

		public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			// A null array yields zero pages.
			return fileList == null ? 0 : fileList.length;
		}

		@Override
		public Fragment getItem(int position) {
			String url = fileList[position];
			return ImageDetailFragment.newInstance(url);
		}

	}

	/**
	 * 删除图片，界面的处理
	 * 
	 */
	private void delete() {
		confirm("您确认要删除?", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d("pellatra-android", "delete" + urls[pagerPosition]);
				String deleteFileName = urls[pagerPosition]
						.replace("file:///", "");
				Log.d("pellatra-android", "delete" + deleteFileName);

				Intent retIntent = new Intent();
				retIntent.putExtra("optType", "delete");
				retIntent.putExtra("deleteFileName", deleteFileName);

				setResult(RESULT_OK, retIntent);

				ImagePagerActivity.this.finish();

			} // End of onClick
		});
	}

	/**
	 * 设置主图，界面的处理
	 * 
	 */
	private void setMainPic() {

		Log.d("pellatra-android", "setMainPic" + urls[pagerPosition]);
		// Same path handling as delete, returned under mainFileName with optType "setMainPic" and
		// no confirmation.
		String mainFileName = urls[pagerPosition].replace("file:///", "");
		Log.d("pellatra-android", "setMainPic" + mainFileName);
		Intent retIntent = new Intent();
		retIntent.putExtra("optType", "setMainPic");
		retIntent.putExtra("mainFileName", mainFileName);

		setResult(RESULT_OK, retIntent);

		ImagePagerActivity.this.finish();

	}

	/**
	 * 确认对话框
	 * 
	 * @param message
	 *            显示的内容
	 * @param listener
	 *            动作
	 */

	public void confirm(String message, final View.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ImagePagerActivity.this);
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own content when first shown and would overwrite a layout set earlier.
		dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_confirm);

		TextView tvMsg = (TextView) window.findViewById(R.id.alertMsg);
		tvMsg.setText(message);

		Button okBtn = (Button) window.findViewById(R.id.okBtn);
		// OK runs only the caller's listener and does not dismiss the dialog, which stays until
		// the listener closes the activity or onDestroy dismisses it.
		okBtn.setOnClickListener(listener);

		Button cancelBtn = (Button) window.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps an open confirm dialog from outliving its activity's window.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
