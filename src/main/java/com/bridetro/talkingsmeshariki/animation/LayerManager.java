/*
 * Loads overlay layers from per-utensil folders on external storage, picks and Z-orders the ones
 * for the requested utensils, and answers whether a touch point falls on any of them. updateLayers
 * reads every utensil folder into layerMap, builds sortedLayers from the utensil names and clears
 * layerBounds. updateLayerSizes later fills layerBounds from the sprites being rendered.
 * hasIntersection hit-tests against those bounds only while their count matches sortedLayers. The
 * collections are swapped for new ones rather than changed in place, except when layerBounds is
 * cleared.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;

import com.bridetro.talkingsmeshariki.animation.gesture.model.Region;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.utensil.Utensil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Holds all the layers
 */
public class LayerManager {

    /**
     * Keyed by utensil folder name. It is replaced whole on each successful load and left
     * unchanged when no folders are found.
     */
    private HashMap<String, AnimationSprite> layerMap = new HashMap<String, AnimationSprite>();

    private List<AnimationSprite> sortedLayers = new ArrayList<AnimationSprite>();

    /**
     * Hit regions indexed like the sprite list last passed to updateLayerSizes. updateLayers
     * empties it so the next size update rebuilds it.
     */
    private List<Region> layerBounds = new ArrayList<Region>();

    private final String utensilsDir;

    public LayerManager(final Context context) {
        // Each immediate subfolder of this root is one utensil.
        utensilsDir = new File(context.getExternalFilesDir(null), "animations/utensils").getAbsolutePath();
    }

    /**
     * Returns copy of the sorted layer list
     *
     * @return a fresh copy
     */
    public ArrayList<AnimationSprite> copyLayers() {
        // Builds a new list holding a sprite constructed from each sorted layer, in the same Z
        // order. Adding to or removing from the result does not touch sortedLayers.
        ArrayList<AnimationSprite> result = new ArrayList<AnimationSprite>();
        for(AnimationSprite layer : sortedLayers) {
            result.add(new AnimationSprite(layer));
        }
        return result;
    }

    public void updateLayers(Utensil utensils[]) {
        loadLayerMap();

        sortLayers(utensils);

        // Emptying the bounds makes the counts differ in updateLayerSizes, so the next posted
        // frame recomputes them. Until then hasIntersection returns false.
        layerBounds.clear();
    }

    private void sortLayers(Utensil utensils[]) {
        //create new layer list
        ArrayList<AnimationSprite> sortedLayers = new ArrayList<AnimationSprite>();
        // The order of the utensils array only matters among layers with equal Z, because the sort
        // below is stable.
        for(Utensil utensil : utensils) {
            final AnimationSprite element = layerMap.get(utensil.getName());
            // Utensils with no loaded folder are skipped, so the result can be shorter than the
            // array.
            if(element == null) {
                Logger.verboseFormatted("LayerManager", "updateSortedLayers: no such layer %s", utensil.getName());
                continue;
            }
            sortedLayers.add(element);
        }
        //sort layers by Z order
        Collections.sort(sortedLayers, new LayerComparator());

        // Assigning a new list instead of mutating the old one lets a reader that already holds
        // the old reference, such as hasIntersection, keep iterating a consistent list. Lower Z
        // comes first: Z values 3, 1, 2 end up as 1, 2, 3.
        this.sortedLayers = sortedLayers;

        Logger.verboseFormatted("LayerManager", "updateSortedLayers: active layers %d", this.sortedLayers.size());
    }

