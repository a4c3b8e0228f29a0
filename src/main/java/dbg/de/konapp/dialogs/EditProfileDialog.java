/*
 * Lets the user edit the profile image, nickname, overlay color and recovery e-mail and phone, and
 * saves them through ApiManager. onCreateView wires up the form, and setSelectedImage takes the
 * Uri of a picked image and fills mTempBitmap, which the save click later uploads. The save click
 * stores the color locally at once. It then either closes without a request when image, nickname
 * and recovery fields are unchanged, or shows a progress dialog, registers a save listener and
 * calls updateUser. On success that listener applies the name and image locally and closes the
 * dialog; on error it shows a snackbar. mUpdated records whether anything changed and is reported
 * to the OnSaveListener.
 */
package dbg.de.konapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.User;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.InputHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.PermissionHelper;
import dbg.de.konapp.utils.ScrollUtils;

import java.io.IOException;

import org.json.JSONObject;

public class EditProfileDialog extends KonAppDialogFragment
{

   /**
    * Tag under which openEditClaim shows the EditClaimDialog.
    */
   public static final String FRAGMENT_TAG = "EDIT_CLAIM_DIALOG";

   private ProfileManager mProfileManager;

   /**
    * Nickname at opening; the save click compares the field against it to decide whether a request
    * is needed.
    */
   private String mTempNickname;
   /**
    * Index of the chosen overlay color, used both as a child position in the radio group and as
    * the value stored by setColor.
    */
   private int mTempColor;

   /**
    * Set to true by any edit and never reset, so reverting an edit still reports true.
    */
   private Boolean mUpdated = false;

   private ImageView mImageViewProfileImage;
   private ImageView mImageViewProfileImageChooser;

   /**
    * Bitmap from setSelectedImage, uploaded with updateUser and stored locally on success; null
    * means no new image.
    */
   private Bitmap mTempBitmap;
   @SuppressWarnings( "unused" )
   private Bitmap mOldBitmap;

   private OnSaveListener listener;
   private boolean isTestRide = false;


