package net.midario.khtoolbox.media;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONArray;
import org.json.JSONObject;

public class KHYouTubeFeed extends KHJSONContainer {
	private ArrayList<KHVideoForYouTube> _videos;

	public KHYouTubeFeed(String inUrl) throws MalformedURLException {
		super(inUrl);
	}

	public KHYouTubeFeed(URL inUrl) {
		super(inUrl);
	}
	
	
	/**
	 * A list of videos on the feed.
	 */
	public ArrayList<KHVideoForYouTube> videos() {
		// Parsed once from data.items[i].video and cached. If the path is missing before the list
		// is created, _videos stays null and parsing is retried on the next call. An item without
		// a readable video object is skipped and the rest are still read. Returns null while the
		// container does not hold an object.
		if (_videos == null && this.isObject()) {
			try {
				JSONArray items = this.jsonObject().getJSONObject("data").getJSONArray("items");
				_videos = new ArrayList<KHVideoForYouTube>(items.length());
				for(int i = 0; i < items.length(); i++) {
					try {
						_videos.add(new KHVideoForYouTube(items.getJSONObject(i).getJSONObject("video")));
					}
					catch (Exception e) { }
				}
			}
			catch (Exception e) { }
		}
		
		return _videos;
	}

	/**
	 * A non-static inner class, so every instance needs an enclosing KHYouTubeFeed.
	 */
	public class KHVideoForYouTube extends KHVideo {
		public static final String ANDROID_YOUTUBE_URL_PREFIX = "http://m.youtube.com/#/watch?feature=youtube_gdata_player&v=";
		
		/** (Optional) The link to this video's category. */
		private String _urlForCategoryTitle;
		
		/** (Optional) The category name. */
		private String _categoryTitleText;


		/**
		 * Each field is read in its own try, so a missing or mistyped key leaves only that field
		 * unset.
		 */
		public KHVideoForYouTube(JSONObject inJsonObjectForVideo) {
			super(inJsonObjectForVideo);
			
			// id
			try { this.setIdForVideo(this.jsonObjectForVideo().getString("id")); } catch (Exception e) { }
			
			// urls (regular and mobile)
			try {
				// Both links share one try. If "default" is missing, "mobile" is not read either.
				JSONObject content = this.jsonObjectForVideo().getJSONObject("player");
				this.setUrlForVideo(content.getString("default")); 
				this.setUrlForVideoMobile(content.getString("mobile"));
			}
			catch (Exception e) { }
			
			// urls for the thumbnails (regular and mobile)
			try {
				// hqDefault fills the regular thumbnail and sqDefault the mobile one. A missing
				// hqDefault skips both.
				JSONObject thumbnail = this.jsonObjectForVideo().getJSONObject("thumbnail");
				this.setUrlForThumbnail(thumbnail.getString("hqDefault"));
				this.setUrlForThumbnailMobile(thumbnail.getString("sqDefault"));
			}
			catch (Exception e) { }

			// title
			try { this.setTitle(this.jsonObjectForVideo().getString("title")); } catch (Exception e) { }
			
			// description
			try { this.setDetails(this.jsonObjectForVideo().getString("description")); } catch (Exception e) { }
			
			// view count
			try { this.setCountForViews(this.jsonObjectForVideo().getInt("viewCount")); } catch (Exception e) { }
			
			// duration
			try { this.setDurationInSeconds(this.jsonObjectForVideo().getInt("duration")); } catch (Exception e) { }
		}
		
		
		/**
		 * (Optional) Sets the url for the title of this video's category.
		 * @param urlForCategoryTitle The URL to the category title.
		 */
		public void setUrlForCategoryTitle(String urlForCategoryTitle) {
			_urlForCategoryTitle = urlForCategoryTitle;
		}
		
		/**
		 * (Optional) The URL for the title of this video's category.
		 */
		public String getUrlForCategoryTitle() {
			return _urlForCategoryTitle;
		}
		
		
		/**
		 * (Optional) Set this video's category title name.
		 * @param categoryTitleText This video's category title name.
		 */
		public void setCategoryTitleText(String categoryTitleText) {
			_categoryTitleText = categoryTitleText;
		}
		
		/**
		 * (Optional) This video's category title name.
		 */
		public String getCategoryTitleText() {
			return _categoryTitleText;
		}
	}
}
