package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;

/**
 * The floating bubble of one call: the caller's picture in a circle with a dot telling the call's
 * state (green active, orange on hold, blue with video). A click reaches the call head
 * controller. Two heads of the same call are equal, so a new head finds the one on screen.
 */
public class CallHead extends ImageView {

	private static final int[] STATE_COLORS = { Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xFB, 0x8C, 0x00), Color.rgb(0x1E, 0x88, 0xE5) };

	private final CallHeadData mHead;
	private ICallHeadCtrlActions mController;
	private Bitmap mHeadImage;
	private int mState = -1;
	private final Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CallHead(Context context, CallHeadData head, ICallHeadCtrlActions controller) {
		super(context);
		mHead = head;
		mController = controller;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mController != null) {
					mController.notifyCallHeadClick(mHead);
				}
			}
		});
	}

	public CallHeadData getHead() {
		return mHead;
	}

	public void setController(ICallHeadCtrlActions controller) {
		mController = controller;
	}

	/**
	 * @param bitmap the caller's picture, or null for none
	 */
	public void setHeadImage(Bitmap bitmap) {
		mHeadImage = bitmap;
		mImagePaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		invalidate();
	}

	/**
	 * Reads the call's state from the controller and redraws the state dot.
	 */
	public void updateIcon() {
		mState = mController != null ? mController.getCallHeadState(mHead) : -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		if (mHeadImage != null && radius > 0) {
			Matrix matrix = new Matrix();
			float scale = 2 * radius / Math.min(mHeadImage.getWidth(), mHeadImage.getHeight());
			matrix.setScale(scale, scale);
			mImagePaint.getShader().setLocalMatrix(matrix);
			canvas.drawCircle(radius, radius, radius, mImagePaint);
		}
		if (mState >= 0 && mState < STATE_COLORS.length) {
			mStatePaint.setColor(STATE_COLORS[mState]);
			canvas.drawCircle(radius * 1.7f, radius * 1.7f, radius * 0.25f, mStatePaint);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallHead && mHead.equals(((CallHead) o).mHead);
	}

	@Override
	public int hashCode() {
		return mHead.hashCode();
	}
}
