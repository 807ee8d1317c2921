/*
 * Response model for billing data: stored cards with a default flag, plus a payment threshold and
 * promo credit, read by Gson from snake_case field names.
 */
package com.dalvazo.base.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BillingModel extends NetworkResponseModel {

    private List<Card> cards;
	private int payment_threshold;
	private int promo_credit;

	public List<Card> getCards() {
		return cards;
	}


	public int getPromoCredit() {
		return promo_credit;
	}

	public int getPaymentThreshold() {
		return payment_threshold;
	}

	/**
	 * A non-static inner class, so each Card holds a reference to an outer BillingModel.
	 */
	public class Card {

		/**
		 * The JSON key default is a Java keyword, so it is mapped onto isDefault.
		 */
		@SerializedName("default")
		private boolean isDefault;
		private String description;
		private String id;

        public String getDescription() {
			return description;
		}

        public String getId() {
			return id;
		}

        public boolean isDefault() {
			return isDefault;
		}
	}
}
