/*
 * Identifies the running device once, at construction: a Screen is built from the context, the
 * manufacturer string is matched case-insensitively against fixed names, and the lowercased model
 * string is tested against an ordered chain of substring, prefix and exact checks where the first
 * match wins. The Nexus 7 branch also reads the Screen's pixel size to tell two generations apart.
 * Names that match nothing become Unknown and log a warning. Getters return the stored results,
 * while firmware, API level and the verbose model string are read from Build on every call.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.os.Build;

import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Wraps device identification information.
 */
public class Device {
	
	/**
	 * Unknown is the fallback when the reported manufacturer matches none of the names tested in
	 * the constructor.
	 */
	public enum EManufacturer { 
		Acer, Amazon, Asus, HTC, LGE, Motorola, Samsung, Sony, Widefly, ZTE, Xiaomi, Unknown 
	}

	/**
	 * Most values name one model, but ModelsNeedSpeakerToggle groups several model prefixes (razr,
	 * xt907, vertu ti, xt925) under one value; Unknown is the fallback.
	 */
	public enum EModel	{ 
		AcerA501, 
		AsusTransformer, 
		Dmp5000, 
		GoogleNexus4, 
		GoogleNexus5, 
		GoogleNexus7,
		GoogleNexus7_2013,
		GoogleNexusOne, 
		HtcOne,
		KindleFire1stGen,
		KindleFire2ndGen,
		KindleFireHD7_2ndGen,
		KindleFireHD7_3rdGen,
		KindleFireHD89_2ndGen,
		KindleFireHDX7_3rdGen,
		KindleFireHDX89_3rdGen,
		ModelsNeedSpeakerToggle,
		MotorolaMilestone, 
		Note3,
		SamsungGalaxyNote8,
		SamsungGalaxyS1, 
		SamsungGalaxyS2, 
		SamsungGalaxyS3, 
		SamsungGalaxyS4, 
		SamsungGalaxyTab4_80,
		SamsungP3100, 
		SamsungP5110, 
		SamsungP7500,
		SamsungP7510,
		SonyXperiaLT30P,
		WideflyWF360,
		Xoom2,
		Mi5,
		Unknown
	};