   @Override
   public View onCreateView(LayoutInflater layoutInflater , ViewGroup viewGroup , Bundle bundle)
   {
      this.mProfileManager = ProfileManager.getInstance( this.getActivity() );

      if( !this.mProfileManager.hasGroups() ) isTestRide = true;

      View view = layoutInflater.inflate( R.layout.dialog_edit_profile , viewGroup , false );

      ImageButton buttonBack = view.findViewById( R.id.buttonProfileEditBack );
      ButtonHandler.initDialogBackButton( this , buttonBack );

      Toolbar toolbar = view.findViewById( R.id.toolbarProfileEditDialog );
      ScrollView scrollView = view.findViewById( R.id.scrollviewEditProfile );
      ScrollUtils.setScrollHandling( scrollView , toolbar );
      EdgeToEdgeHelper.updateToolbarHeight( this.getActivity() , toolbar );

      TextView textViewEditClaimHead = view.findViewById( R.id.textEditClaimHeadline );
      AccessibilityHelper.toHeadline( textViewEditClaimHead );

      final ImageView backgroundOverlayImage = view.findViewById( R.id.imageBackgroundOverlay );
      ProfileManager profileManager = ProfileManager.getInstance( this.getActivity() );
      backgroundOverlayImage.setImageDrawable( profileManager.getOverlayDrawable() );
      ImageView backgroundGroupImage = view.findViewById( R.id.imageBackgroundGroup );
      EdgeToEdgeHelper.updateDialogElements( this.getActivity() , backgroundGroupImage , R.dimen.row_start_height_medium , null );

      TextView textHeader = view.findViewById( R.id.textProfileEditBody );
      textHeader.setText( getResources().getText( R.string.text_edit_profile_body ) );

      mImageViewProfileImage = view.findViewById( R.id.imageProfileEditImage );
      mImageViewProfileImageChooser = view.findViewById( R.id.imageProfileEditImageChooser );

      // Set currently selected profile image
      Drawable profileImage = this.mProfileManager.getProfileImage();
      if( profileImage != null )
      {
         mImageViewProfileImage.setImageDrawable( profileImage );

         // Remove image editor hover icon if a profile image exists
         mImageViewProfileImageChooser.setBackground( null );
         mImageViewProfileImageChooser.setImageDrawable( null );
      }

      // Image Chooser
      mImageViewProfileImageChooser.setOnClickListener( new android.view.View.OnClickListener()
      {
         @Override
         public void onClick(android.view.View v)
         {
            final MainActivity activity = ( MainActivity ) getActivity();
            if( activity != null )
            {
               // When hasPermissionToReadFiles returns false, the click starts nothing here.
               if( PermissionHelper.hasPermissionToReadFiles( activity ) ) activity.startPictureChooser();
            }
         }
      } );

      final EditText editTextNickname = view.findViewById( R.id.editTextProfileEditNickname );
      this.mTempNickname = profileManager.getName();
      editTextNickname.setText( this.mTempNickname );
      editTextNickname.addTextChangedListener( new TextWatcher()
      {
         @Override
         public void afterTextChanged(Editable s)
         {

            // Compares with the untrimmed text, so adding only a trailing space already counts as
            // a change.
            if( !editTextNickname.getText().toString().equals( mTempNickname ) )
            {
               mUpdated = true;
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s , int start , int count , int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s , int start , int before , int count)
         {
         }
      } );

      RadioGroup radioGroupColor = view.findViewById( R.id.radioGroupProfileEdit );
      this.mTempColor = this.mProfileManager.getColor();
      // The stored color must be a valid child index of the radio group; color 2 checks the third
      // child.
      radioGroupColor.check( radioGroupColor.getChildAt( mTempColor ).getId() );
      radioGroupColor.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(RadioGroup group , int checkedId)
         {
            // The radio button text holds the color index
            RadioButton checkedButton = group.findViewById( checkedId );
            // Example: a button labelled "3" sets mTempColor to 3 and previews that overlay at
            // once, though it is stored only by the save click.
            int color = Integer.parseInt( checkedButton.getText().toString() );
            mTempColor = color;
            backgroundOverlayImage.setImageDrawable( mProfileManager.getOverlayDrawableForColor( color ) );
            mUpdated = true;
         }
      } );

      final ApiManager apiManager = ApiManager.getInstance( this.getActivity() );

      Button btnSaveProfileChanges = view.findViewById( R.id.buttonProfileEditSave );

      // Not cancelable, so it stays up while updateUser runs; both the success and the error
      // callback dismiss it.
      final ProgressDialog progressDialog = new ProgressDialog( this.getActivity() , R.style.AppTheme_ProgressDialog );
      progressDialog.setCancelable( false );
      progressDialog.setMessage( "Profil wird gespeichert ..." );

      final ConstraintLayout recoveryLayout = view.findViewById( R.id.layoutRecoveryInputs );

      // Managers get no recovery inputs; the fields then stay empty, which the save check treats
      // as unchanged.
      if( DatabaseManager.getInstance( getActivity() ).userIsManagerInAnyGroup( profileManager.getUserId() ) )
      {
         recoveryLayout.setVisibility( View.GONE );
      }

      final EditText editTextMail = view.findViewById( R.id.editTextProfileEditMail );
      final EditText editTextPhone = view.findViewById( R.id.editTextProfileEditPhone );

      User user = DatabaseManager.getInstance( getActivity() ).getUser( profileManager.getUserId() );
      // A stored recovery value is never shown; the masked hint only signals that one exists,
      // while the field itself stays empty.
      if( user.getRecoveryEmailSet() == 1 ) editTextMail.setHint( "*********" );
      if( user.getRecoveryPhoneSet() == 1 ) editTextPhone.setHint( "*********" );

