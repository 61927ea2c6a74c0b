package com.welderel.app.interfaces;

import android.view.View;

public interface OnFragmentSettingsListener extends OnFragmentCommonListener {
    void onFragmentSettingsScrollViewPositionTop(final View view);

    void onFragmentSettingsScrollViewPositionNotTop(final View view);

    void onFragmentSettingsConfigurationsChanged(final String who);

    /**
     * Callback asking activity whether the given map type can be selected.
     *
     * @param mapType <a href="https://developers.google.com/android/reference/com/google/android/gms/maps/GoogleMap.html#MAP_TYPE_NORMAL">GoogleMap.MapType</a> or custom type
     *                between <a href="https://developers.google.com/android/reference/com/google/android/gms/maps/GoogleMap.html#MAP_TYPE_NONE">GoogleMap.MAP_TYPE_NONE</a>
     * @return TRUE means user can select selected map type, FALSE means user cannot select selected map type
     */
    boolean onFragmentSettingsIsMapTypeAvailable(int mapType);

    /**
     * Callback informing activity that user selected custom map type.
     *
     * @param mapType <a href="https://developers.google.com/android/reference/com/google/android/gms/maps/GoogleMap.html#MAP_TYPE_NORMAL">GoogleMap.MapType</a> or custom type
     *                between <a href="https://developers.google.com/android/reference/com/google/android/gms/maps/GoogleMap.html#MAP_TYPE_NONE">GoogleMap.MAP_TYPE_NONE</a>
     */
    void onFragmentSettingsMapTypeChanged(int mapType);
}
