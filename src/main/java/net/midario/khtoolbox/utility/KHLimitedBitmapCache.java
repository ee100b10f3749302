package net.midario.khtoolbox.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap cache bounded by URL count, evicting the least recently requested URLs first.
 */
public class KHLimitedBitmapCache extends KHBitmapCache
{
	public static final int DEFAULT_LIMIT = 20;
	private final int IMAGE_LIMIT;
	private List<String> _urls;

	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter) {
		this(activity, adapter, DEFAULT_LIMIT);
	}

	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter, int limit) {
		this(activity, adapter, limit, DEFAULT_DOWN_SAMPLE);
	}
	
	
	
	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter, int limit, int downsampleSize) {
		super(activity, adapter, downsampleSize);
		IMAGE_LIMIT = limit;
		_urls = new ArrayList<String>(IMAGE_LIMIT + 1);
	}

	
	// Keeps the URLs in least-recently-used order and evicts the oldest
	// images once the limit is exceeded.
	public Bitmap getImage(String urlKey) {
		// A hit moves the URL to the end, so index 0 is always the least recently requested.
		if (_urls.contains(urlKey)) {
			_urls.remove(urlKey);
			_urls.add(urlKey);
		} else {
			// Trimming happens only when a new URL arrives, right after it is added, so at most limit
			// URLs are kept; with limit 20, the 21st distinct URL evicts the oldest.
			if (_urls.size() >= IMAGE_LIMIT) {
				_urls.add(urlKey);
				while (_urls.size() > IMAGE_LIMIT) {
					String urlToEvict = _urls.remove(0);
					evictImage(urlToEvict);
				}
			} else {
				_urls.add(urlKey);				
			}
		}
		
		return super.getImage(urlKey);
	}
	
	
	public void clear() {
		super.evictAll();
	}
}
