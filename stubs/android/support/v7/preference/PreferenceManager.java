// Stand-in for android.support.v7.preference.PreferenceManager (com.android.support:preference-v7,
// which no registry serves): only getDefaultSharedPreferences, handed on to the platform's
// android.preference.PreferenceManager, so both name the same preferences file.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
