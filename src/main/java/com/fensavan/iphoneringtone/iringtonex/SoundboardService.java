package com.fensavan.iphoneringtone.iringtonex;

/**
 * The soundboard's player: an AudioService answering its own soundboard actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Intents for this player must carry actions under this prefix; the test Host binds with
        // its START action.
        return PACKAGE_NAME + ".soundboard.action.";
    }
}
