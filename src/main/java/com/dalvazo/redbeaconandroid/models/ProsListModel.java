/*
 * A NetworkResponseModel carrying a list of ProviderModelV2 profiles, which getProfiles returns as
 * held.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;

import java.util.List;

public class ProsListModel extends NetworkResponseModel
{
	private List<ProviderModelV2> profiles;

	public List<ProviderModelV2> getProfiles()
	{
		return profiles;
	}
}
