/*
 * Holds one reply in an activity, namely its author, message text and time, as stored in the reply
 * table.
 */
package me.calnelia.mobile.model;

import java.util.Date;

public class ActivityReply {

	private String mAuthor;
	private String mReply;
	private Date mTime;
	
	ActivityReply(String author,String reply,Date time){
		mAuthor = author;
		mReply = reply;
		mTime = time;
	}
	
	public String getAuthor(){
		return mAuthor;
	}
	
	public String getReply(){
		return mReply;
	}
	
	public Date getTime(){
		return mTime;
	}
}
