/*
 * A Runnable that closes dialog 3 on the activity and resets its track info. It then shows dialog
 * 2 with only the item's title and description, leaving artist, album, year and shoutcast blank.
 */
package com.obmedor.music;

    final class AssetErrorRunnable implements Runnable {
        final Audio545596 audio;
        final AudioItem item;

        AssetErrorRunnable(Audio545596 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.prepareTrackDialog();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.updateTrackViews();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
