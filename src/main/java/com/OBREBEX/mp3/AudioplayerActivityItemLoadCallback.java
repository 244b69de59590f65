package com.OBREBEX.mp3;

/*
 * Callback used when loading an item's ID3 information.
 */
final class AudioplayerActivityItemLoadCallback implements Id3InfoLoader.Callback  {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivityItemLoadCallback(AudioplayerActivity activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

    @Override
    public final void onLoaded(Id3Info id3Info)
    {
        AudioplayerActivity.showLoadedTag(owner, item, id3Info);
    }

    @Override
    public final void onStatus(String filename, int status) {
        // Only the no-tag and unreadable statuses record the failed path; all other statuses are ignored.
        if (status == Id3InfoLoader.STATUS_NO_TAG || status == Id3InfoLoader.STATUS_UNREADABLE) {
            // Remember the file whose information could not be loaded
            owner.failedPath = filename;
        }
    }
}
