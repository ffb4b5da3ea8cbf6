/*
 * Checks EditTextMasker on a password field: losing focus replaces the text with MASK and passes
 * the real text to the attached observer, tagged with the field's name. Regaining focus clears the
 * field and reports the empty text.
 */
package com.lanvino.common.mdm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** Login masking: the field shows bullets once left, and the dialog gets the real text from the observer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditTextMaskerTest {

    @Test
    public void leftFieldIsMaskedAndItsTextGoesToTheObserver() {
        EditText password = new EditText(RuntimeEnvironment.getApplication());
        final List<String> seen = new ArrayList<String>();
        // The masker installs its own focus listener on the field, and the test calls that
        // listener directly instead of moving real focus.
        new EditTextMasker("password", password).attachObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                seen.add(((EditTextMasker.MaskerObservable) observable).getTag() + "=" + data);
            }
        });

        password.setText("s3cret");
        password.getOnFocusChangeListener().onFocusChange(password, false);
        assertEquals(EditTextMasker.MASK, password.getText().toString());

        // Regaining focus clears the field and sends the empty text, so the observer holds the
        // real text first and then an empty entry.
        password.getOnFocusChangeListener().onFocusChange(password, true);
        assertEquals("", password.getText().toString());
        assertEquals("[password=s3cret, password=]", seen.toString());
    }
}
