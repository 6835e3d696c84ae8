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
            // UrlInfoTask calls this after every onError too, with TrackInfo.empty(), so a failed
            // lookup still reaches showStreamInfo.
            audio.showStreamInfo(item, trackInfo);
        }

        @Override
        public final void onError(String url, int errorCode)
        {
            // Only codes -3 and -1 (a bad URL, not a status page) keep the URL; an I/O error is ignored.
            if (errorCode == -3 || errorCode == -1)
                audio.lastBadHtml = url;
        }
    }