      // Both watchers run the same check on both fields, so an edit to either one re-validates the
      // pair for the save button.
      editTextMail.addTextChangedListener( InputHelper.getTextWatcherForButtonHandling( btnSaveProfileChanges , new InputHelper.CheckValidationInterface()
      {
         @Override
         public boolean isValid()
         {
            return areInputsValid( editTextMail , editTextPhone );
         }
      } ) );

      editTextPhone.addTextChangedListener( InputHelper.getTextWatcherForButtonHandling( btnSaveProfileChanges , new InputHelper.CheckValidationInterface()
      {
         @Override
         public boolean isValid()
         {
            return areInputsValid( editTextMail , editTextPhone );
         }
      } ) );

      btnSaveProfileChanges.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The color is stored before the changed-input check, so a color-only edit takes
            // effect locally without any request; the radio listener has already set mUpdated.
            mProfileManager.setColor( mTempColor );

            ApiManager.OnSaveNewProfileDataListener saveListener = new ApiManager.OnSaveNewProfileDataListener()
            {
               @Override
               public void onSaved(JSONObject json)
               {
                  // Change name
                  if( editTextNickname.getText().toString().length() > 0 ) mProfileManager.setName( editTextNickname.getText().toString().trim() );

                  // Change image
                  if( mTempBitmap != null ) mProfileManager.setProfileImage( mTempBitmap );

                  // UI work is posted with runOnUiThread, so this callback may arrive off the main
                  // thread; when the dialog is detached, activity and mainActivity are null and
                  // both posts are skipped.
                  Activity activity = getActivity();
                  MainActivity mainActivity = ( MainActivity ) activity;

                  if( activity != null )
                  {
                     // This post, which closes the progress dialog and reports mUpdated, is queued
                     // before the one that dismisses the dialog, so the listener learns of the
                     // save first.
                     activity.runOnUiThread( new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           progressDialog.dismiss();
                           if( EditProfileDialog.this.listener != null ) EditProfileDialog.this.listener.onSave( mUpdated );
                        }
                     } );
                  }

                  // Called on the callback's own thread, not posted to the UI thread.
                  if( mainActivity != null ) mainActivity.onNewEntrySaved();

