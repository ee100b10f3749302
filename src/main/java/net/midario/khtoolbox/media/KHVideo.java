package net.midario.khtoolbox.media;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Base type for a video entry. Subclasses fill its fields from their own data. The numeric getters
 * never return null, and durationToString is refreshed on every path that sets the duration.
 */
public abstract class KHVideo {
	/** (Optional) An id for this video. */
	private String _idForVideo;
	
	/** Title. */
	private String _title;
	
	/** (Optional) Details about this video. */
	private String _details;
	
	/** Link to the video. */
	private URL _urlForVideo;
	
	/** Link to the thumbnail image for this video. */
	private URL _urlForThumbnail;
	
	/** Link to the video (suitable for mobile devices). */
	private URL _urlForVideoMobile;
	
	/** Link to the thumbnail image for this video (suitable for mobile devices). */
	private URL _urlForThumbnailMobile;
	
	/** (Optional) Number of times this video has been viewed. */
	private Integer _countForViews;
	
	/** (Optional) Duration of this video in seconds. */
	private Integer _durationInSeconds;
	
	/** (Optional) Duration of this video as a String (ex: 10:30). */
	private String _durationToString = "00:00";
	
	/** (Optional) The JSONObject that this object was created from. */
	private JSONObject _jsonObjectForVideo;
	
	
	/**
	 * Constructor.
	 * @param inJsonObjectForVideo (Optional) The JSONObject that this object was created from.
	 */
	public KHVideo(JSONObject inJsonObjectForVideo) {
		// Only stores the JSON. Every other field stays null and the duration text stays "00:00"
		// until setters run, as subclasses do.
		_jsonObjectForVideo = inJsonObjectForVideo;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param inIdForVideo (Optional) An id for this video.
	 * 
	 * @param inUrlForVideo Link to the video.
	 * @param inUrlForVideoMobile Link to the video (suitable for mobile devices).
	 * @param inUrlForThumbnail Link to the thumbnail image for this video.
	 * @param inUrlForThumbnailMobile Link to the thumbnail image for this video (suitable for mobile devices).
	 * 
	 * @param inTitle Title.
	 * @param inDetails (Optional) Details about this video.
	 * @param inCountForViews (Optional) Number of times this video has been viewed.  Set to null for 0.
	 * @param inDurationInSeconds (Optional) Duration of this video in seconds.  Set to null for 0.
	 */
	public KHVideo(String inIdForVideo, URL inUrlForVideo, URL inUrlForVideoMobile, URL inUrlForThumbnail, URL inUrlForThumbnailMobile, String inTitle, String inDetails, Integer inCountForViews, Integer inDurationInSeconds) {
		// URLs are stored as given, with no null check.
		_idForVideo = inIdForVideo;
		_urlForVideo = inUrlForVideo;
		_urlForThumbnail = inUrlForThumbnail;
		_urlForVideoMobile = inUrlForVideoMobile;
		_urlForThumbnailMobile = inUrlForThumbnailMobile;
		_title = inTitle;
		_details = inDetails;
		_countForViews = inCountForViews;
		_durationInSeconds = inDurationInSeconds;
		// Must run after _durationInSeconds is set, or the text would still read "00:00".
		this.updateDurationToString();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param inUrlForVideo Link to the video.
	 * @param inUrlForVideoMobile Link to the video (suitable for mobile devices).
	 * @param inUrlForThumbnail Link to the thumbnail image for this video.
	 * @param inUrlForThumbnailMobile Link to the thumbnail image for this video (suitable for mobile devices).
	 * 
	 * @param inTitle Title.
	 * @param inDetails (Optional) Details about this video.
	 * @param inCountForViews (Optional) Number of times this video has been viewed.  Set to null for 0.
	 * @param inDurationInSeconds (Optional) Duration of this video in seconds.  Set to null for 0.
	 */
	public KHVideo(String inUrlForVideo, String inUrlForVideoMobile, String inUrlForThumbnail, String inUrlForThumbnailMobile, String inTitle, String inDetails, Integer inCountForViews, Integer inDurationInSeconds) {
		// Each URL is parsed separately. A null or malformed string leaves only that field null,
		// and the exception is dropped. This constructor sets no id.
		try {
			setUrlForVideo(inUrlForVideo);
		} catch (Exception e) { }
		try {
			setUrlForThumbnail(inUrlForThumbnail);
		} catch (Exception e) { }
		try {
			setUrlForVideoMobile(inUrlForVideoMobile);
		} catch (Exception e) { }
		try {
			setUrlForThumbnailMobile(inUrlForThumbnailMobile);
		} catch (Exception e) { }
		_title = inTitle;
		_details = inDetails;
		_countForViews = inCountForViews;
		_durationInSeconds = inDurationInSeconds;
		this.updateDurationToString();
	}
	
	/**
	 * Outputs the video's title.
	 * If no title is set, then "Video" is returned.
	 * @return The video's title or "Video" if none is set.
	 */
	public String toString() {
		// hasTitle treats an empty title the same as null.
		return (hasTitle()) ? title() : "Video";
	}
	
	/**
	 * Does this video have a title?
	 */
	public boolean hasTitle() {
		return (title() != null && title().length() > 0);
	}
	
	/**
	 * Does this video have details?
	 */
	public boolean hasDetails() {
		return (details() != null && details().length() > 0);
	}
	
	/**
	 * Does this video have a link to a video?
	 */
	public boolean hasUrlForVideo() {
		return (urlForVideo() != null);
	}
	
	/**
	 * Does this video have a link to a thumbnail?
	 */
	public boolean hasUrlForThumbnail() {
		return (urlForThumbnail() != null);
	}
	
	
	/*
	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		
		GETTERS AND SETTERS
		
	++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	*/
	
	/**
	 * (Optional) An id for this video.
	 */
	public String idForVideo() {
		return _idForVideo;
	}
	
	/**
	 * Sets the (Optional) id for this video.
	 * @param inIdForVideo The Id for this video.
	 */
	public void setIdForVideo(String inIdForVideo) {
		_idForVideo = inIdForVideo;
	}
	
	/**
	 * The video's title.
	 */
	public String title() {
		return _title;
	}
	
	/**
	 * Sets the video's title.
	 * @param inTitle The video's title.
	 */
	public void setTitle(String inTitle) {
		_title = inTitle;
	}
	
	/**
	 * (Optional) The video's details.
	 */
	public String details() {
		return _details;
	}
	
	/**
	 * Sets the (Optional) details of the video.
	 * @param inDetails The video's details.
	 */
	public void setDetails(String inDetails) {
		_details = inDetails;
	}
	
	/**
	 * The link to the video.
	 */
	public URL urlForVideo() {
		return _urlForVideo;
	}
	
	/**
	 * Sets the link to the video.
	 * @param inUrl The URL to the video.
	 */
	public void setUrlForVideo(URL inUrl) {
		_urlForVideo = inUrl;
	}
	
	/**
	 * Sets the link to the video.
	 * @param inUrl The URL to the video.
	 */
	public void setUrlForVideo(String inUrl) throws MalformedURLException {
		_urlForVideo = new URL(inUrl);
	}
	
	/**
	 * The link to the thumbnail image for the video.
	 */
	public URL urlForThumbnail() {
		return _urlForThumbnail;
	}
	
	/**
	 * Sets the link to the thumbnail image for the video.
	 * @param inUrl The URL to the thumbnail image for the video.
	 */
	public void setUrlForThumbnail(URL inUrl) {
		_urlForThumbnail = inUrl;
	}
	
	/**
	 * Sets the link to the thumbnail image for the video.
	 * @param inUrl The URL to the thumbnail image for the video.
	 */
	public void setUrlForThumbnail(String inUrl) throws MalformedURLException {
		_urlForThumbnail = new URL(inUrl);
	}
	
	/**
	 * The link to the video (suitable for mobile devices).
	 */
	public URL urlForVideoMobile() {
		return _urlForVideoMobile;
	}
	
	/**
	 * Sets the link to the video (suitable for mobile devices).
	 * @param inUrl The URL to the video (suitable for mobile devices).
	 */
	public void setUrlForVideoMobile(URL inUrl) {
		_urlForVideoMobile = inUrl;
	}
	
	/**
	 * Sets the link to the video (suitable for mobile devices).
	 * @param inUrl The URL to the video (suitable for mobile devices).
	 */
	public void setUrlForVideoMobile(String inUrl) throws MalformedURLException {
		_urlForVideoMobile = new URL(inUrl);
	}
	
	/**
	 * The link to the thumbnail image for the video (suitable for mobile devices).
	 */
	public URL urlForThumbnailMobile() {
		return _urlForThumbnailMobile;
	}
	
	/**
	 * Sets the link to the thumbnail image for the video (suitable for mobile devices).
	 * @param inUrl The URL to the thumbnail image for the video (suitable for mobile devices).
	 */
	public void setUrlForThumbnailMobile(URL inUrl) {
		_urlForThumbnailMobile = inUrl;
	}
	
	/**
	 * Sets the link to the thumbnail image for the video (suitable for mobile devices).
	 * @param inUrl The URL to the thumbnail image for the video (suitable for mobile devices).
	 */
	public void setUrlForThumbnailMobile(String inUrl) throws MalformedURLException {
		_urlForThumbnailMobile = new URL(inUrl);
	}
	
	/**
	 * Video view count.
	 */
	public Integer countForViews() {
		// A null count reads as 0, so callers always get a non-null Integer.
		return (_countForViews == null) ? 0 : _countForViews.intValue();
	}
	
	/**
	 * Sets the video's viewcount.
	 * @param inValue The video's view count.
	 */
	public void setCountForViews(Integer inValue) {
		_countForViews = inValue;
	}
	
	/**
	 * (Optional) Duration in seconds.
	 */
	public Integer durationInSeconds() {
		// A null duration reads as 0, so the check in updateDurationToString never unboxes null.
		return (_durationInSeconds == null) ? 0 : _durationInSeconds.intValue();
	}
	
	/**
	 * Sets (Optional) the duration of the video in seconds.
	 * @param inDurationInSeconds The duration of the video in seconds.
	 */
	public void setDurationInSeconds(Integer inDurationInSeconds) {
		_durationInSeconds = inDurationInSeconds;
		// Keeps the cached text in step with the seconds. Assigning the field without this call
		// would leave a stale string.
		this.updateDurationToString();
	}
	
	/**
	 * Updates the duration to a String format in the form of 00:00
	 */
	private void updateDurationToString() {
		// Zero, negative and null durations all give "00:00".
		if (this.durationInSeconds() > 0) {
			int minutes = 0;
			int seconds = durationInSeconds();
			if (durationInSeconds() >= 60) {
				// The result keeps the dividend's scale of 0 and is rounded down,
				// so this gives whole minutes rounded toward zero. For example, 630 seconds gives
				// 10.5, truncated to 10 minutes, leaving 30 seconds and "10:30".
				BigDecimal dMins = new BigDecimal(durationInSeconds()).divide(new BigDecimal(60), BigDecimal.ROUND_DOWN);
				minutes = dMins.intValue();
				seconds = durationInSeconds() - (minutes * 60);
			}
			// There is no hours field, so 6000 seconds gives "100:00". Single digits get a leading
			// zero, so 65 seconds gives "01:05".
			_durationToString = (minutes < 10) ? "0" + minutes : "" + minutes;
			_durationToString += ":";
			_durationToString += (seconds < 10) ? "0" + seconds : "" + seconds;
		}
		else {
			_durationToString = "00:00";
		}
	}

	/**
	 * The Duration as a String (ex: 10:20).
	 */
	public String durationToString() {
		return _durationToString;
	}
	
	/**
	 * (Optional) The JSONObject that this object was created from.
	 */
	public JSONObject jsonObjectForVideo() {
		return _jsonObjectForVideo;
	}
	
	/**
	 * Sets the JSONObject that this object was created from.
	 * @param inJsonObjectForVideo The JSONObject that this object was created from.
	 */
	public void setJsonObjectForVideo(JSONObject inJsonObjectForVideo) {
		_jsonObjectForVideo = inJsonObjectForVideo;
	}
	
	/**
	 * Is there a JSONObject stored for this video?
	 */
	public boolean hasJsonObjectForVideo() {
		return (jsonObjectForVideo() != null);
	}
}
