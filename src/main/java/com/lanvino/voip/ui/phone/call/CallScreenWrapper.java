/*
 * Binds the call screen's views to public fields through @Inject annotations and re-applies their
 * colors on demand. The constructor first builds three nested wrappers for the info bars, the DTMF
 * keypad and the call control panel on the same root, then binds its own fields. Binding passes
 * false to AnnotationParser.parseViews, while recolor repeats the same order with true. Each
 * annotation names the view id and, where given, the color settings for its background and
 * foreground; views marked col=false are bound without those color attributes.
 */
package com.lanvino.voip.ui.phone.call;

import static com.lanvino.common.controller.settings.ESetting.ColorBrandDefault;
import static com.lanvino.common.controller.settings.ESetting.ColorCallBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorCallText;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.ui.custom.ToggleImageButton;
import com.good.gd.R;

public class CallScreenWrapper {
	
	@Inject(id=R.id.call_screen_top_bar_layout,back=ColorCallBackground,tag=5)
	public ViewGroup header;
	@Inject(id=R.id.call_screen_display_name,fore=ColorCallText,tag=5)
	public TextView callNameNumber;
	@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.call_screen_contact_button)
	public ImageView chevron;
	@Inject(id=R.id.call_screen_call_state,fore=ColorCallText,tag=5)
	public TextView callState;	
	@Inject(id=R.id.call_screen_timer,fore=ColorCallText,tag=5)
	public TextView callTimer;
	@Inject(id=R.id.call_screen_conference_participants,fore=ColorCallText,tag=5)
	public TextView callConferenceParticipants;
	@Inject(id=R.id.call_screen_footer_container,col=false)
	public LinearLayout footer;
	@Inject(id=R.id.call_screen_swap,col=false)
	public ImageView swapCalls;
	@Inject(id=R.id.call_screen_hangup,col=false)
	public ImageView hangup;
	@Inject(id=R.id.call_screen_call_panel_wrapper,col=false)
	public LinearLayout panelWrapper;
	
	/**
	 * Non-static inner wrappers, each bound to the same root the outer wrapper uses.
	 */
	public InfoBarsWrapper infoBars;
	public DtmfPanelWrapper dtmfPanel;
	public CallPanelWrapper callPanel;	
		
	public CallScreenWrapper(ViewGroup root) {
		
		infoBars = new InfoBarsWrapper(root);
		dtmfPanel = new DtmfPanelWrapper(root);
		callPanel = new CallPanelWrapper(root);		
		// The outer fields are parsed after the nested wrappers have been built.
		AnnotationParser.parseViews(this, root, false);
	}
	
	public void recolor(ViewGroup root) {
		
		// Recolors the nested wrappers first and the outer fields last, matching the order used in
		// the constructor.
		infoBars.recolor(root);
		dtmfPanel.recolor(root);
		callPanel.recolor(root);
		AnnotationParser.parseViews(this, root, true);
	}
	
	/**
	 * Recolors only the control panel, leaving the header, info bars and keypad as they are.
	 */
	public void recolorCallPanel(ViewGroup root) {
		
		callPanel.recolor(root);
	}

	/**
	 * Binds the info bar views, namely the recording, account, poor network, encrypted and call
	 * quality bars, plus their container.
	 */
	public class InfoBarsWrapper {
		
		@Inject(id=R.id.call_screen_info_bars_container,col=false)
		public LinearLayout container;
		@Inject(id=R.id.call_screen_recording_layout,tag=5,back=ColorCallBackground)
		public LinearLayout recordingContainer;
		@Inject(id=R.id.call_screen_recording_icon,col=false)
		public ImageView recordingIcon;
		@Inject(id=R.id.call_screen_recording_text,back=ColorCallBackground,inv=true)
		public TextView recordingText;
		@Inject(id=R.id.call_screen_account_bar,tag=4,back=ColorCallBackground)
		public TextView account;
		@Inject(id=R.id.call_screen_poor_network_bar_layout,tag=5,back=ColorCallBackground)
		public LinearLayout poorContainer;
		@Inject(id=R.id.call_screen_poor_network_bar_text,back=ColorCallBackground,inv=true)
		public TextView poorText;	
		@Inject(id=R.id.call_screen_encrypted, tag=4, back=ColorCallBackground)
		public TextView encrypted;
		@Inject(id=R.id.call_screen_call_quality_layout,tag=5,back=ColorCallBackground)
		public LinearLayout callQualityContainer;
		@Inject(id=R.id.call_screen_call_quality_label,back=ColorCallBackground,inv=true)
		public TextView callQualityLabel;
		@Inject(id=R.id.call_screen_call_quality_icon,col=false)		
		public ImageView callQualityIcon;
		@Inject(id=R.id.call_screen_call_quality_text,col=false)
		public TextView callQualityText;
		
		public InfoBarsWrapper(ViewGroup root) {
			AnnotationParser.parseViews(this, root, false);
		}
		public void recolor(ViewGroup root) {
			AnnotationParser.parseViews(this, root, true);		
		}		
	}
	
	public class CallPanelWrapper {
		
		/**
		 * The mute button is bound by id only, with no color attributes, unlike the other panel
		 * buttons.
		 */
		@Inject(id=R.id.call_control_panel_layout,tag=5,back=ColorCallBackground)
		public LinearLayout container;
		@Inject(R.id.button_mute)
		public TwoStateButton mute;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.dtmf_button)
		public ImageView dtmf;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.speaker_button)
		public ToggleImageButton speaker;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.add_call_button)
		public ImageView addCall;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.split_call_button)
		public ImageView splitConference;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.merge_call_button)
		public ImageView mergeCalls;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.hold_button)
		public ToggleImageButton hold;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.output_button)
		public ImageView output;
		@Inject(fore=ColorCallText,back=ColorBrandDefault,fade=true,id=R.id.menu_button)
		public ImageView menu;
		
		public CallPanelWrapper(ViewGroup root) {
			AnnotationParser.parseViews(this, root, false);
		}
		
		public void recolor(ViewGroup root) {
			AnnotationParser.parseViews(this, root, true);
			// After the annotation pass, the two ToggleImageButton fields are told to refresh
			// their background and foreground; a root without these views would leave them null
			// here.
			speaker.updateBackgroundAndForeground();
			hold.updateBackgroundAndForeground();
		}
	}
	
	/**
	 * Binds the keypad container and twelve keys, the ten digits plus astx and hash, each with
	 * tag=6 and no color settings.
	 */
	public class DtmfPanelWrapper {
		
		@Inject(id=R.id.dtmfKeypadLayout,col=false)
		public LinearLayout container;
		
		@Inject(id=R.id.dtmf1,tag=6)
		public LinearLayout b1;
		@Inject(id=R.id.dtmf2,tag=6)
		public LinearLayout b2;
		@Inject(id=R.id.dtmf3,tag=6)
		public LinearLayout b3;
		@Inject(id=R.id.dtmf4,tag=6)
		public LinearLayout b4;
		@Inject(id=R.id.dtmf5,tag=6)
		public LinearLayout b5;
		@Inject(id=R.id.dtmf6,tag=6)
		public LinearLayout b6;
		@Inject(id=R.id.dtmf7,tag=6)
		public LinearLayout b7;
		@Inject(id=R.id.dtmf8,tag=6)
		public LinearLayout b8;
		@Inject(id=R.id.dtmf9,tag=6)
		public LinearLayout b9;
		@Inject(id=R.id.dtmf0,tag=6)
		public LinearLayout b0;
		@Inject(id=R.id.dtmfAstx,tag=6)
		public LinearLayout astx;
		@Inject(id=R.id.dtmfHash,tag=6)
		public LinearLayout hash;
		
		public DtmfPanelWrapper(ViewGroup root) {
			AnnotationParser.parseViews(this, root, false);
		}
		public void recolor(ViewGroup root) {
			AnnotationParser.parseViews(this, root, true);		
		}
	}
}
