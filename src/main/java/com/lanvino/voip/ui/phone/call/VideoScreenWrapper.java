/*
 * Binds the video call screen's views to public fields through @Inject annotations and lets
 * callers re-apply their colors. The constructor calls AnnotationParser.parseViews with false, and
 * recolor calls it again with true on the given root. Unlike the call screen wrapper, it has no
 * nested wrappers, so everything is bound in one pass.
 */
package com.lanvino.voip.ui.phone.call;

import static com.lanvino.common.controller.settings.ESetting.ColorBrandDefault;
import static com.lanvino.common.controller.settings.ESetting.ColorCallBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorCallText;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.good.gd.R;

public class VideoScreenWrapper {

	@Inject(id=R.id.call_screen_local_video_container,back=ColorCallBackground,tag=5)
	public FrameLayout localVideoContainer;
	@Inject(id=R.id.call_screen_local_video_tap_to_send_video,tag=5,fore=ColorCallText,back=ColorCallBackground)
	public TextView tapToSend;
	@Inject(id=R.id.call_screen_video_header,tag=5,back=ColorCallBackground)
	public LinearLayout header;
	@Inject(id=R.id.video_screen_bars_container,col=false)
	public ViewGroup infoBarsContainer;
	@Inject(id=R.id.video_screen_poor_network_bar_layout,tag=5,back=ColorCallBackground)
	public LinearLayout poorContainer;
	@Inject(id=R.id.video_screen_poor_network_bar_text,back=ColorCallBackground,inv=true)
	public TextView poorText;
	@Inject(id=R.id.video_screen_call_quality_layout,tag=5,back=ColorCallBackground)
	public LinearLayout callQualityContainer;
	@Inject(id=R.id.video_screen_call_quality_label,back=ColorCallBackground,inv=true)
	public TextView callQualityLabel;
	@Inject(id=R.id.video_screen_call_quality_icon,col=false)		
	public ImageView callQualityIcon;
	@Inject(id=R.id.video_screen_call_quality_text,col=false)
	public TextView callQualityText;
	@Inject(id=R.id.call_screen_fps,col=false)
	public TextView fps;
	@Inject(back=ColorBrandDefault,fore=ColorCallText,fade=true,id=R.id.call_screen_camera_front_back)
	public ImageView cameraFrontBack;
	/**
	 * The waiting and not-sending video bars set thin=true on top of the usual call text and
	 * background colors.
	 */
	@Inject(id=R.id.call_screen_waiting_video_bar,tag=5,fore=ColorCallText,back=ColorCallBackground,thin=true)
	public TextView waitingVideo;
	@Inject(id=R.id.call_screen_not_sending_video_bar,tag=5,fore=ColorCallText,back=ColorCallBackground,thin=true)
	public TextView notSendingVideo;
	
	/**
	 * Both TwoStateButton fields are bound by id only, with no color attributes.
	 */
	@Inject(R.id.button_video_mute)
	public TwoStateButton muteOnOff;
	@Inject(R.id.button_video_sending)
	public TwoStateButton cameraOnOff;
		
	public VideoScreenWrapper(ViewGroup root) {
		AnnotationParser.parseViews(this, root, false);
	}
	/**
	 * Repeats the same annotation pass with true; no button is refreshed separately afterwards.
	 */
	public void recolor(ViewGroup root) {
		AnnotationParser.parseViews(this, root, true);		
	}
}
