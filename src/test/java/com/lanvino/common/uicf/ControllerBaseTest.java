/*
 * Tests of the controller base through three parts. The first is FeatureXController's observable:
 * two recording observers are attached, provisioning login state changes are fired, and one
 * observer is detached between the changes. The second is UIControllerBase's screen-state storage:
 * a ScreenState is saved under a ScreenKey, then looked up with fresh keys that are either equal
 * or differ in one value. The third is its registry of specific UI controllers: two controllers
 * whose classes are related by inheritance are added, looked up by class and shut down together.
 */
package com.lanvino.common.uicf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.featurex.FeatureXController;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The controller base: observers notified as a controller fires, and the screen states the UI keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ControllerBaseTest {

    /**
     * Records each login status it is sent, in order of arrival.
     */
    static class Responses implements IFeatureXCtrlObserver {
        final List<Integer> received = new ArrayList<Integer>();

        @Override
        public void onLoginResponse(int status) {
            received.add(status);
        }
    }

    @Test
    public void controllerNotifiesEachAttachedObserverUntilItIsDetached() {
        FeatureXController featureX = new FeatureXController();
        Responses first = new Responses();
        Responses second = new Responses();
        featureX.getObservable().attachObserver(first);
        featureX.getObservable().attachObserver(second);

        // The asserts show that TryingToLogin reaches observers as status 2 and LoggedIn as status
        // 1.
        featureX.onProvisioningLoginStateChanged(EProvisioningLoginState.TryingToLogin);
        featureX.getObservable().detachObserver(first);
        featureX.onProvisioningLoginStateChanged(EProvisioningLoginState.LoggedIn);

        // first stops at 2 because it was detached before LoggedIn, and second shows the statuses
        // arrive in the order of the state changes.
        assertEquals(java.util.Arrays.asList(2), first.received);
        assertEquals(java.util.Arrays.asList(2, 1), second.received);
    }

    @Test
    public void screenStateComesBackUnderAnEqualKeyOnly() {
        // An empty anonymous subclass gives a UIControllerBase with no overrides.
        UIControllerBase ui = new UIControllerBase() {
        };
        ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
        state.setData("text", "12345");
        ui.saveScreenState(new ScreenStateStorage.ScreenKey(7, "Dial", 1), state);

        // A new key object with the same values returns the very same state, so lookup goes by the
        // key's values and not by its identity.
        assertSame(state, ui.restoreScreenState(new ScreenStateStorage.ScreenKey(7, "Dial", 1)));
        assertEquals("12345", ui.restoreScreenState(new ScreenStateStorage.ScreenKey(7, "Dial", 1)).getData("text"));
        // Changing only the name, or only the first number, finds nothing, so both of those values
        // take part in the match.
        assertNull(ui.restoreScreenState(new ScreenStateStorage.ScreenKey(7, "Video", 1)));
        assertNull(ui.restoreScreenState(new ScreenStateStorage.ScreenKey(8, "Dial", 1)));
    }

    @Test
    public void uiControllersAreFoundByClassAndAllShutDown() {
        final List<String> shutDown = new ArrayList<String>();
        // Phone returns itself as its events object, and its shutdown hook records "phone".
        class Phone extends SpecUICtrl<Object, Object, IUIStateEnum> {
            @Override
            public Object getUICtrlEvents() {
                return this;
            }

            @Override
            public void onUiCtrlShutDown() {
                shutDown.add("phone");
            }
        }
        // Video extends Phone, so a Video instance is also a Phone, and the lookups below show
        // which one a class lookup picks.
        class Video extends Phone {
            @Override
            public void onUiCtrlShutDown() {
                shutDown.add("video");
            }
        }
        UIControllerBase ui = new UIControllerBase() {
        };
        Phone phone = new Phone();
        Video video = new Video();
        ui.addSpecificController(phone);
        ui.addSpecificController(video);

        // Each lookup returns the controller of exactly that class, even though video is also an
        // instance of Phone.
        assertSame(video, ui.getSpecUICtrl(Video.class));
        assertSame(phone, ui.getSpecUICtrl(Phone.class));
        // The hooks run in the order the controllers were added, and afterwards the registry no
        // longer returns them.
        ui.shutDownAll();
        assertEquals(java.util.Arrays.asList("phone", "video"), shutDown);
        assertNull(ui.getSpecUICtrl(Phone.class));
    }
}
