/*
 * Builds an ad banner view from a DianleData record: the banner image, a download button with a
 * text label under it, and an invisible bottom spacer. setViewMargin must run before setViewData,
 * because setViewData reads the stored margins when it builds the layout params. Clicks on the
 * banner go to AdClickListener, and clicks on the button go to DownloadClickListener. setViewData
 * arms a flag, and the next onDraw that sees isBannerdownload set starts a single
 * BannerDownloadTask.
 */
package com.fenreren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class AdView extends RelativeLayout {

	/**
	 * Set by setViewData and read by onDraw and the click listeners.
	 */
	DianleData data;
	Context context;
	private RelativeLayout.LayoutParams bannerParams;
	private RelativeLayout.LayoutParams textParams;
	private boolean pendingDownload;
	/**
	 * Fixed ids let the RelativeLayout BELOW rules point at the banner and the button layout;
	 * being static, every instance uses the same ids.
	 */
	private static int imageId = 4685262;
	private static int layoutId = 4685263;
	/**
	 * These stay null if the asset images fail to load.
	 */
	Bitmap normalBitmap;
	Bitmap pressBitmap;
	Drawable normalDrawable;
	Drawable pressDrawable;
	/**
	 * Stored in dp and converted with DensityUtil.dip2px inside setViewData; each is 0 until
	 * setViewMargin runs.
	 */
	private int marginTop;
	private int marginLeft;
	private int marginRight;
	private int marginBottom;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AdView(Context context) {
		super(context);
		this.context = context;
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	
	/**
	 * 设置Banner边距（上、左、右、下）
	 */
	public void setViewMargin(int[] layoutMargin){
		// Needs at least four entries in top, left, right, bottom order; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		marginTop=layoutMargin[0];
		marginLeft=layoutMargin[1];
		marginRight=layoutMargin[2];
		marginBottom=layoutMargin[3];
	}
	/**
	 * 加载图片，设置Margin，并添加下载按钮
	 * @param dldata
	 * @param bannerLoader
	 * @return
	 */
	public AdView setViewData(DianleData dldata,BannerLoader bannerLoader)
	{
		// Arms onDraw to start the banner download.
		pendingDownload = true;
		data = dldata;
		ImageView imageView = new ImageView(context);

		bannerParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerParams.topMargin = DensityUtil.dip2px(context, marginTop);
		bannerParams.leftMargin = DensityUtil.dip2px(context, marginLeft);
		bannerParams.rightMargin = DensityUtil.dip2px(context, marginRight);
		// The 10 is added after the dp conversion, so it is pixels, not dp.
		bannerParams.bottomMargin = DensityUtil.dip2px(context, marginBottom)+10;
		imageView.setId(imageId);
		imageView.setLayoutParams(bannerParams);
		imageView.setAdjustViewBounds(true);
		bannerLoader.loadBanner(data, imageView,context,true);
		/**文本下载 **/
		try {
			InputStream asset = context.getAssets().open("download_normal.png");
			normalBitmap = BitmapFactory.decodeStream(asset);
			asset.close();
			normalDrawable = new BitmapDrawable(normalBitmap);
			asset = context.getAssets().open("download_press.png");
			pressBitmap = BitmapFactory.decodeStream(asset);
			asset.close();
			pressDrawable = new BitmapDrawable(pressBitmap);
			// 设置下载文本位图 ;
		} catch (IOException e) {
			// 图片缺失时忽略，按钮无背景
		}
		// Banner taps go to AdClickListener.
		imageView.setOnClickListener(new AdClickListener(this, data));
		RelativeLayout textlayout = new RelativeLayout(this.context);

		LayoutParams layoutparam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// This refers to the banner by imageId even though the banner is added last;
		// RelativeLayout resolves the id at layout time, so the add order does not matter.
		layoutparam.addRule(RelativeLayout.BELOW, imageId);
		layoutparam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		textlayout.setId(layoutId);
		textlayout.setClickable(true);
		textlayout.setFocusable(true);
		textlayout.setLayoutParams(layoutparam);
		this.addView(textlayout);

		ImageView downloadimage = new ImageView(this.context);

		RelativeLayout.LayoutParams downloadImageParam = new RelativeLayout.LayoutParams(
				DensityUtil.dip2px(context, 80.0F), DensityUtil.dip2px(context, 30.0F));

		downloadImageParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		downloadimage.setLayoutParams(downloadImageParam);

		downloadimage.setClickable(true);
		downloadimage.setFocusable(true);

		// Must come after the asset loading above, since setBg reads the two drawables.
		downloadimage.setBackgroundDrawable(setBg());

		textlayout.addView(downloadimage);

		TextView downloadTextView = new TextView(context);

		textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The label is centered in the same layout as the button image and added after it, so it
		// draws on top.
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		downloadTextView.setLayoutParams(textParams);

		downloadTextView.setText("下载");// 设置下载文本文本;

		downloadTextView.setTextColor(Color.parseColor("#526c90"));// 设置下载文本颜色;
		downloadTextView.setTextSize(16);// 设置下载文本文字尺寸;
		textlayout.addView(downloadTextView);
		/** 设置广告底部距离 **/
		View bottomSpacer = new View(this.context);
		// Full width, marginBottom dp tall, placed below the button layout; INVISIBLE still
		// reserves its space.
		LayoutParams bottomSpacerParams = new LayoutParams(
				LayoutParams.FILL_PARENT,
				DensityUtil.dip2px(context, marginBottom));

		bottomSpacerParams.addRule(RelativeLayout.BELOW, layoutId);

		bottomSpacer.setLayoutParams(bottomSpacerParams);

		bottomSpacer.setVisibility(View.INVISIBLE);

		this.addView(bottomSpacer);

		downloadimage.setOnClickListener(new DownloadClickListener(
				this, data));// 下载

		this.addView(imageView);
		this.setClickable(true);
		// A ViewGroup skips onDraw unless told otherwise, and onDraw starts the banner download.
		this.setWillNotDraw(false);

		// Returns this so the caller can chain calls.
		return this;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The flag is cleared before the task starts, so later redraws do not start it again;
		// while isBannerdownload is false, the check repeats on every draw.
		if (pendingDownload) {
			if (data.isBannerdownload) {
				pendingDownload = false;
				new BannerDownloadTask(this).start();
			}
		}
	}

	/**
	 * The pressed-enabled state is added first because StateListDrawable takes the first match,
	 * and EMPTY_STATE_SET matches every state.
	 */
	public StateListDrawable setBg() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(View.PRESSED_ENABLED_STATE_SET,
				pressDrawable);
		stateListDrawable.addState(View.EMPTY_STATE_SET, normalDrawable);
		return stateListDrawable;

	}

}
