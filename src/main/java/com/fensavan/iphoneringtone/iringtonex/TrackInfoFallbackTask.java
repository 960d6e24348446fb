/*
 * A Runnable that closes dialog 3, marks the track-info request finished, and shows dialog 2 using
 * only the item's own title and description. It blanks the artist, album, year and shoutcast
 * fields so they show nothing. The dialog is prepared before the fields are filled, and the views
 * are refreshed before it is shown.
 */
package com.fensavan.iphoneringtone.iringtonex;

final class TrackInfoFallbackTask implements Runnable {

    final Audio432476 audio;

    final AudioItem item;

    TrackInfoFallbackTask(Audio432476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.onTrackInfoRequestFinished();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
