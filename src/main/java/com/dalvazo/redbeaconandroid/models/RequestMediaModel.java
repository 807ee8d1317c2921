/*
 * Keeps an ordered list of MediaModel items for a request and round-trips it through a JSON string
 * with Gson: serialize writes the list and the String constructor reads it back. Items are added
 * directly and removed by matching id.
 */
package com.dalvazo.redbeaconandroid.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvazo.base.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

public class RequestMediaModel
{
	private ArrayList<MediaModel> mRequestMedia;

	public RequestMediaModel()
	{
		mRequestMedia = new ArrayList<MediaModel>(5);
	}
	
	/**
	 * Rebuilds the list from a string made by serialize; Gson returns null for a null or empty
	 * string, which leaves the list null.
	 */
	public RequestMediaModel(String saveState)
	{
		Gson gson = new Gson();
		mRequestMedia = gson.fromJson(saveState, new TypeToken<List<MediaModel>>(){}.getType());
	}
	
	public void addMedia(MediaModel media)
	{
		mRequestMedia.add(media);
	}
	
	public ArrayList<MediaModel> getBaseArray()
	{
		return mRequestMedia;
	}
	
	public String serialize()
	{
		Gson gson = new Gson();
		return gson.toJson(mRequestMedia);
	}
	
	/**
	 * Each id is followed by ", ", so ids a and b give "a, b, " and an empty list gives "".
	 */
	public String getMediaIds()
	{
		String serials = "";
		for(MediaModel media : mRequestMedia)
		{
			serials += media.getId() + ", ";
		}
		
		return serials;
	}
	
	/**
	 * If several items share the id, only the last match is removed; every media id must be
	 * non-null.
	 */
	public void removeMedia(String serial)
	{
		MediaModel toBeRemoved = null;
		for(MediaModel media : mRequestMedia)
		{
			if(media.getId().equals(serial))
			{
				toBeRemoved = media;
			}
		}

		if(toBeRemoved != null)
		{
			mRequestMedia.remove(toBeRemoved);
		}
	}
}
