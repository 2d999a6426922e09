package com.telrenex.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge (the speedometer): the background arc in strokeColor from startAngel over sweepAngel
 * degrees, dividers every dividerStep percent, the value arc from the start up to the value (or,
 * with pointSize > 0, a pointSize degrees wide pointer at the value) coloured from pointStartColor
 * at startValue to pointEndColor at endValue, a red mark at the speed limit (none when 0) and the
 * value as text in the middle (fontSize).
 */
public class CustomGauge extends View {
	private static final int LIMIT_MARK_DEGREES = 3;

	private Paint mPaint;
	private Paint fontPaint;
	private Paint limitPaint;
	private RectF mRect;

	private int mPointSize;
	private int mPointStartColor;
	private int mPointEndColor;
	private int mStrokeColor;
	private float mStrokeWidth;
	private String mStrokeCap;
	private int mStartAngel;
	private int mSweepAngel;
	private int mStartValue;
	private int mEndValue;
	private int mDividerSize;
	private int mDividerColor;
	private int mDividerStep;
	private boolean mDividerDrawFirst;
	private boolean mDividerDrawLast;
	private float mFontSize;

	private int mValue;
	private int mSpeedLimit = 0;

	public CustomGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomGauge, 0, 0);
		mPointSize = a.getInt(R.styleable.CustomGauge_pointSize, 0);
		mPointStartColor = a.getColor(R.styleable.CustomGauge_pointStartColor, Color.GREEN);
		mPointEndColor = a.getColor(R.styleable.CustomGauge_pointEndColor, Color.RED);
		mStrokeColor = a.getColor(R.styleable.CustomGauge_strokeColor, Color.DKGRAY);
		mStrokeWidth = a.getDimension(R.styleable.CustomGauge_strokeWidth, 10);
		mStrokeCap = a.getString(R.styleable.CustomGauge_strokeCap);
		mStartAngel = a.getInt(R.styleable.CustomGauge_startAngel, 135);
		mSweepAngel = a.getInt(R.styleable.CustomGauge_sweepAngel, 270);
		mStartValue = a.getInt(R.styleable.CustomGauge_startValue, 0);
		mEndValue = a.getInt(R.styleable.CustomGauge_endValue, 100);
		mDividerSize = a.getInt(R.styleable.CustomGauge_dividerSize, 0);
		mDividerColor = a.getColor(R.styleable.CustomGauge_dividerColor, Color.WHITE);
		mDividerStep = a.getInt(R.styleable.CustomGauge_dividerStep, 0);
		mDividerDrawFirst = a.getBoolean(R.styleable.CustomGauge_dividerDrawFirst, true);
		mDividerDrawLast = a.getBoolean(R.styleable.CustomGauge_dividerDrawLast, true);
		mFontSize = a.getDimension(R.styleable.CustomGauge_fontSize, 0);
		a.recycle();
		init();
	}

	private void init() {
		mValue = mStartValue;
		mRect = new RectF();

		mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		if (mStrokeCap != null && mStrokeCap.length() > 0)
			mPaint.setStrokeCap(Paint.Cap.valueOf(mStrokeCap.toUpperCase()));
		else
			mPaint.setStrokeCap(Paint.Cap.BUTT);

		// speed limit mark: a red tick a bit wider than the arc
		limitPaint = new Paint(mPaint);
		limitPaint.setColor(Color.RED);
		limitPaint.setStrokeCap(Paint.Cap.BUTT);
		limitPaint.setStrokeWidth(mStrokeWidth * 1.6f);

		fontPaint = new Paint();
		fontPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fontPaint.setTextAlign(Paint.Align.CENTER);
		fontPaint.setFakeBoldText(true);
		fontPaint.setTextSize(mFontSize);
	}

	public void setValue(int value) {
		mValue = value;
		invalidate();
	}

	public void setSpeedLimit(int speedLimit) {
		mSpeedLimit = speedLimit;
		invalidate();
	}

	// degrees from startAngel for a value, kept on the scale
	private float angleOf(int value) {
		if (mEndValue == mStartValue) return 0;
		float f = (value - mStartValue) / (float) (mEndValue - mStartValue);
		return Math.max(0, Math.min(1, f)) * mSweepAngel;
	}

	// colour between pointStartColor and pointEndColor for the value's place on the scale
	private int colorOf(int value) {
		float f = mSweepAngel == 0 ? 0 : angleOf(value) / mSweepAngel;
		int a = (int) (Color.alpha(mPointStartColor) + (Color.alpha(mPointEndColor) - Color.alpha(mPointStartColor)) * f);
		int r = (int) (Color.red(mPointStartColor) + (Color.red(mPointEndColor) - Color.red(mPointStartColor)) * f);
		int g = (int) (Color.green(mPointStartColor) + (Color.green(mPointEndColor) - Color.green(mPointStartColor)) * f);
		int b = (int) (Color.blue(mPointStartColor) + (Color.blue(mPointEndColor) - Color.blue(mPointStartColor)) * f);
		return Color.argb(a, r, g, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// square drawing area in the middle of the padded view, inset so the limit mark fits
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(contentWidth, contentHeight) - mStrokeWidth * 1.6f;
		float left = getPaddingLeft() + (contentWidth - size) / 2;
		float top = getPaddingTop() + (contentHeight - size) / 2;
		mRect.set(left, top, left + size, top + size);

		// background arc
		mPaint.setColor(mStrokeColor);
		canvas.drawArc(mRect, mStartAngel, mSweepAngel, false, mPaint);

		// dividers, every dividerStep percent of the sweep
		if (mDividerSize > 0 && mDividerStep > 0) {
			mPaint.setColor(mDividerColor);
			int count = 100 / mDividerStep;
			for (int i = 0; i <= count; i++) {
				if (i == 0 && !mDividerDrawFirst) continue;
				if (i == count && !mDividerDrawLast) continue;
				float angle = mStartAngel + mSweepAngel * i * mDividerStep / 100f;
				canvas.drawArc(mRect, angle - mDividerSize / 2f, mDividerSize, false, mPaint);
			}
		}

		// value
		float valueAngle = angleOf(mValue);
		mPaint.setColor(colorOf(mValue));
		if (mPointSize > 0) {
			float from = Math.max(0, valueAngle - mPointSize);
			canvas.drawArc(mRect, mStartAngel + from, Math.max(valueAngle - from, 1), false, mPaint);
		} else if (valueAngle > 0) {
			canvas.drawArc(mRect, mStartAngel, valueAngle, false, mPaint);
		}

		// speed limit mark
		if (mSpeedLimit > 0) {
			float limitAngle = mStartAngel + angleOf(mSpeedLimit);
			canvas.drawArc(mRect, limitAngle - LIMIT_MARK_DEGREES / 2f, LIMIT_MARK_DEGREES, false, limitPaint);
		}

		// value as text in the middle
		if (mFontSize > 0) {
			fontPaint.setColor(colorOf(mValue));
			canvas.drawText("" + mValue, mRect.centerX(), mRect.centerY() - (fontPaint.descent() + fontPaint.ascent()) / 2, fontPaint);
		}
	}
}
