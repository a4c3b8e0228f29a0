/*
 * Adapts views to edge-to-edge layouts by registering window-insets listeners that turn system
 * bar, cutout and keyboard insets into padding, margins or heights. Each helper installs its
 * listener through ViewCompat, which replaces any listener already set on that view. The listener
 * reruns whenever insets are dispatched, so sizes follow rotation and bar changes. Most listeners
 * pass the insets on unchanged so children still receive them, while updateTopViewPadding consumes
 * them. handleKeyboard also turns on edge-to-edge for an activity before it pads the decor view.
 */
package dbg.de.konapp.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.adapters.AbstractTopInsetAdapter;

public class EdgeToEdgeHelper {

    /**
     * getInsets with this combined mask yields, for each side, the largest inset among these
     * types, so a cutout deeper than the status bar wins.
     */
    public static final int INSETS_TYPE_MASK = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.navigationBars();

    /**
     * The minimum height becomes the top inset plus the theme's action bar size in pixels, e.g. 80
     * + 168 = 248 px. If the attribute does not resolve, the height is left alone.
     */
    public static void updateToolbarHeight(Context context, Toolbar toolbar) {
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBarInsets = insets.getInsets(INSETS_TYPE_MASK);

            TypedValue tv = new TypedValue();

            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
                v.setMinimumHeight(systemBarInsets.top + actionBarSize);
            }

            return insets;
        });
    }

    public static void updateTopViewPadding(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);

            v.setPadding(0, bars.top, 0, 0);

            // Consuming stops the insets from reaching this view's children, so listeners on views
            // below it get nothing.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public static void updateBottomViewPadding(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);
            Insets keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // While the keyboard shows any bottom inset, all padding is cleared; otherwise the
            // bottom padding equals the bar's bottom inset.
            if (keyboardInsets.bottom > 0) {
                v.setPadding(0, 0, 0, 0);

                return insets;
            }

            v.setPadding(0, 0, 0, bars.bottom);

            return insets;
        });
    }

    public static void updateBottomViewPaddingWithDimensionResource(Context context, View view, int addedPadding) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);

            // An id of -1 means no extra space; otherwise the dimension resource is added, e.g. a
            // bottom inset of 48 px plus a 16 px dimension gives 64 px.
            int heightOffset = addedPadding > -1
                    ? Math.round(context.getResources().getDimension(addedPadding))
                    : 0;

            v.setPaddingRelative(0, 0, 0, bars.bottom + heightOffset);

            return insets;
        });
    }

    public static void updateBottomViewMargin(Context context, View view, int addedMargin) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);

            // The cast requires the view to sit inside a ConstraintLayout; layout params from any
            // other parent throw ClassCastException.
            ConstraintLayout.LayoutParams mlp = (ConstraintLayout.LayoutParams) view.getLayoutParams();

            int heightOffset = addedMargin > -1
                    ? Math.round(context.getResources().getDimension(addedMargin))
                    : 0;

            mlp.setMargins(0, 0, 0, bars.bottom + heightOffset);

            return insets;
        });
    }

    public static void updateBottomViewHeight(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);

            if (bars.bottom > 0) {
                // A null context is accepted here only because -1 skips the resource lookup. The
                // height becomes exactly the bottom inset, and a zero inset leaves it untouched.
                setViewHeightByResourceAndInset(null, view, -1, bars.bottom);
            }

            return insets;
        });
    }

    public static void setTopInsetToListAdapter(RecyclerView view, AbstractTopInsetAdapter adapter) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);

            // The adapter stores the top inset, and only position 0 is refreshed rather than the
            // whole list.
            adapter.setTopInset(bars.top);
            adapter.notifyItemChanged(0);

            return insets;
        });
    }

    public static void setTopInsetToListAdapterAndBottomPadding(Context context, RecyclerView view, AbstractTopInsetAdapter adapter, int addedPadding) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(INSETS_TYPE_MASK);

            adapter.setTopInset(bars.top);

            int heightOffset = addedPadding > -1
                    ? Math.round(context.getResources().getDimension(addedPadding))
                    : 0;

            v.setPaddingRelative(0, 0, 0, bars.bottom + heightOffset);

            return insets;
        });
    }

    /**
     * The height is the optional dimension resource plus the inset. The context is read only when
     * addedHeight is above -1, e.g. (null, view, -1, 48) sets the height to 48.
     */
    public static void setViewHeightByResourceAndInset(Context context, View view, int addedHeight, int inset) {
        int heightOffset = addedHeight > -1
                ? Math.round(context.getResources().getDimension(addedHeight))
                : 0;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = heightOffset + inset;
        view.setLayoutParams(layoutParams);
    }

    public static void updateDialogElements(Context context, View toolbarView, int addedToolbarHeight, TextView title) {
        if (toolbarView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(toolbarView, (v, insets) -> {
                Insets bars = insets.getInsets(INSETS_TYPE_MASK);
                // The toolbar keeps its layout height when there is no top inset, while the
                // title's top padding follows the inset in every case.
                if (bars.top > 0)
                    EdgeToEdgeHelper.setViewHeightByResourceAndInset(context, toolbarView, addedToolbarHeight, bars.top);

                return insets;
            });
        }

        if (title != null) {
            ViewCompat.setOnApplyWindowInsetsListener(title, (v, insets) -> {
                Insets bars = insets.getInsets(INSETS_TYPE_MASK);

                title.setPadding(0, bars.top, 0, 0);

                return insets;
            });
        }
    }

    public static void handleKeyboard(AppCompatActivity activity) {
        EdgeToEdge.enable(activity);
        handleKeyboard(activity.getWindow());
    }

    /**
     * The decor view's bottom padding tracks the keyboard height and drops to 0 when the keyboard
     * closes, which keeps the window content above it.
     */
    public static void handleKeyboard(Window window) {
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (v, insets) -> {
            Insets keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            v.setPaddingRelative(0, 0, 0, keyboardInsets.bottom);

            return insets;
        });
    }
}
