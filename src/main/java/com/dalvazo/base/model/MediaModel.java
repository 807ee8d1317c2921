/*
 * Serializable holder for an image or video item that accepts two JSON shapes: getters fall back
 * between url and image_url, id and image_id, and filetype and file_type.
 */
package com.dalvazo.base.model;

import java.io.Serializable;

public class MediaModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Compared case-insensitively with the file type, so MP4 or Video also count as video.
	 */
	private static final String[] VIDEO_TYPES = new String[] { "mp4", "video" };

	private String image_id;
	private String image_url;
	private String url;
	private String id;
	private String mp3_file;
	private String mp4_file;
	private String ogg_file;
	private String webm_file;
	private String file_type;
	private String filetype;
	private String duration_in_ms;
	private String job_id;
	private String thumbnail_url;

	public String getUrl() {
		// url wins when both are set; image_url is used only when url is null.
		return url == null ? image_url : url;
	}


	public boolean isVideo() {

		boolean isVideo = false;
		// filetype takes precedence and file_type is used only when it is null. A null type
		// matches nothing, so isVideo returns false.
		String fileType = filetype != null ? filetype : file_type;

		for (String item : VIDEO_TYPES) {
			if (item.equalsIgnoreCase(fileType)) {
				isVideo = true;
				break;
			}

		}
		return isVideo;

	}

	public String getId() {
		// id wins; image_id is only the fallback when id is null.
		return id == null ? image_id : id;
	}

	public String getJobId() {
		return job_id;
	}

	public String getDurationInMs() {
		return duration_in_ms;
	}

	public String mp3_file() {
		return mp3_file;
	}

	public String getWebMUrl() {
		return webm_file;
	}

	public String getOggUrl() {
		return ogg_file;
	}

	public String getMp4Url() {
		return mp4_file;
	}

	public String getThumbNailUrl(){
		return thumbnail_url;
	}

}
