/*
 * Builds the pretest list while the view is created. It makes a blocking "list" request to the
 * script endpoint and takes the second column of each "/EnoL/" row as a question. It then shows
 * the numbered questions and closes MainActivity's shared progress dialog.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

/** The pretest: the sample test's questions, read from the server's script questions. */
public class ExampleFragment extends Fragment {

    List<String> questionList = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_example, container, false);

        String[] paramname = {"mode"};
        String[] paramvalue = {"list"};
        String tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/script", paramname, paramvalue);
        // Numbers come from the list size, so skipped rows leave no gaps. Three rows with the
        // middle one lacking "/sPaC/" give "Q1. ..." and "Q2. ...". Each kept row needs at least
        // two columns.
        for (String row : tmpRTN.split("/EnoL/")) {
            if (row.indexOf("/sPaC/") == -1) continue;
            String[] Cols = row.split("/sPaC/");
            questionList.add("Q" + (questionList.size() + 1) + ". " + Cols[1]);
        }

        ListView lstExample = (ListView) rootView.findViewById(R.id.lstExample);
        lstExample.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, questionList));

        //로딩다이얼로그 끝
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog may be missing or already closed, so both cases are checked, and a
                // failure is only printed.
                try {
                    if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) {
                        MainActivity.mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);
        return rootView;
    }
}
