/*
 * Loads the utensil list from parallel resource arrays and tracks, by utensil name, whether each
 * is installed and whether it is turned on, in two private SharedPreferences files. Entry i of the
 * names, icons, previews, titles, bundle flags and categories arrays describes one utensil, whose
 * descriptor URL is built from the build flavor and its name. Each turnOn call first switches off
 * any turned-on utensil with the same title, ignoring case. Name lookups use a map filled in the
 * same loop.
 */
package com.bridetro.talkingsmeshariki.utensil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class UtensilManager {

  private static final String TAG = UtensilManager.class.getSimpleName();
  private final HashMap<String, Utensil> utensilsByName = new HashMap<String, Utensil>();
  private final SharedPreferences installedPrefs;
  private final SharedPreferences turnedOnPrefs;
  private final Utensil[] utensils;

  public UtensilManager(Context context) {
    // The length of names sets the count, so every other array needs an entry at each of its
    // indices.
    final String[] names = context.getResources().getStringArray(R.array.utensil_names);
    final TypedArray iconIds = context.getResources().obtainTypedArray(R.array.utensil_icons);
    final TypedArray previewIds = context.getResources().obtainTypedArray(R.array.utensil_previews);
    final String[] titles = context.getResources().getStringArray(R.array.utensil_titles);
    final String[] bundles = context.getResources().getStringArray(R.array.utensil_bundles);
    final String[] categories = context.getResources().getStringArray(R.array.utensil_categories);
    utensils = new Utensil[names.length];
    for (int i = 0; i < names.length; i++) {
      // An unknown category key throws from fromKey and aborts construction.
      UtensilCategory category = UtensilCategory.fromKey(categories[i]);
      String url = String.format(
          "http://tsa-content.%s.example/downloads/smeshariki/default/utensils/%s/utensil.xml",
          Flavor.flavor(), names[i]);
      // -1 is the fallback when an icon or preview entry is not a resource reference. parseBoolean
      // treats anything except "true", ignoring case, as false.
      utensils[i] = new Utensil(names[i], iconIds.getResourceId(i, -1),
          previewIds.getResourceId(i, -1), url, titles[i], Boolean.parseBoolean(bundles[i]),
          category);
      // A duplicate name replaces the earlier map entry, while both utensils stay in the array.
      utensilsByName.put(names[i], utensils[i]);
    }
    // TypedArrays must be recycled after use; plain string arrays need no release.
    iconIds.recycle();
    previewIds.recycle();
    installedPrefs = context.getSharedPreferences("installed_utensils", Context.MODE_PRIVATE);
    turnedOnPrefs = context.getSharedPreferences("turned_on_utensils", Context.MODE_PRIVATE);
  }

  public Utensil[] getUtensils() {
    return utensils;
  }

  /**
   * A name with no stored key counts as not installed.
   */
  public boolean isInstalled(Utensil utensil) {
    return installedPrefs.getBoolean(utensil.getName(), false);
  }

  /**
   * Example: with "Hat" on, turning on another utensil titled "hat" switches "Hat" off first. A
   * utensil that is already on matches itself and is switched off, then on again. The result
   * reflects only the final write.
   */
  public boolean turnOn(Utensil utensil) {
    for (Utensil it : this.getTurnedOnUtensils()) {
      if (utensil.getTitle().equalsIgnoreCase(it.getTitle())) {
        Logger.verboseFormatted(TAG, "turnOn: turning off %s", it.getName());
        turnOff(it);
      }
    }
    // commit writes synchronously and reports whether the write succeeded.
    return turnedOnPrefs.edit().putBoolean(utensil.getName(), true).commit();
  }

  public boolean turnOff(Utensil utensil) {
    return turnedOnPrefs.edit().putBoolean(utensil.getName(), false).commit();
  }

  public Utensil findByName(String name) {
    return utensilsByName.get(name);
  }

  public void markInstalled(Utensil utensil) {
    Logger.verboseFormatted(TAG, "setInstalled: %s", utensil.getName());
    installedPrefs.edit().putBoolean(utensil.getName(), true).commit();
  }

  /**
   * Wipes both stores only in debuggable builds, so there every call resets installs and toggles.
   */
  public void clearIfRequested(AppInfo appInfo) {
    if (appInfo.isDebuggable()) {
      installedPrefs.edit().clear().commit();
      turnedOnPrefs.edit().clear().commit();
    }
  }

  public boolean isTurnedOn(Utensil utensil) {
    return turnedOnPrefs.getBoolean(utensil.getName(), false);
  }

  /**
   * Results keep the resource order of getUtensils.
   */
  public Utensil[] getTurnedOnUtensils() {
    ArrayList<Utensil> result = new ArrayList<Utensil>();
    for (Utensil it : this.getUtensils()) {
      if(this.isTurnedOn(it)) {
        result.add(it);
      }
    }
    return result.toArray(new Utensil[result.size()]);
  }
}
