/*
 * A WebView that turns swipes into page-switch callbacks with slide animations, and turns double
 * taps into zoom toggles. BindImage must supply the ImageView first, because without it
 * onTouchEvent skips gesture handling. When a swipe completes, the WebView_Interface callback is
 * asked to switch content. If it returns true and animations are on, the current page is
 * snapshotted into the ImageView, which animates out while the WebView animates in.
 */
package com.velterix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;

public class MyWebView extends WebView
{
	float		lastTouchX;
	float		lastTouchY;
	long		downTime;
	private Context		mContext;
	private ImageView	IV_Image	= null;

	/**
	 * Animation resource IDs set by the owner; -1 skips that half of the transition.
	 */
	public int push_up_out = -1, push_up_in = -1, push_down_out = -1,
											push_down_in = -1, push_left_out = -1,
											push_left_in = -1, push_right_out = -1,
											push_right_in = -1;
	private boolean		AnimationEnable	= false;

	public MyWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		this.setScrollbarFadingEnabled(true);
		// 0 is SCROLLBARS_INSIDE_OVERLAY.
		this.setScrollBarStyle(0x0000000);
	}

	public MyWebView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void BindImage(ImageView Image, boolean AnimationEnable)
	{
		IV_Image = Image;
		this.AnimationEnable = AnimationEnable;
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(true);
	}

	long		UpTime		= 0;
	boolean		isTop		= false;
	boolean		isButtom	= false;

	public interface WebView_Interface
	{
		public boolean Switch_Up();

		public boolean Switch_Down();

		public boolean Switch_Left();

		public boolean Switch_Right();
	}

	/**
	 * Each default callback returns false, so no switch animates until SetInterface supplies real
	 * handlers.
	 */
	public WebView_Interface	myInterface	= new WebView_Interface()
											{
												public boolean Switch_Up()
												{
													return false;
												}

												public boolean Switch_Down()
												{
													return false;
												}

												public boolean Switch_Left()
												{
													return false;
												}

												public boolean Switch_Right()
												{
													return false;
												}
											};

	public void SetInterface(WebView_Interface _myInterface)
	{
		myInterface = _myInterface;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (IV_Image != null)
			onTouch(event);
		// onTouch's result is ignored, so the WebView still scrolls and zooms normally.
		return super.onTouchEvent(event);

	}

	String		ID_toButtomed	= null;
	float		ScaleDefault	= 0;

	public boolean onTouch(MotionEvent e)
	{
		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastTouchX = e.getX();
				lastTouchY = e.getY();
				downTime = e.getEventTime();
				// The bottom is judged at finger-down. For example, content 2000 px at scale 1 in
				// an 800 px view scrolled to 1200 gives 2000 <= 2000, which counts as the bottom.
				if ((int) (this.getContentHeight() * getScale()) <= this.getHeight()
								+ this.getScrollY())
					isButtom = true;
				else
					isButtom = false;
				if (getScrollY() == 0)
					isTop = true;
				else
					isTop = false;
				postInvalidate();
				break;
			case MotionEvent.ACTION_UP:
				float x, y;
				x = e.getX();
				y = e.getY();
				long eventTime = e.getEventTime();
				float dx = Math.abs(lastTouchX - x);
				float dy = Math.abs(lastTouchY - y);
				long dt = eventTime - downTime;

				// 双击
				int offset = 100;
				// A tap moves less than 100 px on each axis and lasts under 200 ms.
				if (dy < offset && dx < offset && dt < 200)
				{
					Long UpDeltaTime = eventTime - UpTime;
					UpTime = eventTime;
					float OldScale = getScale();
					if (ScaleDefault == 0)
						ScaleDefault = OldScale;

					// A second tap within 300 ms of the previous one toggles zoom against
					// ScaleDefault, the first scale observed.
					if (UpDeltaTime < 300)
					{
						if (this.getScale() <= ScaleDefault)
							zoomIn();
						else
							zoomOut();
					}
				}
				else
				{
					UpTime = 0;
				}

				// Presses longer than 500 ms are not treated as swipes.
				if (dt > 500)
					break;

				if (dy > 200)
				{
					// The finger moved up and the page was at the bottom both at down and now.
					// Switch_Down runs even with AnimationEnable false, because it comes earlier
					// in the && chain.
					if (y < lastTouchY && isButtom
									&& (int) (this.getContentHeight() * getScale()) <= this
													.getHeight()
													+ this.getScrollY()
									&& myInterface.Switch_Down() && AnimationEnable)
					{
						// The snapshot of the old page is shown in the ImageView so it can slide
						// away over the new content.
						this.buildDrawingCache();
						Bitmap bitmap1 = this.getDrawingCache();
						IV_Image.setImageBitmap(bitmap1);
						if (push_up_out != -1)
						{
							Animation animation = AnimationUtils.loadAnimation(mContext,
											push_up_out);
							IV_Image.startAnimation(animation);
						}

						if (push_up_in != -1)
						{
							Animation animation = AnimationUtils.loadAnimation(mContext,
											push_up_in);
							this.startAnimation(animation);
						}
					}

					if (y > lastTouchY && isTop && getScrollY() == 0
									&& myInterface.Switch_Up() && AnimationEnable)
					{
						this.buildDrawingCache();
						Bitmap bitmap1 = this.getDrawingCache();
						IV_Image.setImageBitmap(bitmap1);
						if (push_down_out != -1)
						{
							Animation animation = AnimationUtils.loadAnimation(mContext,
											push_down_out);
							IV_Image.startAnimation(animation);
						}
						if (push_down_in != -1)
						{
							Animation animation = AnimationUtils.loadAnimation(mContext,
											push_down_in);
							this.startAnimation(animation);
						}
					}
				}
				else
					ID_toButtomed = null;

				// Only mostly horizontal swipes continue: dx 300 allows dy up to 150.
				if (dy > dx / 2)
					break;

				// A rightward finger movement calls Switch_Left and uses the push_right
				// animations; the leftward case below is the mirror image.
				if (lastTouchX < x && dx > 200 && myInterface.Switch_Left()
								&& AnimationEnable)
				{
					this.buildDrawingCache();
					Bitmap bitmap1 = this.getDrawingCache();
					IV_Image.setImageBitmap(bitmap1);
					if (push_right_out != -1)
					{
						Animation animation = AnimationUtils.loadAnimation(mContext,
										push_right_out);
						IV_Image.startAnimation(animation);
					}
					if (push_right_in != -1)
					{
						Animation animation = AnimationUtils.loadAnimation(mContext,
										push_right_in);
						this.startAnimation(animation);
					}
				}

				if (lastTouchX > x && dx > 200 && myInterface.Switch_Right()
								&& AnimationEnable)
				{
					this.buildDrawingCache();
					Bitmap bitmap1 = this.getDrawingCache();
					IV_Image.setImageBitmap(bitmap1);
					if (push_left_out != -1)
					{
						Animation animation = AnimationUtils.loadAnimation(mContext,
										push_left_out);
						IV_Image.startAnimation(animation);
					}
					if (push_left_in != -1)
					{
						Animation animation = AnimationUtils.loadAnimation(mContext,
										push_left_in);
						this.startAnimation(animation);
					}
				}

			case MotionEvent.ACTION_MOVE:

				break;
		}
		return false;
	}
}
