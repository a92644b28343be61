/*
 * Scrapes pins from a web page with Jsoup and inserts the ones not yet stored into the content
 * provider as articles. getLatestArticles fetches the page, sending a session cookie for the home
 * feed, and checks each pinWrapper element against the provider by pin id and channel. For each
 * new pin, extractPinDataStandard fills the shared currentArticle, and addNewArticle turns it into
 * an insert row. That one Article is reused for every pin. isNewArticlesFound, once set by an
 * insert, stays true for later calls on the same handler.
 */
package net.dravedex.android.pinhog3.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import net.dravedex.android.pinhog3.ArticleWebViewActivity;
import net.dravedex.android.pinhog3.provider.RSSReaderProvider;
import net.dravedex.android.pinhog3.service.RSSReaderService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {

	/**
	 * Cap on inserts per call: channelType 0 stops after 50 new pins, and any other type stops
	 * after 20.
	 */
	private static final int ARTICLES_LIMIT_STD = 50;
	private static final int ARTICLES_LIMIT_CST = 20;	
	private static final int JSOUP_CNCT_TIMEOUT = 15000; //millisec

	private boolean isNewArticlesFound = false;
	// currentArticle is used temporarily to keep parsed attributes
	// in order to later on insert them in the DB.
	private Article currentArticle = new Article();
	private String channelName = null;
	/**
	 * A field, not a local, so the cancel and exception paths can close the cursor of the current
	 * duplicate query.
	 */
	Cursor cc = null;
	Context context;
	ContentResolver cr;
	private int articlesAdded = 0;

	public RSSHandler(Context context, ContentResolver cr) {
		this.isNewArticlesFound = false;
		this.context = context;
		this.cr = cr;
	}
	
 	/**
 	 * Returns false without fetching when the home feed's cookie equals PINCOOKIEDEFAULT, ignoring
 	 * case. Otherwise it returns isNewArticlesFound, even after an exception, since the catch only
 	 * logs.
 	 */
 	public boolean getLatestArticles(Context context, String aURL, String feedName, int isFromGoogle, String pinterestCookie, int channelType, boolean isCalledFromAlarm) {
 		
 		// addNewArticle writes channelName into each row, so it must be set before any insert.
 		channelName = feedName;
 		articlesAdded = 0;
		String searchName = null;		
 		try {	
 			Document doc = null;
			if (feedName.equals("home feed")) {
				if (pinterestCookie.equalsIgnoreCase("PINCOOKIEDEFAULT")) {
					// no session cookie yet: open the login page unless running from the alarm
					if(!isCalledFromAlarm) {
					Intent webViewIntent = new Intent(context, ArticleWebViewActivity.class);
					webViewIntent.putExtra("ARTICLEURL", "https://m.pinterest.com/login/");
					webViewIntent.putExtra("SOURCENAME", "Pinterest Login");
					// NEW_TASK is required to start an Activity from a context that is not itself
					// an Activity.
					webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
					context.startActivity(webViewIntent);
					}
					return false;
				}
				doc = Jsoup.connect(aURL).cookie("_pinterest_sess", pinterestCookie).timeout(JSOUP_CNCT_TIMEOUT).get();
			} else {
					doc = Jsoup.connect(aURL).timeout(JSOUP_CNCT_TIMEOUT).get();
			}	

			// On a user's boards page, the profile header text becomes searchName, which replaces
			// the pinner name of every pin. Otherwise searchName stays null.
			if (channelType == 2) { //user boards
 	    		searchName = doc.select("h1[class=userProfileHeaderName]").text();
			}
						
			Elements docElements = doc.getElementsByClass("pinWrapper");
			ArticleLoop: for (Element docElement : docElements) {
				// Checked once per pin, so a cancel stops before the next query; rows already
				// inserted remain.
				if (RSSReaderService.isRefreshCancelled) {
					if (cc!=null) cc.close();
					break ArticleLoop;
				}
				
				// The pin id is the digits of the first link's absolute href, so ".../pin/12345/"
				// gives "12345". An element without a link is skipped.
				Element pinLink = docElement.select("a").first();
				if (pinLink == null)
					continue;
				String currArticleId = pinLink.absUrl("href").replaceAll("\\D+","");
				// Both values are SQL-quoted, so a feed name such as bob's becomes 'bob''s' and
				// the where clause stays valid.
				String where = "articleId = " + DatabaseUtils.sqlEscapeString(currArticleId) + " AND channelName = " + DatabaseUtils.sqlEscapeString(feedName);
				cc = cr.query(RSSReaderProvider.CONTENT_URI, null, where, null, null); 
				// A pin whose data can't be extracted is not inserted. Fields that extraction never
				// sets, such as hasImage, keep their earlier values.
				if (cc.getCount() == 0 && extractPinDataStandard(currArticleId, searchName, docElement, isFromGoogle)) { // non-existing
					addNewArticle(currentArticle);
					articlesAdded++;
					// Only inserted pins count. Example: for channelType 0 the 50th insert ends
					// the loop, while for types 1 and 2 the 20th does.
					if (articlesAdded >= ((channelType == 0) ? ARTICLES_LIMIT_STD : ARTICLES_LIMIT_CST)) {
						cc.close();
						break ArticleLoop;
					}
				}		

				// Closed after every pin, new or not, before the field is reused by the next
				// query.
				cc.close();
			}					
		} catch (Exception e) {
			if (cc!=null) cc.close();
	       	Log.e("RSS Handler Exception", e.getMessage() + " >> " + e.toString());	       	
		}		
		
		return isNewArticlesFound;
	}

 	/**
 	 * Fills currentArticle from one pin element and returns true. If any step throws, it logs and
 	 * returns false, and the caller then skips the insert even though some fields may already have
 	 * changed.
 	 */
 	private boolean extractPinDataStandard(String currArticleId, String searchName, Element docElement, int isFromGoogle) {
 		try {		

 			Elements pinnerName =  docElement.select("span[class=creditName]");
 			Elements boardName = docElement.select("span[class=creditTitle]");
 			String pinLocation = null;
 			String pinnerNameS = null;
 			String boardNameS = "N/A";
 			// The board name defaults to N/A on both paths. The pinner name also falls back to N/A
 			// when no credit name is present.
 			if (searchName != null) {
 				// user's boards
 				pinnerNameS = searchName;
 				if (boardName.size() > 0) { // is TEXT present
 					boardNameS = boardName.text();
 				}
 			} else {
 				if(pinnerName.size() > 0) {
 					pinnerNameS = pinnerName.text();
 				} else {
 	 				pinnerNameS = "N/A";
 	 			}
 	 	 		if (boardName.size() > 0) { // is TEXT present
 	 	 			boardNameS = boardName.text();
 	 	 		}
 			} 			
			pinLocation = docElement.select("h4[class=pinDomain]").text();
 			String pinImageLink = docElement.select("img[class=pinImg fullBleed]").attr("src");
 				 			
 			Elements pinTitle = docElement.select("p[class=pinDescription]");				
 			Elements pinDescription = docElement.select("td[class=comment_text]");

 			Elements pinLikes = docElement.select("a[class=socialItem likes]");
 			Elements pinRepins = docElement.select("a[class=socialItem]");
 	
 			// An id with no digits throws here, and the pin is then not inserted.
 			currentArticle.setArticleId(Long.valueOf(currArticleId));	// PIN ID
 			currentArticle.setFeedName(pinnerNameS, isFromGoogle);
 			currentArticle.setSummary(boardNameS);
 			if (pinLocation.length() != 0) {
	 			if (pinLocation.startsWith("http")) {
	 				currentArticle.setUrl(pinLocation);
	 			} else {
	 				currentArticle.setUrl("http://www." + pinLocation);
	 			}
 			} else {
 				currentArticle.setUrl("http://m.pinterest.com/pin/" + String.valueOf(currentArticle.getArticleId()) + "/");
 			}
 			currentArticle.setImgLink(pinImageLink);
 			currentArticle.setTitle(pinTitle.text(), isFromGoogle);
 			
 			// Empty counts fall back to 0 likes and 0 repins, so the header line always shows both
 			// values.
 			String pinLikesS = pinLikes.text();
 			if (pinLikesS.length() == 0) {
 				pinLikesS = "0 likes";
 			}
 			String pinRepinsS = pinRepins.text();
 			if (pinRepinsS.length() == 0) {
 				pinRepinsS = "0 repins";
 			}
 			
 			// The description is a centered bold line of likes and repins followed by the comment
 			// HTML.
 			currentArticle.setDescription("<p style=\"text-align:center;\"><B>&hearts; " + pinLikesS + " &otimes; " + pinRepinsS + "</B></p>" + pinDescription.html(), isFromGoogle);
 			// pubDate holds the board name, not a date.
 			currentArticle.setPubDate(boardNameS);
 			return true;
 		} catch (Exception e) {
	       	Log.e("RSS Handler Extraction Exception", e.getMessage() + " >> " + e.toString());
	       	e.printStackTrace();
	       	return false;
 		}
	}
 	
	/**
	 * Copies the article's text fields and ids. pubTime and dndTime both take the insert moment,
	 * channelName comes from the field, and the read, liked and saved flags always start at 0,
	 * whatever the article holds.
	 */
	private void addNewArticle(Article newArticle) {
			
			ContentValues values = new ContentValues();

			values.put("feedName", newArticle.getFeedName());
			values.put("title", newArticle.getTitle());
			values.put("pubDate", newArticle.getPubDate());
			values.put("description", newArticle.getDescription());
			values.put("summary", newArticle.getSummary());
			values.put("imglink", newArticle.getImgLink());
			values.put("articleId", newArticle.getArticleId());
			values.put("feedId", newArticle.getFeedId());
			values.put("url", newArticle.getUrl().toString());
			values.put("hasImage", newArticle.getHasImage());
			values.put("pubTime", System.currentTimeMillis());
			values.put("channelName", channelName);
			values.put("isRead", 0);
			values.put("isLiked", 0);
			values.put("isSaved", 0);
			values.put("dndTime",  System.currentTimeMillis());
				     
			cr.insert(RSSReaderProvider.CONTENT_URI, values);
			
			isNewArticlesFound = true;
			
		}

}
