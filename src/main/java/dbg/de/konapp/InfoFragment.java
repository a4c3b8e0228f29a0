/*
 * Builds the info tab as a list of feed entries shown through FeedAdapter. The first entry is a
 * header with the about text and a version line built from build constants. Fixed entries for
 * settings, legal pages and help follow. A manager-portal link is added only when the local
 * database reports the current user as manager of at least one group. The fragment registers with
 * the host MainActivity so that each data update redraws the header at position 0.
 */
package dbg.de.konapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.ScrollUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InfoFragment extends Fragment {
    public static final String TAG = "INFO_FRAGMENT";

    private ProfileManager mProfileManager;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Supplies the stored user id for the manager check below.
        mProfileManager = ProfileManager.getInstance(getActivity());

        ImageButton btnOpenProfile = view.findViewById(R.id.buttonOpenProfile);
        ButtonHandler.initProfileButton(getActivity(), btnOpenProfile);

        final TextView textTitleInfo = view.findViewById(R.id.textInfoTitle);
        final ImageView imageBackgroundOverlay = view.findViewById(R.id.imageBackgroundOverlay);
        final RecyclerView infoList = view.findViewById(R.id.recyclerViewInfo);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        infoList.setLayoutManager(mLayoutManager);

        AccessibilityHelper.toHeadline(textTitleInfo);

        Toolbar toolbar = view.findViewById(R.id.toolbarInfo);
        // The list's own layout manager is handed to the scroll handling together with the
        // toolbar.
        ScrollUtils.setScrollHandling(infoList, mLayoutManager, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        ArrayList<FeedEntry> entries = new ArrayList<>();

        // Typed LEARNING_CONTENT_START with an empty header title, this entry acts as the head of
        // the list.
        StartEntry entryAppVersionInfo = new StartEntry(getActivity());
        entryAppVersionInfo.setType(FeedEntry.Type.LEARNING_CONTENT_START);
        entryAppVersionInfo.setHeaderTitle("");
        entryAppVersionInfo.setHeadline(getString(R.string.info_block_text_about));
        // The fixed timestamp is formatted in the device's default time zone, so the shown day can
        // differ between zones. The version code follows the date directly inside the brackets.
        entryAppVersionInfo.setSubHeadline("Version " + BuildConfig.VERSION_NAME + " (" + new SimpleDateFormat("yyyy.MM.dd").format(new Date(BuildConfig.TIMESTAMP)) + BuildConfig.VERSION_CODE + ")");

        // Added first, so it sits at position 0, the index the update listener refreshes.
        entries.add(entryAppVersionInfo);

        // Only the settings entry uses the SETTINGS type; imprint and about carry no web address,
        // while the four entries after them pass one as a sixth argument.
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_settings), "", "", FeedEntry.Type.SETTINGS));
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_imprint), "", "", FeedEntry.Type.LEARNING_CONTENT));
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_about), "", "", FeedEntry.Type.LEARNING_CONTENT));
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_terms_of_use), "", "", FeedEntry.Type.LEARNING_CONTENT, "https://www.app-site.example/rechtliches/Nutzungsbedingungen/nutzungsbedingungen-fuer-die-app.html"));
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_privacy), "", "", FeedEntry.Type.LEARNING_CONTENT, "https://www.app-site.example/rechtliches/Datenschutz/datenschutz-fuer-jugendliche.html"));
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_help), "", "", FeedEntry.Type.LEARNING_CONTENT, "https://www.app-site.example/service/app-hilfe.html"));
        entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_headline_accessibility), "", "", FeedEntry.Type.LEARNING_CONTENT, "https://www.app-site.example/service/app-barrierefreiheit.html"));

        DatabaseManager mDatabaseManager = DatabaseManager.getInstance(getActivity());
        // The check runs once, against the local database for the stored user id, when the view is
        // created; later updates do not repeat it.
        boolean isManager = mDatabaseManager.userIsManagerInAnyGroup(mProfileManager.getUserId());

        if (isManager) {
            entries.add(new FeedEntry(getActivity(), getString(R.string.info_block_manager_portal), "", "", FeedEntry.Type.LEARNING_CONTENT, "https://www.app-site.example/Login.html"));
        }

        final FeedAdapter adapter = new FeedAdapter(entries, getActivity());

        EdgeToEdgeHelper.setTopInsetToListAdapter(infoList, adapter);

        infoList.setAdapter(adapter);

        ((MainActivity) getActivity()).addOnUpdateListener(new MainActivity.OnUpdateDataListener() {
            @Override
            public void onUpdate() {
                // Only the version header is rebound on updates; the link entries never change
                // after creation.
                adapter.notifyItemChanged(0);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Adds nothing to the default resume behaviour.
        super.onResume();
    }
}
