/*
 * Holds occupations, each with a name and its subtasks, and exposes them as a flat list of names
 * plus a lookup of subtasks by name.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;

import java.util.ArrayList;
import java.util.List;

public class OccupationsModel extends NetworkResponseModel
{
	private List<Occupation> occupations;
	
	/**
	 * Returns a new list of names in the order of occupations, which must be non-null.
	 */
	public List<String> getOccupations()
	{
		List<String> occupationNames = new ArrayList<String>(occupations.size());

		for(Occupation occupation : occupations)
		{
			occupationNames.add(occupation.getName());
		}
		
		return occupationNames;
	}
	
	/**
	 * Returns the subtasks of the first occupation whose name exactly equals occupationName, or
	 * null when none matches; every occupation name must be non-null.
	 */
	public List<String> getSuctasks(String occupationName)
	{
		List<String> subtasks = null;

		for(Occupation occupation : occupations)
		{
			if(occupation.getName().equals(occupationName))
			{
				subtasks =  occupation.getSubtasks();
				break;
			}
		}
		
		return subtasks;
	}
	
	public class Occupation
	{
		private String name;
		private List<String> subtasks;

		public String getName()
		{
			return name;
		}
		
		public List<String> getSubtasks()
		{
			return subtasks;
		}
	}
}
