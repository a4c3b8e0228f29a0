package dbg.de.konapp.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import dbg.de.konapp.R;
import dbg.de.konapp.utils.KonAppDialogFragment;

/**
 * Dialog for playing a video repeatedly like a gif without controls.
 */
public class VideoDialog extends KonAppDialogFragment implements OnPreparedListener, OnErrorListener {
	String videoUrl;
	VideoView videoView;
	
	/**
	 * Only calls through to the superclass.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.fragment_video_dialog, container, false);
		
		videoView = rootView.findViewById(R.id.videoView);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		// repeat the video endlessly
		videoView.setRepeatMode(2);
		// Passing null removes the playback controls, so the video shows without any UI.
		videoView.setVideoControls(null);
		
		final Bundle arguments = getArguments();
		// Without arguments no media is set and onPrepared never starts playback.
		if (arguments != null) {
			videoUrl = arguments.getString("video");
			videoView.setMedia(Uri.parse(videoUrl));
		}
		
		return rootView;
	}
	
	/**
	 * Starts playback as soon as the video is prepared
	 */
	public void onPrepared() {
		videoView.start();
	}
	
	/**
	 * Shows an error message and closes the dialog.
	 *
	 * @param e The error
	 * @return always false
	 */
	@Override
	public boolean onError(Exception e) {
		Toast.makeText(getActivity(), "Das Video kann gerade leider nicht wiedergegeben werden. Bitte versuche es später noch mal.", Toast.LENGTH_LONG).show();
		this.dismiss();
		return false;
	}
}
