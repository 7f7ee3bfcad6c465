package com.garrotor.amreader.pager;

import android.widget.TextView;

/**
 * Group header TextView cached in the row's tag for recycled headers.
 */
class GroupViewHolder {
    TextView issueName;
}
