/*
 * Called back with song details for one item. It closes dialog 3, marks the request finished,
 * fills the track-info fields from the item and the song, refreshes the views, prepares the
 * dialog, and shows dialog 2. The shoutcast field is always blank here.
 */
package com.fensavan.iphoneringtone.iringtonex;

final class TrackInfoSuccessCallback implements SongInfoCallback {

    final Audio432476 audio;

    final AudioItem item;

    TrackInfoSuccessCallback(Audio432476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSongInfo(SongInfo song) {
        audio.removeDialog(3);
        audio.onTrackInfoRequestFinished();
        audio.trackInfoTitle = item.title;
        // A null song blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (song != null) {
            audio.trackInfoArtist = song.artist;
            audio.trackInfoAlbum = song.album;
            audio.trackInfoYear = song.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
