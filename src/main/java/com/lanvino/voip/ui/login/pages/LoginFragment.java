/*
 * Renders and drives the provisioning login page. It fills the username, password, server URL and
 * remember-me controls from saved settings and from a UiStorage snapshot, checks the input, and
 * hands the credentials to Controllers.get().featureX.login. onCreate caches settings and the
 * status bar controller. onStart registers as a featureX observer and sends an already logged-in
 * user straight to MainActivity; otherwise it recolors, fills and wires the views. onLoginResponse
 * shows an error on failure; on success it clears UiStorage and sets mLoginSucceeded, so onStop
 * skips the save it otherwise makes for the next refreshData to read. Hidden gestures on the eye,
 * logo and login button switch the login target or upload logs.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.util.BriaSendLog;
import com.good.gd.R;

@Layout(R.layout.fragment_login)
public class LoginFragment extends PageFragmentFeatureX implements IFeatureXCtrlObserver {
    /**
     * UiStorage keys for the typed username and password; saveDataFromView writes them on stop and
     * restoreDataFromView reads them back, while the remember-me, eye and error entries use
     * literal keys.
     */
    public static final String USERNAME_UI_KEY = "username";
    public static final String PASS_UI_KEY = "pass";
    private static final String TAG = LoginFragment.class.getSimpleName();
    @Inject(id = R.id.fragment_login_username, col = false)
    private EditText mViewUsername;
    @Inject(id = R.id.fragment_login_password, col = false)
    private EditText mViewPassword;
    @Inject(id = R.id.fragment_login_url, col = false)
    private EditText mViewUrl;
    @Clickable
    @Inject(back = ESetting.ColorBrandDefault, fade = true, inv = true, tag = 8, fore = ESetting.ColorBlack, id = R.id.fragment_login_login)
    private Button mLoginButton;
    @Clickable
    @Inject(id = R.id.fragment_login_keep_pass_check)
    private TwoStateButton mViewRememberMeCheck;
    @Clickable
    @Inject(id = R.id.fragment_login_skip, col = false)
    private Button mLoginSkip;
    @Inject(id = R.id.fragment_login_container)
    private RelativeLayout mLayoutContainer;
    @Inject(id = R.id.fragment_login_buildVersion, fore = ESetting.ColorAboutText)
    private TextView mBuildVersion;
    @Clickable
    @Inject(back = ESetting.ColorBrandDefault, id = R.id.fragment_login_password_eye)
    private ImageView mEye;
    @Inject(id = R.id.fragment_login_error, col = false)
    private TextView mErrorMessage;
    @Clickable
    @Inject(id = R.id.fragment_login_logo, fade = false)
    private ImageView mLogo;
    @Inject(id = R.id.fragment_login_keep_pass_label, fore = ESetting.ColorAboutText)
    private TextView mTextViewRememberMeCheck;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Looked up by name in onCreate; their GUI visibility decides whether the URL field is shown,
     * read-only or gone, and whether the remember-me controls appear.
     */
    private IGuiKey mServerUrlGuiKey;
    private IGuiKey mProvisioningRememberMeGuiKey;
    /**
     * Snapshot of the provisioning settings, taken once in onCreate; refreshData uses it to
     * pre-fill the fields, so a settings change made later is seen only by a newly created
     * fragment.
     */
    private String mSavedUsername;
    private String mSavedPassword;
    private String mSavedProvisioningUrl;
    private boolean mSavedRememberMe;

    /**
     * Value actually sent to login; it starts from the checkbox but can be forced on by settings
     * and forced off by the hidden login mode.
     */
    private boolean mRememberMe;
    /**
     * Set by the hidden logo gesture and cleared in onStart; while true, the login click sends a
     * fixed provisioning URL and never remembers the password.
     */
    private boolean mCpLogin;
    /** Set by a successful login response, so onStop does not store the cleared view state again. */
    private boolean mLoginSucceeded;
    /**
     * An empty string means no error; refreshData shows it and saveDataFromView stores it, so the
     * message survives a stop and restart.
     */
    private String mLoginError = "";
    /**
     * True while the password is shown in plain text; isEyeShowPass toggles it and the eyeImage
     * UiStorage entry restores it.
     */
    private boolean mShowEye;
    private String mVersionName;
    /**
     * Counts taps on the eye icon since the last onStart or login click; the logo long press
     * checks for exactly 3.
     */
    private int mEyeCounter = 0;
    private double loginButtonTouchDownTime = 0;// 0 means no touch in progress
    /**
     * Threshold in the units returned by Utils.getTimer, compared with the time elapsed since
     * ACTION_DOWN on the login button.
     */
    private static final double loginButtonLongPressPeriod	= 5;

    /**
     * Both stay null when the service instance or its UI controller is missing; sendLog passes
     * them on as they are.
     */
    INotificationsUiController mStatusBarUICtrl;
    IUIController mUIController;

    /**
     * No-argument constructor for framework re-creation; the two-argument one passes the context
     * and login flow controller to the base class.
     */
    public LoginFragment() {
    }

    @SuppressLint("ValidFragment")
    public LoginFragment(Context context, ILoginFlow controller) {
        super(context, controller);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolves shared controllers and reads the saved provisioning values before any view
        // work; the status bar controller is fetched only when both the service instance and its
        // UI controller exist.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creating " + TAG + "...");
        mSettingsCtrl = Controllers.get().settings;
        mServerUrlGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
        mProvisioningRememberMeGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
        mSavedUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        mSavedPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        mSavedProvisioningUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
        mSavedRememberMe = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
        BriaVoipService serviceInstance = BriaVoipService.Instance();
        if (serviceInstance != null) {
            mUIController = serviceInstance.getUiController();
            if (mUIController != null) {
                mStatusBarUICtrl = mUIController.getStatusBarUICBase().getUICtrlEvents();
            }
        }
    }

    /**
     * Opens MainActivity and finishes the host activity so that back does not return to login;
     * does nothing when the fragment is detached.
     */
    public void goToMainActivity() {
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer stays attached until onStop, so onLoginResponse is handled only while the
        // page is started.
        Observables.get().featureX.attachObserver(this);
        // Resets the hidden gesture state and the success flag for each visible session.
        mEyeCounter = 0;
        mCpLogin = false;
        mLoginSucceeded = false;
        mBuildVersion.setVisibility(View.VISIBLE);
        // An existing login skips all page setup, including the listeners registered below.
        if (Controllers.get().featureX.isLoggedIn()) {
            goToMainActivity();
        } else {
            recolorButtons();
            setBuildVersionTv();
            // The URL text is set here; refreshData only changes the field's visibility and
            // enabled state.
            mViewUrl.setText(mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl));
            if (mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking)) {
                textMasking();
            }
            refreshData();
            // Hidden mode: tap the eye exactly 3 times, then long-press the logo to hide the
            // version and set mCpLogin. Any other count resets the counter and clears the mode.
            // Returning mCpLogin consumes the long click only when the mode turns on; after 2
            // taps, for example, it returns false.
            mLogo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mEyeCounter == 3) {
                        mBuildVersion.setVisibility(View.INVISIBLE);
                        mCpLogin = true;
                    } else {
                        mEyeCounter = 0;
                        mCpLogin = false;
                    }
                    return mCpLogin;
                }
            });

            // Detects a long hold on the login button and uploads logs. ACTION_DOWN starts the
            // timer, and MOVE and UP compare the elapsed time with the period. The start time is
            // reset on detection or release, so one hold triggers at most once. Example: down at
            // 10 and a move at 15.5 gives 5.5 >= 5, a long press; later moves see 0 and are
            // skipped.
            mLoginButton.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    boolean isLongPress = false;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            loginButtonTouchDownTime = Utils.getTimer();
                            break;
                        }

                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP: {
                            // Zero means this press already fired or ended, so no elapsed time is
                            // computed.
                            if (loginButtonTouchDownTime > 0) {
                                isLongPress = Utils.getTimer() - loginButtonTouchDownTime >= loginButtonLongPressPeriod;
                                if (isLongPress || action == MotionEvent.ACTION_UP) {
                                    loginButtonTouchDownTime = 0;
                                }
                            }
                        }

                    }

                    if (isLongPress) {
                        Log.d(TAG, "Login onTouch - long press gesture detected");
                        sendLog();
                    }

                    // Returning false leaves the event to the button's normal handling, so a
                    // release still reaches onClick.
                    return false;
                }
            });
        }
    }

    /**
     * Fills the form in a fixed order: saved settings, then GUI visibility rules, then the
     * checkbox from the saved setting, and last the UiStorage snapshot. Values from an earlier
     * visit to the page therefore override the settings. The password is pre-filled only when
     * remember-me was saved as on.
     */
    private void refreshData() {
        // The IME actions move focus from the username to the password, and the password field
        // finishes input.
        mViewUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mViewUsername.setSingleLine(true);
        mViewUsername.setMaxLines(1);
        mViewPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mViewPassword.setMaxLines(1);
        mViewUsername.setText(mSavedUsername.trim());
        if (mSavedRememberMe) {
            mViewPassword.setText(mSavedPassword.trim());
            mViewUsername.setText(mSavedUsername.trim());
        }
        EGuiVisibility urlVisibility = mSettingsCtrl.getGuiVisibility(mServerUrlGuiKey);
        // The URL field is reset to visible and enabled first, so a rule from a previous call does
        // not stick; Hidden removes it from layout and Readonly blocks editing.
        mViewUrl.setVisibility(View.VISIBLE);
        mViewUrl.setEnabled(true);
        if (urlVisibility == EGuiVisibility.Hidden) {
            mViewUrl.setVisibility(View.GONE);
        } else if (urlVisibility == EGuiVisibility.Readonly) {
            mViewUrl.setEnabled(false);
        }
        EGuiVisibility rememberMeVisibility = mSettingsCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
        // Any visibility other than Enabled or Hidden leaves the remember-me controls as they
        // were.
        if (rememberMeVisibility == EGuiVisibility.Enabled) {
            mViewRememberMeCheck.setVisibility(View.VISIBLE);
            mTextViewRememberMeCheck.setVisibility(View.VISIBLE);
        } else if (rememberMeVisibility == EGuiVisibility.Hidden) {
            mViewRememberMeCheck.setVisibility(View.GONE);
            mTextViewRememberMeCheck.setVisibility(View.GONE);
        }
        rememberMeState();
        restoreDataFromView();
        // mLoginError may just have been restored from UiStorage by restoreDataFromView.
        if (!mLoginError.equals("")) {
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(mLoginError);
        }
    }

    public void setBuildVersionTv() {
        // Joins the localized version prefix and Utils.getVersion with one space.
        mVersionName = getString(R.string.tVersion) + " " + Utils.getVersion();
        mBuildVersion.setText(mVersionName);
    }

    /**
     * Applies the snapshot saved in onStop. A blank or missing username or password leaves the
     * value already set, and a missing boolean entry leaves the checkbox or eye untouched. A
     * present eyeImage entry sets both the icon and the password transformation to match.
     */
    private void restoreDataFromView() {
        String savedUsername = (String) UiStorage.get().restore(USERNAME_UI_KEY);
        String savedPassword = (String) UiStorage.get().restore(PASS_UI_KEY);
        if (savedUsername != null && !savedUsername.trim().isEmpty()) {
            mViewUsername.setText(savedUsername);
        }
        if (savedPassword != null && !savedPassword.trim().isEmpty()) {
            mViewPassword.setText(savedPassword);
        }
        if (UiStorage.get().restore("rememberMe") != null) {
            if (((Boolean) UiStorage.get().restore("rememberMe")).booleanValue()) {
                mViewRememberMeCheck.setActive(true);
            } else {
                mViewRememberMeCheck.setActive(false);
            }
        }
        if (UiStorage.get().restore("eyeImage") != null) {
            if (((Boolean) UiStorage.get().restore("eyeImage")).booleanValue()) {
                mEye.setImageResource(R.drawable.eye_icon_show_password);
                mViewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mShowEye = true;
            } else {
                mEye.setImageResource(R.drawable.eye_icon_hide_password);
                mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mShowEye = false;
            }
        }
        if (UiStorage.get().restore("errorMessage") != null) {
            // The restored message is only stored here; refreshData displays it right after this
            // call returns.
            mLoginError =  (String) UiStorage.get().restore("errorMessage");
        }
    }

    public void sendLog() {
        // Clears the touch start time so the current hold cannot fire again, then uploads the log
        // through BriaSendLog with the stored UI controllers.
        loginButtonTouchDownTime = 0;
        new BriaSendLog(getActivity(), mUIController, mStatusBarUICtrl, true).uploadFile();
    }

    /**
     * Builds the button colors from the brand setting. The pressed color is the base lightened
     * three times in a row, the disabled color reuses it, and the text takes the base's contrast
     * color. The skip button shares the text colors but keeps its background. setBackground exists
     * from Jelly Bean on, so older devices use setBackgroundDrawable.
     */
    private void recolorButtons() {
        String brandColor = mSettingsCtrl.getStr(ESetting.ColorBrandDefault);
        int baseColor = Coloring.get().decodeColor(brandColor);
        int baseContrastColor = Coloring.get().getContrastColor(baseColor);
        int pressedColor = Coloring.get().lightenColor(baseColor);
        pressedColor = Coloring.get().lightenColor(pressedColor);
        pressedColor = Coloring.get().lightenColor(pressedColor);
        int disabledColor = pressedColor;
        Drawable background = Coloring.get().createBackgroundDrawable(baseColor, pressedColor, disabledColor, true);
        ColorStateList cl = Coloring.get().createContrastStateColors(baseContrastColor, disabledColor);
        mLoginButton.setTextColor(cl);
        mLoginSkip.setTextColor(cl);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mLoginButton.setBackgroundDrawable(background);
        } else {
            mLoginButton.setBackground(background);
        }
        mViewPassword.setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.fragment_login_logo:
                // A short tap on the logo goes to the login flow; a long press is handled by the
                // listener set in onStart.
                getLoginFlow().changeState(3, true);
                break;
            case R.id.fragment_login_password_eye:
                // Each eye tap counts toward the hidden logo gesture even when masking blocks the
                // toggle; the cursor is then moved to the end of the password.
                mEyeCounter++;
                isEyeShowPass();
                mViewPassword.setSelection(mViewPassword.length());
                break;
            case R.id.fragment_login_keep_pass_check:
                changeKeepPassState();
                break;
            case R.id.fragment_login_login:
                // The username is checked after trimming but the password is not, so a password of
                // only spaces passes and is sent as typed.
                if (!mViewUsername.getText().toString().trim().isEmpty() && !mViewPassword.getText().toString().isEmpty()) {
                    Log.d(TAG, "Login onClick");
                    mEyeCounter = 0;
                    getLoginFlow().changeState(1, false);
                    // Resets the login expiration setting to 0 and clears any previous error
                    // before sending.
                    mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
                    mLoginError = "";
                    String username = mViewUsername.getText().toString().trim();
                    CharSequence password = mViewPassword.getText();
                    CharSequence provUrl = mViewUrl.getText();
                    mRememberMe = mViewRememberMeCheck.isActive();
                    // Remember-me is forced on when its control is hidden and auto-login is set,
                    // or when the provisioning-once feature is on; the hidden mode below overrides
                    // both.
                    if ((mSettingsCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey) == EGuiVisibility.Hidden)
                            && (mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin))) {
                        mRememberMe = true;
                    }
                    if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
                        mRememberMe = true;
                    }
                    Log.d(TAG, "ProvisioningUrl " + provUrl);
                    Log.d(TAG, "RememberMe " + mRememberMe);
                    if (mCpLogin) {
                        mRememberMe = false;
                        provUrl = "https://dev-provisioning.example/login";
                    }
                    Controllers.get().featureX.login(username, password.toString(), provUrl.toString(), mRememberMe);
                    if(mSettingsCtrl.getBool(ESetting.FeatureSimplifiedClientLog)) {
                        String[] user_domain = username.split("@");
                        mSettingsCtrl.set(ESetting.LogCustomerUser, username);
                        String domain = "";
                        if (user_domain.length >= 2)
                            domain = user_domain[1];
                        mSettingsCtrl.set(ESetting.LogCustomerDomain, domain);
                        SettingsCtrl.SettingsUpdateTransaction trans = mSettingsCtrl.startUpdateTransaction();
                        trans.set(ESetting.LogCustomerUser, username);
                        trans.set(ESetting.LogCustomerDomain, domain);
                        trans.commitUpdates();
                    }
                } else if(mViewUsername.getText().toString().trim().isEmpty()) {
                    mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
                    mErrorMessage.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(mLoginError);
                } else if(mViewPassword.length() <= 0){
                    mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
                    mErrorMessage.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(mLoginError);
                }
                break;
            case R.id.fragment_login_skip:
                // Skip opens MainActivity without logging in and finishes the host activity.
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
                break;
        }
    }

    private void changeKeepPassState() {
        // Flips the check button according to its current isActive state.
        if (mViewRememberMeCheck.isActive()) {
            mViewRememberMeCheck.setActivated(false);
        } else {
            mViewRememberMeCheck.setActivated(true);
        }
    }

    /**
     * Toggles the password between plain and masked text and swaps the eye icon; when login text
     * masking is on, nothing changes. Returns the resulting shown state.
     */
    private boolean isEyeShowPass() {
        if (!mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking)) {
            if (!mShowEye) {
                mEye.setImageResource(R.drawable.eye_icon_show_password);
                mViewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mShowEye = true;
            } else {
                mEye.setImageResource(R.drawable.eye_icon_hide_password);
                mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mShowEye = false;
            }
        }
        return mShowEye;
    }

    private void rememberMeState() {
        // Sets the checkbox from the remember-me value saved in settings; restoreDataFromView may
        // override it afterwards.
        if (!mSavedRememberMe) {
            mViewRememberMeCheck.setActive(false);
        } else {
            mViewRememberMeCheck.setActive(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches only while Observables still exists. View state is saved for the next start
        // unless a successful login has just cleared it.
        if (!Observables.isDestroyed()) {
            Observables.get().featureX.detachObserver(this);
        }
        if (!mLoginSucceeded) {
            saveDataFromView();
        }
    }

    private void saveDataFromView() {
        // Saves the username trimmed and the password as typed, plus the checkbox, eye and error
        // state, under the keys read by restoreDataFromView.
        UiStorage.get().save(USERNAME_UI_KEY, mViewUsername.getText().toString().trim());
        UiStorage.get().save(PASS_UI_KEY, mViewPassword.getText().toString());
        UiStorage.get().save("rememberMe", Boolean.valueOf(mViewRememberMeCheck.isActive()));
        UiStorage.get().save("eyeImage", Boolean.valueOf(mShowEye));
        UiStorage.get().save("errorMessage", mLoginError);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard through the container view when the fragment is destroyed.
        Utils.hideKeyboardFromFragment(getContext(), mLayoutContainer);
    }

    public void textMasking() {
        // Called from onStart only when login text masking is on; it masks the username as well as
        // the password, and each field gets a focus listener that re-masks it.
        mViewUsername.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // With masking on, losing focus keeps the field's actual text and only masks its display.
        // The setting is read again on each focus change.
        mViewUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ((mViewUsername.length() > 0) && mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking) && (!hasFocus)) {
                    mViewUsername.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // The password field gets the same masking and focus rule as the username.
        mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mViewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ((mViewPassword.length() > 0) && mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking) && (!hasFocus)) {
                    mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    @Override
    public void onLoginResponse(int responseCode) {
        // Code 2 shows the verify-credentials error. Code 1 clears every UiStorage entry and the
        // error and marks success, so onStop saves nothing. Other codes change nothing.
        if (responseCode == 2) {
            mLoginError = LocalString.getStr(R.string.tProvVerifyUserOrPassword);
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(mLoginError);
        } else if (responseCode == 1) {
            //remove data at success login
            UiStorage.get().clearAll();
            mLoginError = "";
            mLoginSucceeded = true;
        }
    }
}
