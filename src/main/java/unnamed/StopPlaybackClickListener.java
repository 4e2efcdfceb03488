package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.norleno.catalistdigital.mobile.ContentDetailsFragment;
import com.norleno.catalistdigital.mobile.TabbedContentDetailsActivity;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;

/**
 * Stops playback if this fragment's content is the one now playing, then archives the content.
 */
public final class StopPlaybackClickListener implements DialogInterface.OnClickListener {

	final ContentDetailsFragment fragment;
	
	public StopPlaybackClickListener(ContentDetailsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int id) {
		
		// The cast requires that the fragment be hosted in a TabbedContentDetailsActivity, or a
		// ClassCastException is thrown.
		final TabbedContentDetailsActivity activity = (TabbedContentDetailsActivity)fragment.getActivity();

		if(activity.getNowPlaying() != null){
			
		// Content ids are compared, so playback stops only when the item being archived is the one
		// now playing.
		if(activity.getNowPlaying().getContent().contentId.equals(ContentDetailsFragment.getContent(fragment).contentId)){
			
			final Intent intent = new Intent(fragment.getActivity(), PlaybackService.class);
			intent.setAction("com.norleno.catalistdigital.mobile.STOP_PLAYBACK");
			// The stop request goes to PlaybackService as an intent with the STOP_PLAYBACK action
			// through startService.
			fragment.getActivity().startService(intent);
			
		}
		}

		// Check-in and archive run in every case, whether or not playback was stopped.
		ContentDetailsFragment.checkinAndArchive(fragment);
	}

}
