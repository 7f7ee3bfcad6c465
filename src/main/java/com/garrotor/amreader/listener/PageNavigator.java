/*
 * Moves to the first, previous, next or last page.
 */
package com.garrotor.amreader.listener;

public interface PageNavigator {
    void showFirstPage();
    void showPreviousPage();
    void showNextPage();
    void showLastPage();
}
