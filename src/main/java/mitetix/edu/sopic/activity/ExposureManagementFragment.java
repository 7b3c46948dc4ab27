/*
 * Lets a teacher view and edit their public profile: nickname, introduction and price. When the
 * view is created, it fetches the stored values synchronously and fills the three fields. The
 * apply button posts the edited values back and reports success or failure with a toast. Finally
 * it closes MainActivity's loading dialog.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class ExposureManagementFragment extends Fragment{

    private EditText editExposePrice = null;
    private EditText editExposeNick = null;
    private EditText editExposeIntro= null;



    private Button btnExposeApply= null;

    public ExposureManagementFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exposure_management, container, false);

        editExposeIntro = (EditText) v.findViewById(R.id.editExposeIntro);
        editExposeNick = (EditText) v.findViewById(R.id.editExposeNick);
        editExposePrice = (EditText) v.findViewById(R.id.editExposePrice);

        btnExposeApply = (Button)v.findViewById(R.id.btnExposeApply);

        // Asks for this teacher's exposure info using the teacher index held by the application
        // object; the call blocks until the server replies.
        String[]     paramname = {"mode","tidx"};
        String[]     paramvalue = {"exposeInfo",((GlobalVariable)getActivity().getApplication()).getTeacherIDX()};
        String exposeInfo =((GlobalVariable)getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/teacher",paramname,paramvalue);
        // Cuts off anything after the last row terminator. The 6 is the length of "/EnoL/", so the
        // terminator itself is kept, e.g. "a/sPaC/b/sPaC/c/sPaC/d/EnoL/xyz" becomes
        // "a/sPaC/b/sPaC/c/sPaC/d/EnoL/".
        int lastRowEnd = exposeInfo.lastIndexOf("/EnoL/");
        if( lastRowEnd != -1 ) {
            exposeInfo = exposeInfo.substring(0,lastRowEnd+6);
        }
        if( exposeInfo.indexOf("/EnoL/") != -1 ) {
            String Rows[] = exposeInfo.split("/EnoL/", -1);
            // Only the first row is used. Column 0 is skipped, and columns 1, 2 and 3 fill nick,
            // intro and price, so in the example above b, c and d go into the fields.
            if( Rows[0].indexOf("/sPaC/")!=-1 ) {
                String Cols[] = Rows[0].split("/sPaC/", -1);
                editExposeNick.setText(Cols[1]);
                editExposeIntro.setText(Cols[2]);
                editExposePrice.setText(Cols[3]);
            }
        }else{
            // A reply with no row terminator, including the empty string returned on failure,
            // leaves the fields blank and shows an error toast.
            Toast.makeText(getActivity().getApplicationContext()," error", Toast.LENGTH_LONG).show();
        }
        btnExposeApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the edited values paired by position with their parameter names; an empty
                // reply counts as failure and any other reply as success.
                String[]     paramname = {"mode","tidx","price","nick","teacherintro"};
                String[]     paramvalue = {"setexposeInfo",((GlobalVariable)getActivity().getApplication()).getTeacherIDX(),editExposePrice.getText().toString(),editExposeNick.getText().toString(),editExposeIntro.getText().toString()};
                String result = ((GlobalVariable)getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/teacher",paramname,paramvalue);
                if(result.equals("")){
                    Toast.makeText(getActivity().getApplicationContext(),R.string.CannotGetInformation, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getActivity().getApplicationContext(),R.string.DoneToSetInformation, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Posts to MainActivity's handler so the loading dialog is closed just after this view is
        // built, if it is still showing.
        MainActivity mainActivity = (MainActivity) MainActivity.mainContext;
        mainActivity.mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing())
                        mainActivity.mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);




        return v;

    }


}
