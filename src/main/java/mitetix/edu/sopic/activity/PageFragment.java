/*
 * Shows one walkthrough page from SplashActivity's pager. create stores the page index in the
 * fragment's arguments, and onCreateView uses that index to pick the same slot in TEXTS and
 * PICTURES.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mitetix.edu.sopic.R;

/** One page of SplashActivity's walkthrough: its own text and picture. */
public class PageFragment extends Fragment {

    private static final String ARG_PAGE = "page";
    private static final int[] TEXTS = {R.string.walkthrough_1, R.string.walkthrough_2};
    private static final int[] PICTURES = {R.drawable.walkthrough_1, R.drawable.walkthrough_2};

    /**
     * The index goes in the arguments Bundle because Android keeps a fragment's arguments when it
     * recreates the fragment.
     */
    public static PageFragment create(int pageNumber) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);
        // Must be 0 or 1, since TEXTS and PICTURES each have two entries at matching positions.
        int page = getArguments().getInt(ARG_PAGE);
        ((ImageView) rootView.findViewById(R.id.imgPage)).setImageResource(PICTURES[page]);
        ((TextView) rootView.findViewById(R.id.txtPage)).setText(TEXTS[page]);
        return rootView;
    }
}
