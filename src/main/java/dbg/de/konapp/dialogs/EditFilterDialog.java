/*
 * Shows a two-column grid of feed entry type filters that start active according to an integer
 * list from the arguments. On save, the code rewrites that list from the filters' active states,
 * hands it to the registered listener and closes. onCreateView builds both the views and the
 * filter list that the save click later reads, so the click depends on that list already being
 * filled. The "private" argument removes the survey and task filters from the grid.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FilterAdapter;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.Filter;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

public class EditFilterDialog extends KonAppDialogFragment
{

   /**
    * Type codes of the active filters, taken from the "active_filters" argument; the same list
    * object is cleared and refilled on save and then passed to the listener.
    */
   private ArrayList<Integer> activeFilters;
   /**
    * Filters shown in the grid, built in onCreateView and read by the save click to collect the
    * active types.
    */
   private ArrayList<Filter> filters;

   /**
    * When true, only the simple, photo and claim filters are offered.
    */
   private boolean isPrivate = false;

   private OnSavedListener mListener;


   @Override
   public View onCreateView(LayoutInflater layoutInflater , ViewGroup viewGroup , Bundle bundle)
   {
      Bundle arguments = this.getArguments();
      if( arguments != null )
      {
         // onCreateView reads this list without a null check when it sets up each filter, so the
         // arguments must carry it.
         this.activeFilters = arguments.getIntegerArrayList( "active_filters" );
         this.isPrivate = arguments.getBoolean( "private" , false );
      }

      View view = layoutInflater.inflate( R.layout.dialog_edit_filter , viewGroup , false );

      ImageButton buttonBack = view.findViewById( R.id.buttonEditFilterBack );
      ButtonHandler.initDialogBackButton( this , buttonBack );

      Toolbar toolbar = view.findViewById( R.id.toolbarEditFilter );
      ScrollView scrollView = view.findViewById( R.id.scrollviewEditFilter );
      ScrollUtils.setScrollHandling( scrollView , toolbar );
      EdgeToEdgeHelper.updateToolbarHeight( this.getActivity() , toolbar );

      TextView textViewEditFilterHead = view.findViewById( R.id.textEditFilterHeadline );
      AccessibilityHelper.toHeadline( textViewEditFilterHead );

      TextView textModHeadline = view.findViewById( R.id.textRowHeadlineHeadline );
      AccessibilityHelper.toHeadline( textModHeadline );

      ProfileManager profileManager = ProfileManager.getInstance( this.getActivity() );

      ImageView backgroundOverlayImage = view.findViewById( R.id.imageBackgroundOverlay );
      backgroundOverlayImage.setImageDrawable( profileManager.getOverlayDrawable() );
      ImageView backgroundGroupImage = view.findViewById( R.id.imageBackgroundGroup );
      EdgeToEdgeHelper.updateDialogElements( this.getActivity() , backgroundGroupImage , R.dimen.row_start_height_medium , null );

      TextView header = view.findViewById( R.id.textEditFilterBody );
      header.setText( getResources().getText( R.string.text_edit_filter_body ) );

      Button btnSaveFilter = view.findViewById( R.id.buttonEditFilterSave );
      btnSaveFilter.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // The list is rebuilt only from the filters shown, so a type not offered is dropped: a
            // private dialog opened with SURVEY and PHOTO active saves just PHOTO.
            activeFilters.clear();

            for( Filter filter : filters )
               if( filter.isActive() ) activeFilters.add( filter.getType() );

            // Without a listener the selection is still written into the argument list before the
            // dialog closes.
            if( mListener != null )
            {
               mListener.onSaved( activeFilters );
            }

            dismiss();
         }
      } );

      RecyclerView recyclerView = view.findViewById( R.id.recyclerViewEditFilter );
      // Two columns: five filters fill three rows, and the three private filters fill two.
      RecyclerView.LayoutManager layoutManager = new GridLayoutManager( this.getActivity() , 2 );
      recyclerView.setLayoutManager( layoutManager );

      // The order of insertion below is the display order in the grid and also the order of type
      // codes in the saved list.
      this.filters = new ArrayList<>();

      Filter simpleFilter = new Filter( this.getActivity() , FeedEntry.Type.SIMPLE );
      // Each filter starts active only if its type code is in the incoming list; codes for types
      // not offered here have no effect.
      simpleFilter.setActive( activeFilters.contains( FeedEntry.Type.SIMPLE ) );
      this.filters.add( simpleFilter );
      Filter photoFilter = new Filter( this.getActivity() , FeedEntry.Type.PHOTO );
      photoFilter.setActive( activeFilters.contains( FeedEntry.Type.PHOTO ) );
      this.filters.add( photoFilter );

      if( !this.isPrivate )
      {
         Filter surveyFilter = new Filter( this.getActivity() , FeedEntry.Type.SURVEY );
         surveyFilter.setActive( activeFilters.contains( FeedEntry.Type.SURVEY ) );
         this.filters.add( surveyFilter );
         Filter taskFilter = new Filter( this.getActivity() , FeedEntry.Type.TASK );
         taskFilter.setActive( activeFilters.contains( FeedEntry.Type.TASK ) );
         this.filters.add( taskFilter );
      }

      Filter claimFilter = new Filter( this.getActivity() , FeedEntry.Type.CLAIM );
      claimFilter.setActive( activeFilters.contains( FeedEntry.Type.CLAIM ) );
      this.filters.add( claimFilter );

      // finally add the adapter to the recyclerview
      FilterAdapter adapter = new FilterAdapter( this.getActivity() , this.filters );
      recyclerView.setAdapter( adapter );

      return view;
   }

   /**
    * Only one listener is kept; a later call replaces the earlier one.
    */
   public void setOnSavedListener(OnSavedListener onSavedListener)
   {
      this.mListener = onSavedListener;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      Dialog dialog = super.onCreateDialog( savedInstanceState );
      // Removes the default dialog title bar, since the layout supplies its own toolbar and
      // headline.
      dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
      return dialog;
   }

   public interface OnSavedListener
   {
      void onSaved(ArrayList<Integer> activeFilters);
   }
}
