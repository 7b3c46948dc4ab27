/*
 * Builds the home screen from values held in the GlobalVariable application object and from
 * synchronous server calls made while the view is created. It maps the user's level code to a step
 * on a white-tinted progress bar and shows the current coin balance. It then fills the exercise
 * and correction counters, using teacher-specific requests when the user type contains "T" and,
 * otherwise, counting files on external storage and using per-user requests. It then starts the
 * profile picture download, makes the coin banner open CoinManagementActivity, and posts a task
 * that dismisses MainActivity's progress dialog.
 */
package mitetix.edu.sopic.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.custom.TypeFaceTextView;

public class HomeFragment extends Fragment {
    /**
     * Level step shown on the home screen; onCreateView sets it to a value from 0 to 7.
     */
    private ProgressBar progressMainLevel=null;                                     //화면 상의 레벨 관련 프로그래스 바
    private TextView txtMainExerciseNum=null;                                       //문제 수 하이라이트
    private TextView txtMainCorrectionRequest=null;                                 //첨삭 요청 하이라이트
    /**
     * Shows the number of finished corrections, taken directly from the server response.
     */
    private TextView txtMainCorrectionDone=null;
    private ImageView imgMainUserPic = null;
    private TypeFaceTextView txtMainBannerCoin = null;
    private LinearLayout layerMainBannerCurrentCoin = null;

    public HomeFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Filled at the end of onCreateView from a profile image address built from the user's
        // email.
        imgMainUserPic = (ImageView) rootView.findViewById(R.id.frameUserPic);

        //Hightlight
        txtMainCorrectionDone = (TextView)rootView.findViewById(R.id.txtMainCorrectionDone);
        txtMainCorrectionRequest = (TextView) rootView.findViewById(R.id.txtMainCorrectionRequest);
        txtMainExerciseNum = (TextView)rootView.findViewById(R.id.txtMainExerciseNum);

        progressMainLevel = (ProgressBar)rootView.findViewById(R.id.progressMainLevel);
        txtMainBannerCoin   = (TypeFaceTextView)  rootView.findViewById(R.id.txtMainBannerCurrentCoin);
        layerMainBannerCurrentCoin  = (LinearLayout) rootView.findViewById(R.id.layerMainBannerCurrentCoin);

        //--get User Level!
        if(((GlobalVariable) getActivity().getApplication()).getUserLevel() != null) {
            // Each known level code maps to a fixed step, for example "IM2" gives 4. A non-null
            // code that matches none of the codes gives 0. A null level skips this block, so the
            // bar keeps its layout progress.
            if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("NH")) {            //NH
                progressMainLevel.setProgress(1);
            } else if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("IL")) {     //IL
                progressMainLevel.setProgress(2);
            } else if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("IM1")) {
                progressMainLevel.setProgress(3);
            } else if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("IM2")) {
                progressMainLevel.setProgress(4);
            } else if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("IM3")) {
                progressMainLevel.setProgress(5);
            } else if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("IH")) {     //IH
                progressMainLevel.setProgress(6);
            } else if (((GlobalVariable) getActivity().getApplication()).getUserLevel().equals("AL")) {     //AL
                progressMainLevel.setProgress(7);
            } else {
                progressMainLevel.setProgress(0);
            }
        }

        // SRC_IN keeps the drawable's shape and alpha but replaces every colour with white.
        progressMainLevel.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        //--Get Coin
        String[] paramname = {"mode", "uidx"};
        // Names and values are paired by index, so both arrays must keep the same length and
        // order.
        String[] paramvalue = {"get",((GlobalVariable) getActivity().getApplication()).getUserIDX()};
        String tmpRTN =((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/purchase",paramname,paramvalue);
        // Any response containing "fail!" leaves the layout text in place. Otherwise the raw
        // response is appended to the label, so a response of "150" shows as "<CurrentCoin>: 150".
        if(!tmpRTN.contains("fail!")){
            txtMainBannerCoin.setText(getResources().getString(R.string.CurrentCoin)+": "+tmpRTN);
        }

        //--Highlight
        if(((GlobalVariable) getActivity().getApplication()).getUserType().contains("T")) {
            // Teachers have no exercise count, so the counter shows a literal "X" and both
            // correction counts are queried by teacher index.
            txtMainExerciseNum.setText("X");

            //--Get value - First : Correction (Request)
            String[] paramname_2 = {"mode", "tidx"};
            String[] paramvalue_2 = {"getNumRequestByTeacher", ((GlobalVariable) getActivity().getApplication()).getTeacherIDX()};

            String tmpRTN_2 = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname_2, paramvalue_2);
            // Unlike the coin request, the response is shown as returned, with no check for a
            // failure marker.
            txtMainCorrectionRequest.setText(tmpRTN_2);

            //--Get value - First : Correction(Done)
            String[] paramname_3 = {"mode", "tidx"};
            String[] paramvalue_3 = {"getNumDoneByTeacher", ((GlobalVariable) getActivity().getApplication()).getTeacherIDX()};

            String tmpRTN_3 = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname_3, paramvalue_3);
            txtMainCorrectionDone.setText(tmpRTN_3);
        }else {
            //-Exercise
            String path = Environment.getExternalStorageDirectory().toString() + "/sopic";
            // listFiles returns null when the folder does not exist or cannot be listed, and the
            // next line turns that into "0". Every entry counts, subfolders included.
            File[] file = new File(path).listFiles();
            txtMainExerciseNum.setText(String.valueOf(file != null ? file.length : 0));

            //--Get value - First : Correction (Request)
            String[] paramname_2 = {"mode", "uidx"};
            String[] paramvalue_2 = {"getNumRequest", ((GlobalVariable) getActivity().getApplication()).getUserIDX()};

            String tmpRTN_2 = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname_2, paramvalue_2);
            txtMainCorrectionRequest.setText(tmpRTN_2);

            //--Get value - First : Correction(Done)
            String[] paramname_3 = {"mode", "uidx"};
            String[] paramvalue_3 = {"getNumDone", ((GlobalVariable) getActivity().getApplication()).getUserIDX()};

            String tmpRTN_3 = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname_3, paramvalue_3);
            txtMainCorrectionDone.setText(tmpRTN_3);
        }
        ImageDownloader.download("http://203.0.113.18/uploadforprofile/Profile_" + ((GlobalVariable) getActivity().getApplication()).getUserEmail().replace('@', '_').replace('.', '_') + ".png", imgMainUserPic, (BitmapDrawable) getResources().getDrawable(R.drawable.ic_profile), imgMainUserPic.getWidth(), imgMainUserPic.getHeight());

        layerMainBannerCurrentCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coin banner opens the coin management screen on top of the current activity.
                Intent intent_loading = new Intent(getActivity().getBaseContext(), CoinManagementActivity.class);
                startActivity(intent_loading);
            }
        });

        // MainActivity is reached through its static context and handler. The 1 ms delay runs the
        // dismissal on a later turn of the handler, after this view has been returned.
        final MainActivity mainActivity = (MainActivity)MainActivity.mainContext;
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is dismissed only if it exists and is showing. Any exception is
                    // printed and swallowed, so a failed dismissal does not stop the home screen.
                    if((mainActivity.mProgressDialog!=null)&&(mainActivity.mProgressDialog.isShowing())) mainActivity.mProgressDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
