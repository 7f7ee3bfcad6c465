package com.garrotor.amreader.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.LinkDialog;

import java.io.File;

/**
 * Shows the issue cover and opens its link when tapped.
 */
public class CoverFragment extends Fragment implements OnClickListener {
    private final String tag = CoverFragment.class.getSimpleName();
    int position;
    Article item;
    ImageView coverView;

    /**
     * The position goes in the arguments so it survives re-creation; onCreate resolves the Article
     * from it.
     */
    public static CoverFragment newInstance(int position) {
        CoverFragment cf = new CoverFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        cf.setArguments(args);
        return cf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int coverViewLayoutId = ReaderApplication.resources.getIdentifier("cover_view_layout", "layout", ReaderApplication.packageName);
        View view = inflater.inflate(coverViewLayoutId, null);
        int idCoverImage = ReaderApplication.resources.getIdentifier("cover_image", "id", ReaderApplication.packageName);
        coverView = (ImageView) view.findViewById(idCoverImage);
        // item is set in onCreate, which runs before onCreateView.
        String imageUrl = item.getCover().getImageUrl();
        String imageName = AppUtils.getFileName(imageUrl);
        File file = new File(ReaderApplication.getInstance().getIssueDirectory(PageFragmentAdapter.appState.getIssueId()), imageName);
        if (file.exists()) {
            imageUrl = "file://" + file.getAbsolutePath().toString();
        }
        Log.d(tag, "Cover Image Url : " + imageUrl);
        coverView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ContentLoader.getInstance().displayImage(imageUrl, coverView);
        coverView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to the first page.
        position = (getArguments() != null) ? getArguments().getInt("position") : 0;
        // PageFragmentAdapter.items must already contain this position.
        item = PageFragmentAdapter.items.get(position);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == coverView.getId()) {
            // Taps do nothing when links are disabled or the cover has no link.
            if (ReaderApplication.linksEnabled) {
                if (!item.getCover().getLinkUrl().isEmpty()) {
                    if (item.getCover().getLinkUrl().startsWith("mailto:")) {
                        // Strips the "mailto:" prefix; "mailto:x" becomes the single recipient
                        // "x".
                        String emailAddress = item.getCover().getLinkUrl()
                                .replace("mailto:", "");
                        final Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        // message/rfc822 limits the chooser to email apps.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{emailAddress});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        // With no app to handle the intent, startActivity throws; the exception is
                        // caught and logged, and the tap is ignored.
                        try {
                            getActivity().startActivity(
                                    Intent.createChooser(emailIntent, ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Every non-mail link goes to LinkDialog, built on the adapter's static
                        // context.
                        new LinkDialog(
                                PageFragmentAdapter.context,
                                item.getCover().getLinkUrl()).show();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ContentLoader.getInstance().clearCache();
        super.onDestroy();
    }

}
