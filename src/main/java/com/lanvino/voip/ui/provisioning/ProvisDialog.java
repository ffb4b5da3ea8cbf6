/*
 * Shows a full-screen, non-cancelable provisioning login dialog. The constructor resolves the
 * settings and provisioning UI controllers and the GUI keys, then create() inflates the layout and
 * wires each listener. refresh() reloads the stored credentials and URL and applies each GUI key's
 * visibility. The Login button checks username, password and connectivity and passes them to the
 * provisioning controller, while a long press uploads logs instead. With masking on, the fields
 * show masked text and update() receives the real text into mUsername and mPassword, which Login
 * and Back read; Back saves the entries and closes the activity and service.
 */
package com.lanvino.voip.ui.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.EditTextMasker;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.other.AboutDialog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.util.BriaSendLog;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public class ProvisDialog extends ProvisDialogBase implements Observer{

	private static final String LOG_TAG = "ProvisDialog";
	private static final String USERNAME_OBSERVABLE_TAG = "username";
	private static final String PASSWORD_OBSERVABLE_TAG = "password";
	/**
	 * Long-press threshold, compared with differences of Utils.getTimer() values in the touch
	 * listener, so it is in that timer's units.
	 */
	private static final double loginButtonLongPressPeriod = 5;
	/**
	 * Read once from FeatureLoginTextMasking in the constructor. When true, the EditTexts may show
	 * masked text, so Login and Back read mUsername and mPassword and only fall back to the field
	 * text when those are empty.
	 */
	private boolean mPasswordMasking;

	private EditText mViewUsername;
	private EditText mViewPassword;
	private EditText mViewProvisioningUrl; 
	private TextView mErrorMessage;
	private CheckBox mViewRememberMeCheck;
	private Button mBtnLogin;
	private Button mBtnSkip;
	private View mLoginBtnSeparator;
	private TextView mForgotTv;
	private TextView mForgotUsernameTv;
	private TextView mForgotSlashTv;
	private TextView mForgotPasswordTv;
	private ViewGroup mViewGrpProvUrl;
	private TextView mBuildVersion;
	private String mVersionName;
	private String mBuildVersionText;
	
	private ImageView mLogoImage;
	private Button mBtnCreateNewAccount;
	private TextView mPasswordTv;
	private TextView mUserNameTv;
	private Spinner mLoginSpinner;
	
	private ProvisioningDialogManager mProvDlgMgr; 
	
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IProvisioningUiCtrlActions mProvUiCtrl;
	private IGuiKey mServerUrlGuiKey;
	private IGuiKey mSkipButtonGuiKey;
	private IGuiKey mForgotUsernameGuiKey;
	private IGuiKey mForgotPasswordGuiKey;
	private IGuiKey mProvisioningRememberMeGuiKey;
	private LinearLayout mRegisterAccount;
	private TextView mRegisterAcctLink;
	private IGuiKey mRegisterAcctGuiKey;
	/**
	 * Timer value at ACTION_DOWN on Login, or 0 when no press is being timed. Both the touch
	 * listener and the click handler reset it to 0 so a later MOVE or UP is not measured against
	 * an old press.
	 */
	private double loginButtonTouchDownTime = 0;
	/**
	 * Set by the touch listener and read by the Login click handler. It makes that click upload
	 * logs instead of logging in, and the click handler clears it.
	 */
	private boolean loginButtonLongPress = false;
	
	/**
	 * Taps on the username and password labels. Three password taps followed by three username
	 * taps (3 and 3) reveal the build text and make the next Login use a fixed alternate
	 * provisioning URL.
	 */
	private int mUserNameClickCounter = 0;
	private int mPasswordClickCounter = 0;
	
	/**
	 * Real username and password as reported by EditTextMasker through update() when masking is
	 * on. Otherwise they are filled only from the field text by the Login and Back handlers.
	 */
	private String mUsername;
	private String mPassword;

	public ProvisDialog(MainActivity mainActivity, ProvisioningDialogManager pdm) {
		super(mainActivity, R.style.ThemeBorderLessDialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Six GUI keys are looked up by name once here. refresh() and the Login handler ask
		// mSettingsUiCtrl for their current visibility, which may be null; a null result leaves
		// the related views unchanged.
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvUiCtrl = mainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
		mServerUrlGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
	    mSkipButtonGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvSkipButton");
	    mForgotUsernameGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotUsername");
	    mForgotPasswordGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotPassword");
	    mProvisioningRememberMeGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
	    mRegisterAcctGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRegisterAcct");
		
	    mProvDlgMgr = pdm;
		// mVersionName is only used to build mBuildVersionText, which is the version plus the
		// build revision. Several handlers put that text into mBuildVersion before hiding it, and
		// the username-label handler shows it.
		mVersionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
		mBuildVersionText = mVersionName + " " + mMainActivity.getString(R.string.tBuild) 
		+ " " + Utils.getRevision();
		mPasswordMasking = mSettingsUiCtrl.getBool(ESetting.FeatureLoginTextMasking);
		// create() needs the controllers, GUI keys and masking flag already set, so it runs last
		// in the constructor.
		create(mainActivity);
	}
	
	/**
	 * Builds the view tree and registers every listener. Each URL opened by the link handlers is
	 * read and prepared here once, so later changes to those settings are not seen until a new
	 * dialog is built.
	 */
	private void create(final MainActivity mainActivity) {
		
		final View view = View.inflate(mMainActivity, R.layout.provisioning_login, null);
		final int screenHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
		final int screenWidth = mMainActivity.getResources().getDisplayMetrics().widthPixels;
		
		// A minimum size equal to the display's pixel size makes the borderless dialog cover the
		// whole screen.
		view.setMinimumHeight(screenHeight);
		view.setMinimumWidth(screenWidth);
		
		setContentView(view);

		setCancelable(false);

		final String versionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
		
		mBuildVersion = (TextView) findViewById(R.id.version_buildVersion);
		mBuildVersion.setText(versionName);

		
		// If login was skipped before, the dialog closes at once, the manager is told, and
		// navigation is shown. The return happens before the other views and listeners are looked
		// up, so only mBuildVersion is set up on this path.
		if (mProvUiCtrl.getSkippedLogin()) {
			Log.d(LOG_TAG, "Skipped login");
			dismiss();
			
			mProvDlgMgr.loginSkipped();
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    		mPasswordClickCounter = 0;
			mBuildVersion.setText(mBuildVersionText);
			mBuildVersion.setVisibility(View.GONE);
			return;
		}
		
		// The server spinner is set up only when a second provisioning URL is configured.
		// refresh() checks the same setting before it touches mLoginSpinner.
		if(!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))){
			mLoginSpinner = (Spinner) findViewById(R.id.provisioning_loginSpinner);
			mLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					 // Position 0 selects the default primary URL and position 1 selects the
					 // default second URL, both written into ProvisioningServerUrl. The chosen URL
					 // is then copied into the URL field, which is assigned later in create() but
					 // before any selection can fire.
					 if (position == 0) {
						 mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl,  mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
					 }else if(position == 1){
						 mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl,mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond));
					 }
					 mViewProvisioningUrl.setText(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl));
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { 
				}
			});
		}
		// These lookups come after the skip check above, so on the skipped path these fields stay
		// unset.
		mViewRememberMeCheck = (CheckBox)findViewById(R.id.provisioning_login_remember_me);
		mViewUsername = (EditText)findViewById(R.id.provisioning_login_username);
		mViewPassword = (EditText)findViewById(R.id.provisioning_login_password);
		mViewProvisioningUrl = (EditText)findViewById(R.id.provisioning_login_url);
		mViewGrpProvUrl = (ViewGroup) findViewById(R.id.provisioning_login_url_vg);
		mErrorMessage = (TextView)findViewById(R.id.provisioning_loginError);

		// When copy and paste is restricted by device management, it is blocked on all three input
		// fields, including the URL.
		if (MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(mViewPassword);
			MdmUtils.blockCopyPasteOnEditText(mViewUsername);
			MdmUtils.blockCopyPasteOnEditText(mViewProvisioningUrl);
		}
		
		mBtnLogin = (Button)findViewById(R.id.provisioning_login_login_btn);
		mBtnLogin.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "Login onClick");
				// Each click clears the stored login expiration and the previous error, and ends
				// any press timing, before it decides between uploading logs and logging in.
				mSettingsUiCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
				mLoginError = "";
				loginButtonTouchDownTime = 0;
				
				// A long press, detected by the touch listener before this click, uploads the log
				// file instead of logging in. No validation runs on this path and the tap counters
				// are left unchanged.
				if (loginButtonLongPress) {
					loginButtonLongPress = false;
					
					IUIController uiController = mMainActivity.getUIController();
					INotificationsUiController cNotificationsCtrl =
						uiController.getStatusBarUICBase().getUICtrlEvents();
					
					final BriaSendLog briaSendLog = new BriaSendLog(mMainActivity, 
							uiController, cNotificationsCtrl, true);
					
					briaSendLog.uploadFile();
					
				} else {
					
					// If the masker has not reported a value, the field text is used. The username
					// is trimmed here, and the password is kept as entered.
					if(mPasswordMasking){
						if(mUsername == null || mUsername.isEmpty()){
							mUsername = mViewUsername.getText().toString().trim();
						}
						
						if(mPassword == null || mPassword.isEmpty()){
							mPassword = mViewPassword.getText().toString();
						}
					}

					// With masking off, the live field text is read directly.
					CharSequence username = mPasswordMasking ? mUsername : mViewUsername.getText();
					CharSequence password = mPasswordMasking ? mPassword : mViewPassword.getText();
					CharSequence provUrl = mViewProvisioningUrl.getText();
					boolean rememberMe = mViewRememberMeCheck.isChecked();

					// Remember-me is forced on in two cases: the checkbox is hidden by its GUI key
					// while ProvisioningAutoLogin is set, or FeatureProvisioningOnce is set.
					// Otherwise the checkbox state is used.
					EGuiVisibility visibility = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
			        if (visibility != null){
			            if (visibility == EGuiVisibility.Hidden) {
			                if (mSettingsUiCtrl.getBool(ESetting.ProvisioningAutoLogin)) {
			                    rememberMe = true;
			                }
			            }
			        }
					
			        // If "Provision Once" then override "Remember Me"
			        if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
			            rememberMe = true; 
			        }
			        
					Log.d(LOG_TAG, "ProvisioningUrl " + provUrl);
					Log.d(LOG_TAG, "RememberMe " + rememberMe);
					// The checks run in order and only the first failure is shown: empty username,
					// then empty password, then no connection type. Only when all three pass is
					// logIn called.
					IConnectivityCtrlObserver.EDataConType connectionType = ((INetworkCtrlEvents) mMainActivity.getController().getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType();
					// validate input.
					
			        if (username.length()<=0){
						mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
						mErrorMessage.setVisibility(View.VISIBLE);
						mErrorMessage.setText(mLoginError);						
			        }else if (password.length()<=0){
						mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
						mErrorMessage.setVisibility(View.VISIBLE);
						mErrorMessage.setText(mLoginError);
			        }else if(connectionType == null){
			        	mLoginError = LocalString.getStr(R.string.tNoInternetConnection);
						mErrorMessage.setVisibility(View.VISIBLE);
						mErrorMessage.setText(mLoginError);
			        }
			        else{
			        	//enable dev provisioning url
			        	if (mPasswordClickCounter == 3 && mUserNameClickCounter==3){
			        		// Tapping the password label three times and then the username label
			        		// three times replaces the entered URL with this fixed one and turns
			        		// off remember-me for this login only.
			        		provUrl = "https://dev.provisioning.example/login";
			        		rememberMe = false;
			        	}
			        	
			        	// The username is trimmed again here because with masking off it comes
			        	// straight from the field.
			        	mProvUiCtrl.logIn(username.toString().trim(), password.toString(), provUrl.toString(), rememberMe);
			        }
			        
			        // The counters reset after every Login click that is not a long press, even
			        // when validation failed, so the sequence must be repeated before the next
			        // attempt.
			        mPasswordClickCounter = 0;
			        mUserNameClickCounter = 0;
					mBuildVersion.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Only measures the press and returns false, so the button still handles the touch and
		// sends the normal click.
		mBtnLogin.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean longPress = false;
				final int action = event.getAction();
				
				// Example: DOWN at timer 100 and MOVE at 106 gives 106 - 100 = 6, which is at
				// least 5, so the press counts as long. The down time is then cleared, so later
				// MOVE events are ignored until the next DOWN.
				if (action == MotionEvent.ACTION_DOWN) {
					
					loginButtonTouchDownTime = Utils.getTimer();
					
	            } else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
	            	&& loginButtonTouchDownTime > 0) {
					
					longPress = Utils.getTimer() - loginButtonTouchDownTime >= loginButtonLongPressPeriod;
					
					// UP also clears the down time, so a short press leaves nothing behind for the
					// next gesture.
					if (longPress || action == MotionEvent.ACTION_UP) {
						loginButtonTouchDownTime = 0;
					}
				}
				
				if (longPress) {
					loginButtonLongPress = true;
					Log.d(LOG_TAG, "Login onTouch - long press gesture detected");
				}
				
				return false;
			}
		});
		
		mLoginBtnSeparator = findViewById(R.id.provisioning_login_btn_separator);
		mBtnSkip = (Button)findViewById(R.id.provisioning_login_skip_btn);
		// Skip does the same as the skipped-login path in create() and refresh(): it closes the
		// dialog, tells the manager, and shows navigation.
		mBtnSkip.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "Skip onClick");
				dismiss();
				mProvDlgMgr.loginSkipped();
				((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	    		mPasswordClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);

			}
		});
		
	//Button Register New Account, Start  
	 	mBtnCreateNewAccount = (Button) findViewById(R.id.btnCreateNewAccount_provisioningLogin);
	 	// Starts the manager's onboarding flow. This button does not reset the tap counters.
	 	mBtnCreateNewAccount.setOnClickListener(new View.OnClickListener() {
	 		
	 		@Override
	 		public void onClick(View v) {
	 			mProvDlgMgr.doOnboarding(false, null);
	 		}
	 	});
	//Button Register New Account, End
	
		boolean htmlUnlinkified=mSettingsUiCtrl.getBool(ESetting.UnlinkifyHypertextOnProvisDlg);

	//TextView Forgot?, Start 
		mForgotTv = (TextView) findViewById(R.id.htmlText1_tv1_provisioningLogin); 
		// Adds a space so this text does not run into the username link after it.
		mForgotTv.setText(mForgotTv.getText()+" "); 

		mForgotSlashTv = (TextView) findViewById(R.id.htmlText1_tv3_provisioningLogin);
		
		mForgotUsernameTv = (TextView) findViewById(R.id.htmlText1_tv2_provisioningLogin);	
		// Unless UnlinkifyHypertextOnProvisDlg is set, the text is wrapped in an anchor with an
		// empty href so it looks like a link. The click listener opens the real URL.
		if(!htmlUnlinkified){
			mForgotUsernameTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv2Content) + "</a>" ));	
		} 
		
		// ${langCode} becomes the default locale's language code, for example "de" under a German
		// locale. The value is taken once, when create() runs.
		final String usernameUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsernameUrl).trim().
				replace("${langCode}", Locale.getDefault().getLanguage());
		
		mForgotUsernameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPasswordClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
				// The URL is handed to an ACTION_VIEW intent, and the activity that handles it
				// comes from the platform.
				Uri uri = Uri.parse(usernameUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mMainActivity.startActivity(intent);
			}
		});
	//TextView Forgot?, End 
	
	//TextView Password, Start 
		
		mForgotPasswordTv = (TextView) findViewById(R.id.htmlText1_tv4_provisioningLogin); 	
		if(!htmlUnlinkified){
			mForgotPasswordTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv4Content) + "</a>" ));
		}		
		
		final String passwordUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningPasswordUrl).trim().
				replace("${langCode}", Locale.getDefault().getLanguage());
		mForgotPasswordTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPasswordClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
				Uri uri = Uri.parse(passwordUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mMainActivity.startActivity(intent);
			}
		});
		
	//TextView Password, End
	
	//Text View Register Now Start
	
		mRegisterAccount = (LinearLayout) findViewById(R.id.provisioning_login_ll_register);
		mRegisterAcctLink = (TextView) findViewById(R.id.provisioning_login_register_link);
		// This link is always styled as a link, whatever the unlinkify setting says.
		mRegisterAcctLink.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText2_tv2Content) + "</a>" ));
		
		// Only trimmed. Unlike the forgot URLs, no ${langCode} substitution is applied.
		final String registerUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).trim();
		final boolean featureOnboarding = mSettingsUiCtrl.getBool(ESetting.FeatureOnboarding);
		
		mRegisterAcctLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With FeatureOnboarding on, the manager runs onboarding. Otherwise the register
				// URL is opened only when it is not empty.
				if(featureOnboarding){
					mProvDlgMgr.doOnboarding(false, null);
					
				}else{
					if (registerUrl != null && !registerUrl.equals("")){
						Uri uri = Uri.parse(registerUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mMainActivity.startActivity(intent);
					}
				}
				mPasswordClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
			}
		});
		
		TextView learnMoreTv = (TextView) findViewById(R.id.tvLearnMore_provisioningLogin);		
		// Hidden when ExternalOnboarding is set. Otherwise it links to the same register setting,
		// with ${langCode} replaced but not trimmed.
		if(mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)){				
			learnMoreTv.setVisibility(View.GONE);
		}else{			
			final String moreUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).
					replace("${langCode}", Locale.getDefault().getLanguage());
			if(!htmlUnlinkified) 
				learnMoreTv.setText(Html.fromHtml("<a href=\'" + moreUrl + "'>" + mMainActivity.getString(R.string.tLearnMore) + "</a>" ));
			
			// LinkMovementMethod makes the anchor's href clickable, and the click listener also
			// opens moreUrl. Both are attached only if the view is visible as the layout defines
			// it.
			if(learnMoreTv.getVisibility() == View.VISIBLE){
				learnMoreTv.setMovementMethod(LinkMovementMethod.getInstance());
				learnMoreTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(moreUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mMainActivity.startActivity(intent);
					}
				});
			}
		}
		
	//Text View Register Now End
		
		String buildVersionInfo = versionName + " " + mMainActivity.getString(R.string.tBuild) 
				+ " " + Utils.getRevision();
		
		mLogoImage = (ImageView) view.findViewById(R.id.provisioning_login_logo);
		mLogoImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutDialog aboutDialog = new AboutDialog(mMainActivity);
				aboutDialog.showAboutDialog();
			}
		});
		
		// Each password-label tap adds 1 to the password count and sets the username count to 0.
		// Once both counts are 3, the next tap starts over at 1.
		mPasswordTv = (TextView) findViewById(R.id.provisioning_login_password_tv);
		mPasswordTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPasswordClickCounter == 3 && mUserNameClickCounter==3) 
						mPasswordClickCounter = 0;
				mPasswordClickCounter ++;
				mUserNameClickCounter = 0;
			}
		});
		
		mUserNameTv = (TextView) findViewById(R.id.provisioning_login_username_tv);
		mUserNameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Worked case: password taps give P=3 and U=0. Three username taps give U=3, which
				// reveals the version-plus-build text. A 4th password tap before that
				// (P=4) makes the next username tap reset P to 0.
				if(mPasswordClickCounter == 3 && mUserNameClickCounter==3) 
					mPasswordClickCounter = 0;
				mUserNameClickCounter ++;
				// The build text appears only when the counts reach exactly 3 and 3.
				if(mPasswordClickCounter==3 && mUserNameClickCounter ==3){
					mBuildVersion.setText(mBuildVersionText);
		 			mBuildVersion.setVisibility(View.VISIBLE);
				}else if(mPasswordClickCounter != 3){
					mPasswordClickCounter = 0;
				}
			}
		});
		
		TextView registerPromptTv = (TextView) findViewById(R.id.provisioning_login_register_prompt);
		// The HTML prompt text is set only if the layout leaves this view visible. Tapping it
		// clears the password count and hides the version line.
		if(registerPromptTv.getVisibility() == View.VISIBLE)
			registerPromptTv.setText(Html.fromHtml(mMainActivity.getString(R.string.tHtmlText2_tv1Content)));
		
		registerPromptTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPasswordClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
			}
		});
		
		//initially, check if its network available or not
		if (!Controllers.get().network.getConnectivityCtrl().isDataConnected()){
			// A first no-connection notice before refresh(). refresh() sets the error view again
			// from mLoginError and the connection state.
			mErrorMessage.setText(getContext().getString(R.string.tNoInternetConnection));
			mErrorMessage.setVisibility(View.VISIBLE);
		}
		
		// Colors are applied once, at the end of create(), so every view it colors must already be
		// set up.
		recolor();
	}

	/**
	 * Reloads the dialog from the stored settings and GUI-key visibility and returns this dialog.
	 * It uses the views found by create(), except when login was skipped, where it closes the
	 * dialog the same way create() does.
	 */
	@Override
	public ProvisDialogBase refresh() {
			
		if (mProvUiCtrl.getSkippedLogin()) {
			Log.d(LOG_TAG, "Skipped login");
			dismiss();
			
			mProvDlgMgr.loginSkipped();
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    		mPasswordClickCounter = 0;
			mBuildVersion.setText(mBuildVersionText);
			mBuildVersion.setVisibility(View.GONE);
			return this;
		}
		
		// The stored username, password, server URL and remember-me flag are the values that the
		// Back key saves.
		String prevUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
		String prevPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
		String prevUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl);
		boolean prevRememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
		
		
		if(!TextUtils.isEmpty(mSettingsUiCtrl.getStr((ESetting.ProvisioningServerUrlSecond)))){
			mLoginSpinner.setVisibility(View.VISIBLE);
			mLoginSpinner.setPromptId(R.string.tProvisioningServerUrlPrompt);
			// The spinner labels come from a comma-separated string resource, trimmed. For
			// example, "Primary, Secondary" gives ["Primary", "Secondary"], and positions 0 and 1
			// map to the primary and second URL in the selection listener.
			String mappingList = mMainActivity.getString(R.string.tProvisioningServerUrlMappingList);
			
			List<String> mappingArrayList = null;

			if(!TextUtils.isEmpty(mappingList)){
				mappingArrayList = new ArrayList<String>();
				StringTokenizer mapStr = new StringTokenizer(mappingList,",");
				while (mapStr.hasMoreTokens()) {
					mappingArrayList.add(mapStr.nextToken().trim());
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mMainActivity,
					android.R.layout.simple_spinner_item, mappingArrayList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mLoginSpinner.setAdapter(adapter);
			// Position 1 is picked only if the stored URL equals the second URL's default.
			// Otherwise position 0 stays, and the listener writes the matching default into
			// ProvisioningServerUrl.
			mLoginSpinner.setSelection(0);
			if(prevUrl.equals(mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond))){
				mLoginSpinner.setSelection(1);
			}
		}
		//enable masking if it is frameworks requirement.
		if(mPasswordMasking){
			// Each masker reports its field's real text through update(), using the tags defined
			// above.
			new EditTextMasker(USERNAME_OBSERVABLE_TAG, mViewUsername).attachObserver(this);
			new EditTextMasker(PASSWORD_OBSERVABLE_TAG, mViewPassword).attachObserver(this);
		}
		
		// An empty stored username leaves whatever the field already holds.
		if (!prevUsername.equals("")) {
			mViewUsername.setText(prevUsername);
		}
		
		// When remember-me was stored, the password and the checkbox are restored. With masking,
		// mUsername gets the real name and the field shows five bullet characters; mPassword is
		// not set here, so Login falls back to the password field's text if it is still empty.
		if(prevRememberMe){
			mViewPassword.setText(prevPassword);
			mViewRememberMeCheck.setChecked(true);
			if(mPasswordMasking){
				mUsername = prevUsername;
				if(!mUsername.isEmpty()){
					//show masked username.
					mViewUsername.setText("\u2022\u2022\u2022\u2022\u2022");
				}
			}
		}else{
			// Without remember-me, the password field is cleared and the checkbox unchecked, while
			// the username is still filled in.
			mViewUsername.setText(prevUsername);
			mViewPassword.setText("");
			mViewRememberMeCheck.setChecked(false);
		}
				
		if(prevUrl.length() > 0){
			mViewProvisioningUrl.setText(prevUrl);
		}else{
			mViewProvisioningUrl.setText("");
		}
		
		// When the key has a visibility, the group and field are first made visible and enabled.
		// Hidden then removes the group, and Readonly disables the field. Starting from visible
		// and enabled undoes a state left by an earlier refresh.
		EGuiVisibility visibility = mSettingsUiCtrl.getGuiVisibility(mServerUrlGuiKey);
		if (visibility != null){
        	mViewGrpProvUrl.setVisibility(View.VISIBLE);
        	mViewProvisioningUrl.setVisibility(View.VISIBLE);
        	mViewProvisioningUrl.setEnabled(true);
        	
            if (visibility == EGuiVisibility.Hidden) {
            	mViewGrpProvUrl.setVisibility(View.GONE);
            } else if (visibility == EGuiVisibility.Readonly) {
            	mViewProvisioningUrl.setEnabled(false);
            }
        } 
		
		// Shows the error left by the last Login attempt, or hides the message when there is none.
		if (mLoginError.length() > 0){
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorMessage.setText(mLoginError);
		} else {
			mErrorMessage.setVisibility(View.GONE);			
		}

		// Skip and its separator are hidden by default and shown only when the key's visibility is
		// Enabled. A null or other value keeps them hidden.
		mLoginBtnSeparator.setVisibility(View.GONE);
		mBtnSkip.setVisibility(View.GONE);
		
        visibility = mSettingsUiCtrl.getGuiVisibility(mSkipButtonGuiKey);
		if (visibility != null){
			if (visibility == EGuiVisibility.Enabled) {
				mBtnSkip.setVisibility(View.VISIBLE);
				mLoginBtnSeparator.setVisibility(View.VISIBLE);
			}
        } 
		EGuiVisibility forgetUsernameVisibility = mSettingsUiCtrl.getGuiVisibility(mForgotUsernameGuiKey);
		EGuiVisibility forgetPasswordVisibility = mSettingsUiCtrl.getGuiVisibility(mForgotPasswordGuiKey);
		
		// Only four combinations of Enabled and Hidden are handled. The slash is shown only when
		// both links are shown, and the leading label is hidden only when both are hidden. A null
		// value on either key, or any other value, leaves all four views unchanged.
		if (forgetUsernameVisibility != null && forgetPasswordVisibility != null){			
			if (forgetUsernameVisibility == EGuiVisibility.Enabled && forgetPasswordVisibility == EGuiVisibility.Enabled) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.VISIBLE);
				mForgotSlashTv.setVisibility(View.VISIBLE);
				mForgotPasswordTv.setVisibility(View.VISIBLE);
			}else if (forgetUsernameVisibility == EGuiVisibility.Enabled && forgetPasswordVisibility == EGuiVisibility.Hidden) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.VISIBLE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.GONE);
			}else if (forgetUsernameVisibility == EGuiVisibility.Hidden && forgetPasswordVisibility == EGuiVisibility.Enabled) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.GONE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.VISIBLE);
			}else if (forgetUsernameVisibility == EGuiVisibility.Hidden && forgetPasswordVisibility == EGuiVisibility.Hidden) {
				mForgotTv.setVisibility(View.GONE);
				mForgotUsernameTv.setVisibility(View.GONE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.GONE);
			}		
		}
		
		// Enabled shows the checkbox and Hidden removes it. Any other value, or null, keeps its
		// current state.
		EGuiVisibility rememberMeVisibility = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
		if (rememberMeVisibility != null){			
			if (rememberMeVisibility == EGuiVisibility.Enabled) {
				mViewRememberMeCheck.setVisibility(View.VISIBLE);
			}else if(rememberMeVisibility == EGuiVisibility.Hidden){
				mViewRememberMeCheck.setVisibility(View.GONE);
			}
		}
		
		// Hidden removes the register row, and any other non-null value shows it.
		EGuiVisibility registerAcctVisibility = mSettingsUiCtrl.getGuiVisibility(mRegisterAcctGuiKey);
		if(registerAcctVisibility != null){
			if(registerAcctVisibility == EGuiVisibility.Hidden){
				mRegisterAccount.setVisibility(View.GONE);
			}else{				
				mRegisterAccount.setVisibility(View.VISIBLE);
			}
		}
		
		//Hide navBar tabs, if present
		((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		
		//apply fonts to the dialog views
		Utils.applyFontsToAllChildViews((ViewGroup) findViewById(R.id.provisioningDialogLayout), false);
		// The boolean passed differs between the dialog body and the title area.
		Utils.applyFontsToAllChildViews((ViewGroup) findViewById(R.id.provisioning_titleLayout), true);

		Utils.applyFontToTextView(mErrorMessage, true);
		
		// Focus goes to the username field on every refresh.
		mViewUsername.requestFocus();
		
		//add message if data is not connected.
		if (!Controllers.get().network.getConnectivityCtrl().isDataConnected()){
			// This runs after the error handling above, so a missing data connection replaces any
			// login error or hidden state with the no-connection text.
			mErrorMessage.setText(getContext().getString(R.string.tNoInternetConnection));
			mErrorMessage.setVisibility(View.VISIBLE);
		}
		return this;
	}

	private void recolor(){
		// Runs only when runtime recoloring is on. Each entry pairs a view id with a color setting
		// and a coloring mode, and ColoringHelper applies them under the content view.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureDoRecoloringInRuntime)) {
		
			Collection<ColoringData> coloringData = new ArrayList<ColoringData>();
			
			coloringData.add(new ColoringData(R.id.provisioning_login_topActionBar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
			coloringData.add(new ColoringData(R.id.provisioning_login_appTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
			coloringData.add(new ColoringData(R.id.provisioning_login_loginTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
			
			coloringData.add(new ColoringData(R.id.provisioning_login_login_btn, null, null, ColoringHelper.EColoringMode.LoginButton));
			coloringData.add(new ColoringData(R.id.provisioning_login_skip_btn, null, null, ColoringHelper.EColoringMode.LoginButton));
			
			// The logo is colored only when raw logo images are not in use.
			if(!mSettingsUiCtrl.getBool(ESetting.UseRawLogoImages)){
				coloringData.add(new ColoringData(R.id.provisioning_login_logo, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));				
			}
			
			ColoringHelper.colorViews((ViewGroup) findViewById(android.R.id.content), coloringData);
			}
	}
	
	/**
	 * Back saves the entries and closes the app. Menu is consumed with no action. All other keys
	 * go to the base dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The username, password and checkbox state are all saved, even when remember-me is
			// unchecked. With masking, the username is not trimmed here, unlike in Login.
			final boolean rememberMe = mViewRememberMeCheck.isChecked();
			
			if(mPasswordMasking){
				if(mUsername == null || mUsername.isEmpty()){
					mUsername = mViewUsername.getText().toString();
				}
				
				if(mPassword == null || mPassword.isEmpty()){
					mPassword = mViewPassword.getText().toString();
				}
			}
			
			CharSequence username = mPasswordMasking ? mUsername : mViewUsername.getText();
			CharSequence password = mPasswordMasking ? mPassword : mViewPassword.getText();
			

			// The three settings go through one update transaction and are committed together.
			final SettingsCtrl.SettingsUpdateTransaction updater = mSettingsUiCtrl.startUpdateTransaction();
			
			updater.set(ESetting.ProvisioningUsername, username.toString());
			updater.set(ESetting.ProvisioningPassword, password.toString());
			updater.set(ESetting.ProvisioningRememberPassword, rememberMe);
			updater.commitUpdates();
			
			// Closes this activity
			if (null != mMainActivity) {
				// killActivityAndService runs only when the activity reference is not null.
				mMainActivity.killActivityAndService();
			}
			
			flag = true;
		} else if (KeyEvent.KEYCODE_MENU == keyCode) {
			flag = true;
		}
	    else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	/**
	 * Returning false stops the search key from starting a search while the dialog is open.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * The tag of the masker that sent the update decides which field is stored: the username tag
	 * goes to mUsername and the password tag to mPassword. Other observables and unknown tags are
	 * ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(observable instanceof EditTextMasker.MaskerObservable){
			EditTextMasker.MaskerObservable obv = (EditTextMasker.MaskerObservable)observable;
			if(USERNAME_OBSERVABLE_TAG.equals(obv.getTag())){
				mUsername = (String) data;
			}else if(PASSWORD_OBSERVABLE_TAG.equals(obv.getTag())){
				mPassword = (String) data;
			}
		}
	}
	
}
