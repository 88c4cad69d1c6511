package clar.hindimusic.luna;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    static final String PREF_PLAYER_TYPE = "player_type";

    /**
     * The player type saved in the default preferences, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
