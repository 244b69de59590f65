/*
 * Receives the result of a tag lookup for one audio item and opens the tag editor dialog on the
 * owning activity, after filling the activity's tag fields from the item and the result.
 */
package com.OBREBEX.mp3;

final class AudioplayerActivityItemInfoCallback implements TagLookupCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivityItemInfoCallback(AudioplayerActivity activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

	@Override
	public final void onResult(TagLookupResult result)
	{
		// The loading dialog is removed before the tag fields are filled and the tag editor is shown.
		owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);
		AudioplayerActivity.removeTagEditor(owner);
		owner.tagTitle = item.title;
		// A null result leaves nothing to copy, so artist, album and year are set to empty strings
		// instead.
		if(result != null)
		{
			owner.tagArtist = result.artist;
			owner.tagAlbum = result.album;
			owner.tagYear = result.year;
		} else
		{
			owner.tagArtist = "";
			owner.tagAlbum = "";
			owner.tagYear = "";
		}
		owner.tagComment = "";
		owner.tagPath = item.path;
		AudioplayerActivity.replaceNullTagFields(owner);
		owner.editingTags = true;
		AudioplayerActivity.clearFailedPath(owner);
		owner.showDialog(AudioplayerActivity.DIALOG_TAG_EDITOR);
	}
}
