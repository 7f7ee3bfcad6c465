package com.garrotor.amreader.pager;

import android.widget.TextView;

import com.garrotor.amreader.view.MagicImageView;

/**
 * Child-row views cached in the row's tag, so getChildView skips findViewById on reuse.
 */
class ChildViewHolder {
    TextView storyName;
    TextView sessionName;
    MagicImageView thumbnail;
}
