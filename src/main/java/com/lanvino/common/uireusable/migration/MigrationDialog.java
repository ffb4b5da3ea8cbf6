package com.lanvino.common.uireusable.migration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.provisioning.EUserType;
import com.good.gd.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog for choosing import option. Shows application name for every installed app from the list.
 * <p/>
 * Use {@link Builder} to construct and customize dialog.<br/>
 * Call {@link #show()} to show the dialog, {@link #dismiss()} to dismiss.
 */
public class MigrationDialog {
	private static final String TAG = MigrationDialog.class.getSimpleName();
	
	private Dialog mDialog;

	/**
	 * Set only by Builder.build(). show() and dismiss() need an instance obtained from there.
	 */
	void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * @param   context The Context the view is running in, through which it can access the current theme,
	 *                  resources, etc.
	 * @return Builder instance to customize the instance of {@link Dialog}
	 */
	public static Builder createBuilder(Context context) {
		return new Builder(context);
	}

	/**
	 * Builder class to create custom {@link MigrationDialog}.
	 * <p/>
	 * Cancel button text and listener are mandatory, otherwise RuntimeException will be thrown.
	 * Call {@link #build()} to create the dialog instance.
	 */
	public static class Builder {

		/**
		 * -1 means unset. An unset title or message is hidden, and an unset theme is passed as 0,
		 * so AlertDialog uses the context's default theme.
		 */
		private int mTitleId = -1;
		private int mMessageId = -1;

		private int mThemeId = -1;
		/**
		 * Used as is even when unset; -1 as an ARGB color is 0xFFFFFFFF, opaque white, for the
		 * title and buttons.
		 */
		private int mAccentColor = -1;
		private int mMainColor = -1;

		private boolean mHideOptionButtons;

		/**
		 * By default the buttons are aligned to the right or end of the container.
		 */
		private int mButtonsGravity = Gravity.RIGHT | Gravity.END;
		
		// Mandatory //
		/** Cancel button text */
		private String mCancelButtonText;
		
		/** Listener for user reaction. This should be not null to enable migration. */
		private OnClickListener mListener;
		private Context mContext;

		public Builder(Context context) {
			super();
			this.mContext = context;
		}

		/**
		 * Set the dialog title
		 *
		 * @param titleId id of the dialog title text
		 * @return This Builder object to allow for chaining of calls to set methods.
		 */
		public Builder setTitle(int titleId) {
			mTitleId = titleId;
			return this;
		}

		/**
		 * Set the dialog message
		 */
		public Builder setMessage(int messageId) {
			mMessageId = messageId;
			return this;
		}

		/**
		 * Set the dialog theme
		 */
		public Builder setTheme(int themeId) {
			mThemeId = themeId;
			return this;
		}

		/**
		 * Set the dialog title and buttons text color
		 */
		public Builder setAccentColor(int accentColor) {
			mAccentColor = accentColor;
			return this;
		}
		
		/**
		 * Set the dialog main color.
		 */
		public Builder setMainColor(int mainColor) {
			mMainColor = mainColor;
			return this;
		}

		public Builder hideOptionButtons() {
			mHideOptionButtons = true;
			return this;
		}

		/**
		 * 
		 * @param buttonsGravity gravity of the buttons container
		 * @return This Builder object to allow for chaining of calls to set methods.
		 */
		public Builder setButtonsGravity(int buttonsGravity) {
			mButtonsGravity = buttonsGravity;
			return this;
		}

		/**
		 * Set the cancel button text.
		 */
		public Builder setCancelButtonText(String cancelButtonText) {
			mCancelButtonText = cancelButtonText;
			return this;
		}

		/**
		 * Set click listener
		 */
		public Builder setListener(OnClickListener listener) {
			mListener = listener;
			return this;
		}

		public MigrationDialog build() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, mThemeId != -1 ? mThemeId : 0);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.data_migration_dialog, null );

			TextView title = (TextView) layout.findViewById(R.id.data_migration_dialog_title_text_view);
			if (mTitleId != -1) {
				title.setTextColor(mAccentColor);
				title.setText(mTitleId);
			} else {
				title.setVisibility(View.GONE);
			}

			TextView message = (TextView) layout.findViewById(R.id.data_migration_dialog_message_text_view);
			if (mMessageId != -1) {
				message.setText(mMessageId);
			} else {
				message.setVisibility(View.GONE);
			}
			
			// Checked before any button is wired. Null or empty text and a null listener both
			// throw, since every button calls mListener.
			if (TextUtils.isEmpty(mCancelButtonText) || mListener == null)
				throw new RuntimeException("You must define the cancel button text and listener!");
			
			builder.setView(layout);
			// Back and outside touches cannot close the dialog. It closes through its buttons, and
			// each one calls the listener before dismissing.
			builder.setCancelable(false);
			
			// Created before the buttons exist because their click handlers capture this dialog.
			// Buttons added to the layout afterwards still show, since the layout is already the
			// dialog's view.
			final AlertDialog dialog = builder.create();
			
			
			LinearLayout buttonsLayout = (LinearLayout) layout.findViewById(R.id.data_migration_dialog_buttons_container);
			buttonsLayout.setGravity(mButtonsGravity); 
			if (!mHideOptionButtons){

				// sanitizeList and sort change this list in place, so it must be modifiable.
				final List<EMigrateApp> list = Controllers.get().migrate.getInstalledApps();
				sanitizeList(list);
				// Sorted by title with String.compareTo, which is case-sensitive and puts
				// uppercase before lowercase.
				Collections.sort(list, new Comparator<IMigrateCtrlActions.EMigrateApp>() {
					@Override
					public int compare(EMigrateApp lhs, EMigrateApp rhs) {
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				});

				for (EMigrateApp app : list) {
					Button button = createButton(mContext.getString(R.string.tImportDialogButtonTextFormat, app.getTitle()));
					// The app travels in the tag so the click handler reads back the app of the
					// pressed button.
					button.setTag(app);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final EMigrateApp app = (EMigrateApp) v.getTag();
							mListener.onPerformImport(app);
							dialog.dismiss();
						}
					});

					buttonsLayout.addView(button);
				}
			}
			
			// The cancel button is always added, last, even when option buttons are hidden or no
			// apps are installed.
			Button button = createButton(mCancelButtonText);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onCanceled();
					dialog.dismiss();
				}
			});
			buttonsLayout.addView(button);
			
			MigrationDialog migrationDialog = new MigrationDialog();
			migrationDialog.setDialog(dialog);

			return migrationDialog;
		}

		private void sanitizeList(List<EMigrateApp> list) {
			// SOLO users never get the BriaStretto and BriaStrettoTablet entries. Removal goes
			// through the iterator to avoid ConcurrentModificationException.
			if (Controllers.get().provisioning.getUserType() == EUserType.SOLO){
				Iterator<EMigrateApp> it = list.iterator();
				while (it.hasNext()){
					EMigrateApp app = it.next();
					if (app == EMigrateApp.BriaStretto
							 || app == EMigrateApp.BriaStrettoTablet)
						it.remove();
				}
			} 
		}

		
		/**
		 * Buttons are single line, ellipsized at the end, upper-cased and drawn in the accent
		 * color.
		 */
		private Button createButton(String text) {
			Button button = new Button(mContext);
			
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(lp);
			
			button.setText(text);
			button.setTextColor(mAccentColor);
			button.setSingleLine();
			button.setEllipsize(TruncateAt.END);
			button.setAllCaps(true);

			// get material ripple effect
			TypedArray a = mContext.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
			// If the attribute is not in the theme, this returns 0, which clears the background.
			// The TypedArray must be recycled after reading.
			button.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
			
			return button;
		}
	}
	
	/**
	 * Gets exactly one callback per dialog: an import choice or a cancel.
	 */
	public static interface OnClickListener{
		void onPerformImport(EMigrateApp app);
		void onCanceled();
		
	}
	
}
