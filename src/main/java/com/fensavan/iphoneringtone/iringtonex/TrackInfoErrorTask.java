/*
 * A Runnable that closes the activity's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio432476 audio;

    TrackInfoErrorTask(Audio432476 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
}
