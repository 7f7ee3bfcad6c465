/*
 * Hosts the how-to-navigate screen. It inflates a container layout and puts a new
 * HowToNavigateFragment into its howto_content_frame. This happens both when the view is created
 * and again on every configuration change. Each replace builds a fresh child, so the child's size
 * and visibility choices are computed again for the current orientation.
 */
package com.garrotor.amreader.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.ReaderApplication;

public class HowToContainerFragment extends Fragment {

    public HowToContainerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(ReaderApplication.resources.getIdentifier(
                "newui_how_to_navigate_container", "layout",
                ReaderApplication.packageName), container, false);

        HowToNavigateFragment navigateFragment = new HowToNavigateFragment();

        // The transaction goes through getFragmentManager(), the manager that holds this fragment.
        // The child is added with an empty tag.
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(
                ReaderApplication.resources.getIdentifier("howto_content_frame", "id",
                        ReaderApplication.packageName), navigateFragment, "");

        // commit only schedules the replace, so the content frame in the view returned below
        // exists by the time the transaction runs.
        transaction.commit();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new instance is needed because HowToNavigateFragment sets up its layout only in
        // onCreateView; the replace removes the previous child.
        HowToNavigateFragment navigateFragment = new HowToNavigateFragment();

        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(
                ReaderApplication.resources.getIdentifier("howto_content_frame", "id",
                        ReaderApplication.packageName), navigateFragment, "");

        transaction.commit();

    }

}
