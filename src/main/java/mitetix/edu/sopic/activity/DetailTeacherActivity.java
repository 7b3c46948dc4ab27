/*
 * Builds a teacher detail screen from a seven-string array passed in the launching Intent under
 * "value". It fetches that teacher's reviews from the server with a blocking call and parses them
 * into the list behind a ListView adapter. The short intro switches between a 10-character preview
 * and the full text, using the shared toggleIntro flag. The send button compares the user's coin
 * balance with the teacher's price before opening VoiceListActivity. A separate thread loads the
 * profile image, and onCreate joins it before it returns, while ReviewListAdapter draws each
 * review row.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class DetailTeacherActivity extends ActionBarActivity {
	Button btnSendToTeacher=null;
	TextView txtTeacherName=null;
	ImageView imageTeacherImage=null;
	TextView txtTeacherIntro=null;
	TextView txtReview=null;
	TextView txtDetailTeacherIntro=null;
	LinearLayout layoutMoreIntro=null;
	TextView txtTeacherIntroMore=null;
	ImageView imgTeacherIntroMore=null;
	/**
	 * The selected fields keep Intent array entries 0 to 6 so that the listeners created in
	 * onCreate can read them after onCreate returns.
	 */
	String selectedIDX="";
	String selectedNick="";
	String selectedScore="";
	String selectedImage="";
	String selectedPrice="";
	String selectedTeacherIntro="";
	String selectedIntro="";
	/**
	 * False while the truncated preview is shown and true while the full intro is shown; only the
	 * layoutMoreIntro listener flips it.
	 */
	boolean toggleIntro=false;
	ReviewListAdapter reviewAdapter;
	/**
	 * The adapter holds this same list object, so the reviews added here later in onCreate are
	 * what getCount and getView read.
	 */
	List<typeReview> reviewsList = new ArrayList<typeReview>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_teacher);
		btnSendToTeacher=(Button)findViewById(R.id.btnDetailSendToTeacher);
		imageTeacherImage=(ImageView)findViewById(R.id.imgDetailTeacherImage);
		txtTeacherName=(TextView)findViewById(R.id.txtTeacherName);
		txtTeacherIntro=(TextView)findViewById(R.id.txtTeacherIntro);
		txtReview=(TextView)findViewById(R.id.txtReview);
		txtDetailTeacherIntro=(TextView)findViewById(R.id.txtDetailTeacherIntro);
		layoutMoreIntro=(LinearLayout)findViewById(R.id.layoutMoreIntro);
		imgTeacherIntroMore=(ImageView)findViewById(R.id.imgTeacherIntroMore);
		txtTeacherIntroMore=(TextView)findViewById(R.id.txtTeacherIntroMore);
		Intent intent = getIntent();
		// Expected order is idx, nick, score, image file name, price, short intro, detailed intro;
		// the array needs at least seven entries or the reads below throw
		// ArrayIndexOutOfBoundsException.
		String[] tmp=intent.getStringArrayExtra("value");
		selectedIDX=tmp[0];
		selectedNick=tmp[1];
		selectedScore=tmp[2];
		selectedImage=tmp[3];
		selectedPrice=tmp[4];
		selectedTeacherIntro=tmp[5];
		selectedIntro=tmp[6];
		txtTeacherName.setText(tmp[1]);
		// A 15-character intro shows its first 10 characters plus "...", while one of 10 or fewer
		// characters is shown whole.
		if(tmp[5].length()>10)
			txtTeacherIntro.setText(tmp[5].substring(0, 10)+ "...");
		else txtTeacherIntro.setText(tmp[5]);
		// An empty intro hides the preview view entirely instead of showing a blank line.
		if(tmp[5].length()<1) txtTeacherIntro.setVisibility(View.GONE);
		txtDetailTeacherIntro.setText(selectedIntro);
		reviewAdapter = new ReviewListAdapter(this,reviewsList);
		ListView lview = (ListView)this.findViewById(R.id.lstReviews);
		lview.setAdapter(reviewAdapter);
		String[] paramname = new String[]{"mode","tidx"};
		String[] paramvalue = new String[]{"getForDetailTeacher",selectedIDX};
		// Sends mode getForDetailTeacher with the teacher idx and waits for the response text that
		// is parsed below.
		String tmpRTN=((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/score", paramname, paramvalue);
		if(tmpRTN.contains("/EnoL/")){
			// Drops anything after the last "/EnoL/" but keeps that delimiter, since 6 is its
			// length; for example "a/sPaC/b/EnoL/junk" becomes "a/sPaC/b/EnoL/".
			tmpRTN=tmpRTN.substring(0,tmpRTN.lastIndexOf("/EnoL/")+6);
			if(tmpRTN.indexOf("/EnoL/")!=-1){
				String[] Rows=tmpRTN.split("/EnoL/");
				for(int i=0;i<Rows.length;i++){
					// Rows without a "/sPaC/" separator are skipped; a row that has one must split
					// into at least four columns, because Cols[0] to Cols[3] are read.
					if(Rows[i].indexOf("/sPaC/")!=-1){
						String[] Cols=Rows[i].split("/sPaC/");
						typeReview tmpList = new typeReview();
						tmpList.score=Cols[0];
						tmpList.review=Cols[1];
						tmpList.useremail=Cols[2];
						tmpList.regidate=Cols[3];
						reviewsList.add(tmpList);
					}
				}
			}
		}
		// Hides the review heading whenever nothing was parsed, including when the response held
		// no row delimiter at all.
		if(reviewsList.size()<1)txtReview.setVisibility(View.GONE);
		//리스너 모음----------------------------------------------------------------------------
		txtTeacherIntro.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				// Both the preview text and the "more" label forward to the layout's listener, so
				// the toggle logic exists in one place.
				layoutMoreIntro.callOnClick();
			}});
		txtTeacherIntroMore.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				layoutMoreIntro.callOnClick();
			}});
		layoutMoreIntro.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				
				// Only intros longer than 10 characters toggle; shorter ones are already shown
				// whole, so clicks on them change nothing.
				if(selectedTeacherIntro.length()>10){
					if(toggleIntro){
						if(selectedTeacherIntro.length()>10)txtTeacherIntro.setText(selectedTeacherIntro.substring(0, 10)+ "...");
						toggleIntro=false;
						txtTeacherIntroMore.setVisibility(View.VISIBLE);
						imgTeacherIntroMore.setVisibility(View.VISIBLE);
					}else {
						 txtTeacherIntro.setText(selectedTeacherIntro);
						 toggleIntro=true;
						 txtTeacherIntroMore.setVisibility(View.GONE);
						 imgTeacherIntroMore.setVisibility(View.GONE);
					}
				}
			}});
		btnSendToTeacher.setOnClickListener(new OnClickListener(){		

			@Override
			public void onClick(View arg0) {
				// If the response contains "fail!", the balance stays 0, so with a price of 3 the
				// check 0<3 opens the recharge dialog.
				int currentCoin=0;
				String[] paramname = new String[]{"mode","uidx"};
				String[] paramvalue = new String[]{"get",((GlobalVariable)getApplication()).getUserIDX()};
				String tmpRTN=((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/purchase", paramname, paramvalue);
				if(!tmpRTN.contains("fail!")){//connect success
					// A successful response is taken to be just the integer balance, parsed
					// directly by Integer.valueOf.
					currentCoin=Integer.valueOf(tmpRTN);
				}
				// The coin check runs before the teacher check, so a teacher who is short on coins
				// sees the recharge dialog rather than the teacher toast.
				if(currentCoin<Integer.valueOf(selectedPrice)){//코인이 부족한 경우	
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailTeacherActivity.this);						
					alertDialogBuilder.setTitle(R.string.LeakCoin);						
					alertDialogBuilder
							.setMessage(R.string.CoinIsLackWillYouRecharge)
							.setCancelable(false)
							.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									Intent intent_loading = new Intent(getBaseContext(),CoinManagementActivity.class);
									startActivity(intent_loading);
									dialog.cancel();
								}
							  })
							.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});					
					AlertDialog alertDialog = alertDialogBuilder.create();					
					alertDialog.show();
					
				} else if(((GlobalVariable)getApplication()).getUserType().contains("T")){ // 현재 로그인한 유저가 선생님이면..
					Toast.makeText(getApplicationContext(),R.string.TeacherCannotRequestCorrection, Toast.LENGTH_SHORT).show();				
				} 
				else{		//코인이 있거나,		
						Intent intent_loading = new Intent(getApplicationContext(), VoiceListActivity.class);
						// Uses the same "value" extra key convention, passing mode
						// "sendtoteacher", the teacher idx and the price.
						String[] tmp=new String[]{"sendtoteacher",selectedIDX,selectedPrice};
						intent_loading.putExtra("value", tmp);							
						startActivity(intent_loading);
					}	
			}		
		});
		
		//리스너 모음 끝-----------------------------------------------------------------------------
		
		// 여기서부터 별점 세팅-----------------------------------------------------------------------------------
		ImageView tvImageRating= (ImageView)findViewById(R.id.imgRating);
		// The score is parsed as an integer in each branch: 3 picks rating_3, values above 5 pick
		// rating_0, and 0 or negative values fall into rating_1 because the first test is <=1.
		if(Integer.valueOf(selectedScore)<=1)
			tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_1));
		else if(Integer.valueOf(selectedScore)<=2)
			tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_2));
		else if(Integer.valueOf(selectedScore)<=3)
			tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_3));
		else if(Integer.valueOf(selectedScore)<=4)
			tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_4));
		else if(Integer.valueOf(selectedScore)<=5)
			tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_5));
		else
			tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_0));
		TextView tvScore= (TextView)findViewById(R.id.item_teacher_Score);
		tvScore.setText(selectedScore);
		// 여기까지 별점 세팅---------------------------------------------------------------------------
		//마무리--------아이템 이미지 준비
		Thread row_image = new Thread(){
			@Override
			public void run()
			{
				try{
					String url="http://203.0.113.10/uploadforsopic/teachers/"+selectedImage;
				 	// Any exception during the download is caught and ignored, so the screen still
				 	// opens when the image fails.
				 	ImageDownloader.download(url, imageTeacherImage, 
				 			(BitmapDrawable)getResources().getDrawable(R.drawable.default_profile),50,50);
				   }
				catch (Exception e) {
				 }			
			}//run
		};row_image.start();
		try {
		    row_image.join();
		} catch (InterruptedException e) {
		    // Only an interrupted join reaches here, and the screen carries on after the toast.
		    Toast.makeText(getApplicationContext(), "Thread error\n"+e.getMessage(), Toast.LENGTH_SHORT).show();
		    e.printStackTrace();
		}	
		
		// END of MAIN
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detail_teacher, menu);
		return true;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reads the activity's reviewsList directly, so each row mirrors the typeReview at the same
	 * index.
	 */
	class ReviewListAdapter extends BaseAdapter {
		Context con;
		private List<typeReview> items;
		 LayoutInflater inflacter;
	    public ReviewListAdapter(Context context, List<typeReview> items ) {
		        this.items = items;
		       // The context is used only to obtain the layout inflater.
		       inflacter = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public int getCount() {
	        return items.size();
	    }
	    @Override
	    public Object getItem(int i) {
	        return items.get(i);
	    }
	    @Override
	    public long getItemId(int i){
	        // Every row reports ID 0, so IDs cannot tell rows apart.
	        return 0;
	    }
	 
	    @Override
	    public View getView(final int i, View view, ViewGroup viewGroup) {
	            View vi = view;
	            // Reuses a recycled row view when the ListView passes one and inflates
	            // item_reviews only when none is given.
	            if (vi == null) 
	                vi = inflacter.inflate(R.layout.item_reviews, viewGroup, false);		            
		        // A listener that does nothing is attached on every call, so clicking a row has no
		        // effect.
		        vi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {						
					}
				});
			TextView tvReview = (TextView) vi.findViewById(R.id.txtDetailTeacherReview);
			TextView tvDate = (TextView) vi.findViewById(R.id.txtDetailTeacherReviewDate);
			TextView tvScore= (TextView)vi.findViewById(R.id.item_teacher_Score);
			ImageView tvImageRating= (ImageView)vi.findViewById(R.id.imgRating);
			// Unlike the header rating, review scores are parsed as Float, so "3.5" fails <=3 and
			// passes <=4, which picks rating_4.
			if(Float.valueOf(items.get(i).score)<=1)
				tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_1));
			else if(Float.valueOf(items.get(i).score)<=2)
				tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_2));
			else if(Float.valueOf(items.get(i).score)<=3)
				tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_3));
			else if(Float.valueOf(items.get(i).score)<=4)
				tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_4));
			else if(Float.valueOf(items.get(i).score)<=5)
				tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_5));
			else
				tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_0));
			tvScore.setText(items.get(i).score);
			tvReview.setText(items.get(i).review);
			// Keeps the text before the first space with dashes turned into dots, so "YYYY-MM-DD
			// hh:mm" becomes "YYYY.MM.DD", then adds the first four email characters and "***",
			// giving "abcd***" for "abcdef@x"; regidate must contain a space and useremail must
			// have at least four characters.
			tvDate.setText(items.get(i).regidate.substring(0,  items.get(i).regidate.indexOf(" ")).replace("-", ".")+"  "+items.get(i).useremail.substring(0, 4)+"***");//제대로 나오는지 확인필요
	        return vi;
	    }
	} // END of ReviewListAdapter
}// END of DetailTeacherActiviy
