/*
 * Plain holder of the four values RSFacebookPostFeedRequest copies into feed parameters; postImg
 * may be null to omit the picture.
 */
package com.lanmenix.RSEngine;

public class ShareFacebookFeed {
	
	public String appName;
	public String	appLink;
	public String	postDescription;
	public String	postImg;
	
	public ShareFacebookFeed(String _appName, String _appLink, String _postDescription, String _postImg) {
		appName = _appName;
		appLink = _appLink;
		postDescription = _postDescription;
		postImg = _postImg;
	}
	
}
