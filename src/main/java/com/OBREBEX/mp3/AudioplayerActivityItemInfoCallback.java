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
		// Dialog 3 is removed before the tag fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
		owner.tagTitle = item.title;
		// With no lookup result, the artist, album and year are set to empty text rather than
		// keeping values from an earlier edit.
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
		// The comment is always cleared, because the lookup result has no comment field.
		owner.tagComment = "";
		owner.tagPath = item.path;
		AudioplayerActivity.access$5100(owner);
		owner.editingTags = true;
		AudioplayerActivity.access$5500(owner);
		owner.showDialog(2);
	}
}
