/*
 * Gives the dialpad views through public fields that AnnotationParser fills from the @Inject ids:
 * the account header, the number box, the twelve keys and the voicemail, call and backspace
 * buttons. The annotations tie each view to ESetting colour keys. All twelve keys share
 * ColorPhoneText and ColorPhoneBackground, voicemail and backspace share ColorPhoneSelection, and
 * the call button alone uses ColorPhoneCall. The constructor and recolor run the same parse and
 * differ only in the last flag passed.
 */
package com.lanvino.voip.ui.phone.dialer;

import static com.lanvino.common.controller.settings.ESetting.ColorPhoneBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorPhoneCall;
import static com.lanvino.common.controller.settings.ESetting.ColorPhoneNumberBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorPhoneNumberText;
import static com.lanvino.common.controller.settings.ESetting.ColorPhoneSelection;
import static com.lanvino.common.controller.settings.ESetting.ColorPhoneText;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.good.gd.R;

/**
 * Holds the views of the dialpad screen (dialer_screen_p): the primary account header, the number
 * box, the twelve keys and the voicemail, call and backspace buttons.
 */
public class DialerScreenWrapper {

	@Inject(id=R.id.dialer_account_icon,col=false)
	public ImageView accountIcon;
	/**
	 * The account name and status share the keys' text colour key, so both follow that one
	 * setting.
	 */
	@Inject(id=R.id.dialer_account_name,fore=ColorPhoneText)
	public TextView accountName;
	@Inject(id=R.id.dialer_account_status,fore=ColorPhoneText)
	public TextView accountStatus;
	@Inject(id=R.id.dialer_company_logo,col=false)
	public ImageView companyLogo;
	@Inject(id=R.id.dialer_overflow_icon,col=false)
	public ImageView overflowIcon;
	@Inject(id=R.id.dialer_overflow_anchor,col=false)
	public View overflowAnchor;

	/**
	 * The number box alone uses the number-specific text and background keys.
	 */
	@Inject(id=R.id.dialer_edit,fore=ColorPhoneNumberText,back=ColorPhoneNumberBackground)
	public EditText edit;
	@Inject(id=R.id.dialer_edit_clear,col=false)
	public ImageView editClear;

	@Inject(id=R.id.dialer_button_1,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn1;
	/**
	 * Key 1 alone also exposes its inner text and image views, so they can be changed apart from
	 * the key; every other key is handled only as a whole container.
	 */
	@Inject(id=R.id.dialer_button_1_text,col=false)
	public TextView btn1text;
	@Inject(id=R.id.dialer_button_1_image,col=false)
	public ImageView btn1image;
	@Inject(id=R.id.dialer_button_2,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn2;
	@Inject(id=R.id.dialer_button_3,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn3;
	@Inject(id=R.id.dialer_button_4,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn4;
	@Inject(id=R.id.dialer_button_5,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn5;
	@Inject(id=R.id.dialer_button_6,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn6;
	@Inject(id=R.id.dialer_button_7,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn7;
	@Inject(id=R.id.dialer_button_8,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn8;
	@Inject(id=R.id.dialer_button_9,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn9;
	@Inject(id=R.id.dialer_button_0,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btn0;
	@Inject(id=R.id.dialer_button_asterisk,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btnAsterisk;
	@Inject(id=R.id.dialer_button_hash,fore=ColorPhoneText,back=ColorPhoneBackground,fade=true)
	public LinearLayout btnHash;

	/**
	 * Voicemail and call are containers, and each inner icon view is exposed on its own; backspace
	 * is a single image view.
	 */
	@Inject(id=R.id.dialer_button_vm,back=ColorPhoneSelection,fade=true)
	public ViewGroup btnVoicemail;
	@Inject(id=R.id.dialer_button_vm_icon,col=false)
	public ImageView btnVoicemailIcon;
	@Inject(id=R.id.dialer_button_call,back=ColorPhoneCall,fade=true)
	public ViewGroup btnDial;
	@Inject(id=R.id.dialer_button_call_icon,col=false)
	public ImageView btnDialIcon;
	@Inject(id=R.id.dialer_button_backspace,back=ColorPhoneSelection,fade=true)
	public ImageView btnBackspace;

	/**
	 * The root must be the inflated dialer layout holding every id listed here.
	 */
	public DialerScreenWrapper(ViewGroup root) {
		AnnotationParser.parseViews(this, root, false);
	}

	/**
	 * The caller must pass the same root that the constructor was given, since the wrapper keeps
	 * none.
	 */
	public void recolor(ViewGroup root) {
		AnnotationParser.parseViews(this, root, true);
	}
}
