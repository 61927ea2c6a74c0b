/*
 * Groups the app's shared integer codes for navigation items, map types, info views and display
 * modes, plus string keys whose values equal their own names.
 */
package com.welderel.app.models;

public class Constants {
  
  // Navigation items
  public static final int NAV_DUMMY        = 0;
  /**
   * Navigation codes run from 1 to 7 after the placeholder 0. Values are distinct within a group
   * but repeat across groups, so a code only has meaning alongside its group.
   */
  public static final int NAV_GEO          = 1;
  public static final int NAV_LINES        = 2;
  public static final int NAV_ROUTES       = 3;
  public static final int NAV_FAV          = 4;
  public static final int NAV_SETTINGS     = 5;
  public static final int NAV_ROUTE_RESULT = 6;
  public static final int NAV_MAP          = 7;
  
  // Keys
  public static final String KEY_SETTINGS_MAP_TYPE = "KEY_SETTINGS_MAP_TYPE";
  public static final String KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP = "KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP";
  
  // Map types
  public static final int MAP_NORMAL = 0;
  public static final int MAP_ALTERNATIVE = 1;
  public static final int MAP_FARE = 2;
  
  // Info views
  public static final int INFOVIEW_NAVIGATION = 1;
  /**
   * Info view codes start at 1, so 0 matches none of them.
   */
  public static final int INFOVIEW_ROUTEINFO = 2;
  public static final int INFOVIEW_LINEINFO = 3;
  
  
  
  
  
  
  /**
   * Mode codes reuse the values 0 to 2, the same numbers as the map types.
   */
  public static final int MODE_NORMAL     = 0;
  public static final int MODE_SHOW_LINE  = 1;
  public static final int MODE_SHOW_ROUTE = 2;
  
  public static final String TAG_HOME = "TAG_HOME";
  
}
