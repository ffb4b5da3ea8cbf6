/*
 * Ties each codec to a media type and the names of its enabling settings, resolving those names to
 * ESetting constants only when asked. The static lookups scan the constants for one whose cell or
 * Wi-Fi name equals a setting's name.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/**
 * The codecs, each with the settings that enable it on cellular and on Wi-Fi networks. A video
 * codec has one setting for both.
 */
public enum ECodecType {
	/**
	 * Each name must match an ESetting constant, or getCellSetting and getWifiSetting throw
	 * IllegalArgumentException.
	 */
	G711u(EMediaType.Audio, "G711uCell", "G711uWifi"),
	G711a(EMediaType.Audio, "G711aCell", "G711aWifi"),
	G722(EMediaType.Audio, "G722Cell", "G722Wifi"),
	G729(EMediaType.Audio, "G729Cell", "G729Wifi"),
	GSM(EMediaType.Audio, "GSMCell", "GSMWifi"),
	ILBC(EMediaType.Audio, "ILBCCell", "ILBCWifi"),
	SPEEXNB(EMediaType.Audio, "SPEEXNBCell", "SPEEXNBWifi"),
	SPEEXWB(EMediaType.Audio, "SPEEXWBCell", "SPEEXWBWifi"),
	SILKNB(EMediaType.Audio, "SILKNBCell", "SILKNBWifi"),
	SILKWB(EMediaType.Audio, "SILKWBCell", "SILKWBWifi"),
	SILKHD(EMediaType.Audio, "SILKHDCell", "SILKHDWifi"),
	OPUSFB(EMediaType.Audio, "OPUSFBCell", "OPUSFBWifi"),
	AMRWB(EMediaType.Audio, "AMRWBCell", "AMRWBWifi"),
	/**
	 * Because both names are equal, isWifi is true for the VP8 setting, since getCodecType finds
	 * VP8 and its Wi-Fi name matches.
	 */
	VP8(EMediaType.Video, "VP8", "VP8"),
	H264(EMediaType.Video, "H264", "H264");

	private final EMediaType mMediaType;
	private final String mCellSetting;
	private final String mWifiSetting;

	ECodecType(EMediaType mediaType, String cellSetting, String wifiSetting) {
		mMediaType = mediaType;
		mCellSetting = cellSetting;
		mWifiSetting = wifiSetting;
	}

	public EMediaType getMediaType() {
		return mMediaType;
	}

	public ESetting getCellSetting() {
		return ESetting.valueOf(mCellSetting);
	}

	public ESetting getWifiSetting() {
		return ESetting.valueOf(mWifiSetting);
	}

	/**
	 * Null for a setting that enables no codec.
	 */
	public static ECodecType getCodecType(ESetting setting) {
		// The scan returns the first codec whose cell or Wi-Fi name matches.
		for (ECodecType type : values())
			if (type.mCellSetting.equals(setting.name()) || type.mWifiSetting.equals(setting.name()))
				return type;
		return null;
	}

	public static boolean isCodecSetting(ESetting setting) {
		return getCodecType(setting) != null;
	}

	public static boolean isWifi(ESetting setting) {
		ECodecType type = getCodecType(setting);
		return type != null && type.mWifiSetting.equals(setting.name());
	}

	public static boolean isAudio(ESetting setting) {
		ECodecType type = getCodecType(setting);
		return type != null && type.mMediaType == EMediaType.Audio;
	}
}
