/*
 * Opens the tag editor dialog for one audio item with only its title and path set and the other
 * tag fields empty, after first removing the activity's loading dialog.
 */
package com.OBREBEX.mp3;

final class AudioplayerActivityItemInfoRunnable implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivityItemInfoRunnable(AudioplayerActivity activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		AudioplayerActivity.removeTagEditor(owner);
		AudioplayerActivity.clearFailedPath(owner);
		owner.tagTitle = item.title;
		owner.tagArtist = "";
		owner.tagAlbum = "";
		owner.tagYear = "";
		owner.tagComment = "";
		owner.tagPath = item.path;
		AudioplayerActivity.replaceNullTagFields(owner);
		owner.editingTags = true;
		owner.showDialog(AudioplayerActivity.DIALOG_TAG_EDITOR);
	}
}
