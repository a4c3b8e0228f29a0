/*
 * Checks two InputHelper utilities: a text watcher that enables a button only while a given check
 * holds, and splitting a string into groups of fixed length.
 */
package dbg.de.konapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputHelperTest {

    @Test
    public void saveButtonFollowsMailValidation() {
        EditText mail = new EditText(RuntimeEnvironment.getApplication());
        Button save = new Button(RuntimeEnvironment.getApplication());
        // The watcher re-runs the check on each text change, so every setText below updates the
        // button.
        mail.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(save,
                () -> InputHelper.isValidEmail(mail.getText())));

        // An address with no top-level domain fails the check.
        mail.setText("anna@example");
        assertFalse(save.isEnabled());
        mail.setText("anna@example.org");
        assertTrue(save.isEnabled());
        mail.setText("");
        assertFalse(save.isEnabled());
    }

    @Test
    public void oneTimeCodeIsShownInGroupsOfFour() {
        // Ten characters in groups of four leave a last group of 2: 4 + 4 + 2.
        assertArrayEquals(new String[]{"ABCD", "EFGH", "IJ"}, InputHelper.splitStringEvery("ABCDEFGHIJ", 4));
    }
}
