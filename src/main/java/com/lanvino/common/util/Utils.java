/*
 * Static helpers for an Android app, built around one application Context that init() stores once
 * and that later calls share. init() also loads four typeface assets that the font helpers apply
 * to view trees. Many methods read resources, package info or system services through the stored
 * Context and throw a RuntimeException while it is still null, so init() must run first. String
 * resources are looked up by name, and a missing name comes back unchanged; the brand and
 * build-flag checks rely on this when they compare against fixed values. Device facts such as CPU
 * frequency, core count, cpuinfo features, telephony, device ID and version strings are computed
 * on first use and mostly cached in static fields. Other helpers cover hashing, file reading,
 * timestamps, relative time text, keyboard hiding and deleting app data.
 */
package com.lanvino.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.device.Device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * All members are static, so every caller shares the one Context, the caches and the typefaces
 * held here.
 */
public class Utils
{
	/**
	 * Contact name display and sort order, both starting at 1 and overwritten by
	 * initContactOrder().
	 */
	public static int mDisplayOrder = 1;
    public static int mSortOrder    = 1;
	
	/**
	 * Created on the first getDevice() call from the init Context and reused after that.
	 */
	public static Device mDevice = null;
	public static String				CHARSET				= "utf-8";
	
    /**
     * DecimalFormat keeps internal state while formatting, so getFormattedNum is synchronized
     * around this shared instance; the pattern groups digits in threes.
     */
    private final static DecimalFormat numberFmt            = new DecimalFormat("###,###,###,###,###");
    /**
     * Single shared generator used by makeRandomHex.
     */
    private final static Random        mRandom = new Random();

    /**
     * Null until init(). isInitialized() simply tests this field, and the resource, version and
     * path helpers throw a RuntimeException while it is null.
     */
    private static Context context                          = null; // must be initialized
    private static String mainClass                         = null;
    
    // Timestamp-related caching
    private static String prevDateHourStr                   = null;
    /**
     * Date and hour that prevDateHourStr was built for. A calendar year is never 0, so the first
     * getTimestamp() call always builds the prefix.
     */
    private static int prevYear                             = 0;
    private static int prevMonth                            = 0;
    private static int prevDay                              = 0;
    private static int prevHour                             = 0;
    
    private static int sIsHugeScreenSize                    = -1;
    
    
    /**
     * Should be called once in application lifetime. Save the Context.
     * @param appContext            Application's context.
     * @param allowReInitProtection Do not check for repeated initialization, useful with test framework.
     */
    public static synchronized void init(Context appContext, boolean allowReInitProtection)
    {
        // getCallerStackStr(1) appends the location of whoever called init, so repeated
        // initialization can be traced in the log.
        AndroidLog.d("Utils", "Utils.init() called, appContext = " + appContext + getCallerStackStr(1));

        if(appContext == null)
            throw new RuntimeException("Invalid application context (null)");
        
        // With allowReInitProtection true this check is skipped: the new context replaces the old
        // one, and the resource reads and font loading run again.
        if(Utils.context != null && !allowReInitProtection)
        {
            if(Utils.context != appContext)
                AndroidLog.w("Utils", "Utils already initialized, different context" + getCallerStackStr(1));
            return; //already initialized, keep the first context
        }

        Utils.context = appContext;
            
        // Read in all resources
        getResourceString("app_brand");
        // Return values here and in the call above are discarded; each call only resolves the name
        // and writes a debug log line when the string is missing.
        getResourceString("app_base_brand");
        getResourceString("app_vendor");
        getResourceString("app_vendor_long");
        getResourceString("app_name");
        getResourceString("app_name_long");
        getResourceString("app_name_alt");
        getResourceString("app_project");
        getResourceString("app_revision");
        getResourceString("app_build_job");
        getResourceString("app_build_date");
        getResourceString("app_platform");
        getResourceString("app_debug");
        
        // Initialize fonts 
    	mainThin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
    	// The four typefaces are read from the assets folder and later handed out by the apply and
    	// force font helpers.
    	mainRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    	mainBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    	mainMono = Typeface.createFromAsset(context.getAssets(), "fonts/Mono.ttf");
    }

    public static synchronized boolean isInitialized()
    {
        return Utils.context != null;
    }
    
    /**
     * @return  Context provided in init().
     */
    public static synchronized Context getContext() {
        return context;
    }

    /**
     * Throws before init() rather than returning null.
     */
    public static Resources getResources()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
        
