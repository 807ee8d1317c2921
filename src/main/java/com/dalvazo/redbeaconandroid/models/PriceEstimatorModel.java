/*
 * Holds a price estimate for one occupation: singular and plural names, quote count and text, a
 * reasonable bid range, highlight points and the mu and sigma values. The getters return the held
 * arrays themselves, so a caller's changes show in later reads.
 */
package com.dalvazo.redbeaconandroid.models;

public class PriceEstimatorModel
{
	private String estimate_occ_name;
	private String estimate_occ_name_plural;
	private double[] highlight_points;
	private double mu;
	private int quote_count;
	private String quote_text;
	private double[] reasonable_bid_range;
	private double sigma;

	public String getEstimateOccMame() {
		return estimate_occ_name;
	}

	public String getEstimateOccNamePlural() {
		return estimate_occ_name_plural;
	}

	public double[] getHighlightPoints() {
		return highlight_points;
	}

	public double getMu() {
		return mu;
	}

	public int getQuoteCount() {
		return quote_count;
	}

	public String getQuoteText()
	{
		return quote_text;
	}

	public double[] getReasonableBidRange()
	{
		return reasonable_bid_range;
	}

	public double getSigma()
	{
		return sigma;
	}
}
