/*
 * Builds an AnimationSet from the SAX events of the animation XML. Fields hold whatever element is
 * currently open: currentType for an AnimationType, currentGesture for a Gesture, currentRegion
 * and currentRects for a Region, and currentSequence for the latest AnimationSequence. endElement
 * moves each finished object into the set. Children attach to whichever parent object is current,
 * so AnimationList needs an open AnimationType and Rect needs a preceding Region.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;

import com.bridetro.talkingsmeshariki.animation.gesture.model.AnimationMap;
import com.bridetro.talkingsmeshariki.animation.gesture.model.GestureType;
import com.bridetro.talkingsmeshariki.animation.gesture.model.Region;
import com.bridetro.talkingsmeshariki.animation.gesture.model.RegionAnimation;
import com.bridetro.talkingsmeshariki.sound.SoundManager;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class AnimationSetParser extends DefaultHandler {

	private final String animationDir;
	private String skinDir;
	private AnimationType currentType;
	private AnimationMap currentGesture;
	private AnimationSet animationSet;
	private final File soundDir;
	private SoundManager soundLoader;
	private RegionAnimation currentRegion;
	private List<Region> currentRects;
	private Map<Integer, RegionAnimation> regionsByFrame;
	private List<String> currentSequence;
	private Map<GestureType, AnimationMap> gestures;


	public AnimationSetParser(String animationDir, String skinFolder, Context context) {
		this.animationDir = animationDir;
		// The skin folder is animationDir/skins/skinFolder: "/anim" and "blue" give
		// "/anim/skins/blue". It also becomes the set's root directory.
		File skinDirectory = new File(animationDir, "skins" + File.separator + skinFolder);
		File soundsDirectory = context.getExternalFilesDir("sounds");
		skinDir = skinDirectory.getAbsolutePath();
		this.soundDir = soundsDirectory;

		soundLoader = SoundManager.getInstance(context);
		animationSet = new AnimationSet();
		animationSet.setRootDirectory(skinDir);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// width and height are required and must parse as integers; otherwise
		// IllegalStateException aborts load(). listening resolves against the skin folder, while
		// splash and videoSplash resolve against animationDir; an image left out keeps a null path.
		if ("AnimationAttributes".equals(localName)) {
			String widthValue = attributes.getValue("width");
			String heightValue = attributes.getValue("height");
			if (widthValue != null && heightValue != null) {
				try {
					animationSet.setDimensions(Integer.parseInt(widthValue), Integer.parseInt(heightValue));
				} catch (NumberFormatException e) {
					throw new IllegalStateException("no dimensions attribute");
				}
				String listeningImageName = attributes.getValue("listening");
				String splashImageName = attributes.getValue("splash");
				String videoSplashImageName = attributes.getValue("videoSplash");
				if (listeningImageName != null) {
					animationSet.setListeningImage(new File(skinDir, listeningImageName).getAbsolutePath());
				}
				if (splashImageName != null) {
					animationSet.setSplashImage(new File(animationDir, splashImageName).getAbsolutePath());
				}
				if (videoSplashImageName != null) {
					animationSet.setVideoSplashImage(new File(animationDir, videoSplashImageName).getAbsolutePath());
				}

			} else {
				throw new IllegalStateException("no dimensions attribute");
			}
		} else if ("AnimationTypes".equals(localName)) {
			// do nothing
		} else if ("AnimationType".equals(localName)) {
			String nameValue = attributes.getValue("name");
			String primaryAnimation = attributes.getValue("primaryList");
			if (nameValue != null) {
				currentType = new AnimationType(nameValue, animationSet,
					primaryAnimation);
			}
		} else if ("AnimationList".equals(localName)) {
			// A sound named here is registered with the shared SoundManager before the list is
			// checked, so it is added even when the list is dropped. The list needs an open type,
			// a name and a count that parses as an integer.
			String subAnimationName = attributes.getValue("name");
			String framesCount = attributes.getValue("count");
			String soundName = attributes.getValue("sound");
			File soundFile = null;
			if (!StringUtils.isEmpty(soundName)) {
				soundFile = new File(soundDir, soundName);
				soundLoader.addSound(soundFile);
			}
			if (currentType != null && subAnimationName != null
				&& framesCount != null) {
				int count = -1;
				try {
					count = Integer.parseInt(framesCount);
				} catch (NumberFormatException e) {
				}
				if (count != -1) {
					currentType.addSequence(subAnimationName, count, soundFile);
				}
			}

		} else if ("Gestures".equals(localName)) {
			gestures = new EnumMap<GestureType, AnimationMap>(GestureType.class);
		    
		} else if ("Gesture".equals(localName)) {
			// The name is matched against each GestureType's toString(); with no match, the
			// gesture stays null and endElement discards it, as it also does when no Gestures
			// element has created the map.
			String gestureName = attributes.getValue("name");
		
			currentGesture = new AnimationMap();
			GestureType[] values = GestureType.values();
			GestureType gesture = null;
			for (int i = 0; i < values.length; i++) {
				if (gestureName.equals(values[i].toString())) {
					gesture = values[i];
				}
			}
			currentGesture.setGesture(gesture);
		} else if ("Animation".equals(localName)) {
			// Inside a Gesture, type and sequence attach to the named region, or to "all" when
			// none is given. Outside a Gesture, type goes to the most recently opened
			// AnimationSequence list.
			String regionName = attributes.getValue("region");
			String animationName = attributes.getValue("type");
			if (!StringUtils.isEmpty(animationName)) {
				if (currentGesture != null) {
					currentGesture.addAnimation(regionName == null? "all" : regionName, animationName);
				} else if (currentSequence != null) {
					currentSequence.add(animationName);
				}
			}
			String sequenceName = attributes.getValue("sequence");
			if (!StringUtils.isEmpty(sequenceName) && currentGesture != null) {
				currentGesture.addSequence(regionName == null? "all" : regionName, sequenceName);
			}
			
		} else if ("Regions".equals(localName)) {
			regionsByFrame = new HashMap<Integer, RegionAnimation>();
			
		} else if ("Region".equals(localName)) {
			currentRegion = new RegionAnimation();
			String animationCode = attributes.getValue("name");
			currentRegion.setAnimationCode(animationCode);
			currentRects = new ArrayList<Region>();
		
		} else if ("Rect".equals(localName)) {
			// All four values must parse as integers; Integer.parseInt also throws for a missing
			// value, so such a rect is logged and skipped.
			String x = attributes.getValue("x");
			String y = attributes.getValue("y");
			String width = attributes.getValue("width");
			String height = attributes.getValue("height");
			try {
				int topLeftCornerX = Integer.parseInt(x);
				int topLeftCornerY = Integer.parseInt(y);
				int rectWidth = Integer.parseInt(width);
				int rectHeight = Integer.parseInt(height);
				Region rect = new Region(topLeftCornerX, 
							topLeftCornerY, 
							rectWidth, 
							rectHeight);
				currentRects.add(rect);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Logger.error(AnimationSet.TAG, "Wrong rect definition");
			}
		} else if ("AnimationSequences".equals(localName)) {
			
		} else if ("AnimationSequence".equals(localName)) {
			// The list is stored at once and filled by later Animation elements; a repeated name
			// replaces the earlier list.
			String sequenceName = attributes.getValue("name");
			currentSequence = new ArrayList<String>();
			animationSet.getSequences().put(sequenceName, currentSequence);
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("AnimationType".equals(localName)) {
			// Clearing currentType means AnimationList elements outside a type are skipped.
			animationSet.addAnimationType(currentType);
			currentType = null;
		} else if ("Gesture".equals(localName)) {
			if (gestures != null && currentGesture.getGesture() != null) {
				gestures.put(currentGesture.getGesture(), currentGesture);
			}
			currentGesture = null;
		} else if ("Gestures".equals(localName)) {
			if (gestures != null) {
				animationSet.setGestures(gestures);
			}
		} else if ("Region".equals(localName)) {
			// Each cell index returned by toCells maps to this region; where rects of different
			// regions share a cell, the region closed last wins.
			if (currentRects != null && regionsByFrame != null && currentRegion != null) {
				for (Region region: currentRects) {
					int[] cells = region.toCells();
					for (int cell: cells) {
						regionsByFrame.put(cell, currentRegion);
					}
				}
				currentRegion.setRegions(currentRects);
				
			}
		} else if ("Regions".equals(localName)) {
			// The region map reaches the set only when Regions closes.
			if (regionsByFrame != null) {
				animationSet.setRegions(regionsByFrame);
			}
		}
	}

	public AnimationSet getAnimationSet() {
		return animationSet;
	}

}
