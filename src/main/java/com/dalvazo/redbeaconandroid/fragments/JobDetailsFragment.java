/*
 * Shows one job's description, location, notes and up to five media thumbnails. Note submissions,
 * add-media taps and thumbnail taps go to the host activity through JobDetailsFragmentCallback.
 * Job data arrives through addJobdata, before or after the view exists: it is stored in mJob and
 * applied at once if a view is present, otherwise onViewCreated applies it. onCreateView builds a
 * fixed pool of hidden thumbnail views, and addMediaToView fills that pool by position on every
 * update.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.view.OverlayNetworkImageView;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.JobDetailsModel;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.List;

public class JobDetailsFragment extends RbFragment {

	/**
	 * Size of the thumbnail pool; the add-media button is hidden once the job holds this many
	 * items.
	 */
	private static final int MAX_IMAGE_UPLOAD = 5;
	private JobDetailsFragmentCallback mCallback;
	private JobDetailsModel mJob;
	/**
	 * Container holding the pooled thumbnails in front of its layout-defined children.
	 */
	private ViewGroup mMediaView;

	public interface JobDetailsFragmentCallback {
		public void onAddNewNote(String note);

		public void onAddnewPhoto();

		public void onImageClick(int position);
	}
	
	public static JobDetailsFragment newInstance() {
		return new JobDetailsFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (JobDetailsFragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement JobDetailsFragmentCallback");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View content = inflater.inflate(R.layout.fragment_job_details,
				container, false);
		mMediaView = (ViewGroup) content
				.findViewById(R.id.JobFragment_media);

		for (int i = 0; i < MAX_IMAGE_UPLOAD; i++) {
			OverlayNetworkImageView image = (OverlayNetworkImageView) inflater
					.inflate(R.layout.message_image, mMediaView, false);
			image.setVisibility(View.GONE);
			// Inserting at index 0 keeps the layout's own children after the thumbnails, and
			// addMediaToView depends on that order.
			mMediaView.addView(image, 0);
		}

		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View sendNote = view.findViewById(R.id.send);
		EditText noteField = (EditText) view.findViewById(R.id.note_field);
		addNoteListener(sendNote, noteField);

		View addPhotoButton = view.findViewById(R.id.add_media);
		addMediaListener(addPhotoButton);

		if (mJob != null) {
			updateJobFields(view, false);
		} else {
			// With no job data yet, the add-media button stays hidden until addJobdata supplies a
			// job.
			Utils.setViewVisiblity(view, R.id.add_media, false);
		}
	}

	/**
	 * Pass clearNote as true to empty the note field and hide the keyboard, for example after a
	 * note has been accepted.
	 */
	public void addJobdata(JobDetailsModel jobDetails, boolean clearNote) {
		mJob = jobDetails;
		View content = getView();
		if (content != null) {
			updateJobFields(content, clearNote);
		}
	}

	private void updateJobFields(View content, boolean clearNote) {
		Utils.setViewVisiblity(content, R.id.canceled_banner, mJob.isCanceled());
		// For example, a job with 4 media items still shows the button, while one with 5 hides it;
		// a canceled job never shows it.
		boolean showAddMedia = !mJob.isCanceled() && (mJob.getMedia().size() <= 4);
		Utils.setViewVisiblity(content, R.id.add_media, showAddMedia);
		Utils.setViewVisiblity(content, R.id.add_note, !mJob.isCanceled());
		
		// update job updates
		LinearLayout notes = (LinearLayout) content.findViewById(R.id.notes);
		updateNotes(notes, mJob);
		
		if (clearNote) {
			EditText noteField = (EditText) content
					.findViewById(R.id.note_field);
			noteField.setText("");
			noteField.clearFocus();
			hideKeyboard(noteField);
		}
		
		TextView detailsView = (TextView) content
				.findViewById(R.id.description);
		detailsView.setText(mJob.getRequest());
		
		String location = Utils.format("%s, %s %s", mJob.getCity(),
				mJob.getState(), mJob.getZipcode());
		TextView locationView = (TextView) content
				.findViewById(R.id.location);
		locationView.setText(location);

		addMediaToView(mJob.getMedia());
	}

	/**
	 * Reuses existing note rows by position and appends a new row only when the updates outnumber
	 * the rows, so refreshing with the same updates does not duplicate notes.
	 */
	private void updateNotes(ViewGroup notes, JobDetailsModel jobDetails) {
		notes.setVisibility(View.VISIBLE);
		int rowNumber = 0;
		for (JobDetailsModel.UpdateModel update : jobDetails.getUpdates()) {
			if (notes.getChildCount() <= rowNumber) {
				postNote(notes, update.getDetails());
			} else {
				TextView noteView = (TextView) notes.getChildAt(rowNumber);
				noteView.setText(update.getDetails());
			}
			rowNumber++;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void postNote(ViewGroup notes, String note) {
		TextView noteView = new TextView(getActivity());
		noteView.setText(note);
		noteView.setPadding(10, 10, 10, 10);
		int background = getResources().getColor(R.color.white);
		noteView.setBackgroundColor(background);
		noteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 2-pixel bottom margin leaves a gap between the white note rows.
		lp.setMargins(0, 0, 0, 2);
		
		notes.addView(noteView, lp);
	}	
	
	private void addMediaToView(List<MediaModel> mediaArray) {

		// the last child is not a thumbnail; the thumbnails were inserted in front of it
		for (int i = 0; i < mMediaView.getChildCount() - 1; i++) {
			OverlayNetworkImageView image = (OverlayNetworkImageView) mMediaView
					.getChildAt(i);

			// Thumbnails are matched to media by index. A job with 3 items shows slots 0 to 2 and
			// hides slots 3 and 4, and any items beyond the pool are not shown.
			if (i < mediaArray.size()) {
				MediaModel media = mediaArray.get(i);
				
				image.setImageUrl(media.getThumbNailUrl(),
						VolleyManager.getImageLoader());
				if (media.isVideo()) {
					image.setForegroundDrawable(R.drawable.ic_play_small);
				} else {
					// Passing 0 clears a play overlay left on a reused slot that earlier held a
					// video.
					image.setForegroundDrawable(0);
				}
				image.setVisibility(View.VISIBLE);
				// The listener is set again on every update, with the slot index, which equals the
				// media index.
				addPhotoThumbnailListener(image, i);
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}

	private void addPhotoThumbnailListener(View thumbnail, final int position) {
		thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallback.onImageClick(position);
			}
		});

	}

	private void addNoteListener(View addNoteView, final EditText noteField) {
		addNoteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String note = noteField.getText().toString();
				// Notes made only of whitespace are not sent, and the text that is sent is not
				// trimmed. The field is emptied only when the host later calls addJobdata with
				// clearNote set to true.
				if (note.trim().length() > 0) {
					mCallback.onAddNewNote(note);
				}
			}
		});
	}

	private void addMediaListener(View newMediaButto) {
		newMediaButto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallback.onAddnewPhoto();
			}
		});
	}
}
