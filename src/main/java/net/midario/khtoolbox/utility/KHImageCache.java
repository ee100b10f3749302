package net.midario.khtoolbox.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The  KHImageCache class provides an easy mechanism for caching Drawables from
 * remote URLs. The constructor requires an Activity object and an associated
 * BaseAdapter object. Images are retrieved on a worker thread and the Activity
 * is used to refresh the adapter on the UI thread.
 *
 */
public class KHImageCache
{
	// Activity used to refresh the adapter on the UI thread.
	private Activity _activity;

	// Reference to the adapter (mostly to refresh the UI)
	private BaseAdapter _adapter;

	// Image map is a mapping of URLs to their cached Drawable object. URLs
	// that are not in the map yet are queued for the background thread
	// to retrieve the image.
	private Map<String, Drawable> _imageMap;

	// Toggle that will run the background thread as long as the isRunning
	// value is TRUE.
	private boolean _isRunning;

	// Simple thread lock to control access to the wait list and the
	// isRunning toggle.
	private Lock _waitListLock;

	// The ordered list of URLs that need to be retrieved and stored in
	// the imageMap collection.
	private Queue<String> _waitList;

	/**
	 * Creates the KHImageCache object.
	 *
	 * @param activity
	 * 			The Activity on whose UI thread the adapter is refreshed.
	 * @param adapter
	 * 			The BaseAdapter object holding the KHImageCache object as a member
	 * 			variable that wraps bitmap retrieval.
	 */
	public KHImageCache(Activity activity, BaseAdapter adapter) {
		_activity = activity;
		_adapter = adapter;
		_imageMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
		_isRunning = false;
		_waitListLock = new ReentrantLock();
		_waitList = new LinkedList<String>();
	}


	/**
	 * Retrieves the cached Drawable for a given URL. If no Drawable is currently
	 * stored, this method returns null and starts working in the background
	 * to retrieve the image.
	 *
	 * @param urlKey
	 * 			The URL string of the image you want to cache locally
	 * @return	The Drawable object or null if the Drawable hasn't been fetched and
	 * 			cached yet.
	 */
	public Drawable getImage(String urlKey) {
		Drawable image = null;
		if (urlKey != null) {
			// A URL not yet in the map is queued again on every call until it arrives, so
			// duplicates can pile up; the worker skips those already cached.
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
	 * 			cached image cache.
	 */
	protected void evictImage(String urlToEvict) {
		// Null and empty URLs are ignored. Dropping every queued copy of the request first keeps the
		// worker from fetching it again; the next getImage then queues it afresh.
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
			if (_isRunning == false) {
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
					// a Drawable cached for this URL.
					if (running == true && _imageMap.get(urlKey) == null) {

						// Full-size fetch and decode on the worker thread, off the UI thread.
						Drawable image = retrieveDrawableForUrl(urlKey);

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

				} while (running == true);
			}
		};

		ft.start();
	}


	/**
	 * Any exception from the request leaves the stream null, and then the result is null.
	 */
	@Deprecated
	public static final Drawable DownloadImage(String urlString) {
		Drawable image = null;
		System.gc();
		InputStream is = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(urlString);
			
			HttpResponse response = httpClient.execute(request);
			is = response.getEntity().getContent();

		} catch (ClientProtocolException e) {
			is = null;
		} catch (IOException e) {
			is = null;
		} catch (Exception e) {
			is = null;
		}

		//create drawable if we're still clear
		if (is != null) {
			image = Drawable.createFromStream(is, "src");
		}
		httpClient.getConnectionManager().shutdown();
		return image;
	}
	
	
	
	/**
	 * A failed fetch or decode yields null, so the worker does not cache it.
	 */
	public static final Drawable retrieveDrawableForUrl(String url) {
		Bitmap bitmap = null;
		InputStream in = null;
		FlushedInputStream fis = null;
		
		try {
		    in = new URL(url).openStream();
		    fis = new FlushedInputStream(in);
		    bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in));
		} catch (Exception exception) {
		    // the bitmap remains null
		} finally {
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException ignore) {
		            // do nothing
		        }
		    }

		    if (fis != null) {
		        try {
		        	fis.close();
		        } catch (IOException ignore) {
		            // do nothing
		        }
		    }

		}
		return (bitmap == null) ? null : new BitmapDrawable(bitmap);
	}
	
	
    /*
     * An InpuStream that skips the exact number of bytes provided, unless it reaches EOF.
     */
    static class FlushedInputStream extends FilterInputStream {
    	
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * InputStream.skip may return 0 before the end of the stream; reading one byte forces
         * progress, and only a read of -1 stops early. E.g. n=10 with skips of 4, then 0 (one byte
         * read), then 5 returns 10.
         */
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            long bytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                bytesSkipped = in.skip(n - totalBytesSkipped);
                if(bytesSkipped == 0L) {
                      int ibyte = read();
                      if (ibyte < 0) {
                          break;  // we reached EOF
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
