/*
 * Builds the navigation drawer's list from the nav_drawer_labels string array and passes taps to
 * the listener before closing the drawer. The activity must call setDrawerListener and setUp
 * before the first tap. Without setDrawerListener the click handler meets a null listener. setUp
 * provides the DrawerLayout and container view that doCloseDrawer uses.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.R;

/** MainActivity's navigation drawer: the left menu and one item per label of nav_drawer_labels. */
public class FragmentDrawer extends Fragment {

    /**
     * Gets one item per label each time the view is created; the adapter shows each item's
     * toString, which is its title.
     */
    public List<NavDrawerItem> data = new ArrayList<NavDrawerItem>();

    private DrawerLayout mDrawerLayout;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        for (String title : getResources().getStringArray(R.array.nav_drawer_labels)) {
            data.add(new NavDrawerItem(title));
        }
        ListView drawerList = (ListView) layout.findViewById(R.id.drawerList);
        // The adapter puts each item's toString into the R.id.title TextView of nav_drawer_row.
        drawerList.setAdapter(new ArrayAdapter<NavDrawerItem>(getActivity(), R.layout.nav_drawer_row, R.id.title, data));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is told first, then the drawer closes, so the listener gets the
                // tapped row and its position while the drawer is still open.
                drawerListener.onDrawerItemSelected(view, position);
                doCloseDrawer();
            }
        });
        return layout;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer's own view, found in the activity by id; closeDrawer needs this exact view.
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after setUp returns, when the drawer's open or closed
        // state is settled, and the toolbar icon matches it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public void doCloseDrawer() {
        mDrawerLayout.closeDrawer(containerView);
    }

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    /**
     * Holds one label; toString returns the title because ArrayAdapter shows that text.
     */
    public static class NavDrawerItem {
        private final String title;

        NavDrawerItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
