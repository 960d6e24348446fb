/*
 * Passes loaded metadata for one item to the activity's showTrackInfo. On error codes -3 or -1 it
 * stores the failing file in the activity's lastHtml; any other code is ignored.
 */
package com.fensavan.iphoneringtone.iringtonex;

final class TrackInfoLoadListener implements TrackInfoLoader.Listener {

    final Audio432476 audio;

    final AudioItem item;

    TrackInfoLoadListener(Audio432476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onTrackInfoError(String file, int error) {
        if (error == -3 || error == -1) {
            audio.lastHtml = file;
        }
    }
}
