/*
 * Told which story the user deleted from a list.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Story;

public interface ItemDeleteListener {

    public void onItemDelete(Story story);
}
