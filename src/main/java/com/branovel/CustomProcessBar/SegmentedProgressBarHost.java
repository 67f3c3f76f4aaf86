package com.branovel.CustomProcessBar;

/**
 * Holder of the listener that a SegmentedProgressBar tells when its segment is full.
 */
public interface SegmentedProgressBarHost {

    interface ProgressCompleteListener {
        void onNextStory();
    }
}