        return context.getResources();
    }
    

    /**
     * Return a string from string.xml or return name if not found
     * @param name      String name.
     * @return          String value.
     */
    public static String getResourceString(String name) 
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	// getIdentifier returns 0 when no string of that name exists in this package. The name
    	// itself is then returned, so a caller cannot tell a missing resource from one whose text
    	// equals its name.
    	int resId = context.getResources().getIdentifier(name, "string", getPackageName());
    	if ( resId == 0 )
    	{
    		AndroidLog.d("Utils", "Could not find string resource, name = " + name);
    	} else {

    		name = context.getString(resId);
    	}		
    	
    	return name;
    }
    
    
    /**
     * Return string resource id
     * @param name      String name.
     * @return	       Resource id.
     */
    public static int getResourceStringId(String name)
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	// Unlike getResourceString, a missing name throws instead of falling back to the name.
    	int resId = context.getResources().getIdentifier(name, "string", getPackageName());
    	if ( resId == 0 )
    	{
    		throw new RuntimeException("Could not find string resource, name = " + name);
    	}
    	return resId;
    }
    
    /**
     * Returns a String resource based on a given key DefaultLabelKey or label.
     * 
     * @param sipCode
     *            Sip code reason
     * @param labelKey
     *            Resource key used for resource string lookup
     * @return String Returns a localized error message
     */
    public static String getResourceStringForSDK(int sipCode, String labelKey)
    {
    	// A null, empty or blank labelKey skips every lookup and is returned as given, whatever
    	// the SIP code.
    	String result = labelKey;
    	
    	// -----------------------------------------------------------------------------------------
    	// Try the label key as a resource name first. If not found, strip the "<code> -" prefix
    	// and try the upper-cased text without spaces. Last, map the SIP code to a resource.
        // -----------------------------------------------------------------------------------------
    	if (labelKey != null && labelKey.trim().length() != 0)
    	{
    		String resourceKey = labelKey.trim();
    		result = resourceKey;
    		
    		//try resource key first, if available
	        String resourceString = null;
	        // getResourceString hands back its argument when nothing matches, so an equal result
	        // counts as not found. The try also absorbs the RuntimeException thrown before init().
	        try {
	        	resourceString = Utils.getResourceString(resourceKey);
	        	if (resourceString.equals(resourceKey)) resourceString = null;
	        } catch (Exception e){
	        	//not found, try guessing resource key
	        }

	        // Resource string not found
	        if(resourceString == null || resourceString.trim().equals(""))
	        {
	        	//try resource key - strip error code based
	        	String possibleResourceValue = resourceKey;
	        	// Example: sipCode 486 and labelKey "486 - Busy Here". The prefix "486 -" is
	        	// removed, leaving " Busy Here", which then becomes "BUSY HERE" and finally
	        	// "BUSYHERE" as the second resource name to try.
	        	String prefix = String.valueOf(sipCode) + " -";
	        	if (possibleResourceValue.startsWith(prefix))
	        		possibleResourceValue = possibleResourceValue.substring(prefix.length());
	        	
	        	//Generate possible key
	        	possibleResourceValue = possibleResourceValue.trim();
	        	possibleResourceValue = possibleResourceValue.toUpperCase();
	        	possibleResourceValue = possibleResourceValue.replaceAll(" ", "");
	        	
	            try {
	            	resourceString = Utils.getResourceString(possibleResourceValue);
	            	if (resourceString.equals(possibleResourceValue)) resourceString = null;
	            } catch (Exception e){
	            	resourceString = null; //not found
	            }
	        }
	        
	        // Resource string not found
	        if(resourceString == null || resourceString.trim().equals(""))
	        {
	        	resourceString = null;
	            try {	        
			        // Last step: a fixed resource name for each SIP response code, and tUnknown
			        // for any other code. A name missing from the resources comes back unchanged,
			        // so after init this step yields non-empty text. The result is then either the
			        // localized text or the key name itself.
			        switch (sipCode)
			        {
			        case 400:
			        	resourceString = Utils.getResourceString("tSipErr_400_BAD_REQUEST");
			        	break;
			        case 401:
			        	resourceString = Utils.getResourceString("tSipErr_401_UNAUTHORIZED");
			        	break;
			        case 403:
			        	resourceString = Utils.getResourceString("tSipErr_403_FORBIDDEN");
			            break;
			        case 404:
			        	resourceString = Utils.getResourceString("tSipErr_404_NOT_FOUND");
			            break;
			        case 405:
			        	resourceString = Utils.getResourceString("tSipErr_405_METHOD_NOT_ALLOWED");
			        	break;
			        case 406:
			        	resourceString = Utils.getResourceString("tSipErr_406_NOT_ACCEPTABLE");
			        	break;
			        case 407:
			        	resourceString = Utils.getResourceString("tSipErr_407_PROXY_AUTHENTICATION_REQUIRED");
			        	break;
			        case 408:
			        	resourceString = Utils.getResourceString("tSipErr_408_REQUEST_TIMEOUT");
			        	break;
			        case 413:
			        	resourceString = Utils.getResourceString("tSipErr_413_REQUEST_ENTITY_TOO_LARGE");
			        	break;
			        case 414:
			        	resourceString = Utils.getResourceString("tSipErr_414_REQUEST_URI_TOO_LONG");
			        	break;
			        case 415:
			        	resourceString = Utils.getResourceString("tSipErr_415_UNSUPPORTED_MEDIA_TYPE");
			        	break;
			        case 416:
			        	resourceString = Utils.getResourceString("tSipErr_416_UNSUPPORTED_URI_SCHEME");
			        	break;
			        case 420:
			        	resourceString = Utils.getResourceString("tSipErr_420_BAD_EXTENTION");
			        	break;
			        case 421:
			        	resourceString = Utils.getResourceString("tSipErr_421_EXTENTION_REQUIRED");
			        	break;
			        case 422:
			        	resourceString = Utils.getResourceString("tSipErr_422_SESSION_INTERVAL_TOO_SMALL");
			        	break;
			        case 423:
			        	resourceString = Utils.getResourceString("tSipErr_423_INTERVAL_TOO_BRIEF");
			        	break;
			        case 433:
			        	resourceString = Utils.getResourceString("tSipErr_433_ANONYMITY_DISALLOWED");
			        	break;
			        case 480:
			        	resourceString = Utils.getResourceString("tSipErr_480_TEMPORARILY_UNAVAILABLE");
			        	break;
			        case 481:
			        	resourceString = Utils.getResourceString("tSipErr_481_CALL_TRANSACTION_DOES_NOT_EXIST");
			        	break;
			        case 483:
			        	resourceString = Utils.getResourceString("tSipErr_483_TOO_MANY_HOPS");
			        	break;
			        case 484:
			        	resourceString = Utils.getResourceString("tSipErr_484_ADDRESS_INCOMPLETE");
			        	break;
			        case 486:
			        	resourceString = Utils.getResourceString("tSipErr_486_BUSY_HERE");
			        	break;
			        case 487:
			        	resourceString = Utils.getResourceString("tSipErr_487_REQUEST_TERMINATED");
			        	break;
			        case 488:
			        	resourceString = Utils.getResourceString("tSipErr_488_NOT_ACCEPTED_HERE");
			        	break;
			        case 489:
			        	resourceString = Utils.getResourceString("tSipErr_489_BAD_EVENT");
			        	break;
			        case 491:
			        	resourceString = Utils.getResourceString("tSipErr_491_REQUEST_PENDING");
			        	break;
			        case 493:
			        	resourceString = Utils.getResourceString("tSipErr_493_UNDECIPHERABLE");
			        	break;
			        case 500:
			        	resourceString = Utils.getResourceString("tSipErr_500_SERVER_INTERNAL_ERROR");
			        	break;
			        case 501:
			        	resourceString = Utils.getResourceString("tSipErr_501_NOT_IMPLEMENTED");
			        	break;
			        case 502:
			        	resourceString = Utils.getResourceString("tSipErr_502_BAD_GATEWAY");
			        	break;
			        case 503:
			        	resourceString = Utils.getResourceString("tSipErr_503_SERVICE_UNAVAILABLE");
			        	break;
			        case 504:
			        	resourceString = Utils.getResourceString("tSipErr_504_SERVER_TIME_OUT");
			        	break;
			        case 505:
			        	resourceString = Utils.getResourceString("tSipErr_505_VERSION_NOT_SUPPORTED");
			        	break;
			        case 513:
			        	resourceString = Utils.getResourceString("tSipErr_513_MESSAGE_TOO_LARGE");
			        	break;
			        case 600:
			        	resourceString = Utils.getResourceString("tSipErr_600_BUSY_EVERYWHERE");
			        	break;
			        case 603:
			        	resourceString = Utils.getResourceString("tSipErr_603_DECLINE");
			        	break;
			        case 604:
			        	resourceString = Utils.getResourceString("tSipErr_604_DOES_NOT_EXIST_ANYWHERE");
			        	break;
			        case 606:
			        	resourceString = Utils.getResourceString("tSipErr_606_NOT_ACCEPTABLE");
			        	break;
			        default:
			        	resourceString = Utils.getResourceString("tUnknown"); // if no mapping, return unknown
			        	break;
			        }
	            }
	            catch (Exception e)
		        {
		        	resourceString = null; //not found
				}
    		}	        

	        // Only non-blank text replaces result; otherwise the trimmed labelKey set earlier
	        // stays.
	        if (resourceString != null && !resourceString.trim().equals(""))
	        	result = resourceString;
    	}

        return result;
    }
    
    
    /**
     * return a Drawable resource from it's name or throw an exception on error
     * @param name	Drawable resource name.
     * @return		Drawable resource.
     */
    public static Drawable getResourceDrawable(String name) 
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

    	// Same name lookup as the string helpers, but in the drawable type. getDrawable(int) then
    	// loads the drawable through the Context's Resources.
    	int drawableId = context.getResources().getIdentifier(name, "drawable", getPackageName());
    	
    	if ( drawableId == 0 )
    	{
    		throw new RuntimeException("Could not find drawable resource, name = " + name);
    	}
    	
    	Drawable drawable = context.getResources().getDrawable(drawableId);
    	return drawable;
    }
    
    
    /**
     * Get drawable id resource by it's name.
     * @param name	Drawable resource name.
     * @return		Drawable resource id.
     */
    public static int getResourceDrawableId(String name)
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	int drawableId = context.getResources().getIdentifier(name, "drawable", getPackageName());
    	
    	if ( drawableId == 0 )
    	{
    		throw new RuntimeException("Could not find drawable resource, name = " + name);
    	}
    	
    	return drawableId;
    }
    
    
    public static BitmapDrawable getResourceBitmapDrawable(String name)
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

    	int drawableId = context.getResources().getIdentifier(name, "drawable", getPackageName());
    	
    	if ( drawableId == 0 )
    	{
    		throw new RuntimeException("Could not find drawable resource, name = " + name);
    	}
    	
        // Decodes the drawable resource into a Bitmap and wraps it in a new BitmapDrawable built
        // with the constructor that takes no Resources.
        Bitmap bm = 
                BitmapFactory.decodeResource(context.getResources(), drawableId);
        
        BitmapDrawable resDrawable = 
                new BitmapDrawable(bm);
        
        return resDrawable;
    }

    
    /**
     * Get layout id resource by it's name.
     * @param name	Layout resource name.
     * @return		Layout resource id.
     */
    public static int getResourceLayoutId(String name)
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	int layoutId = context.getResources().getIdentifier(name, "layout", getPackageName());
    	
    	if ( layoutId == 0 )
    	{
    		throw new RuntimeException("Could not find layout resource, name = " + name);
    	}
    	
    	return layoutId;
    }
    
    
    /**
     * Gets raw resource InputStream
     * @param name	Raw resource name.
     * @return		Raw resource InputStream.
     */
    public static InputStream getResourceRaw(String name)
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
        // The caller owns the returned stream and must close it.
        int rawId = context.getResources().getIdentifier(name, "raw", getPackageName());
        
        if(rawId == 0)
            throw new RuntimeException("Could not find raw resource, name = " + name);
        
        InputStream rawIs = context.getResources().openRawResource(rawId);
        
        return rawIs;
    }
    
    
    /**
     * Reads raw resource text file to string.
     * @param context       Application context.
     * @param resId         Resource ID.
     * @return              Raw text file contents in String.
     */
    public static String readRawTextFile(Context context, int resId)
    {
        // Uses the context passed in rather than the one from init(), so it works before init().
        // Each line gets a '\n' appended, so the result ends with a newline unless the resource is
        // empty. A read error returns an empty string.
        InputStream inputStream = context.getResources().openRawResource(resId);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            close( buffreader );
            close( in );
        } catch (IOException e) {
        	Log.e("Utils", "Can't read from raw text resource", e);
        	close( buffreader );
        	close( in );
        	return "";
        } 

        return text.toString();
    }
    
    /**
     * Null-tolerant close that swallows any exception, so cleanup paths can call it
     * unconditionally.
     */
    public static void close(Closeable c)
    {
    	if (c == null)
    		return;

    	try
    	{
    		c.close();
    	} catch (Exception e)
    	{
    		//ok if fails
    	}
    }
    
    /**
     * @param name	ID name. 
     * @return	Id resource.
     * @throws  RuntimeException if not found.
     */
    public static int getResourceId(String name) 
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
        int resId = context.getResources().getIdentifier(name, "id", getPackageName());
        if ( resId == 0 )
        {
            throw new RuntimeException("Could not find ID resource, name = " + name);
        }       
        return resId;
    }

    
    public static boolean isTabletApp()
    {
        // Compares the app_project resource with one fixed project name; getPlatform() turns the
        // answer into a platform string.
        return Utils.getProjectName().equals("BriaTablet");
    }

	public static String getPlatform()
	{
		if (Utils.isTabletApp())
			return "androidtablet";
		else
			return "android";
	}

    public static String getBrandName()
    {
        // Like the getters below, this returns the resource name itself when the string is
        // missing, e.g. "app_brand", because getResourceString falls back to its argument.
        return getResourceString("app_brand");
    }

    public static String getBaseBrandName()
    {
        return getResourceString("app_base_brand");
    }    
    
    public static String getVendorName()
    {
        return getResourceString("app_vendor");
    }
    
    public static String getLongVendorName()
    {
        return getResourceString("app_vendor_long");
    }
    
    public static String getApplicationName()   
    {
    	 // The portal brand gets a fixed application name instead of the app_name resource;
    	 // getLongApplicationName does the same.
    	 if (Utils.isConnPortal()) 
    	 	return "ConneXionONE";
    	 else
    		return getResourceString("app_name");
    }
    
    public static String getLongApplicationName()
    {
    	 if (Utils.isConnPortal()) 
    	 	return "ConneXionONE";
    	 else
    		return getResourceString("app_name_long");
    }
    
    public static String getAltApplicationName()
    {
        return getResourceString("app_name_alt");
    }

    public static String getProjectName()
    {
         return getResourceString("app_project");
    }
    


    /**
     * @return  Package name from Utils.init().
     */
    public static String getPackageName() {
        // This package name drives every getIdentifier lookup, so each name-based resource helper
        // needs init().
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

        return context.getPackageName();
    }

    /**
     * Cached version name; getVersion() treats both null and "" as not yet loaded.
     */
    private static String sAppVersion = null;
    
    /**
     * @return  Version from PackageInfo.versionName.
     */
    public static String getVersion()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	// TextUtils.isEmpty covers both null and "". A failed lookup stores "", so the next call
    	// asks PackageManager again.
    	if (TextUtils.isEmpty(sAppVersion))
    	{
    		PackageManager m = context.getPackageManager();
    		try {
    			sAppVersion = m.getPackageInfo(getPackageName(), 0).versionName;
    		} catch ( Exception ex ) {
    			sAppVersion = "";
    		}
    	}
    	return sAppVersion;	
    }
    
    private static String sAppVersionShort = null;
    
    public static String getVersion3()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	// Only null triggers the computation, so the first shortened value is kept for the rest of
    	// the process.
    	if (sAppVersionShort == null)
    	{
            String version = getVersion();
    		int versionPoints = 3; // Take only 3 parts
    		int i = 0;
    		int j = 0;
    		// Cut at the third '.', e.g. "1.2.3.4" => "1.2.3"
    		for (i = 0; i < version.length(); i++) {
    			if (version.charAt(i) == '.' && ++j >= versionPoints)
    				break;
            }
            
    		// If there are not 3 points in the number, just return what we have
    		if (i == version.length())
    			sAppVersionShort = version;
    		else
    			sAppVersionShort = version.substring(0, i);
    	}
    	return sAppVersionShort;
    }

    /**
     * @return  Revision from R.string.app_revision.
     */
    public static String getRevision()
    {
        return getResourceString("app_revision");
    }
    
    /**
     * @return  Both version and revision.
     */
    public static String getFullVersion()
    {
        // Joins with a dot, e.g. version "5.1" and revision "123" give "5.1.123". A missing
        // revision resource contributes the text "app_revision".
        return Utils.getVersion() + "." + Utils.getRevision();
    }
    
    /**
     * @return  SDK build stamp from R.string.app_sdk_build.
     */
    public static String getSdkBuildStamp()
    {
        return getResourceString("app_sdk_build");
    }

    /**
     * @return  Build job name from R.string.app_build_job.
     */
    public static String getBuildJobName()
    {
        return getResourceString("app_build_job");        
    }
    
    public static String getBuildDate()
    {
        return getResourceString("app_build_date");        
    }
    
    public static String getBuildPlatform()
    {
        return getResourceString("app_platform");
    }
    
    public static String getBuildType()
    {
        return getResourceString("app_build_type");
    }
    
    public static String getBillingType()
    {
        return getResourceString("app_billing_type");
    }
    
    public static boolean isAirWatchBuild()
    {
        // Build flags are on only when the resource text is exactly "1". A missing resource
        // returns its own name and so reads as off.
        return getResourceString("app_airwatch").equals("1");
    }
    
    public static boolean isGoodDynamicsBuild()
    {
        return getResourceString("app_gooddynamics").equals("1");
    }
    
    public static boolean canDisableLogs()
    {
        return getResourceString("app_disable_logs").equals("1");
    }
    
    /**
     * @return  Whether this is an Eclipse build (based on build job name stored in R.string.app_build_job).
     */
    public static boolean isEclipseBuild()
    {
    	// True when the build job name is one of two fixed marker names.
    	return getBuildJobName().equals("Unknown") || getBuildJobName().equals("Eclipse");
    }
    
    public static boolean isMetaswitch()
    {
    	// Brand checks compare app_brand with fixed strings; this one also accepts a match on
    	// app_base_brand.
    	return getBrandName().equals("Metaswitch") || getBaseBrandName().equals("Metaswitch");       
    }
    
    public static boolean isConnPortal()
    {
    	return getBrandName().equals("ConnPortal");       
    }
    
    public static boolean isIristel()
    {
    	return getBrandName().equals("Iristel");
    }
    
    public static boolean isMTT()
    {
        return getBrandName().equals("MTT");
    }
    
    public static boolean isPhytter()
    {
        return getBrandName().equals("Phytter");
    }
    
    public static boolean isSatcom()
    {
        return getBrandName().equals("Satcom");
    }
    
    public static boolean isBTHipcom()
    {
        return getBrandName().equals("BTHipcom");
    }
    
    public static boolean isBigRiver()
    {
        return getBrandName().equals("BigRiver");
    }
    
    public static boolean isGenbandAny()
    {
        // The prefix checks here and in isRogersAny and isBofA accept any brand name that begins
        // with the given text.
        return getBrandName().startsWith("GENBAND");
    }
    
    public static boolean isRogersAny()
    {
        return getBrandName().startsWith("Rogers");
    }
    
    public static boolean isMaxis()
    {
        return getBrandName().equals("Maxis");
    }
    
    public static boolean isBriaCCS()
    {
        return getBrandName().equals("BriaCCS");
    }
    
    public static boolean isBofA()
    {
        return getBrandName().startsWith("BofA");
    }
    
    public static boolean isDebug()
    {
        return getResourceString("app_debug").equals("1");
    }
      
    public static boolean isEclipse()
    {
        // True only for two bracketed revision markers; any other revision string gives false.
        return getRevision().equals("[Unknown]") || getRevision().equals("[Eclipse]");
    }
    

    
    /**
     * @return Model name from the Build.Model property.
     */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }
    
    public static String getDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }
    
    public static String getDeviceManufacturerAndModel()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
 
    
    
    /**
     * Cache for getDeviceId(); it stays null until a non-null ID is built.
     */
    private static String sDeviceId = null;
    
    public static String getDeviceId()
    {
        // Fallback order: first the telephony device ID, if READ_PHONE_STATE is granted. The
        // system serial number is used when that ID is null or empty. When Device reports the ID
        // as unreliable, the ID and serial are joined with '-'. A null result is not cached, so it
        // is recomputed on the next call.
        if(sDeviceId == null)
        {
        	if (PermissionHandler.checkPermission(Utils.getContext(), Manifest.permission.READ_PHONE_STATE))
        		sDeviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        	
            if (sDeviceId == null)
            {
            	AndroidLog.w("Utils", "getDeviceId() device ID is null, will use serial number");
                sDeviceId = getSystemSerialNumber();
            }
            else
            	if (sDeviceId.equals(""))
            	{
            		AndroidLog.w("Utils", "getDeviceId() device ID is empty, will use serial number");
            		sDeviceId = getSystemSerialNumber();
            	}
            	else
            		if (getDevice().isDeviceIdBuggy())
                	{
                		AndroidLog.w("Utils", "getDeviceId() device ID is buggy, will combine with serial number");
                		sDeviceId = sDeviceId + "-" + getSystemSerialNumber();
                	}
            	
            // Only logs. The "_unknown_" marker checked here is the value getSystemSerialNumber
            // stores when reflection fails.
            if (sDeviceId == null)
            	AndroidLog.e("Utils", "getDeviceId() failed, serial number is null!");
            else
            	if (sDeviceId.equals(""))
            		AndroidLog.e("Utils", "getDeviceId() failed, serial number is empty!");
            	else
            		if (sDeviceId.equals("_unknown_"))
            			AndroidLog.e("Utils", "getDeviceId() failed, unable to get serial number!");
        }
        return sDeviceId;
    }
    
    private static String sSystemSerialNumber = null;
    
    public static String getSystemSerialNumber()
    {
    	// Reads the ro.serialno system property through reflection on
    	// android.os.SystemProperties.get(String). The invoke target is the Class object, which
    	// Method.invoke ignores for a static method. Any exception caches "_unknown_", so the
    	// lookup is not repeated.
    	if(sSystemSerialNumber == null)
    	{
    		// This is a hack to get a non-documented property: ro.serialno
		   try {
		       @SuppressWarnings("rawtypes")
			   Class sp = Class.forName("android.os.SystemProperties");
		       Method get = sp.getMethod("get", String.class);
		       sSystemSerialNumber = (String)get.invoke(sp, "ro.serialno");
		   }
		   catch (Exception e)
		   {
			   sSystemSerialNumber = "_unknown_";
		   }
    	}
    	return sSystemSerialNumber;
    }
    
    
    
    
    public static boolean isDisplayResolutionSupported()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

		// A missing supportedResolution bool resource counts as unsupported; otherwise its value
		// decides.
		int supportedId = context.getResources().getIdentifier("supportedResolution", "bool", getPackageName());
        if(supportedId == 0)
        {
			return false;
        }
        return context.getResources().getBoolean(supportedId);
    }
    
    /**
     * @return	API level of the device (Build.VERSION.SDK_INT).
     */
    @Deprecated
    public static int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }   
    /**
     * @return	Whether the device API level is at least callerV.
     */
    public static boolean isCompatible(int callerV)
    {
        // Example: isCompatible(23) is true on API level 23 and above.
        return getApiLevel() >= callerV ? true : false ;
    }   
    
    public static boolean isEmulator()
    {
    	// The emulator reports the model name "sdk"; getCPUMaxFrequencyKHz and getCPUCount use
    	// this to return fixed values.
    	return getDeviceModel().equals("sdk");
    }
    
    public static boolean isHTCWildfire()
    {
    	return getDeviceModel().equals("HTC Wildfire");
    }
    
    
     
    /**
     * @param   pattern String to repeat.
     * @param   cnt     Repeat count.
     * @return  String repeated cnt times.
     */
    public static String repeatString(String pattern, int cnt) 
    {
        // An empty pattern returns "" for any count. A null pattern throws NullPointerException. A
        // negative cnt with a non-empty pattern gives a negative StringBuilder capacity, which
        // throws. Example: ("ab", 3) gives "ababab".
        if (pattern.length() == 0) 
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.length() * cnt);
        for (int i = 0; i < cnt; i++) {
            sb.append(pattern);
        }
        return sb.toString();
    }
    
    /**
     * Capitalize the first letter after each delimiter (whitespace if delimiters is null)
     * e.g. united states --> United States
     * @param str
     * @param delimiters
     * @return
     */
    public static String capitalize(final String str, final char... delimiters) { 
    	// A null delimiters array means whitespace, while an empty array returns str unchanged.
    	// Calling capitalize(str) with no delimiter arguments passes an empty array, not null, so
    	// splitting on whitespace needs an explicit (char[]) null. Example: ("new york-city", ' ')
    	// gives "New York-city", because only the space is a delimiter.
    	int delimLen = delimiters == null ? -1 : delimiters.length; 
    	if (TextUtils.isEmpty(str) || delimLen == 0) { 
    		return str; 
    	} 
    	final char[] buffer = str.toCharArray(); 
    	boolean capitalizeNext = true; 

    	for (int i = 0; i < buffer.length; i++) { 
    		final char ch = buffer[i]; 
    		if (isDelimiter(ch, delimiters)) { 
    			capitalizeNext = true; 
    		} else if (capitalizeNext) { 
    			buffer[i] = Character.toTitleCase(ch); 
    			capitalizeNext = false; 
    		} 
    	} 
    	return new String(buffer); 
    }

    /** 
     * Lower-case the string, then capitalize the first letter after each delimiter
     * e.g. UNITED STATES --> United States
     * @param str 
     * @param delimiters 
     * @return 
     */ 
    public static String capitalizeFully(final String str, final char... delimiters) { 
    	int delimLen = delimiters == null ? -1 : delimiters.length; 
    	if (TextUtils.isEmpty(str) || delimLen == 0) { 
    		return str; 
    	} 
    	// Lower-casing uses the default locale before capitalize runs, so ("NEW YORK-CITY", ' ')
    	// gives "New York-city".
    	return capitalize(str.toLowerCase(Locale.getDefault()), delimiters); 
    } 

    /**
     * Is the character a Delimiter
     */
    private static boolean isDelimiter(final char ch, final char[] delimiters) { 
    	if (delimiters == null) { 
    		return Character.isWhitespace(ch); 
    	} 
    	for (char delimiter : delimiters) { 
    		if (ch == delimiter) { 
    			return true; 
    		} 
    	} 
    	return false; 
    } 
    
    /**
     * Formatting output of digits into human-readable string
     */
    public static synchronized String getFormattedNum(long number) {
      // Example: 1234567 gives "1,234,567" under an English default locale, since DecimalFormat
      // takes its grouping separator from the default locale.
      return numberFmt.format(number);
     }
    

    /**
     * Use for logging
     * @return Timestamp in the "yyyy-MM-dd HH:mm:ss.SSS" format.
     */
    public static synchronized String getTimestamp()
    {
    	Calendar date = Calendar.getInstance();
    	
    	int year = date.get(Calendar.YEAR);
    	int month = date.get(Calendar.MONTH) + 1;
    	int day = date.get(Calendar.DAY_OF_MONTH);
    	int hour = date.get(Calendar.HOUR_OF_DAY);
    	int minute = date.get(Calendar.MINUTE);
    	int second = date.get(Calendar.SECOND);
    	int ms = date.get(Calendar.MILLISECOND);
    	
    	// The date-and-hour prefix is formatted with String.format only when the hour changes;
    	// minute, second and milliseconds are appended by hand on each call. The method is
    	// synchronized because the prev fields and prefix are shared.
    	if (year != prevYear || month != prevMonth || day != prevDay || hour != prevHour)
    	{
    		prevDateHourStr = String.format("%04d-%02d-%02d %02d:", year, month, day, hour);
    		
    		prevYear = year;
    		prevMonth = month;
    		prevDay = day;
    		prevHour = hour;
    	}
    	
        StringBuilder sb = new StringBuilder(prevDateHourStr);
        
        if(minute < 10)
            sb.append('0');
        sb.append(minute);
        
        sb.append(':');

        if(second < 10)
            sb.append('0');
        sb.append(second);
        
        sb.append('.');

        // Example: ms = 42 passes only the first test and gives "042"; ms = 7 gets both zeros and
        // gives "007". Likewise minute 5 and second 9 give "05:09".
        if(ms < 100) // we need 3 digits, add two leading zeros
            sb.append('0');
        if(ms < 10)
            sb.append('0');
        
        sb.append(ms);
        
        return sb.toString();    
    }

    public static double getTimer() {
    	
    	// Seconds from System.nanoTime() as a double. Only the difference between two calls means
    	// anything, e.g. 1.5 for one and a half seconds.
    	return (System.nanoTime() / 1000000000.0);
    }
    
    /**
     * @return  Android full path to "${app_dir}/files" directory. It will not check whether the file
     * exists.
     */
    public static synchronized String getFilesDirectory()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

        AndroidLog.d("Utils", "Utils.getFilesDirectory() called, context = " + context + getCallerStackStr(1));
        return context.getFilesDir().getAbsolutePath();
    }  
    
    
    ////////////////////////////////////////////////////
    //  Get status about the system
    ////////////////////////////////////////////////////
    /** 
     * Gets the number of bytes of total data storage 
     * 
     * @return the total number of bytes on data storage 
     */ 
    @SuppressWarnings("deprecation")
	public static long getDataStorageTotal() { 
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath()); 
        long totalBlocks = stat.getBlockCount();
        // Total size is block size times block count. The int block size is widened to long by the
        // multiplication because totalBlocks is long.
        return stat.getBlockSize() * totalBlocks; 
    }     
    
   
    /** 
     * Calculates the number of bytes of available storage for data files
     * 
     * @return the number of bytes available on data storage 
     */ 
    @SuppressWarnings("deprecation")
	public static long getDataStorageFree() { 
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath()); 
        long availableBlocks = stat.getAvailableBlocks();
        // Counts only blocks available to the app rather than all free blocks; the product is
        // computed in long the same way.
        return stat.getBlockSize() * availableBlocks; 
    }     
    
    
    
    ////////////////////////////////////////////////////
    
    
    /** 
     * Helper function, are we in main thread.
     * @return UI state.
     */ 
    public static boolean isMainThread()
    {
    	String name = Thread.currentThread().getName();
    	// Relies on the thread name, so any other thread named "main" would also count.
    	return name.equals("main");
    }
    
    
    /**
     * @param   skipNthStack SkipNth StackFrames (if 1 return the function that calls it).
     * @return  Caller location string.
     */ 
    public static String getCallerStackStr(int skipNthStack)
    {
        // The frame used is at index skipNthStack + 3 of the current stack. With 1, as init()
        // passes, that is the caller of the method that called getCallerStackStr, and "called
        // from: " is added because skipNew exceeds 3. A stack shorter than that yields
        // "\t[Unknown]".
        int skipNew = skipNthStack + 3; // skip the stack-trace frames and this method
        
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    	StackTraceElement st = ste.length > skipNew ? ste[skipNew] : null;
        
        String stackStr = "\t[Unknown]";
        
    	if(st != null)
        {
    		String classNameOnly = st.getClassName();
    		StringBuilder sb = new StringBuilder(80);
    		sb.append("\t[");
    		if(skipNew > 3)
    		    sb.append("called from: ");
    		final String MY_PACKAGE = "com.lanvino.";
    		// Class names in this package tree lose the "com.lanvino." prefix to keep log lines
    		// short. Other class names are printed in full.
    		if(classNameOnly.startsWith(MY_PACKAGE))
    		    sb.append(classNameOnly.substring(MY_PACKAGE.length()));
    		else
    		    sb.append(classNameOnly);
    		// Example result: "\t[called from: app.Main.onCreate:42]" for class
    		// com.lanvino.app.Main. The ":line" part is left out when the frame has no line number
    		// (-1).
    		sb.append('.').append(st.getMethodName());
    		int lineNum = st.getLineNumber();
    		if(lineNum != -1)
    		    sb.append(':').append(lineNum);		
    		sb.append(']');
    		stackStr = sb.toString();
        }
        
        return stackStr;
    }
        
    
    /**
     * Helper function to quickly display a message box. 
     * @param title Title.
     * @param msg   Message.
     */
    public static void alert(Context context, String title, String msg)
    {
        // setCancelable(false) stops the back key and outside touches from closing the dialog; the
        // OK button closes it and its listener does nothing more. The icon comes from
        // getResourceDrawable("icon"). That call throws a RuntimeException before anything is
        // shown if Utils isn't initialized or no drawable of that name exists.
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(false)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setIcon(Utils.getResourceDrawable("icon")).show();
    }
    
    
    /**
     * Helper function to quickly display a message box with application title. 
     * @param msg   Message.
     */
    public static void alert(Context context, String msg)
    {
        alert(context, Utils.getApplicationName(), msg);
    }


    /**
     * Return the MD5 hash of a string
     * @param hashString
     * @return hash
     */
    public static String md5hash(String hashString)
    {
        String hash = null;
        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");

            // getBytes() uses the platform default charset, so non-ASCII input is hashed in that
            // encoding. The result is 32 lowercase hex characters; without an MD5 provider an
            // empty string is returned.
            m.update(hashString.getBytes());
            byte[] digest = m.digest();

            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < digest.length; i++)
            {
                // bit 8 forces three digits, of which the low two are kept, so 0x0A gives "0a"
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
            }
            hash = sb.toString();

        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            hash = "";
        }

        return hash;
    }

    public static String sha1hash(String hashString) {
        String hash = null;
        try
        {
            MessageDigest m = MessageDigest.getInstance("SHA-1");

            m.update(hashString.getBytes());
            byte[] digest = m.digest();

            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < digest.length; i++)
            {
            	// Upper-case hex left-padded to two digits, e.g. byte 0x0A becomes "0A". The
            	// 20-byte digest gives 40 characters.
            	String s = Integer.toHexString(digest[i] & 0xFF).toUpperCase();
            	if (s.length() == 1) {
            		s = "0" + s;
            	}
                sb.append(s);
            }
            hash = sb.toString();

        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            hash = "";
        }

        return hash;
    }

    /**
     * @param   num Number of hex characters.
     * @return  Random 'num' length symbols array.
     */
    public static String makeRandomHex(int num)
    {
        if(num <= 0) return "";
        
        StringBuilder sb = new StringBuilder(num);
        for (int i = 0; i < num; i++)
            sb.append(Integer.toHexString(mRandom.nextInt(16)));
        return sb.toString();
    }
    
    
    /**
     * Read in a text file
     *
     * @param filePath
     * @param firstLine  if true, only read the first line
     * @return
     */
    public static String loadTextFile(String filePath, boolean firstLine)
    {
        // Requires init() even though the context isn't used here. The file is read as UTF-8. With
        // firstLine, the first line comes back without a newline; otherwise every line, including
        // the last, ends with '\n'. An empty file gives "", and any failure, such as a missing
        // file, gives null.
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

        StringBuilder fileData = null;
        BufferedReader reader = null;

        try
        {
            File inFile = new File(filePath);

            InputStreamReader freader = new InputStreamReader(new FileInputStream(inFile), "UTF8");
            reader = new BufferedReader(freader, 8192);

            // read all of the lines into fileData
            fileData = new StringBuilder();

            String line;
            
            while(null != (line = reader.readLine()))
            {
                fileData.append(line);
                if(firstLine)
                {
                    // just get the first line
                    break;
                }
                else
                {
                    fileData.append("\n");
                }
            }
            // The success path closes the reader here; the catch closes it through close(reader).
            // Closing the BufferedReader also closes the stream beneath it.
            reader.close();
            freader.close();
        }
        catch(Exception e)
        {
            close(reader);
            AndroidLog.e("Utils", "loadTextFile() Exception", e);
            fileData = null;
        }

        return fileData != null ? fileData.toString() : null;
    }
    
    
    public static String loadTextFile(String filePath)
    {
        return loadTextFile(filePath, false);
    }
    
    
    /**
     * One list element per line, without line terminators. Any failure returns null rather than a
     * partial list.
     */
    public static ArrayList<String> loadTextFileToArray(String fileName)
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");

        ArrayList<String> fileData = new ArrayList<String>();
        BufferedReader reader = null;

        try
        {
            File inFile = new File(fileName);

            InputStreamReader freader = new InputStreamReader(new FileInputStream(inFile), "UTF8");
            reader = new BufferedReader(freader, 8192);

            // read all of the lines into fileData
            String line;

            while(null != (line = reader.readLine()))
            {
                fileData.add(line);
            }

            reader.close();
            freader.close();
        }
        catch(Exception e)
        {
            close(reader);
            AndroidLog.e("Utils", "loadTextFileToArray() Exception", e);
            fileData = null;
        }
        
        return fileData;
    }
    
    public static boolean fileExists(String path)
    {
        boolean exists = false;

        try
        {
            // The File comes from the IO factory in Factories rather than from new File. Any
            // exception is logged and reported as false.
            File file = Factories.getIOFactory().newFile(path);
            exists = file.exists();
        }
        catch(Exception e)
        {
        	AndroidLog.e("Utils", "fileExists() Exception", e);
        }

        return exists;
    }


	private static int sCpuFreqKHz = 0;
    
    public static synchronized int getCPUMaxFrequencyKHz()
    {
        // 0 means not yet known, so a failed read is retried on every call. The emulator gets a
        // fixed 500000 kHz.
        if (sCpuFreqKHz == 0)
        {
        	if (isEmulator())
        		sCpuFreqKHz = 500000;
        	else
        	{
        		String cpufreqFileName = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        		String freq = Utils.loadTextFile(cpufreqFileName, true);

        		try {
        			// loadTextFile returns null for a missing or unreadable file; parseInt(null)
        			// then throws NumberFormatException, which lands in this catch. The cpufreq
        			// file holds its value in kHz.
        			sCpuFreqKHz = Integer.parseInt(freq);
        		} catch (Exception e) {		
        			AndroidLog.e("Utils", "getCPUMaxFrequencyKHz() Exception", e);
        			sCpuFreqKHz = 0;
        		}    		
        	}
        }
        return sCpuFreqKHz;
    }

    
    private static int sCpuCount = 0;
        
    public static synchronized int getCPUCount()
    {
        if (sCpuCount == 0)
        {
        	if (!isEmulator())
        	{
        		int i = 0;
                // Counts the directories cpu0, cpu1 and so on, stopping at the first one missing.
                // The answer is therefore at most 8 and covers only consecutive indices; e.g. cpu0
                // to cpu3 present gives 4.
                for (i = 0; i < 8; i++)
                {
                   boolean exists;
                   try
                   {
                       exists = new File(String.format("/sys/devices/system/cpu/cpu%d", i)).exists();
                   }
                   catch(Exception e)
                   {
                       AndroidLog.e("Utils", "fileExists() Exception", e);
                       exists = false;
                   }
                   if (!exists)
                       break;
                }
                // A count of 0 is stored as 0, which the outer test treats as unknown, so the scan
                // repeats on the next call.
                if(i == 0)
                    AndroidLog.e("Utils", "getCPUCount() failed");
                sCpuCount = i;
        	} else
        		sCpuCount = 1;
        }
        return sCpuCount;
    }
    
    
    public static String getCPUCountDesc()
    {
    	String cpuDesc = "";
    	int cpuc = getCPUCount();
    	
    	// 0 shows as "unknown", 1 as "1 core", and other counts as e.g. "4 cores".
    	if (cpuc == 0)
    		cpuDesc = "unknown";
    	else if (cpuc == 1)
    		cpuDesc = "1 core";
    	else
    		cpuDesc = Integer.toString(cpuc) + " cores";
    	
    	return cpuDesc;
    }
    
    
    public static boolean isDualCoreCPU()
    {
    	// Two or more cores; an unknown count of 0 gives false.
    	return (getCPUCount() >= 2);
    }


    public static boolean isSlowCPU()
    {
    	// Threshold 950000 kHz, i.e. 950 MHz. An unknown frequency of 0 is not counted as slow.
    	int f = getCPUMaxFrequencyKHz();
    	if (f > 0)
    		return (f < 950000);
    	else
    		return false;
    }
    
    
    public static boolean isVeryFastCPU()
    {
    	// By De Morgan this means a frequency of at least 1150000 kHz and at least two cores. An
    	// unknown frequency of 0 gives false.
    	return !(getCPUMaxFrequencyKHz() < 1150000 || !isDualCoreCPU());
    }

    
    /**
     * -1 means not parsed, 0 means not ARMv7 and 1 means ARMv7; sCpuIsNeon below uses the same
     * scheme.
     */
    private static int sCpuIsArmv7 = -1;
    
    public static boolean isARMv7CPU()
    {
    	if (sCpuIsArmv7 == -1)
	    {
    		AndroidLog.d("Utils", "isARMv7CPU() parsing /proc/cpuinfo for CPU architecture");
    		String prop;
    		
    		// Set to 0 before reading, so a failed read or a file without the line caches false
    		// and /proc/cpuinfo is not parsed again.
    		sCpuIsArmv7 = 0;
    		ArrayList<String> list = Utils.loadTextFileToArray("/proc/cpuinfo");
    		
    		if (list == null)
    			return false;
    		
    		for (Iterator<String> it = list.iterator(); it.hasNext();)
    	    {
    			prop = it.next();
    			
    			// only the first "CPU architecture" line is checked
    			if (prop.startsWith("CPU architecture"))
    			{
    				// Any '7' in the line counts, e.g. "CPU architecture: 7".
    				if (prop.contains("7"))
	    			{
    					sCpuIsArmv7 = 1;
	    			}
    				break;
    			}
    	    }
	    }
    	return (sCpuIsArmv7 == 1);
    }
    
    
    private static int sCpuIsNeon = -1;
    
    public static boolean isNeonSupportedCPU()
    {
    	if (sCpuIsNeon == -1)
	    {
    		AndroidLog.d("Utils", "isNeonSupportedCPU() parsing /proc/cpuinfo for CPU features");
    		String prop;
    		
    		// Same caching as isARMv7CPU: a failed read or no Features line leaves 0, and "neon"
    		// may appear anywhere in that line.
    		sCpuIsNeon = 0;
    		ArrayList<String> list = Utils.loadTextFileToArray("/proc/cpuinfo");
    		
    		if (list == null)
    			return false;
    		
    		for (Iterator<String> it = list.iterator(); it.hasNext();)
    	    {
    			prop = it.next();
    			
    			// only the first "Features" line is checked
    			if (prop.startsWith("Features"))
    			{
    				if (prop.contains("neon"))
	    			{
    					sCpuIsNeon = 1;
	    			}
    				break;
    			}
    	    }
	    }
    	return (sCpuIsNeon == 1);
    }
    
    
    private static int sHasTelephony = -1;
    
    public static boolean hasTelephony()
    {
        // Cached as -1 for unknown, 0 or 1. Uses the context field directly, so init() must have
        // run. True when either the GSM or the CDMA telephony feature is reported.
        if (sHasTelephony < 0)
        {
            PackageManager pm = context.getPackageManager();
            boolean hasGsm;
            boolean hasCdma;
            if (getApiLevel() < 5)
            {
                // hasSystemFeature() is looked up by reflection on old API levels
                hasCdma = false;
                try
                {
                    // Below API level 5, hasSystemFeature is reached by reflection. An exception
                    // leaves both GSM and CDMA false.
                    Method hasSystemFeature = pm.getClass().getMethod("hasSystemFeature", new Class[] { String.class });
                    Object[] args = new Object[] { "android.hardware.telephony.gsm" };
                    Object gsm = hasSystemFeature.invoke(pm, args);
                    hasGsm = gsm instanceof Boolean ? ((Boolean) gsm).booleanValue() : false;
                    args[0] = "android.hardware.telephony.cdma";
                    Object cdma = hasSystemFeature.invoke(pm, args);
                    hasCdma = cdma instanceof Boolean ? ((Boolean) cdma).booleanValue() : false;
                }
                catch (Exception e)
                {
                    hasGsm = false;
                }
            }
            else
            {
                hasGsm = context.getPackageManager().hasSystemFeature("android.hardware.telephony.gsm");
                hasCdma = context.getPackageManager().hasSystemFeature("android.hardware.telephony.cdma");
            }
            
            if (!hasGsm && !hasCdma)
                sHasTelephony = 0;
            else
                sHasTelephony = 1;
        }
        return sHasTelephony == 1;
    }
    
    public static boolean isSIMcardAvailable()
    {
        // Any state other than SIM_STATE_ABSENT counts, including unknown or locked.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }
    
    
    private static boolean sNativeLibsLoaded = false;
    
    public static synchronized void loadCPLibraries()
    {
    	AndroidLog.d("Utils", "Utils.loadCPLibraries() called");

        // The flag is set only after all four loads succeed. If one throws, the error is rethrown
        // as RuntimeException, and the next call starts again from the first library. Being
        // synchronized keeps two threads from loading at the same time.
        if (!sNativeLibsLoaded)
        {
            boolean isNeonSupported = Utils.isNeonSupportedCPU();
            boolean isArm7Device = Utils.isARMv7CPU();
            boolean isArm7wNeon = (isNeonSupported && isArm7Device);
            
            AndroidLog.d("Utils", "isNeonSupported = " + isNeonSupported);
            AndroidLog.d("Utils", "isArm7Device = " + isArm7Device);
            AndroidLog.d("Utils", "isArm7wNeon = " + isArm7wNeon);

            AndroidLog.d("Utils", "Loading native libraries..."); 
                        
	        try{
	            System.loadLibrary("cpccrashreportv7");
	        	System.loadLibrary("cpcmarisav7");
	        	System.loadLibrary("cpcphonenumberv7");
	        	System.loadLibrary("cpcldapv7");
	        } catch (Throwable e) {
	            AndroidLog.e("Utils", "Error loading native libraries");
	        	throw new RuntimeException(e);
	        }
	        
	        sNativeLibsLoaded = true;
	        
	        AndroidLog.d("Utils", "Native libraries loaded successfully");
    	}
    }
    
    
    public static Device getDevice()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	// Created without synchronization. Requires init(), because Device is built from the
    	// stored context.
    	if (mDevice == null)
    		mDevice = new Device(Utils.context);	
    	return mDevice;
    }

    public static void initContactOrder(int displayOrder, int sortOrder) {
    	mDisplayOrder = displayOrder;
    	mSortOrder    = sortOrder;
    	AndroidLog.d("Utils", "displayOrder: " + displayOrder + " sortOrder: " + sortOrder);
    }

    public static int getContactDisplayOrder() {
    	return mDisplayOrder;
    }

    public static int getContactSortOrder() {
    	return mSortOrder;
    }

    public static boolean isValidInstallation()
    {
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	boolean result = false;
		
		try
		{
	    	// Check application context files directory
			File filesDir = Utils.context.getFilesDir();
	    	if (!filesDir.exists())
	    	{
				AndroidLog.e("Utils", "isValidInstallation() failed: cannot access files directory!");
	    	}
	    	else
	    	{
	    		//white-list known device models
	    		String modelName = Utils.getDeviceModel();
	    		// A model name exactly five characters long whose first four match one of three
	    		// prefixes passes without the library check.
	    		if(modelName.length() == 5)
	    		{
	    			String modelPrefix = modelName.substring(0, 4); //only take 4 letters
	    			if( modelPrefix.equals("C650") || modelPrefix.equals("C660") || modelPrefix.equals("C210"))
	    			{
	    				return true;
	    			}
	    		}
	    		
	    		//look for the native library in the "lib" sibling of the files directory
				String files = filesDir.getAbsolutePath();
				AndroidLog.e("Utils", "filesDir - " + files);
				
				// Example: "/data/data/pkg/files" becomes "/data/data/pkg/lib", and the result is
				// whether libcpcapi2.so exists there. A files path with any other ending can't be
				// mapped, so the check is skipped and true is returned. A missing files directory
				// or any exception gives false.
				if(files.endsWith("/files"))
				{
					//create dir path from real file part
					String libs = files.substring(0, files.length() - "files".length()) + "lib";
					AndroidLog.e("Utils", "libDir - " + libs);
					
					//check file-exist test
			    	File lib = new File(libs + "/libcpcapi2.so");
			    	result = lib.exists();
					
			    	if (!result)
			    		AndroidLog.e("Utils", "isValidInstallation() failed: required libraries not found!");
			    	
				}
				else
				{
					AndroidLog.w("Utils", "isValidInstallation() warning, files directory: " + files);
					
					//can't locate libs dir, don't block operation here
					result = true;	
				}
	    	}
		} catch(Exception e)
		{
			AndroidLog.e("Utils", "isValidInstallation() exception", e);
		}
		
		return result;
    }
    
    /**
     * Return true if connected to Wi-Fi.
     */
    public static boolean isWifiConnected() {
        // Looks at the Wi-Fi network entry whether or not it is the active network;
        // isConnectedToWiFi() instead checks the type of the active network.
        NetworkInfo info = 
        	((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
        		.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return info != null && info.isConnected() ;
    }
    
    public static boolean isMobileNetworkEnabled() {
        NetworkInfo info = 
        	((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
        		.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        // Available means the mobile network could be used; it need not be connected.
        return (info != null && info.isAvailable()) ? true : false;
    }
    
    public static String makeFormattedTimeString(Date date) {
        final int secs = 60;
        final int mins = 60;
        final int hrs = 24;
        final int days = 7;
        final int months = 12;
        final int thresholds[] = {secs, mins, hrs, days, months, Integer.MAX_VALUE};

        String formattedString = "";

        long last = date.getTime();
        long now = System.currentTimeMillis();
        long diff = now - last;

        // Starting value: the time of day if the date is today, otherwise the date, both in short
        // form. It stays as is when the date is now or in the future.
        formattedString = (String) DateUtils.formatSameDayTime(last, now, DateFormat.SHORT, DateFormat.SHORT);

        if (diff > 0) {
            long secs2 = diff / 1000;
            int index = 0;

            Calendar past = Calendar.getInstance();
            past.setTime(date);
            int lastDay = past.get(Calendar.DAY_OF_WEEK);

            Calendar current = Calendar.getInstance();
            int currentDay = current.get(Calendar.DAY_OF_WEEK);

            // Selects the single-day resource text when the weekday is one step back and less than
            // 259200 s (3 days) have passed. Wrap-around is included: Sunday after Saturday gives
            // (1 - 7 + 7) % 7 = 1.
            if (((currentDay - lastDay + 7) % 7 == 1) && (secs2 < 60 * 60 * 24 * 3)) {
                formattedString = getResourceString("fuzzyTime_single_day");
            } else {
                // Integer division climbs through seconds, minutes, hours, days and weeks while
                // the value exceeds each threshold. Example: 4 days ago is 345600 s, then 5760,
                // then 96, then 4 with index 3; 4 is not above 7, so the weekday name is used. 10
                // days ago reaches 10 days, which is above 7, so index 4 keeps the date string.
                while (secs2 > thresholds[index]) {
                    long temp = thresholds[index];
                    secs2 /= temp;
                    index++;
                }

                // Only index 3, an age of at most 7 whole days, changes the text; every other
                // index keeps the formatSameDayTime result.
                switch (index) {
                case 3:
                    SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    formattedString = weekDayFormat.format(date);
                    break;
                }
            }
        }
        return formattedString;
    }
    
    /**
     * Verifies if Voice Input is enabled
     * @param Context
     * @return isVoiceInputEnabled boolean true if enabled
     */
    public static boolean isVoiceInputEnabled(Context c) {
        boolean isVoiceInputEnabled = false;
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // Enabled means at least one installed activity handles ACTION_RECOGNIZE_SPEECH.
        if (activities.size() > 0) {
                // Voice Input is enabled
                isVoiceInputEnabled = true;
        } else {
                // Voice Input is NOT enabled
                isVoiceInputEnabled = false;
        }
        return isVoiceInputEnabled;
    }
    
    
    /**
     * Convert IP address array to text format
     * @param arrAddr IPv4 (4 bytes) or IPv6 (16 bytes) address
     * @return
     */
    public static String getIpAddressAsText(byte[] arrAddr) {
        
        if (arrAddr == null) {
            AndroidLog.e("Utils", "Parameter arrAddr is null.");
            return null;
        }
        
        boolean isIPv6;
        // Only 4-byte and 16-byte arrays are converted. Other lengths are logged and return "",
        // while null is logged and returns null.
        if (arrAddr.length == 4)
            isIPv6 = false;
        else if (arrAddr.length == 16)
            isIPv6 = true;
        else {
            AndroidLog.e("Utils", "Incorrect size of array arrAddr " + arrAddr.length);
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        if (isIPv6 == true) {
            int  iNum = -1;
            for (int i = 0; i < 16; i++) {
                // Each step joins two bytes into one 16-bit group. The extra i++ plus the loop's
                // own increment advance by two, and no colon follows the last pair, where i is 15.
                // Groups print in hex without leading zeros or :: compression, e.g. bytes 0x0d
                // 0xb8 give "db8" and two zero bytes give "0".
                iNum = ((arrAddr[i] & 0xFF) << 8) | (arrAddr[i+1] & 0xFF);
                i++;
                sb.append(Integer.toHexString(iNum));
                if(i != 15)
                    sb.append(":");
            }
        } else {
            for (int i = 0; i < arrAddr.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. (byte)0xC0, which is
                // -64, prints as 192.
                sb.append( (short) (( ((short) arrAddr[i]) & 0xFF)) );
                if(i != arrAddr.length - 1)
                    sb.append(".");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * @return      Returns true if screen is turned on.
     */
    public static boolean isScreenOn() {
        // Uses the context field directly, so init() must have run.
        return (((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn());
    }
    
    
    
    /**
     * @return true if connected to any Wi-Fi access point
     */
    public static boolean isConnectedToWiFi()
    {
        boolean bret = false;
                  
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager, no active network or any exception all read as not on Wi-Fi.
        if(conMan != null)
        {
            try
            {
                final NetworkInfo active = conMan.getActiveNetworkInfo();
 
            if(active != null)
            {
                bret = active.getType() == ConnectivityManager.TYPE_WIFI;
                        
            }
            }
            catch(Exception e)
            {
                AndroidLog.d("Utils","Unexpected e8 = "+e);
                Log.e("Utils","Unexpected e9 = "+e);
            }
            
        }
        
        return bret;
    }
    

    
    public static String getPartBeforeAtSign(String data) {
        String before;
        if (data == null)
        {
            before = "";
        }
        else {
            data = data.trim();
            // Input is trimmed first. Examples: " user@host " gives "user", "@host" gives "",
            // "user" without '@' is returned whole, and null gives "".
            int foundAtLoc = data.indexOf("@");
            if (foundAtLoc < 0)
            {
                before = data;
            }
            else if (foundAtLoc == 0)
            {
                before = "";
            }
            else
            {
                before = data.substring(0, foundAtLoc);
            }
        }
        return before;
    }
    
    public static boolean nullSafeEquals(Object o1, Object o2) {
     return o1 == null ? o2 == null : o1.equals(o2);
    }



    
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    ////   Fonts
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private static Typeface mainThin = null;
    /**
     * Filled by init(); the font helpers below only apply them.
     */
    private static Typeface mainRegular = null;
    private static Typeface mainBold = null;
    private static Typeface mainMono = null;
    
    public static void applyFontsToAllChildViews(ViewGroup vg, boolean topLevelReg) {
		if (vg == null)
			return;

    	// Recurses into nested ViewGroups so the whole tree below vg is covered; topLevelReg is
    	// passed unchanged at every depth.
    	int cnt = vg.getChildCount();
    	for (int i = 0; i< cnt; i++)
    	{
    		View v = vg.getChildAt(i);
    		if (v instanceof ViewGroup)
    			applyFontsToAllChildViews((ViewGroup)v, topLevelReg);
    		else if (v instanceof TextView) 
    			applyFontToTextView((TextView)v, topLevelReg);
    		else if (v instanceof EditText)
    			applyFontToEditText((EditText)v, topLevelReg);
    		else if (v instanceof Button)
    			applyFontToButton((Button)v, topLevelReg);
    	}
    }
    
    public static void applyFontToTextView(TextView tv, boolean topLevelReg) {
		if (tv == null)
	    	   return;
    		
		Typeface t = tv.getTypeface();

		if (t == null)
    	{
    		AndroidLog.w("Utils-Typeface", "Setting 'sans' typeface for: '" + tv.getText() + "'");
    		t = Typeface.SANS_SERIF;
        }
		// With topLevelReg, bold becomes the bold face and normal becomes the regular face;
		// without it, bold becomes regular and normal becomes thin. Other styles, such as italic,
		// are left as they are. A view with no typeface is treated as sans-serif, whose style is
		// normal.
		if (t.getStyle() == Typeface.BOLD && topLevelReg)
			tv.setTypeface(mainBold);
    	else if (t.getStyle() == Typeface.BOLD && !topLevelReg)
    		tv.setTypeface(mainRegular);
		else if (t.getStyle() == Typeface.NORMAL && !topLevelReg)
			tv.setTypeface(mainThin);
		else if (t.getStyle() == Typeface.NORMAL && topLevelReg)
    		tv.setTypeface(mainRegular);
    } 
    
    public static void applyFontToEditText(EditText tv, boolean topLevelReg) {
		if (tv == null)
	    	   return;
    		
		Typeface t = tv.getTypeface();

		if (t == null)
    	{
    		AndroidLog.w("Utils-Typeface", "Setting 'sans' typeface for: '" + tv.getText() + "'");
    		t = Typeface.SANS_SERIF;
        }
		// Same style-to-face mapping as applyFontToTextView.
		if (t.getStyle() == Typeface.BOLD && topLevelReg)
			tv.setTypeface(mainBold);
    	else if (t.getStyle() == Typeface.BOLD && !topLevelReg)
    		tv.setTypeface(mainRegular);
		else if (t.getStyle() == Typeface.NORMAL && !topLevelReg)
			tv.setTypeface(mainThin);
		else if (t.getStyle() == Typeface.NORMAL && topLevelReg)
    		tv.setTypeface(mainRegular);
    } 
    
    public static void applyFontToButton(Button tv, boolean topLevelReg) {
		if (tv == null)
	    	   return;
    		
		Typeface t = tv.getTypeface();

		if (t == null)
    	{
    		AndroidLog.w("Utils-Typeface", "Setting 'sans' typeface for: '" + tv.getText() + "'");
    		t = Typeface.SANS_SERIF;
        }
		// Same style-to-face mapping as applyFontToTextView.
		if (t.getStyle() == Typeface.BOLD && topLevelReg)
			tv.setTypeface(mainBold);
    	else if (t.getStyle() == Typeface.BOLD && !topLevelReg)
    		tv.setTypeface(mainRegular);
		else if (t.getStyle() == Typeface.NORMAL && !topLevelReg)
			tv.setTypeface(mainThin);
		else if (t.getStyle() == Typeface.NORMAL && topLevelReg)
    		tv.setTypeface(mainRegular);
    } 
    
    public static void forceThinFont(TextView tv, boolean doForce) {
		if (tv == null)
	    	   return;
    		
    	// doForce true applies the regular face, and false applies the thin face.
    	if (doForce)
    		tv.setTypeface(mainRegular);
    	else
    		tv.setTypeface(mainThin);
    } 
    
    public static void applyMonoFontToTextView(TextView tv) {
		if (tv == null)
	    	   return;
    		
    	tv.setTypeface(mainMono);
    } 
    
    /**
     * The index of each entry is the code that ConvertDtmfToInt returns.
     */
    private static String[] arrayDTMF = new String[] { "0", "1", "2", "3", "4",
            "5", "6", "7", "8", "9", "*", "#", "A", "B", "C", "D" };

    public static int ConvertDtmfToInt(String input) {
        int digit;
        String digitStr;
        // Case-insensitive match, e.g. "#" gives 11 and "b" gives 13. Unmatched or null input
        // gives -1.
        for (digit = 0; digit < arrayDTMF.length; digit++) {
            digitStr = arrayDTMF[digit];
            if (digitStr.equalsIgnoreCase(input))
                return digit;
        }

        return -1;
    }
    
    public static boolean isSmartPhoneDevice() {
    	boolean isSmartPhone = false;
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only when the device has a phone radio and the SIM state is known and not absent.
        // Requires init().
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
        			telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN &&
        			telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT ) 
        {
        	isSmartPhone = true;
        }

        return isSmartPhone;
    }
    
    public static String getMoHFilePath(boolean isInterruption) {
        // Builds the path inside the app files directory without checking that the file exists.
        String name = Utils.getContext().getFilesDir().getAbsolutePath() + File.separator;
        
        if (isInterruption) {
            name += "interrupt.wav";
        } else {
            name += "hold.wav";
        }

        Log.w("Utils", "Get MoH File Path: "+name);

		return name;
	}
    
    /**
     * Helper method to hide keyboard by force.
     * @param activity
     */
    public static void hideKeyboardFromActivity(Activity activity) {
    	if(activity == null){
    		AndroidLog.e("Utils", "Null parameter passed. Cannot close keyboard.");
    		return;
    	}
    	
    	InputMethodManager imm =  (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	View v = activity.getCurrentFocus();
        if (v == null) {
          // When nothing has focus, a new View is created only so that getWindowToken() has
          // something to be called on.
          v = new View(activity);
        }
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * Helper method to hide keyboard by force.
     * @param Context
     * @param view
     */
    public static void hideKeyboardFromFragment(Context context, View view) {
    	if(context == null || view == null){
    		AndroidLog.e("Utils", "Null parameter passed. Cannot close keyboard.");
    		return;
    	}
    	
    	InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }    
   
    public static String getHockeyAppCrashDescription()
    {
    	// Passes 5000 as the length limit to Log.getSystemLogAsString and logs the length of what
    	// comes back.
    	int maxCrashLogLength = 5000;	// maximum crash log length
    	String crashLog = Log.getSystemLogAsString(maxCrashLogLength);
    	AndroidLog.d("Utils", "Crash description size: " + crashLog.length());
    	return crashLog;
    }
    
    public synchronized static void createHeapDump()
    {
    	try
    	{
    		// The dump is named after the application name and written to the root of external
    		// storage. Any failure, such as missing storage access, is logged and swallowed.
    		String filename = Environment.getExternalStorageDirectory().getPath() + "/" + Utils.getApplicationName() + ".hprof";
    		AndroidLog.d("Utils", "Dump hprof data to file: " + filename);
    		Debug.dumpHprofData(filename);
    	}
    	catch(Exception e)
    	{
    		AndroidLog.e("Utils", "Unable to dump hprof data", e);
    	}
    }
    
	private static String sHockeyAppCrashComment = "";
	private static String sHockeyAppCrashLogId = null;
    
	public static String getEncodedUrlString(String strURL)
    {
    	String result = "";
    	try
    	{
    		URL url = new URL(strURL);
    		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
    		result = uri.toASCIIString().replace("%25", "%");
    	}
    	catch(Exception e)
    	{
    		Log.e("Utils", "error in getEncodedUrlString", e);
    		result = "";
    	}
    	return result;
    }
    
    public static boolean checkDozeModeWhitelist()
    {
    	
        if(isInitialized() == false)
            throw new RuntimeException("Utils not initialized (context = null)");
            
    	// Below API 23 there is no battery-optimization exemption to check, so true is returned.
    	// From 23 on, the answer is whether this package is exempt.
    	if (Build.VERSION.SDK_INT < 23) 
    		return true;
    	
    	return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(Utils.getPackageName());
    }
    
    public static String getBatteryLevel()
    {
    	String batLevel = "unknown";
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent. Example: level 45 and scale 50 give "90%". Without the
        // intent the text stays "unknown".
        Intent batteryStatus = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null)
        {
        	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            batLevel = String.valueOf(level * 100 / scale) + "%";
        }
        
        return batLevel;
    }
	    
    public static boolean isRooted()
    {
    	// Looks for an su binary in two system paths through fileExists, so an exception reads as
    	// not found.
    	return fileExists("/system/xbin/su") || fileExists("/system/bin/su");
    }
    
    public static String getFormattedStackTraceString(Exception e)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	// Message and cause are appended even when null, giving "null". Each stack frame follows
    	// on its own line, prefixed with "at ".
    	sb.append("Exception message: ").append(e.getMessage());
    	sb.append("\n").append("Cause: ").append(e.getCause());
    	
    	for(StackTraceElement ste: e.getStackTrace())
    	{
    		sb.append("\n").append("at ").append(ste);
    	}
    	
    	return sb.toString();
    }

    public static float convertDpsToPixels(int dps)
    {
    	// Example: at display density 2.0, 16 dp gives 32.0 px. Needs init(), because
    	// getResources() throws otherwise.
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }
    
    public static void clearAppData()
    {
    	// The parent of the cache directory is the app's data directory, e.g. ".../pkg/cache"
    	// gives ".../pkg". Every entry there except "lib" goes to deleteFileOrDir, so files are
    	// deleted while the directory structure remains.
    	File cacheDir = Utils.getContext().getCacheDir();
    	File appDir = new File(cacheDir.getParent());
    	
    	if (appDir.exists())
    	{
    		String[] children = appDir.list();

    		for (String path : children)
    		{
    			if (!path.equals("lib"))
    				deleteFileOrDir(new File(appDir, path));
    		}
    	}
    }
    
    // Deletes files recursively; directories themselves are kept
    private static void deleteFileOrDir(File file)
    {
    	if (file != null)
    	{
    		if (file.isDirectory())
    		{
    			String[] children = file.list();
    			for (int i = 0; i < children.length; i++) 
    			{
    				deleteFileOrDir(new File(file, children[i]));
    			}
    		}
    		else
    		{
    			file.delete();
    		}
    	}
    }
} // end class Utils
