/*
 * Flattens sectioned jobs into one list in which each section gives a header row followed by one
 * row per job. computeSectionOffset maps a flat position to a {section index, offset} pair, where
 * offset 0 means the header. getItemViewType, getItem and getView all work from that pair. Job
 * rows keep a RequestViewHolder in the row's tag; it binds the job's title, status and image, and
 * forwards taps on the row button or the details view to the RowClickInterface given at
 * construction. replaceJobs and clear do not call notifyDataSetChanged, so callers must notify
 * afterwards.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.ui.RbBaseAdapter;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.JobsModelV2;

import java.util.ArrayList;
import java.util.List;

public class JobsAdapter extends RbBaseAdapter {

    public interface RowClickInterface{
        void onJobClicked(JobsModelV2.Job job);
        void onJobDetailsClicked(JobsModelV2.Job job);
    }

    /**
     * These are the indexes into the two-element array that computeSectionOffset returns.
     */
    private static final int SECTION_INDEX = 0;
    private static final int SECTION_OFFSET = 1;
    /**
     * Row types must stay within 0 to getViewTypeCount() - 1, or list recycling breaks.
     */
    private static final int ROW_TYPE_HEADER = 0;
    private static final int ROW_TYPE_REQUEST = 1;

    private final LayoutInflater mInflater;
    private final RowClickInterface mRowClickInterface;

    private final List<JobsModelV2.Section> mSections = new ArrayList<JobsModelV2.Section>();

    public JobsAdapter(LayoutInflater inflater, RowClickInterface rowClickInterface) {
        mInflater = inflater;
        mRowClickInterface = rowClickInterface;
    }

    /**
     * A null model, or one with null sections, leaves the adapter empty rather than failing.
     */
    public void replaceJobs(JobsModelV2 jobs) {
        mSections.clear();
        if(jobs != null && jobs.getSections() != null) {
            mSections.addAll(jobs.getSections());
        }
    }

    public void clear(){
        mSections.clear();
    }

    @Override
    public int getCount() {
        // Each section counts as one header plus getSize() job rows. For example, sections of
        // sizes 2 and 0 give 3 + 1 = 4 rows. Job rows are fetched from getJobs() at offset - 1, so
        // getSize() must not exceed the length of that list.
        int count = 0;
        for(final JobsModelV2.Section section : mSections){
            ++count;
            count += section.getSize();
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType( computeSectionOffset(position) );
    }

    /**
     * An offset of 0 within a section is its header, and any other offset is a job.
     */
    public int getItemViewType(int[] sectionData){
        return sectionData[SECTION_OFFSET] == 0 ? ROW_TYPE_HEADER : ROW_TYPE_REQUEST;
    }

    @Override
    public Object getItem(int position) {
        return getItem( computeSectionOffset(position) );
    }

    /**
     * Headers return the section name as a String, and job rows return the Job at offset - 1,
     * since the header takes offset 0.
     */
    private Object getItem(int[] sectionData){
        final int sectionIndex = sectionData[SECTION_INDEX];
        final int offset = sectionData[SECTION_OFFSET];

        final JobsModelV2.Section section = mSections.get(sectionIndex);
        Object item = null;
        if(offset == 0){
            item = section.getName();
        }else{
            List<JobsModelV2.Job> jobs = section.getJobs();
            item = jobs.get(offset-1);
        }
        return item;
    }

    /**
     * Walks the sections, adding each one's size plus one for its header, until the position falls
     * inside one. For example, with sizes 2 and 3 the sections span 3 and 4 rows. Position 4 skips
     * the first section (3 > 4 fails), sets totalSoFar to 3 and the index to 1, then lands in the
     * second section at offset 1, which is its first job. With no sections, or a position past the
     * end, the offset stays 0 and the index ends at the section count.
     */
    private int[] computeSectionOffset(int position){
        final int[] sectionData = {0,0};

        int totalSoFar = 0;
        for(final JobsModelV2.Section section : mSections){
            final int sectionSize = section.getSize() + 1;
            if(sectionSize + totalSoFar > position){
                // this is the section; now find the offset within this section
                final int offset = position - totalSoFar;
                sectionData[SECTION_OFFSET] = offset;
                break;
            }else{
                totalSoFar += sectionSize;
                ++sectionData[SECTION_INDEX];
            }
        }
        return sectionData;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The pair is computed once and handed to both the type lookup and the binders, so the
        // sections are walked only once per row.
        final int[] sectionData = computeSectionOffset(position);
        final int viewType = getItemViewType(sectionData);
        switch (viewType){
            case ROW_TYPE_HEADER:
                convertView = getHeaderView(sectionData, convertView, parent);
                break;
            case ROW_TYPE_REQUEST:
                convertView = getRequestView(sectionData, convertView, parent);
                break;
            // getItemViewType only returns the two row types, so this branch is not reached.
            default:
                convertView = null;
                break;
        }
        return convertView;
    }

    /**
     * The header layout's root view is cast straight to TextView, so that layout must be a bare
     * TextView.
     */
    private View getHeaderView(int[] sectionData, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.header_request_row, parent, false);
        }
        final String sectionName = (String) getItem(sectionData);
        TextView tv = (TextView)convertView;
        tv.setText(sectionName);
        return convertView;
    }

    private View getRequestView(int[] sectionData, View convertView, ViewGroup parent){
        if(convertView == null){
            // The holder is created only when a row is inflated and is stored in its tag. Recycled
            // rows reuse it and are simply rebound through setCurrentJob.
            convertView = mInflater.inflate(R.layout.request_row, parent, false);
            final RequestViewHolder holder = new RequestViewHolder(convertView);
            convertView.setTag(holder);
        }

        RequestViewHolder holder = (RequestViewHolder) convertView.getTag();
        final JobsModelV2.Job job = (JobsModelV2.Job) getItem(sectionData);
        holder.setCurrentJob(job);

        return convertView;
    }

    /**
     * Caches a job row's child views and holds the job currently shown, so a recycled row's
     * listener acts on the job it now displays.
     */
    class RequestViewHolder{

        JobsModelV2.Job currentJob;
        final TextView jobTitle;
        final TextView jobStatus;
        final NetworkImageView jobImage;
        final View jobCanceledView;
        final View defaultImage;

        /**
         * One listener serves both clickable views and dispatches on the view id. The null check
         * ignores taps that arrive before any job is bound.
         */
        final View.OnClickListener jobClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(currentJob != null) {
                    switch (v.getId()) {
                        case R.id.RequestRow_job_details:
                            mRowClickInterface.onJobDetailsClicked(currentJob);
                            break;
                        case R.id.RequestRow_job_button:
                            mRowClickInterface.onJobClicked(currentJob);
                            break;
                    }
                }
            }
        };

        RequestViewHolder(final View content){
            jobTitle = (TextView)content.findViewById(R.id.RequestRow_job_title);
            jobStatus = (TextView)content.findViewById(R.id.RequestRow_job_status);
            jobImage = (NetworkImageView)content.findViewById(R.id.RequestRow_job_image);
            jobCanceledView = content.findViewById(R.id.RequestRow_job_canceled_state);
            defaultImage = content.findViewById(R.id.RequestRow_default_image);

            View button = content.findViewById(R.id.RequestRow_job_button);
            button.setOnClickListener(jobClickListener);

            View jobDetailsView = content.findViewById(R.id.RequestRow_job_details);
            jobDetailsView.setOnClickListener(jobClickListener);
        }

        /**
         * Every branch sets all three image-area views, so a recycled row keeps nothing from the
         * job it showed before.
         */
        void setCurrentJob(final JobsModelV2.Job job){
            currentJob = job;
            jobTitle.setText(job.getName());
            jobStatus.setText(job.getStatusText());

            final String jobIcon = job.getImageUrl();
            final String status = job.getStatus();

            // The order of precedence is a non-empty image URL, then a status of "C" in either
            // case, then the default image. Exactly one of the three views ends up visible.
            if(jobIcon != null && jobIcon.length() > 0) {
                jobImage.setImageUrl(jobIcon, VolleyManager.getImageLoader());
                jobImage.setVisibility(View.VISIBLE);
                jobCanceledView.setVisibility(View.GONE);
                defaultImage.setVisibility(View.GONE);
            }else if (status != null && status.equalsIgnoreCase("C")) { // TODO - constants needed
                jobImage.setVisibility(View.GONE);
                jobCanceledView.setVisibility(View.VISIBLE);
                defaultImage.setVisibility(View.GONE);
            }else {
                jobImage.setVisibility(View.GONE);
                jobCanceledView.setVisibility(View.GONE);
                defaultImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
