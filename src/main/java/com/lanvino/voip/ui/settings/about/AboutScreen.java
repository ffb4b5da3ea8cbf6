package com.lanvino.voip.ui.settings.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.good.gd.R;

import java.util.LinkedList;
import java.util.List;

public class AboutScreen extends BaseScreen implements View.OnClickListener, ISimpleDataProvider<AboutText>, OnRecyclerItemClickListener
{

    /**
     * Rows in display order, filled by initData during construction; no other method here changes
     * it.
     */
    private List<AboutText> mData;

    @Inject(id = R.id.about_screen_company_logo, fore = ESetting.ColorAboutText, tag = 0)
    private ImageView      mLogoImage;

    @Inject(id = R.id.about_screen_list, col = false)
    private RecyclerView   mRecyclerView;

    private ScrollLinearLayoutManager mLayoutManager;

    /**
     * Decoded once from the about-text color setting; used to tint the co-branding logo and passed
     * to the adapter.
     */
    private int                   mAboutTextColor;

    /**
     * Logo taps since the screen was built; developer mode is switched on when the count reaches
     * exactly 7.
     */
    private int                   mDevModeCounter = 0;

    /**
     * Link targets from settings, kept so onItemClick can compare a tapped row against them and
     * open the matching one.
     */
    private String                mAboutUrl1;
    private String                mAboutUrl2;

