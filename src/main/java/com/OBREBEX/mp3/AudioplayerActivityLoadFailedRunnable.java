/*
 * Removes the activity's loading dialog and then shows a long toast saying that the track
 * information could not be obtained.
 */
package com.OBREBEX.mp3;

import android.widget.Toast;

final class AudioplayerActivityLoadFailedRunnable implements Runnable {
	final AudioplayerActivity owner;

	AudioplayerActivityLoadFailedRunnable(AudioplayerActivity activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
