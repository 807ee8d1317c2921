/*
 * Holds the subtask list from a query: each subtask carries its questions, and each question
 * carries answers that point to the next question by id. Subtask lookups scan the list by numeric
 * id. A subtask's first question is found by request_question_id, not by its position in the list.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;

import java.util.List;

/**
 * Subtask query response
 */
public class SubtaskQueryModelV2 extends NetworkResponseModel {
	
	private List< Subtask > subtasks;

	/**
	 * Matches by id, so a copy of a listed subtask finds its place. Returns -1 otherwise.
	 */
	public int getSubtaskIndex( Subtask subtask )
	{
		// indexOf compares with equals, which Subtask does not override, so it searches for the
		// exact list element that getSubtask returned.
		return subtasks.indexOf( getSubtask( subtask.getId() ) );
	}

	public Subtask getSubtask( long subtaskId )
	{
		for ( Subtask subtask : subtasks )
		{
			if (subtask.getId() == subtaskId)
        	{
				return subtask;
			}
		}
		return null;
	}

	public Subtask getFirstSubtask()
	{
		// An empty list gives null.
		return subtasks.size() > 0 ? subtasks.get( 0 ) : null;
	}

	public List< Subtask > getSubtasks()
	{
		return subtasks;
	}
	
	public class Subtask {
		long id;
		
		String title;
		
		String occupation;
		
		boolean core;

		boolean hd_subtask;
		
		boolean unlaunched;

		List< Question > questions;
		
		String request_question_id;

		public long getId()
		{
			return id;
		}

		public String getTitle()
		{
			return title;
		}

		public String getOccupation()
		{
			return occupation;
		}

		public boolean isCore()
		{
			return core;
		}

		public boolean isHdSubtask()
		{
			return hd_subtask;
		}

		public boolean isUnlaunched()
		{
			return unlaunched;
		}

		public List< Question > getQuestions()
		{
			return questions;
		}
		
		public Question getFirstQuestion()
		{
			// The first question is specified by a single question id
			for ( Question q : questions )
			{
				// Returns null when no question id matches request_question_id.
				if ( q.getId().equals( request_question_id ) )
				{
					return q;
				}
			}
			return null;
		}
	}
	
	public class Question {
		List< Answer > answers;
		
		String id;
		
		String text;
		
		public String getId()
		{
			return id;
		}
		
		public String getText()
		{
			return text;
		}
		
		public List< Answer > getAnswers()
		{
			return answers;
		}
		
		public boolean isMultiAnswer()
		{
			// A '+' in the raw question text marks a multi-answer question; RequestModelV2 strips
			// it for display.
			return text.contains( "+" );
		}
	}

	public class Answer {
		String id;
		String text;
		String next_id;
		
		public String getId()
		{
			return id;
		}
		
		public String getText()
		{
			return text;
		}
		
		public String getNextId()
		{
			return next_id;
		}
		
		public boolean isOther()
		{
			// A '*' in the answer text marks the answer whose value is the user's typed text.
			return text.contains( "*" );
		}
	}

}