                  if( activity != null )
                  {
                     activity.runOnUiThread( new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // dismissTopMostDialogAllowingStateLoss is tried first; the dialog
                           // dismisses itself only when that call returns false.
                           if( !DialogUtils.dismissTopMostDialogAllowingStateLoss( mainActivity ) ) dismiss();
                        }
                     } );
                  }
               }

               @Override
               public void onError(final int errorCode)
               {
                  if( getActivity() == null ) return;
                  getActivity().runOnUiThread( new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        Log.e( "EDIT_PROFILE" , String.valueOf( errorCode ) + " on saving profile" );
                        progressDialog.dismiss();
                        String message;
                        // Only ERROR_RECOVERY_INFORMATION_ALREADY_EXISTS gets its own message,
                        // saying the e-mail or phone is already used by another user; every other
                        // code gets the connectivity message.
                        if( errorCode == ApiManager.ERROR_RECOVERY_INFORMATION_ALREADY_EXISTS ) message = "Die gewählte E-Mail bzw. Mobilnummer wurde bereits für einen anderen Nutzenden verwendet!";
                        else message = "Daten können leider nicht aktualisiert werden.\nBitte überprüfe deine Internetverbindung...";
                        Snackbar snackbar = Snackbar.make( view.findViewById( R.id.scrollviewEditProfile ) , message , Snackbar.LENGTH_LONG );
                        snackbar.getView().setBackgroundColor( getResources().getColor( R.color.colorError ) );
                        snackbar.show();
                     }
                  } );
               }
            };

            // Only save changes if any input has changed
            if( mTempBitmap == null && editTextNickname.getText().toString().equals( mTempNickname ) && ( editTextMail.getText().length() <= 0 ) && ( editTextPhone.getText().length() <= 0 ) )
            {
               // Nothing is sent, but the listener still gets mUpdated, which is true after a
               // color change.
               if( EditProfileDialog.this.listener != null ) EditProfileDialog.this.listener.onSave( mUpdated );
               if( !DialogUtils.dismissTopMostDialogAllowingStateLoss( getActivity() ) ) dismiss();
               return;
            }

            // Also reached when only whitespace was added to the nickname: stored "abc" and typed
            // "abc " differ, and updateUser then sends the trimmed "abc".
            mUpdated = true;
            progressDialog.show();
            // The listener is registered on the shared ApiManager before updateUser starts, so the
            // result reaches this dialog's callbacks.
            apiManager.setOnSaveNewProfileDataListener( saveListener );
            apiManager.updateUser( editTextNickname.getText().toString().trim() , editTextMail.getText().toString().trim() , editTextPhone.getText().toString().trim() , mTempBitmap );
         }
      } );

      // claims dialogs
      Button btnEditBaptism = view.findViewById( R.id.buttonProfileEditBaptism );
      btnEditBaptism.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            openEditClaim( EditClaimDialog.TYPE_BAPTISM );
         }
      } );
      Button btnEditConfirmation = view.findViewById( R.id.buttonProfileEditConfirmation );
      btnEditConfirmation.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            openEditClaim( EditClaimDialog.TYPE_CONFIRMATION );
         }
      } );

      return view;
   }

   /**
    * Shows EditClaimDialog over this one through the activity's support fragment manager;
    * getActivity() is dereferenced, so the dialog must still be attached.
    */
   private void openEditClaim(int claimType)
   {
      FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
      EditClaimDialog editClaimDialog = new EditClaimDialog();

      // we need to pass the claimType to fill the dialog
      Bundle bundle = new Bundle();
      bundle.putInt( "CLAIM_TYPE" , claimType );
      editClaimDialog.setArguments( bundle );

      fragmentManager.beginTransaction();
      editClaimDialog.show( fragmentManager , EditProfileDialog.FRAGMENT_TAG );
   }

   /**
    * Forwards a result to the OnSaveListener outside the save flow; does nothing when no listener
    * is set.
    */
   public void onSave(final Boolean updated)
   {
      if( this.listener != null )
      {
         this.listener.onSave( updated );
      }
   }

   public interface OnSaveListener
   {
      void onSave(Boolean updated);
   }

   public void setOnSaveListener(OnSaveListener listener)
   {
      this.listener = listener;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      Dialog dialog = super.onCreateDialog( savedInstanceState );
      dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
      return dialog;
   }

   /**
    * Empty fields count as valid, so two empty fields give true; a non-empty field must pass its
    * InputHelper check on the trimmed text.
    */
   private boolean areInputsValid(EditText editTextMail , EditText editTextPhone)
   {
      if( ( editTextMail.length() > 0 ) && !InputHelper.isValidEmail( editTextMail.getText().toString().trim() ) ) return false;
      return ( editTextPhone.length() <= 0 ) || InputHelper.isValidPhone( editTextPhone.getText().toString().trim() );
   }

   /**
    * Decodes the picked Uri into mTempBitmap for upload via getCorrectlyOrientedImage, and
    * separately loads the same Uri into the profile image view with Glide for display.
    */
   public void setSelectedImage(Uri selectedImageUri)
   {
      try
      {
         // On IOException the earlier bitmap, or null, is kept, and the overlay and mUpdated
         // stay as they were.
         mTempBitmap = ApiManager.getCorrectlyOrientedImage( getActivity() , selectedImageUri );
         Glide.with( getActivity() ).load( selectedImageUri ).into( this.mImageViewProfileImage );
      }
      catch( IOException e )
      {
         e.printStackTrace();
         return;
      }

      // Remove image editor hover icon
      this.mImageViewProfileImageChooser.setBackground( null );
      this.mImageViewProfileImageChooser.setImageDrawable( null );

      // Marks the dialog as changed before any save; the new bitmap also makes the save click send
      // a request.
      mUpdated = true;
   }
}
