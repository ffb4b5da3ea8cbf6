/*
 * Holds the enum of analytics event kinds that AnalyticsCtrl accepts, either directly or wrapped
 * in AnalyticsData, and hands on to the generic analytics controller.
 */
package com.lanvino.common.controller.analytics;

/**
 * Constants of the analytics controller.
 */
public class AnalyticsControllerConstants {

	/** Events the application reports to analytics. */
	public enum EAnalyticsEvents {
		/**
		 * Each constant names one reportable event; they pass unchanged through AnalyticsCtrl to
		 * the generic controller.
		 */
		EAnalyticsEvent_CallEnd,
		EAnalyticsEvent_VoiceCall,
		EAnalyticsEvent_VideoCall,
		EAnalyticsEvent_NewIM,
		EAnalyticsEvent_ComposeSMS,
		EAnalyticsEvent_SendSMS,
		EAnalyticsEvent_DialpadOpen,
		EAnalyticsEvent_AccessCallHistory,
		EAnalyticsEvent_AccessCallHistory_All,
		EAnalyticsEvent_AccessCallHistory_Missed,
		EAnalyticsEvent_AccessVoicemail,
		EAnalyticsEvent_AccessHelpSettings,
		EAnalyticsEvent_AccessPreferenceSettings,
		EAnalyticsEvent_ProvisionAttempt_Successful,
		EAnalyticsEvent_ProvisionAttempt_Failed,
		EAnalyticsEvent_AccountRegistation_Failed,
		EAnalyticsEvent_Application_Crash
	}
}
