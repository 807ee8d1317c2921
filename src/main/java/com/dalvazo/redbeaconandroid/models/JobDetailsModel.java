/*
 * Holds the details of one job request: its text, occupation, location, schedule, media, status
 * flags and updates. Most members are plain reads. addNote appends a locally created UpdateModel
 * and creates the list on first use. getJobTime turns the auction type and the begin and end times
 * into a readable schedule label, and isExpired infers expiry from the long status text.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.MediaModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JobDetailsModel
{
	private String details;
	private String occupation_name;
	private boolean canceled;
	private Date time_begin;
	private Date time_end;
	private String auction_type;
	private boolean completed;
	private String state;
	private String city;
	private String job_title;
	private List<MediaModel> media_items;
	private List<UpdateModel> updates;
	private String zipcode;
	private String status_text_long;
	private boolean location_in_launched_zips;
	private boolean updated;
	

	public String getRequest() {
		return details;
	}
	
	public String getProfession() {
		return occupation_name;
	}
	
	public String getState() {
		return state;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getJobTitle() {
		return job_title;
	}
	
	public List<MediaModel> getMedia() {
		return media_items;
	}
	
	public List<UpdateModel> getUpdates() {
		return updates;
	}

	public String getZipcode()
	{
		return zipcode;
	}
	
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * The substring match is case-sensitive; a null status text counts as not expired.
	 */
	public boolean isExpired() {
		if (null != status_text_long) {
			return status_text_long.contains("Expired");
		}

		return false;
	}
	
	public void setCalceled(boolean isCalceled)
	{
		canceled = isCalceled;
	}

	public Date getTimeBegin() {
		return time_begin;
	}

	public boolean isInLaunchZone() {
		return location_in_launched_zips;
	}

	public void setInLaunchZone(boolean inLaunchZone) {
		this.location_in_launched_zips = inLaunchZone;
	}

	public boolean isUpdated()
	{
		return updated;
	}

	public boolean isCompleted(){
		return completed;
	}

	/**
	 * Only clears updated; nothing in this class sets it to true.
	 */
	public void invalidate()
	{
		 updated = false;
	}

	/**
	 * Notes created here carry only details, so their time_updated is null and update_id is 0.
	 */
	public void addNote(String newNote)
	{
		if(updates == null)
		{
			updates = new ArrayList<UpdateModel>();
		}

		updates.add(new UpdateModel(newNote));
	}

	/**
	 * "R" maps to "Immediately"; "N" gives a time range only when both times are present; any
	 * other value, a null type or a missing time falls back to "Flexible".
	 */
	public String getJobTime() {

		if(auction_type == null) {
			return "Flexible";
		}
		else if (auction_type.equals("R")) {
			return "Immediately";
		}
		else if (auction_type.equals("N") && time_begin != null && time_end != null) {
				return getTimeDiff(time_begin, time_end);
		}
		else {
			return "Flexible";
		}
	}

	/**
	 * Takes the date from d1 only and formats in US locale and the default time zone; a 9:00 to
	 * 11:30 morning job gives "9:00AM - 11:30AM" followed by d1's full weekday, full month name
	 * and day number.
	 */
	private String getTimeDiff(Date d1, Date d2) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEEEEE, MMMMMMM d", Locale.US);

		String dateString = dateFormat.format(d1);
		SimpleDateFormat dateFormatTime = new SimpleDateFormat("h:mma", Locale.US);
		String timeBegin = dateFormatTime.format(d1);
		String timeEnd = dateFormatTime.format(d2);

		return String.format(Locale.US, "%s - %s %s", timeBegin, timeEnd, dateString);
	}
	
	public class UpdateModel {
		private Date time_updated;
		private int update_id;
		private String details;
		
		/**
		 * Private, so only the enclosing model, through addNote, constructs updates.
		 */
		private UpdateModel(String update) {
			details = update;
		}

		public Date getTime_updated() {
			return time_updated;
		}

		public int getUpdate_id() {
			return update_id;
		}

		public String getDetails() {
			return details;
		}

	}
	
}
