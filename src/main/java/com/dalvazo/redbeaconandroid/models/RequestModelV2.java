/*
 * Builds a service request from one chosen subtask and the user's answers to its questions, then
 * turns it into name/value pairs for a network call. Answers are kept in the order they arrive.
 * The last one decides which question comes next, and removeLastQuestion undoes it when the user
 * steps back. A something-else path, switched on by addSomethingElseDetails, replaces the
 * subtask's occupation and the answer-built details with user text, and leaves subtask_id, the
 * answer pairs and the extra notes out of the parameters. The same answer list also feeds the
 * plain-text summaries from getDetails and getQuestionsForReview.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RequestModelV2 extends NetworkResponseModel
{
    private String mExtraDetails = "";
    private String mFreeFormAnswer = "";
    /**
     * Answers in the order they were added; getNextId reads the last entry, so together with
     * removeLastQuestion the list works as a stack.
     */
    private final List<AnsweredField> mAnswers;
    private final SubtaskQueryModelV2.Subtask mSelectedSubtask;
    private final int mSelectedSubtaskIndex;
    /**
     * Selects the something-else path in getRequestParameters, getDetails and getOccupation.
     */
    private boolean mSomethingElse;
    private String somethingElseText;
    private String somethingElseOccupation;

    // v2 campaign query properties
    private final static String jobTimeSelector = "F";
    private final static String hourMinTimeBegin = "19";
    private final static String hourMinTimeEnd = "21";
    private final static String altHourMinTimeBegin = "19";
    private final static String altHourMinTimeEnd = "21";
    private final static String skipJobBlock = "true";
    private final static String flexibleOption = "A";

    public RequestModelV2( SubtaskQueryModelV2.Subtask subtask, int index )
    {
        mSelectedSubtask = subtask;
        mSelectedSubtaskIndex = index;
        // Sized to the subtask's question count as a capacity hint only; the list still grows past
        // it. The subtask is dereferenced here, so it must be non-null.
        mAnswers = new ArrayList<>( mSelectedSubtask.getQuestions().size() );
        mSomethingElse = false;
    }

    /**
     * Switches the request to the something-else path; a later call overwrites both texts, and no
     * method switches the path back.
     */
    public void addSomethingElseDetails( String occupation, String details )
    {
        mSomethingElse = true;
        somethingElseText = details;
        somethingElseOccupation = occupation;
    }

    public List< RbNameValuePair > getRequestParameters( String zipCode, RequestMediaModel media )
    {
        // The capacity of 15 matches the fixed pairs added below; subtask_id, each answer's pairs
        // and any extra_details make the list grow past it.
        List< RbNameValuePair > parameters = new ArrayList< >( 15 );
        parameters.add( new RbNameValuePair( "job_time_selector", jobTimeSelector ) );
        parameters.add( new RbNameValuePair( "flexible_option", flexibleOption ) );
        parameters.add( new RbNameValuePair( "hour_min_time_begin", hourMinTimeBegin ) );
        parameters.add( new RbNameValuePair( "hour_min_time_end", hourMinTimeEnd ) );
        parameters.add( new RbNameValuePair( "alt_hour_min_time_begin", altHourMinTimeBegin ) );
        parameters.add( new RbNameValuePair( "alt_hour_min_time_end", altHourMinTimeEnd ) );
        parameters.add( new RbNameValuePair( "skip_job_block", skipJobBlock ) );

        // date and alt_date each call getCurrentDate, which reads the clock afresh on every call.
        parameters.add( new RbNameValuePair( "date", getCurrentDate() ) );
        parameters.add( new RbNameValuePair( "alt_date", getCurrentDate() ) );
        parameters.add( new RbNameValuePair( "approx_location", zipCode ) );

        // media is dereferenced here, so callers must pass a non-null model even on the
        // something-else path.
        parameters.add( new RbNameValuePair( "job_image_ids", media.getMediaIds() ) );
        // details and occupation_name are sent on both paths; getDetails and getOccupation pick
        // the something-else texts when that flag is set.
        parameters.add( new RbNameValuePair( "details", getDetails() ) );
        parameters.add( new RbNameValuePair( "occupation_name", getOccupation() ) );

        // Empty "other" answer for question -2
        parameters.add( new RbNameValuePair( "single-other-question--2", "" ) );

        // Index of the selected subtask
        parameters.add( new RbNameValuePair( "question--2", String.valueOf( mSelectedSubtaskIndex ) ) );

        // On the something-else path the list ends here, so subtask_id, the answer pairs and
        // extra_details are not sent.
        if ( !mSomethingElse )
        {
            // Add subtask Id
            parameters.add( new RbNameValuePair( "subtask_id", mSelectedSubtask.getId() ) );

            // Add answered questions
            for ( AnsweredField answerField : mAnswers )
            {
                // Each answer adds one pair per selected index plus its other-text pair, so keys
                // repeat when several indices are selected.
                parameters.addAll( answerField.getQuestionParameters() );
            }

            // Append free-form and extra detail fields, two fields become one
            String extraNotes = getAppendedNotes();
            // Blank notes are left out rather than sent as an empty field.
            if ( !Utils.isWhiteSpace( extraNotes ) )
            {
                parameters.add( new RbNameValuePair( "extra_details", extraNotes ) );
            }
        }

        return parameters;
    }

    /**
     * Joins the free-form answer and the extra details, free-form first with a newline after it;
     * e.g. "Blue" and "Gate code" give "Blue\nGate code", while "Blue" alone gives "Blue\n" with
     * the newline kept.
     */
    private String getAppendedNotes()
    {
        String extraDetails = "";
        if ( !Utils.isWhiteSpace( mFreeFormAnswer ) )
        {
            extraDetails += mFreeFormAnswer + "\n";
        }

        if ( !Utils.isWhiteSpace( mExtraDetails ) )
        {
            extraDetails += mExtraDetails;
        }

        return extraDetails;
    }

    // Date two days from now, formatted as MM/dd/yyyy
    private String getCurrentDate()
    {
        Calendar rightNow = Calendar.getInstance();
        // Calendar.add rolls the month and year over as needed, so two days after the 31st of
        // December formats as 01/02 of the next year.
        rightNow.add( Calendar.DATE, 2 );
        // Locale.US keeps the formatted date the same whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy", Locale.US );
        return sdf.format( rightNow.getTime() );
    }

    public long getSubtaskId()
    {
        return mSelectedSubtask != null ? mSelectedSubtask.getId() : 0;
    }

    public SubtaskQueryModelV2.Subtask getSubtask()
    {
        return mSelectedSubtask;
    }

    public boolean isCore()
    {
        return mSelectedSubtask != null && mSelectedSubtask.isCore();
    }

    public boolean isUnlaunched()
    {
        return mSelectedSubtask != null && mSelectedSubtask.isUnlaunched();
    }

    public String getOccupation()
    {
        // Outside the something-else path the subtask's occupation is used, so the subtask must be
        // non-null here.
        return mSomethingElse ? somethingElseOccupation : mSelectedSubtask.getOccupation();
    }

    public String getSubtaskName()
    {
        return mSelectedSubtask != null ? mSelectedSubtask.getTitle() : null;
    }

    /**
     * Follows the next_id of the first selected answer of the last answered question, and gives
     * null when that id matches no question in the subtask. At least one answer must be recorded,
     * because getLastAnswer reads index size - 1.
     */
    public SubtaskQueryModelV2.Question getNextQuestion()
    {
        return getQuestion( getNextId() );
    }

    public String getExtraDetails()
    {
        return mExtraDetails;
    }

    public void setExtraDetails( String text )
    {
        mExtraDetails = text;
    }

    public int getTotalQuestions()
    {
        return mSelectedSubtask != null ? mSelectedSubtask.getQuestions().size() : 0;
    }

    /**
     * Updates the free-form text answer. Can be called multiple times to overwrite the value.
     * @param answer text from the question form
     */
    public void addFreeFormAnswer( String answer )
    {
        mFreeFormAnswer = answer;
    }

    public String getFreeFormAnswer() { return mFreeFormAnswer; }

    /**
     * Each question text has "___" replaced by its answer string and is followed by a space; e.g.
     * "Paint ___" answered "walls" gives "Paint walls ". On the something-else path the user's
     * text is returned unchanged.
     */
    public String getDetails()
    {
        String details = "";
        if ( mSomethingElse )
        {
            details = somethingElseText;
        }
        else
        {
            for ( AnsweredField answerField : mAnswers )
            {
                String answer = answerField.getAnswerString();
                String reviewQuestion = answerField.getQuestionText().replace( "___", answer );
                details += reviewQuestion + " ";
            }
        }

        return details;
    }

    /**
     * Linear search by string id; the first match wins, and null means no match.
     */
    private SubtaskQueryModelV2.Question getQuestion( String questionId )
    {
        for ( SubtaskQueryModelV2.Question question : mSelectedSubtask.getQuestions() )
        {
            if ( question.getId().equals( questionId ) )
            {
                return question;
            }
        }
        return null;
    }

    private AnsweredField getLastAnswer()
    {
        // Throws IndexOutOfBoundsException when no answers are recorded.
        return mAnswers.get( mAnswers.size() - 1 );
    }

    private String getNextId()
    {
        AnsweredField answer = getLastAnswer();
        return answer.getNextQuestionId();
    }

    /**
     * Adds a question that has been accepted with all relevant properties
     * @param question question model
     * @param answerIndices indices of selected answers
     * @param otherText free-form text for "Other..." answers
     */
    public void addAnswer( SubtaskQueryModelV2.Question question, List< Integer > answerIndices, String otherText )
    {
        // The answerIndices reference is stored as given, so later changes by the caller show
        // through; it must hold at least one index for getNextQuestionId.
        AnsweredField answer = new AnsweredField( question, answerIndices, otherText );
        mAnswers.add( answer );
    }

    public void removeLastQuestion()
    {
        // Does nothing when no answers remain, so repeated back steps stop at the first question.
        if ( !mAnswers.isEmpty() )
        {
            mAnswers.remove( mAnswers.size() - 1 );
        }
    }

    /**
     * @return ArrayList of Strings of the selected answers to the questions represented in a detailed form,
     *         i.e.; ["What kind of job",
     *                   "You want to have it done",
     *                   Freeform answer]
     */
    public ArrayList< String > getQuestionsForReview()
    {
        // The list holds one opening line, one line per answer and the free-form text if there is
        // any.
        ArrayList< String > answers = new ArrayList< String >( mAnswers.size() );
        answers.add( "I'd like a service expert for a " + getSubtaskName() + "." );
        for ( AnsweredField answerField : mAnswers )
        {
            String answer = answerField.getAnswerString();
            String reviewQuestion = answerField.getQuestionText().replace( "___", answer );
            answers.add( reviewQuestion );
        }

        // Unlike getAppendedNotes this checks only for non-empty text, so a whitespace-only answer
        // is still listed.
        if ( mFreeFormAnswer.length() > 0 )
        {
            answers.add( mFreeFormAnswer );
        }

        return answers;
    }

    /**
     * One accepted question with the indices of the chosen answers and any text typed for an
     * "Other" answer; it renders them both as display text and as request parameters.
     */
    public class AnsweredField
    {
        private SubtaskQueryModelV2.Question question;
        private List< Integer > answerIndices;
        private String otherText;

        public AnsweredField( SubtaskQueryModelV2.Question question,  List< Integer > answerIndices, String otherText )
        {
            this.question = question;
            this.answerIndices = answerIndices;
            this.otherText = otherText;
        }

        public String getQuestionText()
        {
            // Removes every '+', '*' and '^'; isMultiAnswer reads '+' from the raw text, so the
            // stripped form is only for display.
            return question.getText().replaceAll( "[+*^]", "" );
        }

        public SubtaskQueryModelV2.Question getQuestion() { return this.question; }

        public int getAnswerCount()
        {
            List< SubtaskQueryModelV2.Answer > answers = question.getAnswers();
            return answers.size();
        }

        public String getNextQuestionId()
        {
            List< SubtaskQueryModelV2.Answer > answers = question.getAnswers();
            // Only the first selected index chooses the branch, so with several selections the
            // later ones do not affect the next question.
            int firstSelectedIndex = answerIndices.get( 0 );
            SubtaskQueryModelV2.Answer firstSelectedAnswer = answers.get( firstSelectedIndex );
            return firstSelectedAnswer.getNextId();
        }

        public String getAnswerString()
        {
            StringBuilder answerString = new StringBuilder();
            List< SubtaskQueryModelV2.Answer > answers = question.getAnswers();
            // Joins the chosen answers in selection order, using otherText for an "Other" answer:
            // with answers A, B, C, D and indices [0, 2, 3] the loop gives "A, C and D", and a
            // single index gives just "A".
            for ( int i = 0; i < answerIndices.size(); i++ )
            {
            	int index = answerIndices.get( i );
                SubtaskQueryModelV2.Answer answer = answers.get( index );
                if ( answer.isOther() )
                {
                    answerString.append( otherText );
                }
                else
                {
                    answerString.append( answer.getText() );
                }

                // remaining counts this item and those after it: 2 means one more follows (" and
                // "), more than 2 gives a comma, and 1 marks the last item.
                int remaining = answerIndices.size() - i;
                if ( remaining == 2 )
                {
                    answerString.append( " and " );
                }
                else if ( remaining > 2 )
                {
                    answerString.append( ", " );
                }
            }
            return answerString.toString();
        }

        public List< RbNameValuePair > getQuestionParameters()
        {
            // Capacity is a hint only; the list holds one pair per selected index plus one
            // other-text pair.
            List< RbNameValuePair > parameters = new ArrayList< >( this.getAnswerCount() );

            // add key-value pair for each index
            String key = "question-" + question.getId();
            // The key repeats for each selected index; for question id 7 with indices [1, 3] this
            // adds question-7=1 and question-7=3.
            for ( int answerIndex : answerIndices )
            {
                parameters.add( new RbNameValuePair( key, String.valueOf( answerIndex ) ) );
            }

            // add the "Other" response
            String otherKey = ( question.isMultiAnswer() ? "multi" : "single" ) + "-other-question-" + question.getId();
            // The prefix follows isMultiAnswer, so the example above adds multi-other-question-7
            // or single-other-question-7; this pair is added whatever otherText holds.
            parameters.add( new RbNameValuePair( otherKey, otherText ) );

            return parameters;
        }
    }
    
}
