/*
 * Static helpers for form input: email and phone format checks, cutting a string into equal-sized
 * pieces, and factories for listeners that re-run a caller's validity check on every text change
 * or react to the keyboard's Done action.
 */
package dbg.de.konapp.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public class InputHelper {

    /**
     * Null or empty input fails the isEmpty check first, so the pattern only runs on real text and
     * the method returns false instead of throwing.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Needs at least nine characters plus a full match of the platform phone pattern; length() is
     * read first, so target must not be null.
     */
    public static boolean isValidPhone(CharSequence target) {
        return target.length() > 8 && android.util.Patterns.PHONE.matcher(target).matches();
    }


    public static String[] splitStringEvery(String s, int interval) {
        // The piece count rounds up: "abcdefg" with interval 3 gives ceil(7/3) = 3 pieces, "abc"
        // and "def" from the loop and the shorter remainder "g" set after it.
        int arrayLength = (int) Math.ceil(((s.length() / (double)interval)));
        String[] result = new String[arrayLength];

        int position = 0;
        for (int i=0; i<arrayLength - 1; i++) {
            result[i] = s.substring(position,position+interval);
            position += interval;
        }
        result[arrayLength - 1] = s.substring(position);

        return result;
    }

    public static TextWatcher getTextWatcherForButtonHandling(Button buttonToChange, CheckValidationInterface checkValidationInterface) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text itself is not inspected; the caller's check decides, so one interface
                // can cover several fields that share a button.
                if (checkValidationInterface.isValid()) {
                    buttonToChange.setEnabled(true);
                } else {
                    buttonToChange.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    public static TextView.OnEditorActionListener getListenerForHandlingEnter(KeyboardActionInterFace keyboardActionInterFace) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    keyboardActionInterFace.onEnter();
                }
                // Returning true for every action marks it handled, so the editor's default
                // handling is skipped even for actions other than Done.
                return true;
            }
        };
    }

    public interface CheckValidationInterface {
        boolean isValid();
    }

    public interface KeyboardActionInterFace {
        void onEnter();
    }

}
