/*
 * Full-screen dialog that shows SIP statistics for one chosen call as title and value rows.
 * onStart chooses the call in updateCallInfo: a confirmed call first, then the last disconnected
 * one, then an on-hold one, then the phone controller's last call. A Handler runnable then calls
 * startUpdateProcess, which fetches the statistics text from the CallManager and rebuilds the
 * rows. It reschedules itself only while a call is confirmed. The auto-refresh flag is stored in
 * the phone controller and keyed by the call ID; a tap turns it off and refreshes once, and a long
 * press turns it back on.
 */
package com.lanvino.voip.ui.phone.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class CallStatisticsDialog extends Dialog
        implements android.view.View.OnClickListener,
        android.view.View.OnLongClickListener {

    private static final String TAG = CallStatisticsDialog.class.getSimpleName();

    private static final boolean USE_AUTO_REFRESH_CHECKBOX = false;

    private CallManager mCallManager;

    private String mCallStatsString;
    private int UPDATE_INTERVAL_STATS = 1000;
    /**
     * Delay in ms between scheduled updates while a call is in progress.
     */
    private int UPDATE_INTERVAL_PEAKS = 1000;
    /**
     * Both refresh counters cycle up to this value, and work happens only when a counter equals
     * it. With the value 1, call info is reloaded on every tick, and statistics are fetched on
     * every tick while auto-refresh is on.
     */
    private int mIntervalMax = 1;
    private int mRefreshInterval = mIntervalMax;
    private int mCallDataRefreshInterval = mIntervalMax;
    private Context mContext;

    private ScrollView mScrollView;
    private TextView mCallStatsMessage;
    private LinearLayout mCallStatsDataList;
    private ImageButton mManualRefreshButton;
    private Button mAutoRefreshCheckboxButton;
    private ViewGroup mAutoRefreshContainer;
    private Handler mUpdateHandler;
    private CallStateEnum mCallStateEnum;
    private int mCallID = -1;				// selected call ID
    private boolean mCallInProgress = false;				// true if call is in progress
    private boolean mShowAudioMeters = false;	// true if audio meters should be shown and updated
    /**
     * Posted on mUpdateHandler; startUpdateProcess reposts it, so the chain stops once a call is
     * no longer in progress or onStop removes it.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            startUpdateProcess();
        }
    };

    /**
     * The layout is set up at construction time; the polling only starts in onStart.
     */
    public CallStatisticsDialog( Context context ) {
        super( context, R.style.AppTheme );
        mContext = context;
        initialize();
    }

    /**
     * The action bar is tinted with the nav-bar color, and the title and refresh icon use the
     * inverse of that color.
     */
    private void recolorDialog() {
        Set<ColoringData> colorData = new HashSet<>();
        colorData.add( new ColoringData( R.id.call_statistics_action_bar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple ) );
        colorData.add( new ColoringData( R.id.call_statistics_title_top, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse ) );
        colorData.add( new ColoringData( R.id.call_statistics_refresh, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse ) );
        ViewGroup v = (ViewGroup) findViewById( android.R.id.content );
        ColoringHelper.colorViews( v, colorData );
    }

    /**
     * requestWindowFeature has to run before setContentView, otherwise Android rejects the feature
     * request.
     */
    private void initialize() {

        mCallManager = SipStackManager.getInstance().getCallManager();

        // request/remove title
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // full screen
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView( R.layout.call_statistics );

        mScrollView = (ScrollView) findViewById( R.id.call_statistics_scrollView );
        mCallStatsMessage = (TextView) findViewById( R.id.call_statistics_message );
        mCallStatsDataList = (LinearLayout) findViewById( R.id.call_statistics_data );

        mManualRefreshButton = (ImageButton) findViewById( R.id.call_statistics_refresh );
        mAutoRefreshCheckboxButton = (Button) findViewById( R.id.call_statistics_auto_refresh );
        mAutoRefreshContainer = (ViewGroup) findViewById( R.id.call_statistics_auto_refresh_container );
        mManualRefreshButton.setOnClickListener( this );
        mManualRefreshButton.setOnLongClickListener( this );
        Utils.applyFontsToAllChildViews( (ViewGroup) findViewById( android.R.id.content ), true );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d( TAG, "onStart" );
        // The Handler binds to the Looper of the thread calling onStart, so updates run on that
        // thread. onStop sets it to null, so a new one is made on every start.
        mUpdateHandler = new Handler();
        mRefreshInterval = mIntervalMax;
        mCallDataRefreshInterval = mIntervalMax;

        mCallStateEnum = CallStateEnum.unknown;
        // The settings are read and then overridden to false, so the audio meters stay off.
        mShowAudioMeters = Controllers.get().settings.getBool( ESetting.FeatureAudioMeters )
                && Controllers.get().settings.getBool( ESetting.ShowAudioMeters );
        mShowAudioMeters = false;
        // Must run before setAutoRefresh, because that call is keyed by mCallID, which
        // updateCallInfo sets.
        updateCallInfo();
        setAutoRefresh(true);

        mScrollView.setVisibility( View.VISIBLE );
        mCallStatsMessage.setText( "" );
        mCallStatsMessage.setVisibility( View.GONE );
        // The first update is delayed by 100 ms; later ones follow UPDATE_INTERVAL_PEAKS.
        mUpdateHandler.postDelayed( mUpdateRunnable, 100 );

        recolorDialog();
    }

    private void setAutoRefresh(boolean bRefresh) {
        Controllers.get().phone.setAutoRefreshCallStatistics(mCallID, bRefresh);
    }

    private boolean isAutoRefresh() {
        return Controllers.get().phone.isAutoRefreshCallStatistics(mCallID);
    }

    @Override
    protected void onStop() {
        Log.d( TAG, "onStop" );
        // Pending updates are removed before the handler is dropped, so no runnable fires after
        // the dialog stops.
        mUpdateHandler.removeCallbacks( mUpdateRunnable );
        mUpdateHandler = null;
        super.onStop();
    }

    //Called when user clicks on the manual refresh button.
    @Override
    public void onClick( View v ) {
        if( v.getId() == R.id.call_statistics_refresh ) {
            // The flag is read back from the controller, and a one-off refresh happens only if it
            // really reports off.
            setAutoRefresh(false);
            if (!isAutoRefresh()) {
                doRefresh();
            }
        } else if( v.getId() == R.id.call_statistics_auto_refresh ) {
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // When this returns false, Android still performs the click on release. So a long press
        // while auto-refresh is already on ends in onClick, which turns it off.
        boolean consumed = false;
        if( v.getId() == R.id.call_statistics_refresh ) {
            if (!isAutoRefresh()) {
                setAutoRefresh(true);
                if (isAutoRefresh()) {
                    doRefresh();
                    consumed = true;
                }
            }
        }
        return consumed;
    }

    /**
     * Setting both counters to the max makes the next pass reload call info and fetch statistics.
     * Removing the pending runnable first prevents two update chains from running.
     */
    private void doRefresh() {
        mRefreshInterval = mIntervalMax;
        mCallDataRefreshInterval = mIntervalMax;
        mUpdateHandler.removeCallbacks( mUpdateRunnable );
        startUpdateProcess();
    }


    private void startUpdateProcess() {

        // Re-choosing the call on each due tick lets the dialog follow a call that ends or another
        // call that becomes active.
        if( mCallDataRefreshInterval == mIntervalMax )
            updateCallInfo();

        if( mCallInProgress ) {
            if( mCallStateEnum != CallStateEnum.inCall ) {
                mManualRefreshButton.setVisibility( View.VISIBLE );
                mScrollView.setVisibility( View.VISIBLE );
                mCallStatsMessage.setVisibility( View.GONE );
                mCallStateEnum = CallStateEnum.inCall;
            }

            if( mRefreshInterval == mIntervalMax ) {
                setAutoRefresh(isAutoRefresh());
                String stats = mCallManager.getCallStatistics( mCallID );
                // An empty response keeps the last statistics, so the list is not wiped by a
                // momentarily empty result.
                mCallStatsString = stats.isEmpty() ? mCallStatsString : stats;
                if (!TextUtils.isEmpty(mCallStatsString)) {
                    localizeCallStats( mCallStatsString );
                    updateCallStatsDataList( mCallStatsString );
                } else {
                    noCallDataMessage();
                }
            }
            // Increment refresh counters.
            if( isAutoRefresh() ) {
                // With max 1 and auto-refresh on, the counter stays 1 and fetches every tick. With
                // it off, it drops to 0 and fetches nothing until doRefresh sets it back to 1.
                mRefreshInterval = mRefreshInterval == mIntervalMax ? 1 : mRefreshInterval + 1;
            } else {
                mRefreshInterval = 0;
            }
            mCallDataRefreshInterval = mCallDataRefreshInterval == mIntervalMax ? 1 : mCallDataRefreshInterval + 1;
        } else {
            // Call is not currently in progress.
            if (mCallID >= 0) {
                String stats = mCallManager.getCallStatistics( mCallID );
                mCallStatsString = stats.isEmpty() ? mCallStatsString : stats;
                if (!TextUtils.isEmpty(mCallStatsString)) {
                    localizeCallStats( mCallStatsString );
                    updateCallStatsDataList( mCallStatsString );
                    if( mCallStateEnum != CallStateEnum.callEnded ) {
                        mManualRefreshButton.setVisibility( View.INVISIBLE );
                        mScrollView.setVisibility( View.VISIBLE );
                        mCallStatsMessage.setVisibility( View.GONE );
                        mCallStateEnum = CallStateEnum.callEnded;
                    }
                } else {
                    noCallDataMessage();
                }
            } else {
                noCallDataMessage();
            }
        }

        // Schedule another update.
        if( mCallInProgress ) {
            mUpdateHandler.postDelayed( mUpdateRunnable, UPDATE_INTERVAL_PEAKS );
        }
    }

    private void updateCallInfo() {
        CallData callData = null;
        CallData connectedCallData = null;
        CallData onHoldCallData = null;
        mCallID = -1;
        mCallInProgress = false;
        // The loop works on a copy of the call list, not the live list.
        for( CallData cd : Controllers.get().phone.getCallListCopy() ) {
            // Stops at the first confirmed call, so any later disconnected or on-hold calls in the
            // list are ignored.
            if( cd.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED ) {   // call in progress is priority #1
                connectedCallData = cd;
                break;
            } else if( cd.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED ) {
                if( cd.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD ) {  // call on hold
                    onHoldCallData = cd;
                }
            } else {    // last disconnected call in the list
                // A later disconnected call overwrites an earlier one, so the last one in list
                // order wins.
                callData = cd;
            }
        }
        if( connectedCallData != null ) { // if active call, get its call ID
            mCallID = connectedCallData.getCallId();
            mCallInProgress = true;
        } else {
            if( callData == null ) {
                if( onHoldCallData == null ) {                // no disconnected or on hold call in the list - use last call
                    // mCallID stays -1 when even the last call is null; startUpdateProcess then
                    // shows the no-data message.
                    callData = Controllers.get().phone.getLastCall();
                } else {                                        // use on hold call
                    callData = onHoldCallData;
                }
            }
            if( callData != null )
                mCallID = callData.getCallId();
        }
    }

    private void noCallDataMessage() {
        mCallStatsMessage.setText( mContext.getText( R.string.tCallStatNoCallData ) );
        // The views are toggled only when the state changes, and the state is recorded so that
        // repeat ticks only reset the text.
        if( mCallStateEnum != CallStateEnum.noCalls ) {
            mManualRefreshButton.setVisibility( View.INVISIBLE );
            mScrollView.setVisibility( View.GONE );
            mCallStatsMessage.setVisibility( View.VISIBLE );
            mCallStateEnum = CallStateEnum.noCalls;
        }
    }

    /**
     * Builds a resource name from the title words, for example "packets lost" becomes
     * "tCallStatPacketsLost". Non-word characters are stripped after each word. If the lookup
     * throws, the English title is returned unchanged, and null becomes "".
     */
    private static String translateStatTitles( String engStrTitle ) {
        if( TextUtils.isEmpty( engStrTitle ) ) {
            engStrTitle = "";
        } else {
            String name = "tCallStat";

            String words[] = engStrTitle.split( "\\s" );
            for( int i = 0; i < words.length; i++ ) {
                if( words[i].length() > 0 ) {
                    name += words[i].substring( 0, 1 ).toUpperCase() + ((words[i].length() > 1) ? words[i].substring( 1, words[i].length() ).toLowerCase() : "");
                }
                name = name.replaceAll( "[^\\w]", "" );
            }

            try {
                engStrTitle = Utils.getResourceString( name );
            } catch( Exception e ) {
            }
        }
        return engStrTitle;
    }

    /**
     * Every non-letter, spaces included, becomes '#', so each chunk is one word. For example, "no
     * audio, 5 ms" gives "no", "audio" and "ms", which are looked up as tCallStatValueNo and so
     * on. Each hit replaces whole-word matches in the original text. Null returns null, and a
     * failed lookup leaves that word as it was.
     */
    private static String translateStatValues( String values ) {
        String translation = values;

        if( values == null ) {
            translation = null;
        } else if( TextUtils.isEmpty( values ) ) {
            values = "";
        } else {
            values = values.replaceAll( "[^a-zA-Z]", "#" );
            String words[] = values.split( "#" );
            for( int i = 0; i < words.length; i++ ) {
                if( words[i].length() > 0 ) {
                    String wordsToTrans = words[i].trim();
                    if( wordsToTrans.length() > 0 ) {
                        String wordsToTrans_[] = wordsToTrans.split( "\\s+" );
                        String name = "tCallStatValue";
                        boolean wrong = true;
                        for( int j = 0; j < wordsToTrans_.length; ++j ) {

                            if( wordsToTrans_[j].length() > 0 ) {
                                name += wordsToTrans_[j].substring( 0, 1 ).trim().toUpperCase()
                                        + (wordsToTrans_[j].length() > 1 ? wordsToTrans_[j].substring( 1, wordsToTrans_[j].length() ).toLowerCase() : "");
                                wrong = false;
                            }
                        }

                        try {
                            if( !wrong ) {
                                translation = translation.replaceAll( "\\b" + Pattern.quote( words[i] ) + "\\b", Utils.getResourceString( name ) );
                            }
                        } catch( Exception e ) {
                        }
                    }
                }
            }
        }
        return translation;
    }

    private void localizeCallStats( String callStats ) {
    }

    /**
     * Each line is split on tabs. The first field is the title and the second is the value;
     * further fields are ignored. A line with no value, including "Title\t" whose trailing empty
     * field split drops, shows its title only.
     */
    private void updateCallStatsDataList( String callStats ) {
        if( TextUtils.isEmpty( callStats ) ) {
            Log.e( TAG, "updateCallStatsDataList: statsString is empty!" );
            return;
        }

        // The whole list is rebuilt on each call, so rows never pile up across refreshes.
        mCallStatsDataList.removeAllViews();

        String[] statLines = callStats.split( "\\n" );
        String[] splitLine;

        for( String statLine : statLines ) {
            if( !statLine.isEmpty() ) {
                String title = null;
                String value = null;

                splitLine = statLine.split( "\\t" );
                title = splitLine[0];

                if( splitLine.length > 1 ) {
                    value = splitLine[1];
                }

                // The row is inflated with no parent, so it is attached only by the addView call
                // below.
                View statItemView = getLayoutInflater().inflate( R.layout.call_statistics_list_item, null );
                TextView statItemTitle = (TextView) statItemView.findViewById( R.id.item_title );
                TextView statItemValue = (TextView) statItemView.findViewById( R.id.item_value );

                Utils.applyMonoFontToTextView( statItemTitle );
                Utils.applyMonoFontToTextView( statItemValue );
                statItemTitle.setText( title );

                if( value != null ) {
                    statItemValue.setVisibility( View.VISIBLE );
                    statItemValue.setText( value );
                } else {
                    statItemValue.setVisibility( View.GONE );
                }

                mCallStatsDataList.addView( statItemView );
            }
        }
    }

}
