/*
 * Holds a parsed animation configuration: animation types by name, named lists of type names,
 * frame dimensions, image paths, gesture maps and touch regions by cell. load runs
 * AnimationSetParser over an XML document, and the parser fills each part through the setters. As
 * a NamedNode with no parent, its buildPath is rootDirectory, which setSkin can later move to a
 * sibling folder.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;

import com.bridetro.talkingsmeshariki.animation.gesture.model.AnimationMap;
import com.bridetro.talkingsmeshariki.animation.gesture.model.GestureType;
import com.bridetro.talkingsmeshariki.animation.gesture.model.RegionAnimation;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AnimationSet extends NamedNode {

	public static final String TAG = AnimationSet.class.getSimpleName();

	private String rootDirectory;
	/**
	 * Named lists of animation type names; the parser adds to the map returned by getSequences.
	 */
	private final Map<String, List<String>> sequences;
	private final Map<String, AnimationType> animationTypes;
	private int width;
	private int height;
	private String listeningImage;
	private String splashImage;
	private String videoSplashImage;
	private Map<GestureType, AnimationMap> gestures;
	/**
	 * Maps a touch cell index to its region animation; null until setRegions is called.
	 */
	private Map<Integer, RegionAnimation> regions;
	

	public AnimationSet() {
		super(null);
		animationTypes = new HashMap<String, AnimationType>();
		sequences = new HashMap<String, List<String>>();
	}

	/**
	 * Keyed by name, so a type with a repeated name replaces the earlier one.
	 */
	public void addAnimationType(AnimationType animationType) {
		animationTypes.put(animationType.getName(), animationType);
	}

	public AnimationType getAnimationType(String animationName) {
		return animationTypes.get(animationName);
	}
	
	public List<String> getSequence(String sequenceName) {
		return sequences != null ? sequences.get(sequenceName) : null;
	}
	
	public boolean hasAnimationType(String animationName) {
		return (animationTypes != null && animationTypes.containsKey(animationName));
	}

	public Map<GestureType, AnimationMap> getGestures() {
		return gestures;
	}
	
	public void setGestures(Map<GestureType, AnimationMap> gestures) {
		this.gestures = gestures;
	}
	
	public Map<Integer, RegionAnimation> getRegions() {
		return regions;
	}
	
	public void setRegions(Map<Integer, RegionAnimation> regions) {
		this.regions = regions;
	}

	public void setDimensions(int animationWidth, int animationHeight) {
		width = animationWidth;
		height = animationHeight;
	}

	public void setListeningImage(String listeningImageName) {
		listeningImage = listeningImageName;
	}

	public String getListeningImage() {
		return listeningImage;
	}

	public void setSplashImage(String splashImageName) {
		splashImage = splashImageName;
	}

	public String getSplashImage() {
		return splashImage;
	}

	public void setVideoSplashImage(String videoSplashImageName) {
		videoSplashImage = videoSplashImageName;
	}

	public String getVideoSplashImage() {
		return videoSplashImage;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The app-specific external "sounds" folder; Android returns null when shared storage is
	 * unavailable.
	 */
	public static final File getSoundsDir(Context context) {
		return context.getExternalFilesDir("sounds");
	}

	/**
	 * A path starting with "/" is read from the file system, any other path from the app assets.
	 * Any failure while opening or parsing is logged and gives null; the stream is closed either
	 * way.
	 */
	public static final AnimationSet load(Context context, String path,
		String animationsDir, String skinFolder) {
		AnimationSetParser parser = new AnimationSetParser(animationsDir,
			skinFolder, context);

		InputStream inStream = null;
		try {
			inStream = path.startsWith("/") ? new FileInputStream(path)
				: context.getAssets().open(path);
			inStream = new BufferedInputStream(inStream);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The parser reads localName, which only a namespace-aware parser fills.
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			reader.setContentHandler(parser);
			// external entities are not resolved
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity reads as empty text, so no referenced file or URL is
					// fetched during the parse.
					return new InputSource(new StringReader(""));
				}
			});
			reader.parse(new InputSource(inStream));

		} catch (Exception e) {
			Logger.errorThrowable(TAG, "getAnimationSet: ", e);
			return null;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					// ignore
				}
			}

		}

		return parser.getAnimationSet();
	}

	public void setRootDirectory(String animationDir) {
		this.rootDirectory = animationDir;
	}

	@Override
	protected String buildPath() {
		return rootDirectory;
	}

	@Override
	protected String getName() {
		return null;
	}

	/**
	 * Swaps the last folder of the root for skinName: root ".../skins/blue" with "red" becomes
	 * ".../skins/red". The listening image is reset to listening.jpg in that folder, replacing any
	 * name the document gave. The root must be set first.
	 */
	public void setSkin(String skinName) {
		File baseDir = new File(rootDirectory);
		File parentDir = baseDir.getParentFile();
		File skinDir = new File(parentDir, skinName);
		rootDirectory = skinDir.getAbsolutePath();
		listeningImage = rootDirectory + File.separator + "listening.jpg";
	}

	public Map<String, List<String>> getSequences() {
		return sequences;
	}

}
