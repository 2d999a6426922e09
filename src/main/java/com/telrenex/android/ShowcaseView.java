package com.telrenex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * First-run walkthrough overlay. The activity adds it over its content and drives the steps:
 * show(step) reports onShowcaseViewNext(step) to the listener, which points the overlay at a view
 * (setShowcaseView) or at a screen position (setShowcasePosition) with a text and the number of
 * the step that follows. The overlay dims the screen, leaves a circle clear around the point and
 * draws the text, a NEXT button (bottom right) and "Skip" (top right). NEXT reports
 * onShowcaseViewNext(that step), Skip reports onShowcaseViewSkip. When the listener sets nothing
 * new for a step the walkthrough is over: the overlay hides and reports onShowcaseViewHide.
 * Touches elsewhere go through to the screen beneath, as the steps ask the driver to try the
 * controls.
 *
 * The longer setShowcaseView / setShowcasePosition forms take, before the view or point:
 *   radius  - clear circle radius in dp (without it: the view's size, or 40 dp for a position)
 *   place   - where the text goes: 0 auto (below the point in the upper half of the screen,
 *             above it in the lower half), 1 top of the screen, 2 bottom of the screen,
 *             3 below the point, 4 middle of the screen, 5 above the point, 6 right of the point,
 *             7 left of the point, 8 beside the point on the wider side
 *   color   - text colour (white without it); a dark text gets a light veil instead of the dark one
 *   gravity - text alignment: Gravity.LEFT, Gravity.RIGHT or Gravity.CENTER (the default)
 */
public class ShowcaseView extends View {

	public interface OnShowcaseListener {
		void onShowcaseViewShow(ShowcaseView showcaseView);
		void onShowcaseViewHide(ShowcaseView showcaseView);
		void onShowcaseViewNext(ShowcaseView showcaseView, int step);
		void onShowcaseViewSkip(ShowcaseView showcaseView);
	}

	private static final int DEFAULT_RADIUS_DP = 40;
	private static final int ANIM_NONE = 0, ANIM_PULSE = 1, ANIM_ROW = 2, ANIM_SWIPE = 3;
	private static final int PRESSED_NONE = 0, PRESSED_NEXT = 1, PRESSED_SKIP = 2;

	private OnShowcaseListener mListener;
	private float density;

	private int mStep;
	private boolean mStepSet;
	private boolean mOnView;
	private View mTarget;
	private float mX, mY;
	private float mRadius;
	private int mPlace;
	private int mTextColor = Color.WHITE;
	private int mGravity = Gravity.CENTER;
	private String mText = "";

	private int mAnim = ANIM_NONE;
	private long mAnimStart;

	private int mPressed = PRESSED_NONE;
	private RectF nextRect = new RectF();
	private RectF skipRect = new RectF();

	private Paint dimPaint, ringPaint, buttonPaint, buttonTextPaint;
	private TextPaint textPaint;
	private Path hole = new Path();
	private int[] locTarget = new int[2];
	private int[] locMe = new int[2];

	public ShowcaseView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		dimPaint = new Paint();
		dimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		ringPaint = new Paint();
		ringPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * density);

		textPaint = new TextPaint();
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(22 * scaledDensity);

		buttonPaint = new Paint();
		buttonPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		buttonTextPaint = new Paint();
		buttonTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		buttonTextPaint.setTextAlign(Paint.Align.CENTER);
		buttonTextPaint.setFakeBoldText(true);
		buttonTextPaint.setTextSize(24 * scaledDensity);

		// above raised (elevated) views of the screen too
		if (Build.VERSION.SDK_INT >= 21) setTranslationZ(1000 * density);
	}

	public void setOnShowHideListener(OnShowcaseListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the overlay and asks the listener for the given step.
	 */
	public void show(int step) {
		setVisibility(View.VISIBLE);
		if (mListener != null) mListener.onShowcaseViewShow(this);
		next(step);
	}

	private void next(int step) {
		mStepSet = false;
		if (mListener != null) mListener.onShowcaseViewNext(this, step);
		if (!mStepSet) hide();
	}

	private void hide() {
		mAnim = ANIM_NONE;
		setVisibility(View.GONE);
		if (mListener != null) mListener.onShowcaseViewHide(this);
	}

	public void setShowcaseView(View view, int step, String text) {
		setShowcaseView(-1, 0, Color.WHITE, Gravity.CENTER, view, step, text);
	}

	public void setShowcaseView(int place, int color, int gravity, View view, int step, String text) {
		setShowcaseView(-1, place, color, gravity, view, step, text);
	}

	public void setShowcaseView(int radius, int place, int color, int gravity, View view, int step, String text) {
		mOnView = true;
		mTarget = view;
		set(radius, place, color, gravity, step, text);
	}

	public void setShowcasePosition(float x, float y, int step, String text) {
		setShowcasePosition(DEFAULT_RADIUS_DP, 0, Color.WHITE, Gravity.CENTER, x, y, step, text);
	}

	public void setShowcasePosition(int place, int color, int gravity, float x, float y, int step, String text) {
		setShowcasePosition(DEFAULT_RADIUS_DP, place, color, gravity, x, y, step, text);
	}

	public void setShowcasePosition(int radius, int place, int color, int gravity, float x, float y, int step, String text) {
		mOnView = false;
		mTarget = null;
		mX = x;
		mY = y;
		set(radius, place, color, gravity, step, text);
	}

	private void set(int radius, int place, int color, int gravity, int step, String text) {
		mRadius = radius < 0 ? -1 : radius * density;
		mPlace = place;
		mTextColor = color;
		mGravity = gravity;
		mStep = step;
		mText = text;
		mAnim = ANIM_NONE;
		mStepSet = true;
		invalidate();
	}

	/** The clear circle grows and shrinks a few times. */
	public void pulseAnimation() {
		startAnim(ANIM_PULSE);
	}

	/** The clear circle runs along the row to the right and back. */
	public void rowAnimation() {
		startAnim(ANIM_ROW);
	}

	/** The clear circle sweeps from right to left, as a finger swiping. */
	public void swipeAnimation() {
		startAnim(ANIM_SWIPE);
	}

	private void startAnim(int anim) {
		mAnim = anim;
		mAnimStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (nextRect.contains(event.getX(), event.getY())) mPressed = PRESSED_NEXT;
				else if (skipRect.contains(event.getX(), event.getY())) mPressed = PRESSED_SKIP;
				else return false; // to the views beneath
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				int pressed = mPressed;
				mPressed = PRESSED_NONE;
				invalidate();
				if (pressed == PRESSED_NEXT && nextRect.contains(event.getX(), event.getY())) next(mStep);
				else if (pressed == PRESSED_SKIP && skipRect.contains(event.getX(), event.getY()) && mListener != null) mListener.onShowcaseViewSkip(this);
				return true;
			case MotionEvent.ACTION_CANCEL:
				mPressed = PRESSED_NONE;
				invalidate();
				return true;
		}
		return mPressed != PRESSED_NONE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float margin = 16 * density;

		// the point and its circle
		float cx, cy, r;
		if (mOnView) {
			if (mTarget != null) {
				mTarget.getLocationInWindow(locTarget);
				getLocationInWindow(locMe);
				cx = locTarget[0] - locMe[0] + mTarget.getWidth() / 2f;
				cy = locTarget[1] - locMe[1] + mTarget.getHeight() / 2f;
				r = mRadius >= 0 ? mRadius : Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f + 8 * density;
			} else { // nothing to point at: text only
				cx = w / 2f;
				cy = h + 1000;
				r = 0;
			}
		} else {
			cx = mX;
			cy = mY;
			r = mRadius;
		}

		// animation of the circle
		float drawX = cx, drawR = r;
		if (mAnim != ANIM_NONE) {
			long t = SystemClock.uptimeMillis() - mAnimStart;
			if (mAnim == ANIM_PULSE && t < 1800) {
				float f = (t % 600) / 600f;
				drawR = r * (1 + 0.5f * (f < 0.5f ? f * 2 : (1 - f) * 2));
			} else if (mAnim == ANIM_ROW && t < 3000) {
				float f = t / 3000f;
				drawX = cx + (w - cx - r) * (f < 0.5f ? f * 2 : (1 - f) * 2);
			} else if (mAnim == ANIM_SWIPE && t < 3000) {
				float f = (t % 1000) / 1000f;
				drawX = cx + w / 3f - f * (2 * w / 3f);
			} else {
				mAnim = ANIM_NONE;
			}
			if (mAnim != ANIM_NONE) postInvalidateDelayed(30);
		}

		// veil with the clear circle: dark under a light text, light under a dark one
		boolean darkText = (Color.red(mTextColor) * 299 + Color.green(mTextColor) * 587 + Color.blue(mTextColor) * 114) / 1000 < 128;
		int contrast = darkText ? Color.WHITE : Color.BLACK;
		dimPaint.setColor(darkText ? 0xB0FFFFFF : 0xB0000000);
		hole.reset();
		hole.addCircle(drawX, cy, drawR, Path.Direction.CW);
		hole.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(hole, dimPaint);
		if (drawR > 0) {
			ringPaint.setColor(mTextColor);
			canvas.drawCircle(drawX, cy, drawR, ringPaint);
		}

		// Skip (top right) and NEXT (bottom right)
		float bh = buttonTextPaint.getTextSize() * 2;
		float nw = buttonTextPaint.measureText("NEXT") + bh;
		float sw = buttonTextPaint.measureText("Skip") + bh;
		skipRect.set(w - margin - sw, margin, w - margin, margin + bh);
		nextRect.set(w - margin - nw, h - margin - bh, w - margin, h - margin);
		float textOffset = -(buttonTextPaint.descent() + buttonTextPaint.ascent()) / 2;
		buttonTextPaint.setColor(mTextColor);
		if (mPressed == PRESSED_SKIP) {
			buttonPaint.setColor(0x60000000 | (mTextColor & 0xffffff));
			canvas.drawRoundRect(skipRect, bh / 4, bh / 4, buttonPaint);
		}
		canvas.drawText("Skip", skipRect.centerX(), skipRect.centerY() + textOffset, buttonTextPaint);
		buttonPaint.setColor(mPressed == PRESSED_NEXT ? (0xA0000000 | (mTextColor & 0xffffff)) : mTextColor);
		canvas.drawRoundRect(nextRect, bh / 4, bh / 4, buttonPaint);
		buttonTextPaint.setColor(mPressed == PRESSED_NEXT ? mTextColor : contrast);
		canvas.drawText("NEXT", nextRect.centerX(), nextRect.centerY() + textOffset, buttonTextPaint);

		// the text
		if (mText == null || mText.length() == 0 || w <= 0) return;
		float topLimit = skipRect.bottom + margin / 2;
		float bottomLimit = nextRect.top - margin / 2;
		int place = mPlace;
		if (place == 8) place = cx < w / 2f ? 6 : 7;
		if ((place == 6 && w - (cx + r + 2 * margin) < w / 4f) || (place == 7 && cx - r - 2 * margin < w / 4f)) place = 0;
		if (place == 0) place = cy < h / 2f ? 3 : 5;
		float left = margin;
		float width = w - 2 * margin;
		if (place == 6) {
			left = cx + r + margin;
			width = w - margin - left;
		} else if (place == 7) {
			width = cx - r - 2 * margin;
		}
		Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;
		if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) align = Layout.Alignment.ALIGN_NORMAL;
		else if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) align = Layout.Alignment.ALIGN_OPPOSITE;
		textPaint.setColor(mTextColor);
		StaticLayout layout = new StaticLayout(mText, textPaint, (int) width, align, 1f, 0f, false);
		float th = layout.getHeight();
		float top;
		switch (place) {
			case 1: top = topLimit; break;
			case 2: top = bottomLimit - th; break;
			case 3: top = cy + r + margin; break;
			case 4: top = (h - th) / 2; break;
			case 5: top = cy - r - margin - th; break;
			default: top = cy - th / 2; break; // 6, 7
		}
		top = Math.max(topLimit, Math.min(top, bottomLimit - th));
		canvas.save();
		canvas.translate(left, top);
		layout.draw(canvas);
		canvas.restore();
	}
}
