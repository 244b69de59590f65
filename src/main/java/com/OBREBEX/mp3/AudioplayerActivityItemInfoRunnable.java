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
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
		AudioplayerActivity.access$5500(owner);
		// This fills the same tag editor as the lookup callback, but with only the title and path,
		// and every other field empty.
		owner.tagTitle = item.title;
		owner.tagArtist = "";
		owner.tagAlbum = "";
		owner.tagYear = "";
		owner.tagComment = "";
		owner.tagPath = item.path;
		AudioplayerActivity.access$5100(owner);
		owner.editingTags = true;
		owner.showDialog(2);
	}
}
