package net.midario.khtoolbox.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.BaseAdapter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The  KHBitmapCache class provides an easy mechanism for caching Bitmaps from
 * remote URLs. The constructor requires an Activity object and an associated
 * BaseAdapter object. Images are retrieved on a worker thread and the Activity
 * is used to refresh the adapter on the UI thread.
 *
 */
public class KHBitmapCache
{
	/**
	 * Only this exact value decodes at full size with no sampling options; any other factor is
	 * passed to inSampleSize.
	 */
	public static final int NO_DOWN_SAMPLE = -1;
	/**
	 * Halves each axis, so a 1000x800 image decodes to 500x400, a quarter of the pixels.
	 */
	public static final int DEFAULT_DOWN_SAMPLE = 2;

	// Activity used to refresh the adapter on the UI thread.
	private Activity _activity;

	// Reference to the adapter (mostly to refresh the UI)
	private BaseAdapter _adapter;

	// Image map is a mapping of URLs to their cached Bitmap object. URLs
	// that are not in the map yet are queued for the background thread
	// to retrieve the image.
	private Map<String, Bitmap> _imageMap;

	// Toggle that will run the background thread as long as the isRunning
	// value is TRUE.
	private boolean _isRunning;

	// Simple thread lock to control access to the wait list and the
	// isRunning toggle.
	private Lock _waitListLock;

	// The ordered list of URLs that need to be retrieved and stored in
	// the imageMap collection.
	private Queue<String> _waitList;
	
	//The size by which images will be sampled down
	private int _downSampleSize;

	/**
	 * Creates the KHBitmapCache object.
	 *
	 * @param activity
	 * 			The Activity on whose UI thread the adapter is refreshed.
	 *
	 * @param adapter
	 * 			The BaseAdapter object holding the KHBitmapCache object as a member
	 * 			variable that wraps bitmap retrieval.
	 */
	public KHBitmapCache(Activity activity, BaseAdapter adapter) {
		this(activity, adapter, DEFAULT_DOWN_SAMPLE);
	}
	
	/**
	 * Creates the KHBitmapCache object.
	 *
	 * @param activity
	 * 			The Activity on whose UI thread the adapter is refreshed.
	 *
	 * @param adapter
	 * 			The BaseAdapter object holding the KHBitmapCache object as a member
	 * 			variable that wraps bitmap retrieval.
	 * 
	 * @param downSampleSize
	 * 			The factor by which images are scaled down when retrieved (ex, if set to
	 * 			4, each axis is scaled down by a factor of 4, or 1/16 of the original pixels).
	 * 			Any number less than 2 will still cause the image to be retrieved fully.
	 */
	public KHBitmapCache(Activity activity, BaseAdapter adapter, int downSampleSize) {
		this._activity = activity;
		this._adapter = adapter;
		this._imageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		this._isRunning = false;
		this._waitListLock = new ReentrantLock();
		this._waitList = new LinkedList<String>();
		this._downSampleSize = downSampleSize;
	}


	/**
	 * Retrieves the cached Bitmap for a given URL. If no Bitmap is currently
	 * stored, this method returns null and starts working in the background
	 * to retrieve the image.
	 *
	 * @param urlKey
	 * 			The URL string of the image you want to cache locally
	 *
	 * @return	The Bitmap object or null if the Bitmap hasn't been fetched and
	 * 			cached yet.
	 */
	public Bitmap getImage(String urlKey) {
		Bitmap image = null;
		if (urlKey != null) {
			// A URL not yet in the map is queued again on every call until it arrives, so the
			// queue can hold duplicates; the worker skips those already cached.
			if (_imageMap.containsKey(urlKey)) {
				image = _imageMap.get(urlKey);
			} else {
				addUrlToQueue(urlKey);
			}
		}
		return image;
	}
	
	/**
	 * Evicts an image from the retrieved image pool. This causes the
	 * next load of that image to invoke the retrieval mechanism, like
	 * the first image load.
	 *
	 * @param urlToEvict
	 * 			The URL string of the image you want to remove from the
	 * 			cached bitmap cache.
	 */
	protected void evictImage(String urlToEvict) {
		// Null and empty URLs are ignored. Every queued copy of the request is dropped first so the
		// worker will not fetch it again; removing the bitmap then makes the next getImage queue it.
		if (urlToEvict != null && !urlToEvict.equals("")) {
			_waitListLock.lock();
			try {
				while (_waitList.contains(urlToEvict)) {
					_waitList.remove(urlToEvict);
				}
			} finally {
				_waitListLock.unlock();
			}
			_imageMap.remove(urlToEvict);
		}
	}
	
