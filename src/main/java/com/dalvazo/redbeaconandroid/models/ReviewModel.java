package com.dalvazo.redbeaconandroid.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReviewModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String author;
	private String content;
	private int rating;
	private Date date;
	
	public String getAuthor() {
		return author;
	}
	
	public String getText() {
		return content;
	}
	
	public int getRating() {
		return rating;
	}
	
	/**
	 * Gives the date and time of day followed directly by a lowercase am/pm marker, e.g.
	 * "Mar 3, 2015 4:05pm". Returns an empty string when there is no date.
	 */
	public String getShortDateString() {
		String dateString = "";
		if (date != null) {
			// Locale.US keeps month names and the am/pm marker in English on any device.
			dateString = new SimpleDateFormat("MMM d, yyyy h:mm", Locale.US).format(date);
			dateString += new SimpleDateFormat("a", Locale.US).format(date).toLowerCase(Locale.US);
		}
		
		return dateString;
	}

}
