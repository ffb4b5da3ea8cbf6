/*
 * Gives the call screen its views through public fields that AnnotationParser fills from the
 * @Inject ids, so there are no getters. The constructor and recolor run the same parse over a root
 * and differ only in the last flag passed. The wrapper holds no logic of its own.
 */
package com.lanvino.voip.ui.phone.call;

import static com.lanvino.common.controller.settings.ESetting.ColorBrandDefault;
import static com.lanvino.common.controller.settings.ESetting.ColorCallBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorCallText;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.good.gd.R;

/**
 * Holds the views of the call activity around its two pages: the avatar behind them, the remote
 * video container, the pager, its page indicator and the incoming-call answer panel
 * with its call disposition buttons.
 */
public class UnifiedCallScreenWrapper {

	@Inject(id=R.id.unified_call_screen_avatar,back=ColorCallBackground)
	public ImageView avatar;
	@Inject(id=R.id.unified_call_screen_remote_video_container,col=false)
	public FrameLayout remoteVideoContainer;
	@Inject(id=R.id.unified_call_screen_view_pager,col=false)
	public ViewPager viewPager;
	@Inject(id=R.id.unified_call_screen_page_indicator,col=false)
	public ImageView pageIndicator;
	/**
	 * This panel alone among these views carries a tag value in its annotation.
	 */
	@Inject(id=R.id.unified_call_screen_answer_panel,back=ColorCallBackground,tag=5)
	public LinearLayout answerPanel;
	@Inject(id=R.id.unified_call_screen_call_disposition,col=false)
	public LinearLayout callDisposition;
	@Inject(id=R.id.btnPushToMobile,fore=ColorCallText,back=ColorBrandDefault,fade=true)
	public Button btnPushToMobile;
	@Inject(id=R.id.btnSendToVM,fore=ColorCallText,back=ColorBrandDefault,fade=true)
	public Button btnSendToVM;

	public UnifiedCallScreenWrapper(ViewGroup root) {
		AnnotationParser.parseViews(this, root, false);
	}

	public void recolor(ViewGroup root) {
		// The wrapper keeps no root of its own, so the caller must pass the same view tree that
		// the constructor was given.
		AnnotationParser.parseViews(this, root, true);
	}
}