	/**
	 * Clears out all retrieved image data. Handle with care!
	 */
	protected void evictAll() {
		// An emptied queue makes a running worker see a null poll and stop on its next pass.
		_waitListLock.lock();
		try {
			_waitList.clear();
		} finally {
			_waitListLock.unlock();
		}

		_imageMap.clear();
	}
	

	// Private method to add the URL to the Queue object for the background
	// worker thread.
	private void addUrlToQueue(String urlKey) {
		// The running flag is checked and set under the same lock the worker uses to clear it
		// after an empty poll.
		_waitListLock.lock();
		try {
			_waitList.add(urlKey);
			if (!_isRunning) {
				_isRunning = true;
				startWorkerThread();
			}
		} finally {
			_waitListLock.unlock();
		}
	}


	// This is called when we have at least one URL in the waiting list for
	// retrieval. This is the work horse of this class and fetches the retrieved
	// data before posting the results.
	private void startWorkerThread() {
		
		Thread ft = new Thread() {
			public void run() {

				// The do..while loop lets us execute the loop once before we
				// check for the isRunning status.
				boolean running = true;
				do {

					// Thread lock to check the length of the waiting list and
					// remove the top URL. When the length is 0, a null is
					// returned (Queue.poll() returns null if length == 0 and
					// Queue.remove() throws an exception).
					String urlKey;
					_waitListLock.lock();
					try {
						// Polling and clearing the flag in one locked step means a URL queued
						// after this point finds the flag false and starts a new worker, while this
						// one ends on its own copy of the flag.
						urlKey = _waitList.poll();
						if (urlKey == null) {
							_isRunning = running = false;
						}
					} finally {
						_waitListLock.unlock();
					}

					// make sure we have a running thread and there isn't
					// a Bitmap cached for this URL.
					if (running && _imageMap.get(urlKey) == null) {

						// The network fetch and decode run here on the worker thread, off the UI
						// thread.
						Bitmap image = retrieveBitmapForUrlWithDownsample(urlKey, _downSampleSize);

						// Only store images that were retrieved.
						if (image != null) {

							// Store the image in the map.
							_imageMap.put(urlKey, image);

							// Refresh the adapter on the UI thread.
							_activity.runOnUiThread(new Runnable() {
								@SuppressWarnings("synthetic-access")
								public void run() {
									//update the view
									_adapter.notifyDataSetChanged();
								}
							});
						}
					}

				} while (running);
			}
		};

		ft.start();
	}
	
	
	/**
	 * Returns null on any failure, such as a bad URL, a network error or undecodable data;
	 * exceptions are swallowed.
	 */
	public static final Bitmap retrieveBitmapForUrlWithDownsample(String url, int factor) {
		Bitmap bitmap = null;
		InputStream in = null;
		FlushedInputStream fis = null;

		try {
			in = new URL(url).openStream();
			fis = new FlushedInputStream(in);
			if (factor == NO_DOWN_SAMPLE) {
				bitmap = BitmapFactory.decodeStream(fis);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = factor;
				bitmap = BitmapFactory.decodeStream(fis, null, options);
			}
		} catch (Exception exception) {
			// reached one of our exception end points, and the bitmap will
			// (by default) remain null.
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}
	
	
	
	/**
	 * Full-size fetch with the same null-on-failure rule.
	 */
	public static final Bitmap retrieveBitmapForUrl(String url) {
		return retrieveBitmapForUrlWithDownsample(url, NO_DOWN_SAMPLE);
	}


	/*
	 * An InpuStream that skips the exact number of bytes provided, unless it
	 * reaches EOF.
	 */
	static private class FlushedInputStream extends FilterInputStream {
		
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * InputStream.skip may return 0 before the end of the stream; reading one byte forces
		 * progress, and only a read of -1 stops early. E.g. n=10 with skips of 4, then 0 (one byte
		 * read), then 5 returns 10.
		 */
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			long bytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int ibyte = read();
					if (ibyte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
