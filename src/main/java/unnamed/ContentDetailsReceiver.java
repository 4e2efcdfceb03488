/*
 * Receives download and checkout broadcasts for one ContentDetailsFragment and updates that
 * fragment's UI to match. Each intent's extras are first saved on the fragment, and every branch
 * that needs data reads it back from that saved bundle. The action string then picks the reaction.
 * A progress broadcast hands the content id to the fragment and posts its progress updater. Start,
 * cancel and pause broadcasts enable the pause button again. A message broadcast shows a toast. A
 * checkout result dismisses the shared progress dialog, and on success the download is also
 * started.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norleno.catalistdigital.mobile.ContentDetailsFragment;

public final class ContentDetailsReceiver extends BroadcastReceiver {

	final ContentDetailsFragment fragment;

	public ContentDetailsReceiver(ContentDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// This is stored before the action is checked because the branches below read the extras
		// through getSavedBundle rather than from the intent.
		ContentDetailsFragment.setSavedBundle(fragment, intent.getExtras());

		if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PROGRESS")) {

			final String contentId = ContentDetailsFragment.getSavedBundle(fragment).getString("content.id");
			ContentDetailsFragment.setProgressContentId(fragment, contentId);
			// The content id is set before the updater is posted so that it is there when the
			// updater runs on the fragment's Handler instead of inside onReceive.
			ContentDetailsFragment.getHandler(fragment).post(ContentDetailsFragment.getProgressUpdater(fragment));

		}

		else if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_STARTED")) {

			ContentDetailsFragment.getPauseButton(fragment).setEnabled(true);

		}

		else if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_CANCELLED")) {

			ContentDetailsFragment.getPauseButton(fragment).setEnabled(true);

		}

		else if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PAUSED")) {

			ContentDetailsFragment.getPauseButton(fragment).setEnabled(true);

		}
		else if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_MESSAGE")){

			Toast.makeText(context, ContentDetailsFragment.getSavedBundle(fragment).getString("message.download"), Toast.LENGTH_SHORT).show();

		}

		else if (action.equals("com.norleno.catalistdigital.mobile.action.CHECKOUT_SUCCESS")) {

			ContentDetailsFragment.getPlayButton(fragment).setText(context.getResources().getString(2131034170));
			// The progress dialog is fetched without a fragment argument, so one dialog is shared
			// at class level; both checkout outcomes dismiss it.
			ContentDetailsFragment.getProgressDialog().dismiss();

			// The download starts only on checkout success, after the button text has changed and
			// the dialog has been dismissed.
			ContentDetailsFragment.startDownloadFromDialog(fragment);

		}

		else if (action.equals("com.norleno.catalistdigital.mobile.action.CHECKOUT_FAILURE")) {

			ContentDetailsFragment.getProgressDialog().dismiss();

			final Bundle extras = ContentDetailsFragment.getSavedBundle(fragment);
			final String message = extras.getString("checkout.message");

			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

		}
	}

}
