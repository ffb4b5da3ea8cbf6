/*
 * Looks up the dialog's title, option rows, icons and dividers once, at construction, and hands
 * them out through getters. Callers can then show, hide or fill these views without searching
 * again. The dialog's content view must already be set when this wrapper is built.
 * Dialog.findViewById gives null for an id that isn't in that view, and the matching getter then
 * returns null for the wrapper's whole life.
 */
package com.lanvino.voip.ui.im.conversation;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.good.gd.R;

/**
 * Holds the rows of the "more options" dialog of the conversation and SMS screens.
 */
public class ImMessageScreenOptionsWrapper {
	private View mTitleLayout;
	private TextView mTitleText;
	private View mCannedMsgLayout;
	private ImageView mCannedMsgImage;
	private View mCallDivider;
	private View mContactInfoLayout;
	private ImageView mContactInfoIcon;
	private View mContactInfoDivider;
	private View mFileShareLayout;
	private View mFileShareDivider;

	public ImMessageScreenOptionsWrapper(Dialog dialog) {
		// Rows and dividers are kept as plain View. The title text and the two icons are cast so a
		// caller can set text or images on them directly. A view of the wrong type under one of
		// those ids fails here with a ClassCastException.
		mTitleLayout = dialog.findViewById(R.id.im_msgscr_opt_layoutTitle);
		mTitleText = (TextView) dialog.findViewById(R.id.im_msgscr_opt_tvTitle);
		mCannedMsgLayout = dialog.findViewById(R.id.im_msgscr_opt_layoutCannedMsg);
		mCannedMsgImage = (ImageView) dialog.findViewById(R.id.im_msgscr_opt_ivCannedMsg);
		mCallDivider = dialog.findViewById(R.id.im_msgscr_opt_divCall);
		mContactInfoLayout = dialog.findViewById(R.id.im_msgscr_opt_layoutContactInfo);
		mContactInfoIcon = (ImageView) dialog.findViewById(R.id.im_msgscr_opt_ivContactInfo);
		mContactInfoDivider = dialog.findViewById(R.id.im_msgscr_opt_divContactInfo);
		mFileShareLayout = dialog.findViewById(R.id.im_msgscr_opt_layoutFileShare);
		mFileShareDivider = dialog.findViewById(R.id.im_msgscr_opt_divFileShare);
	}

	public View getTitleLayout() {
		return mTitleLayout;
	}

	public TextView getTitleText() {
		return mTitleText;
	}

	public View getCannedMsgLayout() {
		return mCannedMsgLayout;
	}

	public ImageView getCannedMsgImage() {
		return mCannedMsgImage;
	}

	/** The divider under the canned messages row. */
	public View getCallDivider() {
		return mCallDivider;
	}

	public View getContactInfoLayout() {
		return mContactInfoLayout;
	}

	public ImageView getContactInfoIcon() {
		return mContactInfoIcon;
	}

	public View getContactInfoDivider() {
		return mContactInfoDivider;
	}

	public View getFileShareLayout() {
		return mFileShareLayout;
	}

	public View getFileShareDivider() {
		return mFileShareDivider;
	}
}