    private void loadLayerMap() {
        final File dirFile = new File(utensilsDir);
        // A missing root folder only logs, and layerMap keeps whatever the previous load produced.
        if(!dirFile.exists()) {
            Logger.verbose("LayerManager", "updateLayerMapIfNeeded: no utensils found!");
        } else {

            // listFiles returns null on an I/O error, and that is handled the same way as an empty
            // folder.
            final File[] subDirs = dirFile.listFiles(new DirectoryFilter());
            if(subDirs == null || subDirs.length == 0) {
                Logger.verbose("LayerManager", "updateLayerMapIfNeeded: no utensils found!");
            } else {

                final HashMap<String, AnimationSprite> loadedLayers = new HashMap<String, AnimationSprite>();

                Logger.verboseFormatted("LayerManager", "updateLayerMapIfNeeded: downloaded utensils count=%d", subDirs.length);
                for(int i = 0; i < subDirs.length; i++) {
                    Properties properties = new Properties();
                    try {
                        final String elementName = subDirs[i].getName();
                        // Each utensil folder must hold utensil.properties with integer y, x and z
                        // keys. The single_frame_animation flag is true only for the text true in
                        // any letter case; a missing key means false.
                        FileInputStream in = new FileInputStream(new File(subDirs[i], "utensil.properties"));
                        try {
                            properties.load(in);
                        } finally {
                            // Closing in finally releases the stream even when load throws.
                            in.close();
                        }
                        // Only IOException is caught below. A missing or non-numeric y, x or z
                        // makes parseInt throw NumberFormatException, which leaves this method and
                        // updateLayers.
                        loadedLayers.put(elementName,
                                new AnimationSprite(
                                        elementName,
                                        Integer.parseInt(properties.getProperty("y")),
                                        Integer.parseInt(properties.getProperty("x")),
                                        Integer.parseInt(properties.getProperty("z")),
                                        Boolean.parseBoolean(properties.getProperty("single_frame_animation"))
                                )
                        );
                    } catch (IOException ioe) {
                        // A folder whose properties cannot be opened or read is logged and left
                        // out, while the other folders still load.
                        Logger.warnFormatted("LayerManager",
                                "updateLayerMapIfNeeded: failed to load utensil properties from %s",
                                subDirs[i].getAbsolutePath());
                    }
                }

                Logger.verboseFormatted("LayerManager", "updateLayerMapIfNeeded: loaded count=%d", loadedLayers.size());

                this.layerMap = loadedLayers;
            }
        }
    }

    public boolean hasIntersection(float x, float y) {
        boolean result = false;
        Logger.verboseFormatted("LayerManager", "hasIntersection: x=%f,y=%f", x, y);
        final List<AnimationSprite> layers = sortedLayers;
        // Bounds whose count differs from sortedLayers give no hit at all rather than a mismatched
        // one.
        if(layers.isEmpty() || layerBounds.isEmpty() || layers.size() != layerBounds.size()) {
            return result;
        }

        final int cnt = layerBounds.size();
        // The first region containing the point wins. Regions are checked in list order.
        for(int i = 0; i < cnt; i++) {
            final Region r = layerBounds.get(i);
            if(r.contains(x, y)) {
                Logger.verboseFormatted("LayerManager", "hasIntersection: intersectsWith layer '%s'", layers.get(i).getName());
                result = true;
                break;
            }
        }
        return result;
    }

    public void updateLayerSizes(List<AnimationSprite> layers) {
        // Bounds are rebuilt only when the sprite count changes, so the same number of sprites at
        // new positions keeps the old regions. For example, after updateLayers clears the bounds,
        // three sprites give 0 != 3 and a rebuild.
        if(layers != null && layers.size() != layerBounds.size()) {
            Logger.verboseFormatted("LayerManager", "updateLayerSizes: current layers count=%d", layers.size());
            List<Region> bounds = new ArrayList<Region>(layers.size());
            for(int i = 0; i < layers.size(); i++) {
                final AnimationSprite layer = layers.get(i);
                final Bitmap bmp = layer.getBitmap();
                // One sprite without a bitmap abandons the whole rebuild and keeps the previous
                // bounds.
                if(bmp == null) {
                    Logger.warn("LayerManager", "updateLayerSizes: layer[%d] bitmap null");
                    return;
                }
                // Region takes getY() first and getX() second, the same order drawFrame uses for
                // horizontal and vertical offsets, plus the bitmap's pixel size.
                bounds.add(i, new Region(layer.getY(), layer.getX(), bmp.getWidth(), bmp.getHeight()));
            }
            layerBounds = bounds;
            Logger.verboseFormatted("LayerManager", "updateLayerSizes: updated count=%d", layerBounds.size());
        }
    }
}
