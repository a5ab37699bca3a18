/*
 * Plays a looping frame animation, read from an XML resource, onto a SurfaceHolder using two
 * threads. The constructor parses the AnimationItem tags into items. start prepares the decode
 * options and then calls run directly. Each run tick asks the worker handler to decode the current
 * item, schedules the next tick after that item's duration, advances the index, and draws
 * whichever bitmap a FrameUpdate last stored in pendingBitmap. The frame drawn therefore comes
 * from an earlier request, and the first tick draws nothing. stop cancels the next tick, and
 * requestRelease asks the worker to recycle the buffers and quit its looper.
 */
package com.bridetro.talkingsmeshariki.animation.frames;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Xml;
import android.view.SurfaceHolder;

import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.SurfaceRenderer;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimationRenderer implements Handler.Callback, Runnable {
	private static final String tag = AnimationRenderer.class.getSimpleName();
	private final Resources resources;
	/**
	 * Starting from an empty array makes toArray allocate one sized to the parsed list, and run
	 * checks length before indexing.
	 */
	private AnimationItem[] items = new AnimationItem[0];
	private int itemIndex = 0;
	private WeakReference<SurfaceHolder> surfaceHolder;
	private final Handler workerHandler;
	private final Handler uiHandler;
	/**
	 * Static, so every renderer shares the same three buffers and they survive across start calls
	 * until releaseBitmaps clears them.
	 */
	private static Bitmap[] frameBuffers;
	private final boolean hasBitmapReuse;
	/**
	 * Touched only on the worker thread. It is incremented before use, so the first decode goes
	 * into buffer 1.
	 */
	private int bufferIndex;
	private BitmapFactory.Options decodeOptions;
	private final Paint paint;
	/**
	 * Written by FrameUpdate on the UI handler, then drawn and cleared by run.
	 */
	volatile Bitmap pendingBitmap;
	private final AnimationSet screen;
	private int surfaceWidth;
	/**
	 * Non-null only when the surface is wider than the frame, and it then takes priority over
	 * drawMatrix.
	 */
	private Matrix fitMatrix;
	private int frameWidth;
	private int frameHeight;
	private boolean needsScale;
	/**
	 * Built once, lazily, in run, and reused for every later frame.
	 */
	private Matrix drawMatrix;

	public AnimationRenderer(Resources resources, int xmlRes, AnimationSet screen, HandlerThread loaderThread) {
		this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		this.bufferIndex = 0;
		parseAnimationItems(resources, xmlRes);
		this.resources = resources;
		// A no-argument Handler binds to the constructing thread's looper, so every run tick and
		// FrameUpdate executes on that thread.
		this.uiHandler = new Handler();
		this.screen = screen;
		this.hasBitmapReuse = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		// loaderThread must already be started, or getLooper has no looper to return.
		this.workerHandler = new Handler(loaderThread.getLooper(), this);
	}

	/**
	 * Items that lack src or duration fall back to -1 and are skipped. On a parse error the items
	 * read so far are kept and the error is logged.
	 */
	private void parseAnimationItems(Resources resources, int xmlRes) {
		final XmlResourceParser parser = resources.getXml(xmlRes);

		final ArrayList<AnimationItem> parsedItems = new ArrayList<AnimationItem>();
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String tagName = parser.getName();
					if ("AnimationItem".equals(tagName)) {
						final int resId = Xml.asAttributeSet(parser).getAttributeResourceValue(null, "src", -1);
						final long duration = Xml.asAttributeSet(parser).getAttributeIntValue(null, "duration", -1);
						if (resId != -1 && duration != -1) {
							parsedItems.add(new AnimationItem(resId, duration));
						}
					}
					break;
				}
			}
		} catch (XmlPullParserException e) {
			Logger.verboseFormatted(tag, "unable to parse %s", e.toString());
		} catch (IOException e) {
			Logger.verboseFormatted(tag, "unable to parse %s", e.toString());
		} finally {
			parser.close();
		}
		this.items = parsedItems.toArray(items);
	}

	public void stop() {
		Logger.verbose(tag, "stop");
		uiHandler.removeCallbacks(this);
	}	

	public void requestRelease() {
		if (workerHandler != null) {
			this.workerHandler.obtainMessage(2).sendToTarget();
		}
	}
	
	private void releaseBitmaps() {
		Logger.verbose(tag, "doRelease");
		if (frameBuffers != null) {
			for (Bitmap bmp : frameBuffers) {
				bmp.recycle();
			}
			frameBuffers = null;
		}
	}

	/**
	 * The decode options are rebuilt on every start, but the shared buffers are only created when
	 * none exist.
	 */
	public void start(final SurfaceHolder surfaceHolder) {
		this.itemIndex = 0;
		decodeOptions = new BitmapFactory.Options();
		// Decoding at the resource's own pixel size and sample size 1 keeps frames at full size
		// regardless of screen density.
		decodeOptions.inScaled = false;
		decodeOptions.inSampleSize = 1;
		decodeOptions.inInputShareable = true;
		if (hasBitmapReuse) {
			if (frameBuffers == null) {
				frameBuffers = new Bitmap[3];
				frameBuffers[0] = Bitmap.createBitmap(853, 1280, Bitmap.Config.ARGB_8888);
				frameBuffers[1] = Bitmap.createBitmap(853, 1280, Bitmap.Config.ARGB_8888);
				frameBuffers[2] = Bitmap.createBitmap(853, 1280, Bitmap.Config.ARGB_8888);
			}
			// Reuse through inBitmap needs mutable decoded bitmaps.
			decodeOptions.inMutable = true;
		} else {
			decodeOptions.inTempStorage = new byte[853 * 1280 * 3];
		}

		this.surfaceHolder = new WeakReference<SurfaceHolder>(surfaceHolder);
		this.frameHeight = 1280;
		this.frameWidth = 853;

		final Rect surfaceFrame = surfaceHolder.getSurfaceFrame();

		surfaceWidth = surfaceFrame.right - surfaceFrame.left;
		// For example, a 1080-pixel-wide surface against 853-pixel frames gets a matrix built from
		// 853 and 1080, while a 720-pixel surface gets none.
		fitMatrix = frameWidth < surfaceWidth ? SurfaceRenderer.createScaleMatrix(frameWidth, surfaceWidth) : null;
		if (screen.getWidth() != frameWidth) {
			// Only ever set to true; it is never cleared between starts.
			needsScale = true;
		}
		run();
	}

	/**
	 * Wraps around at the end, so with four items index 3 becomes 0.
	 */
	private void advance() {
		itemIndex++;
		if (itemIndex == items.length) {
			itemIndex = 0;
		}
	}

	@Override
	public void run() {

		if (surfaceHolder != null && surfaceHolder.get() != null && items != null && items.length > 0) {
			final AnimationItem currentItem = items[itemIndex];
			// ask the worker thread to decode the next frame
			workerHandler.obtainMessage(1, itemIndex, 0).sendToTarget();

			final long duration = currentItem.getDuration();
			// Posting before drawing means the interval runs from this point and does not include
			// drawing time.
			uiHandler.postDelayed(this, duration);
			// The decode request above already captured the current index, so advancing here only
			// affects the next tick.
			advance();
			if (pendingBitmap == null) {
				// Nothing has been decoded yet, as on the first tick after start; that tick only
				// requests and reschedules.
				return;
			}
			final Bitmap localBitmap = pendingBitmap;
			final SurfaceHolder localSurfaceHolder = surfaceHolder.get();
			final Canvas canvas = localSurfaceHolder.lockCanvas();
			synchronized (localSurfaceHolder) {
				if (canvas != null) {
					if (needsScale && fitMatrix == null && drawMatrix == null) {
						drawMatrix = new Matrix();
						// For example, a 720x1280 screen gives xRatio 720/853 ≈ 0.844 and yRatio
						// 1.0.
						final float xRatio = (float) screen.getWidth() / (float) frameWidth;
						final float yRatio = (float) screen.getHeight() / (float) frameHeight;
						drawMatrix.setScale(xRatio, yRatio);
					}
					if (localBitmap != null) {
						if (fitMatrix == null) {
							if (drawMatrix != null) {
								canvas.drawBitmap(localBitmap, drawMatrix, paint);
							} else {
								// Centres the frame horizontally. For a 720-pixel surface and an
								// 853-pixel bitmap, x = -133 / 2 = -66 with integer division, so
								// both sides are cropped.
								canvas.drawBitmap(localBitmap, (surfaceWidth - localBitmap.getWidth()) / 2, 0, paint);
							}
						} else {
							canvas.drawBitmap(localBitmap, fitMatrix, paint);
						}
					}
				}
			}
			if (canvas != null) {
				// Unlocked only when lockCanvas returned a canvas.
				localSurfaceHolder.unlockCanvasAndPost(canvas);
			}

			if (!hasBitmapReuse) {
				// Without reuse, every decode allocates a new bitmap, which is freed once drawn.
				// With reuse, the bitmap is one of the shared buffers.
				pendingBitmap.recycle();
			}
			pendingBitmap = null;
		}
	}

	/**
	 * Runs on the loader thread, so each decode is handled in the order it was requested, and a
	 * release arriving after queued decodes runs after them.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// 1: decode a frame, 2: release buffers and stop the worker looper
		if (msg.what == 1) {
			// Does nothing once the buffers have been released; without reuse there are none.
			if (frameBuffers != null || !hasBitmapReuse) {
				final int index = msg.arg1;
				// arg1 holds the index as it was when run sent the request.
				final AnimationItem currentItem = items[index];
				if (hasBitmapReuse) {
					bufferIndex++;
					// Cycles 1, 2, 0, 1, … so consecutive decodes write into different buffers.
					if (bufferIndex == frameBuffers.length) {
						bufferIndex = 0;
					}
					decodeOptions.inBitmap = frameBuffers[bufferIndex];
				}
				Bitmap bmp = BitmapFactory.decodeResource(resources, currentItem.getResId(), decodeOptions);
				// The decoded bitmap reaches the UI thread through a posted FrameUpdate and is not
				// written to the field from here.
				uiHandler.post(new FrameUpdate(this, bmp));
			}
		} else if (msg.what == 2) {
			releaseBitmaps();
			if (workerHandler != null) {
				// Once the looper quits, later decode or release messages are no longer processed.
				workerHandler.getLooper().quit();
			}
		}
		return true;
	}
}
