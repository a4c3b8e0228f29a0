/*
 * Fades a toolbar in once a list or scroll view leaves its top position and out again when it
 * returns, optionally doing the reverse to extra views. Scroll listeners call onScrollRecyclerView
 * or the ScrollView check, which choose between showView and hideView; the toolbar's visible alpha
 * is the shared constant that hideView compares against to decide whether a fade is still due.
 */
package dbg.de.konapp.utils;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ScrollUtils {

    /**
     * Shown toolbars sit at this partial alpha; hideView compares against it exactly, which works
     * because showView sets this same float.
     */
    private static float toolbarVisibleAlpha = .85f;

    public static void setScrollHandling(
            RecyclerView recyclerView,
            LinearLayoutManager layoutManager,
            Toolbar toolbar) {
        setScrollHandling(recyclerView, layoutManager, toolbar, new ArrayList<>());
    }

    public static void setScrollHandling(
            RecyclerView recyclerView,
            LinearLayoutManager layoutManager,
            Toolbar toolbar,
            ArrayList<View> viewsToBeHidden) {
        // From API M the listener fires on every change of scroll offset; older versions only get
        // scroll-state changes, so the toolbar updates when scrolling starts or stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScrollApiHelper.setOnScrollChangeListener(recyclerView, new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    onScrollRecyclerView(layoutManager, toolbar, viewsToBeHidden);
                }
            });
        } else {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    onScrollRecyclerView(layoutManager, toolbar, viewsToBeHidden);
                }
            });
        }
    }

    public static void setScrollHandling(ScrollView scrollView, Toolbar toolbar) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();
                // Any offset past the very top shows the toolbar; an offset of zero hides it.
                if (scrollY > 0) {
                    showView(toolbar);
                } else {
                    hideView(toolbar);
                }
            }
        });
    }

    private static void onScrollRecyclerView(
            LinearLayoutManager layoutManager,
            Toolbar toolbar,
            ArrayList<View> viewsToBeHidden) {
        // The top counts as reached when the first visible and first fully visible positions are
        // both 0, or -1 for an empty list; a partly scrolled first row already counts as scrolled.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() <= 0 &&
                layoutManager.findFirstVisibleItemPosition() <= 0) {
            hideView(toolbar);
            for (View view : viewsToBeHidden) {
                // At the top the extra views go to full opacity, the reverse of the toolbar.
                showView(view, 1F, true);
            }
        } else {
            showView(toolbar);
            for (View view : viewsToBeHidden) {
                hideView(view, true);
            }
        }
    }

    private static void showView(View view) {
        showView(view, toolbarVisibleAlpha, false);
    }

    private static void showView(View view, float alpha, boolean animating) {
        if (!animating) {
            view.animate().cancel();
            view.setAlpha(alpha);
        } else {
            view.animate()
                    .alpha(alpha)
                    .setDuration(200)
                    .setListener(null)
                    .start();
        }
    }

    private static void hideView(View view) {
        hideView(view, false);
    }

    private static void hideView(View view, boolean animating) {
        // With animating false a fade starts only while the view is still at the visible alpha, so
        // repeated scroll events at the top don't restart it.
        if (view.getAlpha() == toolbarVisibleAlpha || animating) {
            if (!animating) {
                view.animate()
                        .alpha(0)
                        .setDuration(200)
                        .setListener(null)
                        .start();
            } else {
                view.animate().cancel();
                view.setAlpha(0F);
            }
        }
    }
}
