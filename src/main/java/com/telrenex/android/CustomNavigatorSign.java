/*
 * Custom view that draws a turn arrow scaled to fill its padded area, with the distance to the
 * turn as text below it. setValues stores the distance and angle and invalidates the view. onDraw
 * then picks the arrow from the folded angle and formats the distance in feet or miles. A rejected
 * setValues call keeps the previous arrow but hides the text.
 */
package com.telrenex.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomNavigatorSign extends View {
	private Paint fontPaint, fontPaintBg;
	private Paint bgPaint;
	// размер шрифта
	private int mFontSize;
	private float mTurn;
	private String distanceText;
	private RectF mRect;
	private float mRectTop;
	private float mRectRight;
	private float mRectBottom;
	private float mRectLeft;
	private Bitmap myBitmap;
	private int res = 0;
	/**
	 * Default value of length of longer pointer
	 */
	private final static int DEFAULT_LONG_POINTER_SIZE = 1;

	public CustomNavigatorSign(Context context) {
		super(context);
		init();
	}

	public CustomNavigatorSign(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomNavigatorSign, 0, 0);
		// Reads the first attribute of the CustomNavigatorSign styleable as the font size, with a
		// default of 10. It must be set before init(), which copies it into both text paints; the
		// one-argument constructor leaves it at 0.
		mFontSize = a.getInt(0, 10);
		a.recycle();
		init();
	}

	// Initialize
	private void init() {
		mRect = new RectF();
		fontPaint = new Paint();
		fontPaint.setColor(Color.WHITE);
		fontPaint.setTextAlign(Paint.Align.CENTER);
		fontPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fontPaint.setFakeBoldText(true);
		fontPaint.setTextSize(mFontSize);

		fontPaintBg = new Paint();
		fontPaintBg.setColor(Color.WHITE);
		fontPaintBg.setTextAlign(Paint.Align.CENTER);
		fontPaintBg.setFlags(Paint.ANTI_ALIAS_FLAG);
		fontPaintBg.setFakeBoldText(true);
		fontPaintBg.setTextSize(mFontSize);

		bgPaint = new Paint();
		bgPaint.setColor(Color.parseColor("#aa0000ff"));
		bgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	int bearing;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Размеры доступные для рисования
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop()
				- getPaddingBottom();

		mRectLeft = getPaddingLeft();
		mRectTop = getPaddingTop();
		mRectRight = mRectLeft + contentWidth;
		mRectBottom = mRectTop + contentHeight;

		mRect.set(mRectLeft, mRectTop, mRectRight, mRectBottom);

		// The turn is folded to 0..180 in absTurn, and an mTurn below 180 picks the right-hand
		// image. For example, turn 270 gives absTurn 90 and so turn_left, while turn 20 gives
		// continue.
		if (absTurn > 165) {
			if (mTurn < 165) {
				res = R.drawable.ic_navigator_sharp_right;
			} else {
				res = R.drawable.ic_navigator_u_turn;
			}
		} else if (absTurn > 130) {
			if (mTurn < 180) {
				res = R.drawable.ic_navigator_sharp_right;
			} else {
				res = R.drawable.ic_navigator_sharp_left;
			}
		} else if (absTurn > 60) {
			if (mTurn < 180) {
				res = R.drawable.ic_navigator_turn_right;
			} else {
				res = R.drawable.ic_navigator_turn_left;
			}
		} else if (absTurn > 25) {
			if (mTurn < 180) {
				res = R.drawable.ic_navigator_slight_right;
			} else {
				res = R.drawable.ic_navigator_slight_left;
			}
		} else {
			res = R.drawable.ic_navigator_continue;
		}

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// The image is decoded and copied on every draw, and the copy is recycled once drawn.
		myBitmap = BitmapFactory.decodeResource(getResources(), res);
		myBitmap = myBitmap.copy(Bitmap.Config.ARGB_4444, true);
		canvas.drawBitmap(myBitmap,
				new Rect(0, 0, myBitmap.getWidth(), myBitmap.getHeight()), // из
																			// этого
																			// прямоугольника
																			// в
																			// этом
																			// биттмпе
				this.mRect, mPaint); // будем вытягивать в этот прямоугольник на
										// канве
		myBitmap.recycle();

		if (!dropIt) {
			distanceText = "";
			if (mValue <= 1) {
				// too close, no distance text
			} else if (mValue < 528) {
				// Below 528, feet are rounded to the nearest 50: 320 gives round(6.4)*50 = 300 ft.
				distanceText += Math.round(mValue / 50) * 50;
				distanceText += " ft";
			} else if (mValue < 15840) {
				// From 528 to 15840 feet, miles get one decimal: 2640 gives round(5.0)/10 = 0.5
				// mi. Beyond that, whole miles are shown, so 21120 gives 4 mi.
				distanceText += (Math.round(mValue / 528) / 10f);
				distanceText += " mi";
			} else {
				distanceText += (Math.round(mValue / 5280));
				distanceText += " mi";
			}

			Rect bounds = new Rect();
			fontPaint.getTextBounds(distanceText, 0, distanceText.length(),
					bounds);
			// The text is centered horizontally, with its baseline 2.3 text heights above the
			// bottom edge.
			canvas.drawText(distanceText, this.getWidth() / 2,
					this.getHeight() - 2.3f * bounds.height(), fontPaint);
		}
	}

	// Distance to the turn, in feet
	private float mValue;
	// Turn angle folded into 0..180; selects the arrow image
	private float absTurn;
	// When set, the distance text is not drawn
	private boolean dropIt = false;
	/**
	 * When false, every setValues call hides the distance text.
	 */
	public boolean dropZero = true;

	/**
	 * Values are accepted only when dropZero is true, value is at least 1 and |turn| exceeds 0.1.
	 * For example, turn 300 gives absTurn 180 - 120 = 60.
	 */
	public void setValues(float value, float turn) {
		if (dropZero && value >= 1 && Math.abs(turn) > 0.1f) {
			this.mValue = value;
			this.mTurn = turn;
			absTurn = 180 - Math.abs(180 - this.mTurn);
			dropIt = false;
		} else {
			dropIt = true;
		}

		this.invalidate();
	};
}
