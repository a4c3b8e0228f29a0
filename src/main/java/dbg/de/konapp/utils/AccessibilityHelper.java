package dbg.de.konapp.utils;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class AccessibilityHelper {

    /**
     * Screen readers announce the view as a heading and can jump between headings.
     */
    public static void toHeadline(View view) {
        ViewCompat.setAccessibilityHeading(view, true);
    }

    /**
     * Screen readers announce the view with the role "Link", as TalkBackSegmentedTextHelper does
     * for links inside a text.
     */
    public static void toLink(View view) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setRoleDescription("Link");
            }
        });
    }
}
