/*
 * A callback that receives the track metadata for one item and shows it. It closes dialog 3,
 * resets the activity's track fields, fills them from the item and the metadata, refreshes the
 * views and opens dialog 2.
 */
package com.obmedor.music;

    final class InfoCallback implements TrackInfoCallback {
        final Audio545596 audio;
        final AudioItem item;

        InfoCallback(Audio545596 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.trackTitle = item.title;
            // Null metadata still opens the dialog, with artist, album and year blank.
            if (metadata != null) {
                audio.trackArtist = metadata.artist;
                audio.trackAlbum = metadata.album;
                audio.trackYear = metadata.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.updateTrackViews();
            audio.showingTrackInfo = true;
            audio.prepareTrackDialog();
            audio.showDialog(2);
        }
    }
