package com.sylarel.evillaughsounds;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The PlayerType named under PLAYER_TYPE, or STREAM when nothing is stored. Only PlayerType
     * names may be stored there, because valueOf throws on any other string.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