    /**
     * Set by the runnable after its first scroll. Later refreshes post it again, but it scrolls
     * only once per screen instance.
     */
    private boolean               mAutoScrollStarted;
    private Runnable              mScroller       = new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (!mAutoScrollStarted)
                                                          {
                                                              // Scrolls smoothly to the last row, at the speed
                                                              // given to setSpeed in the constructor.
                                                              mLayoutManager.smoothScrollToPosition(mRecyclerView, null, mData.size() - 1);
                                                              mAutoScrollStarted = true;
                                                          }
                                                      }
                                                  };
    private Handler               mHandler        = new Handler();

    public AboutScreen(MainActivity aMainActivity)
    {
        super(aMainActivity);

        // initialize the data list object
        mData = new LinkedList<AboutText>();

        mRecyclerView.setHasFixedSize(true);

        // init layout manager
        mLayoutManager = new ScrollLinearLayoutManager(getMainActivity(), LinearLayoutManager.VERTICAL, false);

        // attach mLayoutManager to the RecyclerView
        mRecyclerView.setLayoutManager(mLayoutManager);

        // init the list color
        String color = Controllers.get().settings.getStr(ESetting.ColorAboutText);
        // Decoded before updateViews and the adapter are set up, since both use it.
        mAboutTextColor = Coloring.get().decodeColor(color);

        // init the about material
        initData();

        // update the views of this screen
        updateViews();

        // init adapter & assign it's clickListener and DataProvider
        AboutListAdapter lAdapter = new AboutListAdapter(mRecyclerView, R.layout.about_text_item, mAboutTextColor);
        lAdapter.setOnItemClickListener(this);
        lAdapter.setDataProvider(this);

        // attach an adapter
        mRecyclerView.setAdapter(lAdapter);

        // set the auto scrolling speed
        mLayoutManager.setSpeed(3000f);

        mToolbarLeft.setTitle(R.string.tAbout);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        RemoteBitmapUtils.insertRuntimeBranded(mLogoImage, ESetting.RuntimeBrandingAboutLogo, R.drawable.company_logo);
        // The logo is the only view given this screen's click listener, so every onClick call
        // counts a logo tap.
        mLogoImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {

        mDevModeCounter++;
        // Equality rather than a range test switches dev mode on and shows the toast on the
        // seventh tap only; later taps just keep counting.
        if (mDevModeCounter == 7)
        {
            ClientConfig.get().allowDevMode(true);
            Toast.makeText(getMainActivity(), "Dev mode ENABLED!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();

        // Posted on every refresh; mAutoScrollStarted makes only the first run scroll.
        mHandler.postDelayed(mScroller, 200);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drops a scroll still pending from onRefresh so it does not run after destruction.
        mHandler.removeCallbacks(mScroller);
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.about_screen_layout;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.AboutScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Settings;
    }

    /**
     * updates the Views of this screen.
     */
    private void updateViews()
    {
        // The co-branding logo is shown and tinted with the about-text color only when its GUI key
        // is Enabled; otherwise it keeps its layout visibility.
        IGuiKey cobranding = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
        if (shouldShow(cobranding))
        {
            ImageView coBrandLogoImg = (ImageView) getScreenLayout().findViewById(R.id.about_screen_co_brand_logo);
            coBrandLogoImg.setImageResource(R.drawable.cobrand_logo2);
            coBrandLogoImg.setColorFilter(mAboutTextColor);
            coBrandLogoImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * init the "about" text content.
     */
    private void initData()
    {
        boolean shouldShow;
        IGuiKey guiLicensorCopyrightNoticeKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
        IGuiKey guiCounterpathCopyrightNoticeKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
        IGuiKey cobranding = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

        // init the long application name and license type
        String longAppName = Utils.getLongApplicationName();

        // The license type is appended in parentheses unless the hide flag is set; with the flag
        // the name stays unchanged.
        if (Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType))
        {
            longAppName += "";
        }
        else
        {
            longAppName += " (" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")";
        }

        // about - Version
        String version = LocalString.getStr(R.string.tAboutVersion) + ' ' + Utils.getFullVersion();

        // about - Build date
        String buildType = "";
        // With simple version info on, the version row is just the label and full version, and the
        // build row is added as an empty string. Otherwise the version gains a Debug or Release
        // suffix, and the build row holds the build date and SDK platform.
        if (!Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo))
        {
            // about - build type (debug/release)
            buildType = ' ' + (Utils.isDebug() ? LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease));

            // technical version and build type
            version += buildType;
            // about - buid date
            buildType = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
        }

        // add product name
        mData.add(new AboutText(longAppName));

        // add build date
        mData.add(new AboutText(buildType));

        // add the technical version and build type.
        mData.add(new AboutText(version));

        mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);
        // A link row is added only for a non-blank URL setting. A blank label resource falls back
        // to the URL itself, and the anchor markup makes the row a Spanned whose plain text is the
        // label, which onItemClick matches on.
        if (mAboutUrl1!=null && !mAboutUrl1.trim().isEmpty())
        {
            String aboutUrl1label = getMainActivity().getString(R.string.tAboutUrl1Label);
            if(aboutUrl1label.trim().isEmpty())
                aboutUrl1label = mAboutUrl1;
            aboutUrl1label = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, aboutUrl1label);
            mData.add(new AboutText(Html.fromHtml(aboutUrl1label)));
        }

        mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);
        // Same construction as the first link, for the second URL setting.
        if (mAboutUrl2!=null && !mAboutUrl2.trim().isEmpty())
        {
            String aboutUrl2label = getMainActivity().getString(R.string.tAboutUrl2Label);
            if(aboutUrl2label.trim().isEmpty())
                aboutUrl2label = mAboutUrl2;
            aboutUrl2label = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, aboutUrl2label);
            mData.add(new AboutText(Html.fromHtml(aboutUrl2label)));
        }

        // get copyright & product names
        String about1 = LocalString.getStr(R.string.tCopyright) + ' ' + Utils.getLongVendorName() + ' ' + LocalString.getStr(R.string.tAllRights);

        // If CounterpathCopyrightNotice is shown ,hide copyright text
        shouldShow = shouldShow(guiCounterpathCopyrightNoticeKey);
        if (shouldShow == true)
            about1 = "";

        // Special Case for Genband
        if (Controllers.get().settings.getBool(ESetting.FeatureGenband))
            about1 = LocalString.getStr(R.string.tGenbandAboutCopyrightContent);

        // If LicensorsCopyrightNotice is shown, it replaces the copyright legend
        shouldShow = shouldShow(guiLicensorCopyrightNoticeKey);
        if (shouldShow == true)
        {
            about1 = LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent));
        }

        // An empty result, left by the clearing above, adds no row.
        if (!TextUtils.isEmpty(about1))
            mData.add(new AboutText(about1));

        if (Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel))
            mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libTsc)));
        
       // The codec notice is dropped only when both its Wi-Fi and cellular keys are Hidden and
       // both settings are off. E.g. Wi-Fi hidden and off with cellular visible gives false after
       // this line and true after the next check.
       boolean visible = ClientConfig.get().getGuiVisibilities().get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.OPUSFB_Wifi_PrefKey)) == EGuiVisibility.Hidden
        && !Controllers.get().settings.getBool(ESetting.OPUSFBWifi) ? false : true;
        
        if (ClientConfig.get().getGuiVisibilities().get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.OPUSFB_PrefKey)) == EGuiVisibility.Hidden && !Controllers.get().settings.getBool(ESetting.OPUSFBCell)
            && !visible)
            visible = false;
        else
            visible = true;
        
        if (visible)
        {
            mData.add(new AboutText(LocalString.getStr(R.string.tAbout_opusCodec)));

        }
        
        // These library notices are always added, in this fixed order.
        mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libSrtp)));
        mData.add(new AboutText(LocalString.getStr(R.string.tAbout_openSsl)));
        mData.add(new AboutText(LocalString.getStr(R.string.tAbout_gsmCodec)));
        mData.add(new AboutText(LocalString.getStr(R.string.tAbout_silkCodec)));
        mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebRtc)));
        mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebSocket)));

        if (shouldShow(guiCounterpathCopyrightNoticeKey) || shouldShow(cobranding))
            mData.add(new AboutText(LocalString.getStr(R.string.tAboutCounterPathCopyRights)));
    }

    /**
     * Only the Enabled visibility counts; a null visibility or any other value returns false.
     */
    public Boolean shouldShow(IGuiKey guiKey)
    {

        Boolean ret = false;
        EGuiVisibility guiVisibility = ClientConfig.get().getGuiVisibility(guiKey);

        if ((guiVisibility != null) && (guiVisibility == EGuiVisibility.Enabled))
            ret = true;
        return ret;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState)
    {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState)
    {
    }

    @Override
    public int getItemsCount()
    {
        // Reports zero rows when the list is null.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public AboutText getItemAt(int aPosition)
    {
        return mData.get(aPosition);
    }

    @Override
    public void clean()
    {
    }

    @Override
    public void onItemClick(View view, int position)
    {
        // Only rows carrying a Spanned, which are the URL rows, react to clicks. A row opens its
        // URL only when its plain text equals the matching label resource or the URL itself.
        AboutText text = mData.get(position);
        if (text.spanned != null)
        {
            if (String.valueOf(text.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl1Label))
                || String.valueOf(text.getSpanned()).equals(mAboutUrl1))
            {
                // Opens the link with an ACTION_VIEW intent, leaving the choice of app to the
                // system.
                Intent browser = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl1));
                getMainActivity().startActivity(browser);
            }
            if (String.valueOf(text.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl2Label))
                || String.valueOf(text.getSpanned()).equals(mAboutUrl2))
            {
                Intent browser = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl2));
                getMainActivity().startActivity(browser);
            }
        }
    }
}
