/*
 * Wraps a list of ReviewModel entries and returns it as held.
 */
package com.dalvazo.redbeaconandroid.models;

import java.util.List;

public class ProReviewsModel {
	private List<ReviewModel> reviews;

	public List<ReviewModel> getReviews() {
		return reviews;
	}
}
