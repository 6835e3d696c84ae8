package com.obmedor.music;

    /**
     * Shows the track dialog for an item once its metadata arrives.
     */
    final class Audio545596$17 implements TrackInfoCallback {
        final Audio545596 audio;
        final AudioItem item;

        Audio545596$17(Audio545596 audio2, AudioItem item2) {
            audio = audio2;
            item = item2;
        }

        @Override
        public final void onTrackInfo(TrackMetadata trackmetadata)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.trackTitle = item.c;
            // Without metadata, artist, album and year are blanked so no earlier track's values
            // remain.
            if (trackmetadata != null) {
                audio.trackArtist = trackmetadata.c;
                audio.trackAlbum = trackmetadata.d;
                audio.trackYear = trackmetadata.e;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.d;
            audio.updateTrackViews();
            audio.showingTrackInfo = true;
            // Here the dialog is prepared after the fields are filled, just before it is shown.
            audio.prepareTrackDialog();
            audio.showDialog(2);
        }
    }
