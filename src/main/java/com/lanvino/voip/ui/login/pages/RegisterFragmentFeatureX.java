/*
 * Shows a page with a password field and a repeat-password field, each with its own eye icon that
 * toggles plain and masked text. onStart recolors the fields and the register button each time the
 * page starts. Every click goes first to the base class onClick. This class handles only the two
 * eye icons, so taps on the register and have-account buttons reach only the base class.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.good.gd.R;

@Layout(R.layout.fragment_register_featurex)
public class RegisterFragmentFeatureX extends PageFragmentFeatureX {

    @Inject(id = R.id.featurex_reg_password)
    private EditText mPass;
    @Inject(id = R.id.featurex_reg_rep_password)
    private EditText mRepeatPass;
    @Clickable
    @Inject(id = R.id.featurex_reg_password_eye, back = ESetting.ColorBrandDefault)
    private ImageView mEyePass;
    @Clickable
    @Inject(id = R.id.featurex_reg_rep_password_eye, back = ESetting.ColorBrandDefault)
    private ImageView mEyeRepeatPass;
    @Clickable
    @Inject(id = R.id.featurex_reg_register, col = false)
    private Button mRegisterButton;
    @Clickable
    @Inject(id = R.id.featurex_reg_have_account, col = false)
    private Button mHaveAccountButton;

    /**
     * Both start false, so the first eye tap shows the text; each flag follows only its own field.
     */
    private boolean showRepeatPass;
    private boolean showPass;

    public RegisterFragmentFeatureX() {
    }

    /**
     * Passes the context and login flow controller to the base class; the no-argument constructor
     * is for framework re-creation.
     */
    @SuppressLint("ValidFragment")
    public RegisterFragmentFeatureX(Context context, ILoginFlow controller) {
        super(context, controller);
    }

    @Override
    public void onStart() {
        super.onStart();
        recolorTextFields();
        recolorRegisterButton();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.featurex_reg_password_eye:
                isShowPass();
                break;
            case R.id.featurex_reg_rep_password_eye:
                isShowRepeatPass();
                break;
        }
    }

    /**
     * Flips the repeat password between plain and masked text, swaps the icon to match, and
     * returns the new shown state; isShowPass does the same for the first field.
     */
    private boolean isShowRepeatPass() {
        if (!showRepeatPass) {
            mEyeRepeatPass.setImageResource(R.drawable.eye_icon_show_password);
            mRepeatPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showRepeatPass = true;
        } else {
            mEyeRepeatPass.setImageResource(R.drawable.eye_icon_hide_password);
            mRepeatPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showRepeatPass = false;
        }
        return showRepeatPass;
    }

    private boolean isShowPass() {
        if (!showPass) {
            mEyePass.setImageResource(R.drawable.eye_icon_show_password);
            mPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPass = true;
        } else {
            mEyePass.setImageResource(R.drawable.eye_icon_hide_password);
            mPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPass = false;
        }
        return showPass;
    }

    /**
     * Uses a black base color: the pressed color is black lightened three times, the disabled
     * color reuses it, and the text takes the contrast color. The API check picks
     * setBackgroundDrawable below Jelly Bean.
     */
    private void recolorRegisterButton() {
        int baseColor = Color.BLACK;
        int baseContrastColor = Coloring.get().getContrastColor(baseColor);
        int pressedColor = Coloring.get().lightenColor(baseColor);
        pressedColor = Coloring.get().lightenColor(pressedColor);
        pressedColor = Coloring.get().lightenColor(pressedColor);
        int disabledColor = pressedColor;//default disabled
        Drawable background = Coloring.get().createBackgroundDrawable(baseColor, pressedColor, disabledColor, true);
        ColorStateList cl = Coloring.get().createContrastStateColors(baseContrastColor, disabledColor);
        mRegisterButton.setTextColor(cl);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mRegisterButton.setBackgroundDrawable(background);
        } else {
            mRegisterButton.setBackground(background);
        }
    }


    private void recolorTextFields() {
        // Both password fields get black text on every start.
        mPass.setTextColor(Color.BLACK);
        mRepeatPass.setTextColor(Color.BLACK);
    }

}
