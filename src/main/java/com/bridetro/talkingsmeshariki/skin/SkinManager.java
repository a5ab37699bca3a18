/*
 * Keeps a process-wide registry of skins read once from the skin_list XML resource, plus the
 * chosen skin id in the "skins" SharedPreferences file. The first getInstance call does the
 * parsing. XML and IO errors are only logged, leaving whatever skins were read before the failure.
 * When no choice is stored, getCurrentSkin falls back to the skin named by the root element's
 * default attribute, so that skin must have been parsed.
 */
package com.bridetro.talkingsmeshariki.skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinManager {
  private static final String TAG = SkinManager.class.getSimpleName();

  private static final String PREFS_NAME = "skins";

  private static SkinManager instance;
  private Skin defaultSkin;
  private Map<String, Skin> skins;
  private SharedPreferences prefs;

  private SkinManager(Context context) {
    skins = new HashMap<String, Skin>();

    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    try {
      parseSkins(context);
    } catch (XmlPullParserException e) {
      Logger.warnThrowable(TAG, "unable to parse skins", e);
    } catch (IOException e) {
      Logger.warnThrowable(TAG, "unable to parse skins", e);
    }
  }

  /**
   * Synchronized so only one instance is built, and the Context from the first call is the one
   * used for parsing and preferences.
   */
  public static synchronized SkinManager getInstance(Context context) {
    if (instance == null) {
      instance = new SkinManager(context);
    }

    return instance;
  }

  private void parseSkins(Context context) throws IOException,
      XmlPullParserException {
    XmlResourceParser parser = context.getResources().getXml(R.xml.skin_list);
    String defaultSkinId = null;
    int type;
    try {
    // Only start tags matter here. The root "skins" tag must come before the skin tags, since
    // defaultSkinId has to be set before each skin id is compared with it.
    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (type) {
      case XmlPullParser.START_TAG:
        String name = parser.getName();
        if ("skins".equals(name)) {
          defaultSkinId = parser.getAttributeValue(null, "default");
        } else if ("skin".equals(name)) {
          String id = parser.getAttributeValue(null, "id");
          // The link is resolved to its string at once, while title and preview stay as resource
          // ids, with -1 marking a missing reference.
          String link = context.getResources().getString(
              Xml.asAttributeSet(parser)
                  .getAttributeResourceValue(null, "link", -1));
          int titleRes = Xml.asAttributeSet(parser).getAttributeResourceValue(
              null, "title", -1);
          int previewRes = Xml.asAttributeSet(parser)
              .getAttributeResourceValue(null, "preview", -1);

          // A skin lacking any of the four values is skipped without a log line.
          if (id != null && link != null && titleRes != -1 && previewRes != -1) {
            Skin skin = new Skin(id, titleRes, link, previewRes);
            skins.put(id, skin);

            if (id.equals(defaultSkinId)) {
              defaultSkin = skin;
            }
          }
        }
        break;
      }
    }
    } finally {
      parser.close();
    }
  }

  public Skin getSkin(String id) {
    return skins.get(id);
  }

  public Skin[] getSkins() {
    return skins.values().toArray(new Skin[skins.size()]);
  }

  public void setCurrentSkin(String id) {
    prefs.edit().putString("current_skin", id).commit();
  }

  public String getCurrentSkin() {
    return prefs.getString("current_skin", defaultSkin.getId());
  }

  public void markSeen(String key) {
    prefs.edit().putBoolean(key, true).commit();
  }

  /**
   * On a debuggable build this wipes every stored key, both the current skin and all flags set by
   * markSeen.
   */
  public void clearIfFlagged(AppInfo appInfo) {
    if (appInfo.isDebuggable()) {
      prefs.edit().clear().commit();
    }
  }
}
