/*
 * Fakes the active network on the shadow ConnectivityManager, then broadcasts CONNECTIVITY_ACTION
 * and checks which callbacks a started ConnectivityController makes and what state it reports. The
 * observer writes each callback as a short string into mEvents, and each test compares the whole
 * list at once, so extra or missing events both fail.
 */
package com.lanvino.common.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The connection changes that NetworkController hears of (job X4). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityControllerTest {

    private Context mContext;
    private ConnectivityManager mCm;
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Records connects as type/cell type, losses and suspensions. Cell mode and service status are
     * ignored, so they never appear in the expected lists.
     */
    private final IConnectivityCtrlObserver mObserver = new IConnectivityCtrlObserver() {
        public void onDataConnected(EDataConType aType, ECellType aCellType, boolean aSimultaneous) {
            mEvents.add(aType + "/" + aCellType);
        }
        public void onDataDisconnected_() {
            mEvents.add("disconnected");
        }
        public void onDataSuspended(boolean aSuspended) {
            mEvents.add("suspended " + aSuspended);
        }
        public void onCellModeChanged(boolean aIsInCallModeWanted) {
        }
        public void onServiceStatusChanged(EServiceState aState) {
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mCm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void network(NetworkInfo.State state, int type, int subType) {
        // A null state means no active network. Any other state becomes a network info with
        // detailed state CONNECTED or SUSPENDED and marked available.
        NetworkInfo ni = state == null ? null : ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.SUSPENDED,
                type, subType, true, state);
        shadowOf(mCm).setActiveNetworkInfo(ni);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the controller's receiver has handled the broadcast before the
        // helper returns; without it the asserts would see stale events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConnectivityController started() {
        // The network is set before the controller exists, so start() sees LTE and every test's
        // list begins with eCell/e4G.
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        ConnectivityController ctrl = new ConnectivityController(mContext, null);
        ctrl.getObservable().attachObserver(mObserver);
        // The observer is attached before start so the initial connection is recorded.
        ctrl.start();
        return ctrl;
    }

    @Test
    public void wifiCellAndLossReachTheObservers() {
        ConnectivityController ctrl = started();
        // The same LTE network again adds no event: the expected list holds eCell/e4G once.
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // Wi-Fi is reported with cell type eNone.
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI, 0);
        network(null, 0, 0);
        assertFalse(ctrl.isDataConnected());
        assertEquals("[eCell/e4G, eWiFi/eNone, disconnected]", mEvents.toString());
        ctrl.close();
    }

    @Test
    public void cellTypeChangeAndSuspensionAreReported() {
        ConnectivityController ctrl = started();
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Going from connected to suspended reports suspended true; the reconnect below reports
        // suspended false and then eCell/e2_5G again, unlike the unchanged LTE in the first test.
        network(NetworkInfo.State.SUSPENDED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(ctrl.isDataConnected());
        assertEquals(ECellType.e2_5G, ctrl.getCellModeType());
        assertEquals("[eCell/e4G, eCell/e2_5G, suspended true, suspended false, eCell/e2_5G]", mEvents.toString());
        ctrl.close();
    }

    @Test
    public void wifiTurnedOnInAirplaneModeConnects() {
        ConnectivityController ctrl = started();
        // Airplane mode is on before the network drops, and Wi-Fi still connects afterwards.
        Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        network(null, 0, 0);
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(ctrl.isDataConnected());
        assertEquals("[eCell/e4G, disconnected, eWiFi/eNone]", mEvents.toString());
        ctrl.close();
    }
}
