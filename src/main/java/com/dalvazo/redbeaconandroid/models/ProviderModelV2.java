/*
 * Describes one service provider profile: identity, contact and business details, credentials such
 * as insurance, bonding, licenses and background checks, ratings and reviews from its own and
 * outside sources, and portfolio media. The class and its License and ThirdPartyReview inner
 * classes are Serializable. The MediaModel, ReviewModel and TestimonialModel values it holds must
 * also be serializable for a profile to serialize as a whole. Equality and hash code depend only
 * on id, so two profiles with the same id match in sets and maps whatever their other fields hold.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.MediaModel;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class ProviderModelV2 implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Booleans can be null when the response omits them, and read as false.
	 * is_background_checked is primitive and defaults to false.
	 */
	private Boolean is_insured;
	private boolean is_background_checked;
	private Boolean is_bonded;
	private long id;
	private String name;
	private String location;
	private String occupation;
	private String phone;
	private String details;
	private List<String> skills;
	private int skillsCount;
	private int avg_rating;
	private long insured_amt;
	private long bonded_amt;
	private boolean is_hd_certified;
	private String avatar;
	private String business_name;
	private String owner_name;
	private List<String> services;
	private List<MediaModel> portfolio;
	private List<License> licenses;
	private String facebook_link;
	private String bbb_link;
	private String website;
	private int customer_count;
	private List<TestimonialModel> testimonials;
	private String rb_score;
	private int review_count;
	private double distance_to_jobsite;
	private List<ReviewModel> reviews;
	private List<ThirdPartyReview> third_party_ratings;

	public List<ThirdPartyReview> getThirdPartyReiews()
	{
		return third_party_ratings;
	}

	public boolean isInsured()
	{
		return is_insured != null && is_insured;
	}

	/**
	 * True only with at least one license; a null or empty list both give false.
	 */
	public boolean isLicensed()
	{
		return licenses != null && !licenses.isEmpty();
	}

	public List<License> getLicences()
	{
		return licenses;
	}

	/**
	 * False when the response did not state it.
	 */
	public Boolean isBonded()
	{
		return is_bonded != null && is_bonded;
	}

	/**
	 * Autoboxes the primitive flag, so the result is never null.
	 */
	public Boolean hasBackgroundCheck()
	{
		return is_background_checked;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getName()
	{
		return name;
	}

	public String getLocation()
	{
		return location;
	}

	public double getDistanceToJobsite()
	{
		return distance_to_jobsite;
	}

	public String getRbScore()
	{
		return rb_score;
	}

	public String getImage()
	{
		return avatar;
	}

	public String getDetails()
	{
		return details;
	}

	public List<MediaModel> getPortfolio()
	{
		return portfolio;
	}

	public List<String> getServices()
	{
		return services;
	}

	/**
	 * The argument is unboxed into the primitive field, so it must be non-null.
	 */
	public void setBackgroundChecked(Boolean backgroundChecked)
	{
		is_background_checked = backgroundChecked;
	}

	/**
	 * Adds to the held services list, which must already exist, since nothing here creates it.
	 */
	public void addServices(String service)
	{
		services.add(service);
	}

	public int getReviewCount()
	{
		return review_count;
	}

	public long getInsuredAmount()
	{
		return insured_amt;
	}

	public long getBondedAmount()
	{
		return bonded_amt;
	}

	public int getRbReviewAverage()
	{
		return avg_rating;
	}

	public String getOccupation()
	{
		return occupation;
	}

	/**
	 * Returns the List's text form, so skills Painting and Drywall give "[Painting, Drywall]";
	 * skills must be non-null.
	 */
	public String getSkills()
	{
		return skills.toString();
	}

	/**
	 * Read from its own field, not counted from skills.
	 */
	public int getSkillsCount()
	{
		return skillsCount;
	}

	public boolean isHdCertified()
	{
		return is_hd_certified;
	}

	public String getFacebook()
	{
		return facebook_link;
	}

	public String getBetterBusinessListing()
	{
		return bbb_link;
	}

	public List<ReviewModel> getReviewPreview()
	{
		return reviews;
	}

	public String getWebsiteUrl()
	{
		return website;
	}

	public int getCustomerCount()
	{
		return customer_count;
	}

	public long getId()
	{
		return id;
	}

	public List<TestimonialModel> getTestimonials()
	{
		return testimonials;
	}

	public String getOwnerName()
	{
		return owner_name;
	}

	public String getBusinessName()
	{
		return business_name;
	}


	/**
	 * One license's number, type, expiration date text and state; toString shows the number
	 * followed by the state in parentheses.
	 */
	public class License implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private String license_number;
		private String license_type;
		private String expiration_date;
		private String licensed_state;

		public String getNumber()
		{
			return license_number;
		}

		public String getState()
		{
			return licensed_state;
		}

		public String getType()
		{
			return license_type;
		}

		public String getDate()
		{
			return expiration_date;
		}

		@Override
		public String toString()
		{
			return Utils.format("%s (%s)", license_number, licensed_state);
		}
	}

	/**
	 * One rating summary from an outside review source, named by a two-letter SOURCE_ code, with
	 * its average rating, review count and link.
	 */
	public class ThirdPartyReview implements Serializable
	{
		public static final String SOURCE_GOOGLE = "GO";
		public static final String SOURCE_YELP = "YP";
		public static final String SOURCE_YAHOO = "YH";
		public static final String SOURCE_CITY_SEARCH = "CG";

		private static final long serialVersionUID = 1L;

		private String source;
		private int avg_rating;
		private int review_count;
		private String link;

		public String getSource()
		{
			return source;
		}

		public int getAverageRating()
		{
			return avg_rating;
		}

		public int getReviewCount()
		{
			return review_count;
		}

		public String getLink()
		{
			return link;
		}
	}

	/**
	 * Matches any ProviderModelV2 with the same id, ignoring every other field; null and other
	 * types give false.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if(o instanceof ProviderModelV2)
		{
			ProviderModelV2 provider = (ProviderModelV2)o;
			long pId = provider.getId();
			result =  id == pId;
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into 32 bits by XORing its high and low halves, as Long.hashCode
		// does, so equal ids give equal hashes; id 5 gives 5 and id 2^32 gives 1.
		return (int) (id ^ (id >>> 32));
	}
}
