package net.dravedex.android.pinhog3.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The default Article class
 * getters and setters for all fields 
 *
 */
public class Article {
	/* NOIMAGE indicates that the article image is not found or has not been loaded */
	public static final String NOIMAGE = "NOIMAGE";
	
	private String feedName;					// feed name
	private String title;						// title
	private String summary;
	private String description;
	private String pubDate;               		// publication date
	private String imgLink;
	private String sourceName;
	private long articleId;
	private Bitmap articleImage;
	private int hasImage;
	private URL url;                    		// hyperlink of article
	private long feedId;
	private long pubTime;                 	    // publication date MILLISECONDS
	private int isRead;                 	    // 0 = unread, 1 = already read
	private int isLiked;                 	    // 0 = no, 1 = liked
	private int isSaved;
	private long dndTime;                 	    // date and time de saved MILLISECONDS	

	/**
	 * the default constructor
	 * make sure you set all other properties
	 */
	public Article(){
		feedName = null;
		title = null;
		summary = null;
		description = null;
		pubDate = null;
		// NOIMAGE marks that no image has been found or loaded yet.
		imgLink = NOIMAGE;
		// Gives an id in 100000..999999. Math.random() of 0.5 gives 100000 + 450000 = 550000, and
		// the cast truncates any fraction. Two articles can get the same id.
		articleId = (long) (100000+Math.random()*900000); //generate random id
 		articleImage = null;
 		hasImage = 0;
		url = null;
		feedId = 0;
		pubTime = 0;		
		isRead = 0;
		isLiked = 0;
 		isSaved = 0;
 		dndTime = 0;
 		sourceName = null;
	}
	
	/**
	 * full constructor for Standard feeds
	 * @param articleId
	 * @param feedName
	 * @param title
	 * @param summary
	 * @param description
	 * @param pubDate
	 * @param imgLink
	 * @param link
	 * @param hasImage
	 * @param pubTime
	 * @param isRead
	 * @param isLiked
	 * @param isSaved
	 * @param dndTime
	 */
	public Article(long articleId, String feedName, String title, String summary, String description, String pubDate,
					String imgLink, String link, int hasImage, long pubTime, int isRead, int isLiked, int isSaved, long dndTime){
		this.articleId = articleId;
		this.feedName = feedName;
		this.title = title;
		this.summary = summary;
		this.description = description;
		this.pubDate = pubDate;
		this.imgLink = imgLink;
 		articleImage = null;
		// The link goes through setUrl, so a malformed link leaves url null instead of throwing.
		setUrl(link);
		// feedId is not a parameter here and always starts at 0.
		feedId = 0;
		this.hasImage = hasImage;
		this.pubTime = pubTime;
		this.isRead = isRead;
		this.isLiked = isLiked;
 		this.isSaved = isSaved;
 		this.dndTime = dndTime;	
 		sourceName = null;
	}
	
	// all the getters & setters
	public long getArticleId() {
		return articleId;
	}
	public long getFeedId() {
		return feedId;
	}
	public String getFeedName() {
		return feedName;
	}
	public String getTitle() {
		return title;
	}
	
	public URL getUrl() {
		return url;
	}
	public String getDescription() {
		return description;
	}
	public String getPubDate() {
		return pubDate;
	}
	public int getHasImage() {
		return hasImage;
	}
	public String getImgLink() {
		return imgLink;
	}
 	public String getSummary() {
 		return summary;
 	}
 	public Bitmap getArticleImage() {
 		return articleImage;
 	}
 	public long getPubTime() {
 		return pubTime;
 	}
 	public int getIsRead() {
 		return isRead;
 	}
 	public int getIsLiked() {
 		return isLiked;
 	}
 	public int getIsSaved() {
 		return isSaved;
 	}
 	public long getDndTime() {
 		return dndTime;
 	}
 	public String getSourceName() {
 		return sourceName;
 	}
	
	/**
	 * isFromGoogle is ignored; only the title is stored.
	 */
	public void setTitle(String title, int isFromGoogle) {
		this.title = title;
	}
	
	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}
	
	/**
	 * A string that URL rejects sets url to null and is logged. Callers that read getUrl() must
	 * allow for null.
	 */
	public void setUrl(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			this.url = null;
			Log.e("Article Malformed URL", e.getMessage());
			e.printStackTrace();
		}
	}
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}	
	public void setHasImage(int hasImage) {
		this.hasImage = hasImage;
	}	

	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}

	/**
	 * isFromGoogle is ignored; only the feed name is stored.
	 */
	public void setFeedName(String feedName, int isFromGoogle) {
		this.feedName = feedName;
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public void setArticleImage(Bitmap articleImage) {
		this.articleImage = articleImage;
	}
	
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	
	public void setIsLiked(int isLiked) {
		this.isLiked = isLiked;
	}
	
	public void setIsSaved(int isSaved) {
		this.isSaved = isSaved;
	}
	
	public void setDndTime(long dndTime) {
		this.dndTime = dndTime;
	}

	/**
	 * isFromGoogle is ignored; only the description is stored.
	 */
	public void setDescription(String description, int isFromGoogle) {
		this.description = description;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setImgLink(String imageLink) {
		this.imgLink = imageLink;
		
	}

	// static properties
	// Feed dates carry English day and month names whatever the device's language.
	public static SimpleDateFormat sdfSource = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	public static SimpleDateFormat sdfDestin = new SimpleDateFormat("EEE, dd MMM hh:mm a");	
 	
}
