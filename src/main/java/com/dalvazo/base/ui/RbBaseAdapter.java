/*
 * Adds to BaseAdapter one optional listener that each notifyDataSetChanged also tells whether the
 * adapter is now empty.
 */
package com.dalvazo.base.ui;

import android.widget.BaseAdapter;

/**
 * Base class for our adapters.
 */
public abstract class RbBaseAdapter extends BaseAdapter {

    private DataSetListener mDataSetListener;

    public void setDataSetChangedListener(DataSetListener dataSetListener) {
        mDataSetListener = dataSetListener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The listener runs after the base class notifies its observers; with none set, only those
        // run.
        if (mDataSetListener != null) {
            mDataSetListener.dataSetChanged(isEmpty());
        }
    }

    /**
     * Called when the Dataset is changed.
     */
    public interface DataSetListener {

        void dataSetChanged(boolean isEmpty);

    }

}
