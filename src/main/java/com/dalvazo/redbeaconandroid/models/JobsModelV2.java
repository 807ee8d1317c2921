/*
 * Holds named sections, each grouping job summaries with id, status, title, status text, thumbnail
 * URL and bid count; getSize reports a section's job count.
 */
package com.dalvazo.redbeaconandroid.models;

import java.util.List;

public class JobsModelV2 {

	private List<Section> sections;

	public List<Section> getSections() {
		return sections;
	}

	public class Job {
		private String job_id;
		private String status;
		private String job_title;
		private String status_text;
		private String thumbnail_url;
		private int bid_count;

		public String getId() {
			return job_id;
		}

		public String getStatus() {
			return status;
		}

		public String getName() {
			return job_title;
		}

		public String getStatusText() {
			return status_text;
		}

		public String getImageUrl() {
			return thumbnail_url;
		}

		public int getBidCount() {
			return bid_count;
		}
	}

	public class Section {
		private String section;
		private List<Job> jobs;

		public String getName() {
			return section;
		}

		public List<Job> getJobs() {
			return jobs;
		}

		/**
		 * Requires jobs to be non-null.
		 */
		public int getSize() {
			return jobs.size();
		}
	}
}
