/*
 * Shows the about screen of the login flow: a list of text rows built from settings and GUI
 * visibility configuration, under a logo tinted with the about-text colour. onCreateView builds
 * the views and adapter. onStart rebuilds the rows through initData and hands this fragment to
 * AboutListAdapter as its data provider. onResume posts a one-time smooth scroll to the last row.
 * Rows holding a link open it when tapped, and tapping the logo seven times turns on dev mode
 * through ClientConfig.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.good.gd.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Layout(R.layout.about_screen_layout)
public class LoginAboutFragment extends PageFragmentFeatureX
										implements View.OnClickListener, ISimpleDataProvider<AboutText>, OnRecyclerItemClickListener {

	private static final String TAG = LoginAboutFragment.class.getSimpleName();
	private RecyclerView mRecyclerView;
	private ImageView mLogoImage;
	private ScrollLinearLayoutManager mLayoutManager;
	private AboutListAdapter mAdapter;
	private int mAboutTextColor;
	/**
	 * Rebuilt on each onStart; positions here are the adapter positions used by getItemAt and
	 * onItemClick.
	 */
	private List<AboutText> mData = new LinkedList<>();
	private Handler mHandler;
	/**
	 * Kept so onItemClick can match a tapped link row back to its URL.
	 */
	private String mAboutUrl1;
	private String mAboutUrl2;
	/**
	 * Counts logo taps for the fragment's lifetime and is never reset.
	 */
	private int mDevModeCounter = 0;
	/**
	 * Set by the first scroll run and never cleared, so later resumes do not scroll again.
	 */
	private boolean mAutoScrollStarted;


	public LoginAboutFragment(){}

	@SuppressLint("ValidFragment")
	public LoginAboutFragment(Context context,	ILoginFlow activity)
	{
		super(context,activity);
	}

	/**
	 * Targets index mData.size() - 1, the last row added by initData.
	 */
	private Runnable mScroller = new Runnable() {
		@Override
		public void run() {
			if (!mAutoScrollStarted) {
				mLayoutManager.smoothScrollToPosition(mRecyclerView, null, mData.size() - 1);
				mAutoScrollStarted = true;
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater _Inflater, final ViewGroup _Container, final Bundle _SavedInstanceState) {
		ViewGroup rootLayout = (ViewGroup)_Inflater.inflate(R.layout.about_screen_layout, _Container, false);
		View leftToolbarButton = rootLayout.findViewById(R.id.screen_toolbar_left);
		leftToolbarButton.setVisibility(View.GONE);

		mHandler = new Handler();
		mRecyclerView = (RecyclerView) rootLayout.findViewById(R.id.about_screen_list);
		mLogoImage = (ImageView)rootLayout.findViewById(R.id.about_screen_company_logo);
		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(mLayoutManager);
		ISettingsCtrlActions settings = (ISettingsCtrlActions) BriaVoipService.Instance().GetController().getSettingsCtrl().getEvents();
		// Decoded once and reused for the adapter rows, the main logo tint unless UseRawLogoImages
		// is set, and the co-brand logo tint.
		mAboutTextColor = Coloring.get().decodeColor(settings.getStr(ESetting.ColorAboutText));
		mAdapter = new AboutListAdapter(mRecyclerView, R.layout.about_text_item,mAboutTextColor);
		mAdapter.setOnItemClickListener(this);

		if (settings.getBool(ESetting.UseRawLogoImages) != true) {
			Drawable colored = Coloring.get().colorDrawable(mLogoImage.getDrawable(), mAboutTextColor);
			mLogoImage.setImageDrawable(colored);
		}
		return rootLayout;
	}

	@Override public void onStart () {

		super.onStart();

		// Clearing first keeps repeated starts from adding every row twice.
		mData.clear();
		initData();
		updateViews();

		// The provider is attached only after the rows are built.
		mAdapter.setDataProvider(this);
		mRecyclerView.setAdapter(mAdapter);
		mLayoutManager.setSpeed(3000);
		mLogoImage.setOnClickListener(this);

	}

	private void updateViews () {
		// Shown only when the CoBrandingLogo key is Enabled and the view exists; the image is
		// tinted with the about-text colour.
		if (shouldShow(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo")) && getView() != null) {
			ImageView cobrandImageView = (ImageView)getView().findViewById(R.id.about_screen_co_brand_logo);
			cobrandImageView.setImageResource(R.drawable.cobrand_logo2);
			cobrandImageView.setColorFilter(mAboutTextColor);
			cobrandImageView.setVisibility(View.VISIBLE);
		}
	}

	private void initData() {

		// Rows are appended in display order; the first is the long app name plus the licence type
		// in brackets, e.g. "App (Pro)", unless FeatureHideLicenseType is set.
		boolean opusWifi = false;
		boolean opusCell = false;
		IGuiKey keyRightLicensors = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		IGuiKey keyCounterpath = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		IGuiKey keyCoBrandingLogo = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

		//add application line first
		String shortAppName = Utils.getLongApplicationName()
			+ (Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType) ? "" : " (" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")");
		String verBuilder =  LocalString.getStr(R.string.tAboutVersion) + " " + Utils.getFullVersion();
				String dateBuilder = "";

				// With FeatureSimpleVersionInfo off, the version line gains a Debug or Release
				// label and the date line is built; with it on, the date line stays empty but is
				// still added as row 1.
				if (!Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo))
				{
					verBuilder += ' ';
					if(Utils.isDebug())
						verBuilder += getActivity().getString(R.string.tAboutDebug);
					else
						verBuilder += getActivity().getString(R.string.tAboutRelease);


					dateBuilder = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
				}

				// Rows 0 to 2 are always name, build date and version, in that order.
				mData.add(new AboutText(shortAppName));
				mData.add(new AboutText(dateBuilder));
				mData.add(new AboutText(verBuilder));


				String copyRight = LocalString.getStr(R.string.tCopyright)
							+ " " + LocalString.getStr(R.string.tAboutCopyrightDate)
							+ " " + Utils.getLongVendorName()
							+ " " + getActivity().getString(R.string.tAboutAllRights);

				// Later checks override earlier ones: the CounterPath key empties the default
				// text, FeatureGenband swaps in its own text, and the licensors key wins over
				// both; an empty result adds no row.
				if(shouldShow( keyCounterpath ))
					copyRight = "";

				if(Controllers.get().settings.getBool(ESetting.FeatureGenband))
				{
					copyRight = LocalString.getStr(R.string.tGenbandAboutCopyrightContent);
				}

				if(shouldShow(keyRightLicensors)){
					copyRight = LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent));
				}

				if (!TextUtils.isEmpty(copyRight))
				{
					mData.add(new AboutText (copyRight));
				}

				 mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);
				// A null or blank URL adds no row, and a blank label falls back to the URL itself.
				// The anchor becomes a Spanned whose text is only the label, which onItemClick
				// later compares.
				if (mAboutUrl1 != null && !mAboutUrl1.trim().isEmpty()) {
					String urlLink = getString(R.string.tAboutUrl1Label);
					if (urlLink.trim().isEmpty()) {
						urlLink = mAboutUrl1;
					}
					String urlHtmlString = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, urlLink);
					mData.add(new AboutText(Html.fromHtml(urlHtmlString)));
				}



				mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);
				if (mAboutUrl2 != null && !mAboutUrl2.trim().isEmpty()) {
					String urlLink = getString(R.string.tAboutUrl2Label);
					if (urlLink.trim().isEmpty()) {
						urlLink = mAboutUrl2;
					}
					String urlHtmlString = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, urlLink);
					mData.add(new AboutText(Html.fromHtml(urlHtmlString)));
				}


				if(Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel))
				{
					mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libTsc)));
				}

				Map guiMap = ClientConfig.get().getGuiVisibilities();
				IGuiKeyMap guiKeyMap = ClientConfig.get().getGuiKeyMap();

				// A missing map entry gives null, which is not Hidden, so the notice is still
				// added; e.g. with the Wi-Fi key absent and the setting off, opusWifi becomes
				// true.
				if( guiMap.get(guiKeyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey)) != EGuiVisibility.Hidden ||
					Controllers.get().settings.getBool(ESetting.OPUSFBWifi))
				{
					opusWifi = true;
				}

				if( guiMap.get(guiKeyMap.getGuiKey(R.string.OPUSFB_PrefKey)) != EGuiVisibility.Hidden ||
					Controllers.get().settings.getBool(ESetting.OPUSFBCell))
				{
					opusCell = true;
				}

				if(opusCell || opusWifi)
				{
					mData.add(new AboutText(LocalString.getStr(R.string.tAbout_opusCodec)));
				}

				// These notices are added for every configuration.
				mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libSrtp)));
				mData.add(new AboutText(LocalString.getStr(R.string.tAbout_openSsl)));
				mData.add(new AboutText(LocalString.getStr(R.string.tAbout_gsmCodec)));
				mData.add(new AboutText(LocalString.getStr(R.string.tAbout_silkCodec)));
				mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebRtc)));
				mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebSocket)));


				// Ends the list when either key is Enabled.
				if(shouldShow(keyCounterpath) || shouldShow(keyCoBrandingLogo) )
				{
					mData.add(new AboutText(LocalString.getStr(R.string.tAboutCounterPathCopyRights)));
				}
	}


	/**
	 * Only Enabled counts; a null or any other visibility returns false.
	 */
	public Boolean shouldShow(IGuiKey key)
	{
		final EGuiVisibility vis = ClientConfig.get()
			.getGuiVisibility(key);

		if( vis != null )
		{
			final Boolean shouldShow = vis == EGuiVisibility.Enabled;
			return shouldShow;
		}
		return false;
	}

	@Override
	public void onClick(View _v)
	{
		// Bound to the logo in onStart; only the seventh tap enables dev mode, and later taps do
		// nothing more.
		mDevModeCounter++;
		if (mDevModeCounter == 7) {

			ClientConfig.get().allowDevMode(true);
			Toast.makeText(getActivity(), "Dev mode ENABLED!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted on every resume, but the mAutoScrollStarted flag limits the scroll to one run;
		// onDestroy removes a post that has not yet run.
		mHandler.postDelayed(mScroller, 200);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mScroller);
	}

	@Override
	public int getItemsCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public AboutText getItemAt(int _Position) {
		return mData.get(_Position);
	}

	@Override
	public void clean() {
		//nothing to clean
	}

	@Override
	public void onItemClick(View view, int pos) {
		final AboutText aboutItem = mData.get(pos);
		// Rows without a Spanned are ignored.
		if (aboutItem.spanned != null) {
			// A row opens its URL when its displayed text equals the label string, or the URL itself for a blank label.
			if (String.valueOf(aboutItem.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl1Label))
					|| String.valueOf(aboutItem.getSpanned()).equals(mAboutUrl1)) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl1)));
			}
			if (String.valueOf(aboutItem.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl2Label))
					|| String.valueOf(aboutItem.getSpanned()).equals(mAboutUrl2)) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl2)));
			}
		}

	}
}
