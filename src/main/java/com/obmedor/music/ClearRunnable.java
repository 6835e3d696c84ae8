/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.obmedor.music;

import android.widget.Toast;

    final class ClearRunnable implements Runnable {
        final Audio545596 audio;

        ClearRunnable(Audio545596 audio) {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
