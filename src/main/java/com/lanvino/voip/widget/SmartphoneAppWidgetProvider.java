/*
 * Drives a home-screen widget whose five tabs each open SplashScreenActivity with their own action
 * string. Refreshes come from onUpdate or from the two custom broadcasts handled in onReceive, and
 * both paths end in updateAll, which rebuilds the RemoteViews of every instance. Whether the IM
 * tab shows is decided by isIMPSTurnedOn, which uses the PREFS_NAME preferences as state shared
 * between calls: the serviceStarted flag chooses between parsing the bundled branding XML and
 * reading a broadcast or cached value. Broadcasts are ignored while GoodStateHandler reports
 * LOCKED in a build where Utils.isGoodDynamicsBuild() is true.
 */
package com.lanvino.voip.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvino.common.controller.gooddynamics.GoodStateHandler;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.good.gd.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmartphoneAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "SmartphoneAppWidgetProvider";

    /**
     * The first two actions are broadcasts handled in onReceive; the other five tag the activity
     * intents built in updateAll, which keeps each tab's PendingIntent distinct although all use
     * request code 0.
     */
    private static final String ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED";
    private static final String ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START";
    private static final String ACTION_WIDGET_SMP_PHONE = "ACTION_WIDGET_SMP_PHONE";
    private static final String ACTION_WIDGET_SMP_CONTACTS = "ACTION_WIDGET_SMP_CONTACTS";
    private static final String ACTION_WIDGET_SMP_CALL_LOG = "ACTION_WIDGET_SMP_CALL_LOG";
    private static final String ACTION_WIDGET_SMP_IM = "ACTION_WIDGET_SMP_IM";
    private static final String ACTION_WIDGET_SMP_SETTINGS = "ACTION_WIDGET_SMP_SETTINGS";

    /**
     * serviceStarted is set true on ACTION_WIDGET_SMP_UPDATE_AT_START and never set false in this
     * class; isIMPSFeature holds the last IM-tab decision for calls that have no intent.
     */
    private static final String PREFS_NAME = "SmartphoneWidgetPrefs";
    private static final String SERVICE_START_FLAG_NAME = "serviceStarted";
    private static final String IS_IMPS_FEATURE_NAME = "isIMPSFeature";

    /**
     * Replaced with a new Branding in isIMPSTurnedOn just before parseBranding, whose handler
     * writes into it; null until the first branding parse.
     */
    private Branding mBranding;

    /**
     * Ignores which ids the system asked for and refreshes every instance of this provider, so all
     * widgets stay identical; the null intent makes isIMPSTurnedOn use the cached preference once
     * the service flag is set.
     */
    @Override
    public void onUpdate( Context context, final AppWidgetManager appWidgetManager,
                          int[] appWidgetIds ) {
        Log.d( TAG, "smartphone:onUpdate" );
        Log.d( TAG, "smartphone:onUpdate appWidgetIds size: " + appWidgetIds.length );
        for ( int j = 0; j < appWidgetIds.length; ++j ) {
            Log.d( TAG, "smartphone:onUpdate j: " + appWidgetIds[ j ] );
        }
        // get all ids of all instances of the client application in form of an integer array
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, SmartphoneAppWidgetProvider.class ) );
        Log.d( TAG, "smartphone:onUpdate allWidgetIds size: " + allWidgetIds.length );
        for ( int k = 0; k < allWidgetIds.length; ++k ) {
            Log.d( TAG, "smartphone:onUpdate k: " + allWidgetIds[ k ] );
        }

        updateAll( allWidgetIds, context, appWidgetManager, null );
    }

    @Override
    public void onEnabled( Context context ) {
        Log.d( TAG, "smartphone:onEnabled" );
        super.onEnabled( context );
    }

    @Override
    public void onReceive( Context context, Intent intent ) {

        // Utils is initialised first because the lock check below calls
        // Utils.isGoodDynamicsBuild().
        ensureUtilsAvailability( context );

        // do not change GUI if Good Dynamics is currently in locked state
        if ( Utils.isGoodDynamicsBuild() && GoodStateHandler.get().getAppState() == GoodStateHandler.EGoodAppState.LOCKED ) {
            // Returning here also skips super.onReceive, so standard widget broadcasts are not
            // passed on to onUpdate, onDeleted and the others while locked.
            return;
        }

        Log.d( TAG, "smartphone:onReceive" );
        Log.d( TAG, "smartphone:onReceive intent: " + intent.getAction() );

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, SmartphoneAppWidgetProvider.class ) );

        // Any other action falls through both branches and reaches only super.onReceive, which
        // routes the standard widget broadcasts to onUpdate, onDeleted, onEnabled and onDisabled.
        if ( ACTION_WIDGET_SMP_SETTINGS_CHANGED.equals( intent.getAction() ) ) {
            updateAll( allWidgetIds, context, appWidgetManager, intent );
        } else if ( ACTION_WIDGET_SMP_UPDATE_AT_START.equals( intent.getAction() ) ) {
            // do not update GUI at start if Good Dynamics is currently in locked state
            if ( Utils.isGoodDynamicsBuild() && GoodStateHandler.get().getAppState() == GoodStateHandler.EGoodAppState.LOCKED ) {
                AndroidLog.d( TAG, "Application is locked, cannot execute UPDATE_AT_START." );
                return;
            } else if ( Utils.isGoodDynamicsBuild() ) {
                Log.d( TAG, "Application is in " + GoodStateHandler.get().getAppState() + " Good Dynamics state." );
            }
            // The flag is committed before updateAll so that isIMPSTurnedOn takes its started
            // branch and reads the IMPSFeature extra from this intent instead of parsing branding
            // files.
            SharedPreferences pref = Factories.getIOFactory().getSharedPreferences( context, PREFS_NAME, Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean( SERVICE_START_FLAG_NAME, true );
            editor.commit();
            updateAll( allWidgetIds, context, appWidgetManager, intent );
        }
        super.onReceive( context, intent );
    }

    @Override
    public void onDeleted( Context context, int[] appWidgetIds ) {
        Log.d( TAG, "smartphone:onDeleted" );
        super.onDeleted( context, appWidgetIds );
    }

    @Override
    public void onDisabled( Context context ) {
        Log.d( TAG, "smartphone:onDisabled" );
        super.onDisabled( context );
    }

    /**
     * Builds one RemoteViews per widget id, adds the tab handlers one at a time and pushes after
     * each; every push sends the views built so far, so the last updateAppWidget carries all five
     * click handlers and the IM visibility. The IM decision is made once before the loop and
     * applies to every instance; with an empty id array nothing is pushed, but isIMPSTurnedOn
     * still runs.
     */
    private void updateAll( int[] allWidgetIds, Context context, AppWidgetManager appWidgetManager, Intent intent ) {
        boolean isIMPSTurnedOn = isIMPSTurnedOn( context, intent );
        // Perform this loop procedure for each client of the widget
        for ( int k = 0; k < allWidgetIds.length; ++k ) {
            RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget );
            Intent intentPhone = new Intent( context, SplashScreenActivity.class );
            intentPhone.setAction( ACTION_WIDGET_SMP_PHONE );
            intentPhone.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // All tabs use request code 0. Their PendingIntents stay distinct only because the
            // actions differ. FLAG_UPDATE_CURRENT keeps the earlier PendingIntent for the same
            // action valid, so every instance shares it.
            PendingIntent pIntentPhone = PendingIntent.getActivity( context, 0, intentPhone, PendingIntent.FLAG_UPDATE_CURRENT );
            views.setOnClickPendingIntent( R.id.widget_tab_phone, pIntentPhone );
            appWidgetManager.updateAppWidget( allWidgetIds[ k ], views );

            Intent intentContacts = new Intent( context, SplashScreenActivity.class );
            intentContacts.setAction( ACTION_WIDGET_SMP_CONTACTS );
            intentContacts.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            PendingIntent pIntentContacts = PendingIntent.getActivity( context, 0, intentContacts, PendingIntent.FLAG_UPDATE_CURRENT );
            views.setOnClickPendingIntent( R.id.widget_tab_contacts, pIntentContacts );
            appWidgetManager.updateAppWidget( allWidgetIds[ k ], views );

            Intent intentCallLog = new Intent( context, SplashScreenActivity.class );
            intentCallLog.setAction( ACTION_WIDGET_SMP_CALL_LOG );
            intentCallLog.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            PendingIntent pIntentCallLog = PendingIntent.getActivity( context, 0, intentCallLog, PendingIntent.FLAG_UPDATE_CURRENT );
            views.setOnClickPendingIntent( R.id.widget_tab_call_log, pIntentCallLog );
            appWidgetManager.updateAppWidget( allWidgetIds[ k ], views );

            Intent intentIM = new Intent( context, SplashScreenActivity.class );
            // Visibility and the IM click handler go onto the same views and reach the widget
            // together with the next push; GONE removes the tab from the layout rather than
            // leaving an empty slot.
            if ( isIMPSTurnedOn ) {
                views.setViewVisibility( R.id.widget_tab_im, View.VISIBLE );
            } else {
                views.setViewVisibility( R.id.widget_tab_im, View.GONE );
            }
            intentIM.setAction( ACTION_WIDGET_SMP_IM );
            intentIM.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            PendingIntent pIntentIM = PendingIntent.getActivity( context, 0, intentIM, PendingIntent.FLAG_UPDATE_CURRENT );
            views.setOnClickPendingIntent( R.id.widget_tab_im, pIntentIM );
            appWidgetManager.updateAppWidget( allWidgetIds[ k ], views );

            Intent intentSettings = new Intent( context, SplashScreenActivity.class );
            intentSettings.setAction( ACTION_WIDGET_SMP_SETTINGS );
            intentSettings.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            PendingIntent pIntentSettings = PendingIntent.getActivity( context, 0, intentSettings, PendingIntent.FLAG_UPDATE_CURRENT );
            views.setOnClickPendingIntent( R.id.widget_tab_settings, pIntentSettings );
            appWidgetManager.updateAppWidget( allWidgetIds[ k ], views );
        }
    }

    /**
     * Feeds three XML resources through one reader and one BrandingXmlHandler bound to mBranding,
     * in the order generic, branding, subbranding, so all three land in the same object with later
     * files parsed after earlier ones. Any setup or parse failure is logged and rethrown as an
     * unchecked RuntimeException, which propagates out of isIMPSTurnedOn.
     */
    private void parseBranding( boolean fEntUpgrade, boolean fUserbrand ) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlreader = saxParser.getXMLReader();

            BrandingXmlHandler brandingParser = new BrandingXmlHandler( mBranding, fEntUpgrade, false, null );

            xmlreader.setContentHandler( brandingParser );

            InputStream content = null;

            // Generic
            try {
                // The _secure resource is tried first; any exception from fetching or decrypting
                // it, including a null resource failing inside decryptInputStream, switches to the
                // plain resource of the same base name.
                content = decryptInputStream( Utils.getResourceRaw( "generic" + "_secure" ) );
            } catch ( Exception e ) {
                content = Utils.getResourceRaw( "generic" );
            }
            xmlreader.parse( new InputSource( content ) );
            closeQuietly( content );

            // Main branding
            try {
                content = decryptInputStream( Utils.getResourceRaw( "branding" + "_secure" ) );
            } catch ( Exception e ) {
                content = Utils.getResourceRaw( "branding" );
            }
            xmlreader.parse( new InputSource( content ) );
            closeQuietly( content );

            // Sub branding
            try {
                content = decryptInputStream( Utils.getResourceRaw( "subbranding" + "_secure" ) );
            } catch ( Exception e ) {
                content = Utils.getResourceRaw( "subbranding" );
            }
            xmlreader.parse( new InputSource( content ) );
            closeQuietly( content );
        } catch ( Exception e ) {
            Log.e( TAG, "parseBranding() - exception while parsing XML", e );
            throw new RuntimeException( "parseBranding() - exception while parsing XML" );
        }
    }

    /**
     * Reads the whole stream into memory, decrypts the complete byte array in one call and returns
     * the result as a new in-memory stream. The source is closed in finally on success and failure
     * alike, so the caller owns only the returned stream. Any failure, a null stream included, is
     * logged and rethrown as RuntimeException, which parseBranding catches to fall back to the
     * plain resource.
     */
    private InputStream decryptInputStream( InputStream is ) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[ 32768 ];
            int readSize = 0;
            // read returns -1 only at end of stream, and each write copies just readSize bytes; a
            // 40000-byte resource may arrive as 32768 and then 7232.
            while ( ( readSize = is.read( buffer, 0, buffer.length ) ) != -1 ) {
                os.write( buffer, 0, readSize );
            }
            os.flush();
            byte[] decrypted = SettingsStringEncoder.decrypt( os.toByteArray() );
            ByteArrayInputStream bais = new ByteArrayInputStream( decrypted );
            return bais;
        } catch ( Exception e ) {
            Log.e( TAG, "Error while decrypting input stream.", e );
            throw new RuntimeException( "Error while decrypting input stream." );
        } finally {
            closeQuietly( is );
        }
    }

    /**
     * Accepts null and logs IOException instead of throwing it, so a failed close never interrupts
     * the sequence of branding parses.
     */
    private static void closeQuietly( InputStream is ) {
        if ( is == null ) {
            return;
        }
        try {
            is.close();
        } catch ( IOException e ) {
            Log.e( TAG, "Error while closing input stream.", e );
        }
    }

    /**
     * Chooses among three paths by the serviceStarted preference. Before the flag is set it parses
     * branding and computes FeatureImps && (ImPresence || Sms). After it is set, a non-null intent
     * supplies the IMPSFeature extra (default false), which is stored, and a null intent reads the
     * stored value (default false).
     */
    private boolean isIMPSTurnedOn( Context context, Intent intent ) {
        boolean bIsSMSOK;
        boolean bImPresenceOK;
        boolean bIsIMPSFeatureOK;
        boolean bRet;

        ensureUtilsAvailability( context );

        // do not check IMPS branding settings at start if Good Dynamics is currently in locked state
        // return false by default -> IM tab will stay hidden
        if ( Utils.isGoodDynamicsBuild() && GoodStateHandler.get().getAppState() == GoodStateHandler.EGoodAppState.LOCKED ) {
            return false;
        }

        SharedPreferences pref = Factories.getIOFactory().getSharedPreferences( context, PREFS_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();

        if ( pref.getBoolean( SERVICE_START_FLAG_NAME, false ) == false ) {
            // service not started yet: read the IMPS settings from the branding files
            UtilsController.init( context, false );
                // A fresh Branding keeps values from an earlier parse out of this one, and it must
                // exist before parseBranding because the handler is built around it.
                mBranding = new Branding();
                parseBranding( true, false );

                bIsIMPSFeatureOK = mBranding.getBool( ESetting.FeatureImps );
                bImPresenceOK = mBranding.getBool( ESetting.ImPresence );
                bIsSMSOK = mBranding.getBool( ESetting.Sms );
            // Example: FeatureImps true, ImPresence false and Sms true give true; FeatureImps
            // false gives false whatever the other two are.
            bRet = bIsIMPSFeatureOK && ( bImPresenceOK || bIsSMSOK );

            editor.putBoolean( IS_IMPS_FEATURE_NAME, bRet );
        } else {
            // Only the two onReceive paths pass an intent; onUpdate passes null and so gets the
            // last stored decision.
            if ( intent != null ) {
                bRet = intent.getBooleanExtra( "IMPSFeature", false );
                editor.putBoolean( IS_IMPS_FEATURE_NAME, bRet );
                editor.commit();
            } else {
                bRet = pref.getBoolean( IS_IMPS_FEATURE_NAME, false );
            }
        }
        return bRet;
    }

    /**
     * Initialises Utils on first use; once Utils.isInitialized() is true, later calls do nothing.
     */
    private void ensureUtilsAvailability( Context context ) {
        if( !Utils.isInitialized() ) {
            Utils.init( context, false );
        }
    }
}
