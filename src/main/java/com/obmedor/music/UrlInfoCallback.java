package com.obmedor.music;

    /**
     * Receives the stream status lookup result for one item in the activity.
     */
    final class UrlInfoCallback implements TrackInfoFetcher.TrackInfoListener {
        final Audio545596 audio;
        final AudioItem item;

        UrlInfoCallback(Audio545596 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onSuccess(TrackInfo trackInfo)
        {
            audio.showStreamInfo(item, trackInfo);
        }

        @Override
        public final void onError(String url, int errorCode)
        {
            // Only codes -3 and -1 keep the returned text; other errors are ignored.
            if (errorCode == -3 || errorCode == -1)
                audio.lastBadHtml = url;
        }
    }
