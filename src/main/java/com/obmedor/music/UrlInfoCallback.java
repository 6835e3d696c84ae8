package com.obmedor.music;

    /**
     * Receives the playlist lookup result for one item in the activity.
     */
    final class UrlInfoCallback implements TrackInfoFetcher.PlaylistListener {
        final Audio545596 audio;
        final AudioItem item;

        UrlInfoCallback(Audio545596 audio2, AudioItem item2) {
            audio = audio2;
            item = item2;
        }

        @Override
        public final void onSuccess(TrackInfo trackinfo)
        {
            audio.fetchTrackInfo(item, trackinfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the returned text; other errors are ignored.
            if (i == -3 || i == -1)
                audio.lastBadHtml = s;
        }
    }