	private EManufacturer	_manufacturer;
	private EModel			_model;
	/**
	 * Built before model detection because the Nexus 7 branch needs its pixel dimensions.
	 */
	private Screen			_screen;
	/**
	 * Models in this set make isDeviceIdBuggy return true; filled at the end of the constructor.
	 */
	private Set<EModel>		_deviceIdBuggyModels;
	
	
	public Device ( Context context ) {
		// Must stay ahead of the model chain, which reads _screen.
		_screen = new Screen(context);

		// Manufacturer 
		String hwManuf = Utils.getDeviceManufacturer();
		// Whole-string comparison, so a value such as "samsung electronics" does not match Samsung
		// and falls through to Unknown.
		if		( hwManuf.equalsIgnoreCase("Acer") )		_manufacturer = EManufacturer.Acer;
		else if	( hwManuf.equalsIgnoreCase("Amazon") )		_manufacturer = EManufacturer.Amazon;
		else if	( hwManuf.equalsIgnoreCase("Asus") )		_manufacturer = EManufacturer.Asus;
		else if	( hwManuf.equalsIgnoreCase("HTC") )			_manufacturer = EManufacturer.HTC;
		else if	( hwManuf.equalsIgnoreCase("LGE") )			_manufacturer = EManufacturer.LGE;
		else if	( hwManuf.equalsIgnoreCase("Motorola") )	_manufacturer = EManufacturer.Motorola;
		else if	( hwManuf.equalsIgnoreCase("Samsung") )		_manufacturer = EManufacturer.Samsung;
		else if	( hwManuf.equalsIgnoreCase("Widefly") )		_manufacturer = EManufacturer.Widefly;
		else if ( hwManuf.equalsIgnoreCase("zte") )			_manufacturer = EManufacturer.ZTE;
		else if ( hwManuf.equalsIgnoreCase("Xiaomi") )		_manufacturer = EManufacturer.Xiaomi;
		else {
			_manufacturer = EManufacturer.Unknown;
			AndroidLog.w("Device", hwManuf + ": add me to the manufacturers list");
		}
		
		// Model 
		String hwModel = Utils.getDeviceModel().toLowerCase(Locale.ROOT);
		// hwModel is lowercased with Locale.ROOT so the lowercase literals match under any default
		// locale; later equalsIgnoreCase calls with uppercase literals such as "KFOT" still match
		// "kfot". Branch order decides overlaps, since contains and startsWith accept longer names
		// too.
		if		( hwModel.contains("milestone") ) 			_model = EModel.MotorolaMilestone;
		else if	( hwModel.contains("transformer") )			_model = EModel.AsusTransformer;
		else if	( hwModel.contains("nexus 4") )				_model = EModel.GoogleNexus4;
		else if	( hwModel.contains("nexus 5") )				_model = EModel.GoogleNexus5;
		else if	( hwModel.contains("nexus 7") ) {			
			// Either dimension is tested so orientation does not matter: a 1920x1200 screen gives
			// GoogleNexus7_2013, while 1280x800 (both under 1824) gives GoogleNexus7.
			if ( _screen.getScreenHeightInPixels() >= 1824|| _screen.getScreenWidthInPixels() >= 1824 ) {
				_model = EModel.GoogleNexus7_2013;
			}
			else {
				_model = EModel.GoogleNexus7;
			}
			
		}
		else if	( hwModel.indexOf("razr")>-1 ||
				  hwModel.startsWith("xt907") ||
				  hwModel.startsWith("vertu ti") ||
				  hwModel.startsWith("xt925") )				_model = EModel.ModelsNeedSpeakerToggle;
		else if	( hwModel.contains("gt-p7500") ) 			_model = EModel.SamsungP7500;
		else if	( hwModel.contains("gt-p7510") ) 			_model = EModel.SamsungP7510;
		else if	( hwModel.contains("gt-p5110") ) 			_model = EModel.SamsungP5110;
		else if	( hwModel.contains("gt-p3100") ) 			_model = EModel.SamsungP3100;
		else if	( hwModel.contains("a501"))					_model = EModel.AcerA501;
		else if	( hwModel.contains("lt30p"))				_model = EModel.SonyXperiaLT30P;
		else if	( hwModel.contains("dmp5000"))				_model = EModel.Dmp5000;
		else if	( hwModel.equalsIgnoreCase("htc one"))		_model = EModel.HtcOne;
		else if	( hwModel.contains("sm-n9005"))				_model = EModel.Note3;
		else if	( hwModel.startsWith("gt-i9300") ||
				  hwModel.startsWith("gt-i9305") ||
				  hwModel.startsWith("gt-i9308") ||
				  hwModel.startsWith("sch-i535") ||
				  hwModel.startsWith("sch-i939") ||
				  hwModel.startsWith("sch-j021") ||
				  hwModel.startsWith("sch-r530") ||
				  hwModel.startsWith("sgh-i747") ||
				  hwModel.startsWith("sgh-n035") ||
				  hwModel.startsWith("sgh-n064") ||
				  hwModel.startsWith("sgh-t999") ||
				  hwModel.startsWith("shv-e210") ||
				  hwModel.startsWith("sph-l710")
				  )											_model = EModel.SamsungGalaxyS3;
		else if	( hwModel.startsWith("gt-i9500") ||
				  hwModel.startsWith("gt-i9502") ||
				  hwModel.startsWith("gt-i9505") ||
				  hwModel.startsWith("gt-i9506") ||
				  hwModel.startsWith("gt-i9508") ||
				  hwModel.startsWith("sch-i545") ||
				  hwModel.startsWith("sch-i959") ||
				  hwModel.startsWith("sch-r970") ||
				  hwModel.startsWith("sgh-i337") ||
				  hwModel.startsWith("sgh-m919") ||
				  hwModel.startsWith("sgh-n045") ||
				  hwModel.startsWith("shv-e300") ||
				  hwModel.startsWith("sph-l720")
			  )												_model = EModel.SamsungGalaxyS4;
		else if	( hwModel.startsWith("gt-i9000") )			_model = EModel.SamsungGalaxyS1;
		else if	( hwModel.startsWith("gt-i9100") )			_model = EModel.SamsungGalaxyS2;
		else if ( hwModel.startsWith("sgh-i467") || hwModel.startsWith("gt-n51") )  	_model = EModel.SamsungGalaxyNote8;
		else if	( hwModel.equalsIgnoreCase("kfapwi") ||
				  hwModel.equalsIgnoreCase("kfapwa")	) 	_model = EModel.KindleFireHDX89_3rdGen;
		else if (hwModel.equalsIgnoreCase("KFOT")) 			_model = EModel.KindleFire2ndGen;
		else if (hwModel.equalsIgnoreCase("Kindle Fire"))	_model = EModel.KindleFire1stGen;
		else if ( hwModel.equalsIgnoreCase("kfthwi") ||
				  hwModel.equalsIgnoreCase("kfthwa")	)  	_model = EModel.KindleFireHDX7_3rdGen;
		else if ( hwModel.equalsIgnoreCase("kfsowi") )		_model = EModel.KindleFireHD7_3rdGen;
		else if ( hwModel.equalsIgnoreCase("kfjwa")	||
				  hwModel.equalsIgnoreCase("kfjwi")	)  	_model = EModel.KindleFireHD89_2ndGen;
		else if (hwModel.equalsIgnoreCase("kftt")) 			_model = EModel.KindleFireHD7_2ndGen;
		else if	( hwModel.equalsIgnoreCase("xoom 2") )		_model = EModel.Xoom2;
        else if	( hwModel.equalsIgnoreCase("nexus one") )	_model = EModel.GoogleNexusOne;
        else if	( hwModel.startsWith("sm-t330") )			_model = EModel.SamsungGalaxyTab4_80;
        else if	( hwModel.equalsIgnoreCase("WF360") )		_model = EModel.WideflyWF360;
        else if	( hwModel.equalsIgnoreCase("mi 5") )		_model = EModel.Mi5;
		else {
			// No branch matched; the raw lowercased name goes to the log so it can be added to the
			// chain.
			_model = EModel.Unknown;
			AndroidLog.w("Device", hwModel + ": add me to the model list");
		}
		
		// Created per instance; WideflyWF360 is its only member.
		_deviceIdBuggyModels = new HashSet<EModel>();
		_deviceIdBuggyModels.add(EModel.WideflyWF360);
	}
	
	public EManufacturer getManufacturer() { return _manufacturer; }
	public EModel getModel() { return _model; }		
	public Screen getScreen() { return _screen; }

	/**
	 * False for every model other than WideflyWF360, including Unknown.
	 */
	public boolean isDeviceIdBuggy() { return _deviceIdBuggyModels.contains(_model); }
	
	public String getFirmwareVersion() { return Build.VERSION.RELEASE; }
	public int getApiLevel() { return Build.VERSION.SDK_INT; }
	/**
	 * Uses the raw Build strings, so it still identifies devices whose enums are Unknown; for
	 * example "Nexus 5 [LGE]".
	 */
	public String getDeviceModelVerbose() { return Build.MODEL + " [" + Build.MANUFACTURER + "]"; }

}
