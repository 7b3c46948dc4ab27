/*
 * Shows one community post, lets the viewer like it or reply to it, and, when the viewer is its
 * author, edit or delete it; replies are paged into a list below. Every server exchange goes
 * through GlobalVariable.ConnectionSync with parallel arrays of parameter names and values, and a
 * "mode" value picks the action; a reply containing "success!" counts as success. Replies arrive
 * as one string: rows end with "/EnoL/" and columns are split by "/sPaC/". doLoadReplyList parses
 * them into replyList, which the adapter reads directly. Scrolling near the end calls addItems,
 * which loads the next page after a delay. Result code 1 tells the caller the post changed.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class CommunityViewActivity extends ActionBarActivity {
    
    /**
     * Built in onCreate around replyList itself, so rows appear only after doLoadReplyList calls
     * notifyDataSetChanged.
     */
    ReplyListAdapter adapter;
    /**
     * The same list object is held by the adapter; page 0 clears it and later pages append to it.
     */
    List<typeReply> replyList = new ArrayList<typeReply>();
    
    ListView lstReply = null;

    /**
     * While true, onScroll schedules no further page; addItems sets it before its delayed load and
     * clears it after. It starts as false.
     */
    private boolean feedLockListView;
    /**
     * The loading row at the bottom of the list; doLoadReplyList removes it on each load and
     * inflates a new one when needed.
     */
    private View lvFooter;
    
    /**
     * Index of the last page requested; doLoadReplyList(0) resets it to 0 and addItems moves it on
     * by one.
     */
    private int currentPage = 0;
    
    /**
     * Exact string match on fixed category labels returning a request code; any label not listed
     * falls back to "all", and a null str throws at equals.
     */
    private String geStringFromTypeString(String str)
    {
        if(str.equals("전체보기")) return "all";
        else if(str.equals("공지사항")) return "inform";
        else if(str.equals("시험후기")) return "review";
        else if(str.equals("이런저런이야기")) return "etc";
        else if(str.equals("질문하기"))  return "question";
        else return "all";
        
    }
    
    /**
     * The lock is set before posting, so the many onScroll callbacks during the 2-second wait
     * don't queue more loads.
     */
    private void addItems() {
        feedLockListView = true;
      Runnable run = new Runnable() {
          
          public void run() {
              // ++currentPage asks for the page after the last one loaded (page 0 is loaded in
              // onCreate). feedLockListView stays true for the whole 2-second delay and the load
              // that follows.
              doLoadReplyList(++currentPage);                                                    
              feedLockListView = false;                      
          }
      };
      
      // new Handler() binds to the calling thread's Looper; called from onScroll on the UI thread,
      // the load and the list update run there too.
      new Handler().postDelayed(run, 2000);
  }    
    
    /*************************************
     Loads one page of replies; page 0 clears the list first.
     *************************************/
    
    public void doLoadReplyList(int setPage)
    {       
        // Page 0 is a full reload: clearing here and resetting currentPage makes the next scroll
        // ask for page 1 again.
        if (setPage == 0) {
                replyList.clear();
                currentPage = 0;
        }
        
        // Names and values pair up by position; "psize" sends a page size of 10 and "page" the
        // requested index.
        String[] paramname = new String[]{"mode","targetidx","page","psize"};
        String[] paramvalue = new String[]{"listReply", strIdx, String.valueOf(setPage),"10"};   
        // Blocks until the response string is back; everything below parses that string.
        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname,paramvalue);
        if(!tmpRTN.equals("")) //if connection is successful
        {
            // Drops anything after the last "/EnoL/" marker and keeps the marker itself (+6 is its
            // length). A reply with no marker is left as it is, and the check below reports it.
            if(tmpRTN.indexOf("/EnoL/")!=-1) tmpRTN = tmpRTN.substring(0,tmpRTN.lastIndexOf( "/EnoL/")+6);
            
            // Example: "r1/EnoL/r2/EnoL/junk" is trimmed to "r1/EnoL/r2/EnoL/" and split into
            // ["r1","r2"], because String.split drops trailing empty strings. The markers hold no
            // regex metacharacters, so split matches them literally.
            if(tmpRTN.indexOf("/EnoL/")!=-1)
                {                  
                    String[] Rows = tmpRTN.split("/EnoL/");
                    
                    for(int i=0;i<Rows.length;i++)
                    {                        
                        // Rows without the column marker are skipped without notice. Columns are
                        // read by position: idx, useridx, userName, userPic, content, regidate,
                        // useremail.
                        if(Rows[i].indexOf("/sPaC/")!=-1)
                        {                            
                            String[] Cols = Rows[i].split("/sPaC/");
                            typeReply tmpList = new typeReply();
                            tmpList.idx = Cols[0];
                            tmpList.useridx = Cols[1];
                            tmpList.userName = Cols[2];
                            tmpList.userPic = Cols[3];
                            tmpList.content = Cols[4];
                            tmpList.regidate = Cols[5];
                            tmpList.useremail = Cols[6];
                            replyList.add(tmpList);
                        }                        
                    } 
                }
                else
                {                    
                    // Any non-empty response with no "/EnoL/" lands here; the list keeps what it
                    // already held.
                    Toast.makeText(getApplicationContext(),
                            "loading error",   
                            Toast.LENGTH_LONG).show();
                }
            
            
            // The old footer always goes first, so at most one footer stays attached after each
            // load.
            lstReply.removeFooterView(lvFooter);
            
            // A footer is shown only when more than ten replies are held: after a first page of 10
            // rows there is none, after a second page adds rows there is one.
            if (replyList.size() > 10) {
                lvFooter = getLayoutInflater().inflate(R.layout.item_loading,
                        null);
                // -1 is the footer's data object and true makes it selectable.
                lstReply.addFooterView(lvFooter, -1, true);
            }
            
            // Runs after both the parse and the error toast, so the list redraws from whatever
            // replyList now holds.
            adapter.notifyDataSetChanged();        
        }
    }
    
    /**
     * Any child result of 1, whatever the request code, is passed on and this screen closes; the
     * edit screen returning 1 thus reaches the caller with the same signal as a delete.
     */
    @Override
    protected void onActivityResult(int requestCode,
      int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            setResult(1);
            finish();
        }

    }
    
    /*********************************
     Global Variables
     **********************************/    
    TextView txtViewName = null;
    TextView txtViewRegidate = null;
    TextView txtViewTitle = null;
    TextView txtViewContent = null;
    TextView txtViewCntReply = null;
    EditText editReply = null;
    Button btnWriteReply=null;
    TextView txtDoLike = null;
    TextView txtLikesPeople = null;
    /**
     * Shown only when the post's author email equals the logged-in user's email; see onCreate.
     */
    TextView txt_community_view_EDIT = null;
    TextView txt_community_view_DEL = null;
    
    ImageView imgViewUserPic = null;
    
    
    /*********************************
    Connection Related Variables
    **********************************/
    String strIdx = null;    
    /**
     * Counts are kept as strings, changed locally after a like or reply, and sent back to the
     * server as "cntlike" and "cntreply".
     */
    String strCntLike = null;
    String strCntReply = null;
    String strUserPic = null;
    /**
     * Set from the first character of the "updateLike" response.
     */
    String strIsLike=null;
    /**
     * Text before the first "/" of the "chkLike" response, set in onCreate.
     */
    String strLikeIdx=null;
    String strUserEmail=null;
    String strTitle=null;
    String strContent=null;
    
    Thread row_image=null;    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_view);
        
        
        adapter = new ReplyListAdapter(this, replyList);         
        lstReply = (ListView) findViewById(R.id.lstReply);
        lstReply.setAdapter(adapter);
        // Example: 12 rows total with 5 visible loads more once the first visible index reaches 7
        // (7 >= 12 - 5). totalItemCount > 2 keeps a nearly empty list from loading, and
        // feedLockListView blocks repeats while a load is pending.
        lstReply.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if ((firstVisibleItem >= (totalItemCount - visibleItemCount)) && (totalItemCount > 2) && !feedLockListView) {
                    addItems();
                }
            }
        });
        
        txtViewName = (TextView) findViewById(R.id.txt_community_view_name);
        txtViewRegidate= (TextView) findViewById(R.id.txt_community_view_regidate);
        txtViewTitle= (TextView) findViewById(R.id.txt_community_view_title);
        txtViewContent= (TextView) findViewById(R.id.txt_community_view_content);
        editReply= (EditText) findViewById(R.id.edit_community_view_reply);
        btnWriteReply= (Button) findViewById(R.id.btn_community_view_write_reply);
        imgViewUserPic= (ImageView) findViewById(R.id.img_community_view_user_pic);
        txt_community_view_DEL = (TextView) findViewById(R.id.txt_community_view_DEL);
        txt_community_view_EDIT = (TextView) findViewById(R.id.txt_community_view_EDIT);
        txtDoLike= (TextView) findViewById(R.id.txtDoLike);
        txtLikesPeople= (TextView) findViewById(R.id.txtLikesPeople);
        

        
        // The caller's "value" array is read by position: 0 post idx, 1 author name, 2 date, 3
        // content, 4 like count, 5 reply count, 6 picture, 7 author email, 8 title.
        String[] tmp = getIntent().getStringArrayExtra("value");
        strIdx = tmp[0];
        txtViewName.setText(tmp[1]);
        txtViewRegidate.setText(tmp[2]);
        txtViewContent.setText(tmp[3]);
        strCntLike= tmp[4];
        strCntReply=tmp[5];        
        strUserPic=tmp[6];
        strUserEmail=tmp[7];
        txtViewTitle.setText(tmp[8]);
        strTitle=tmp[8];
        strContent=tmp[3];
        
        // Author check by email only; edit and delete are hidden from everyone else.
        if(strUserEmail.equals(((GlobalVariable) getApplication()).getUserEmail()))
        {
            txt_community_view_DEL.setVisibility(View.VISIBLE);
            txt_community_view_EDIT.setVisibility(View.VISIBLE);
        }else
        {
            txt_community_view_DEL.setVisibility(View.GONE);
            txt_community_view_EDIT.setVisibility(View.GONE);
        }
        
        
        txtViewCntReply=  (TextView) findViewById(R.id.item_community_cnt_reply);
        txtViewCntReply.setText(strCntReply+getString(R.string.Replies));
        txtDoLike.setText(strCntLike+getString(R.string.Likes));
        
        final String img_src =  "http://203.0.113.10/uploadforprofile/Profile_"+strUserEmail.replace('@', '_').replace('.', '_')+".png";

        // The default profile drawable is passed alongside the URL and the view's current size.
        ImageDownloader.download(
                                img_src,    
                                imgViewUserPic, 
                                (BitmapDrawable) getResources().getDrawable(R.drawable.default_profile),
                                imgViewUserPic.getWidth(),
                                imgViewUserPic.getHeight()                                             
                                );            
                
        
        
        //삭제 버튼
        txt_community_view_DEL.setOnClickListener(new View.OnClickListener() {
            // The confirmation dialog can't be dismissed by back or an outside touch, only by Yes
            // or No.
            public void onClick(View v) {
                
                AlertDialog.Builder alertDialogBuilder;

                // 다이얼로그 메시지
                alertDialogBuilder = new AlertDialog.Builder(CommunityViewActivity.this);
                alertDialogBuilder.setTitle("Delete ?");
                alertDialogBuilder
                        .setMessage("Are you sure to delete ?")
                        .setCancelable(false)
                        .setPositiveButton(R.string.Yes,
                                new DialogInterface.OnClickListener() {
                                    // Sends mode "dell" with the user's idx and the post idx; on
                                    // success the screen returns result 1 and closes, otherwise a
                                    // network error toast appears.
                                    public void onClick(DialogInterface dialog, int id) {                                        
                        
                                        String[] paramname = new String[]{"mode","uidx","idx"};
                                        String[] paramvalue = new String[]{"dell", ((GlobalVariable)getApplication()).getUserIDX(),strIdx};                                        
                                        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname,paramvalue);

                                        if(tmpRTN.contains("success!"))
                                        {
                                            dialog.cancel();
                                            setResult(1);
                                            finish();                                            
                                        }
                                        else
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.ErrorNetworkIsCrazy,   
                                                    Toast.LENGTH_SHORT).show();                
                                    }
                                })
                        .setNegativeButton(R.string.No,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                               
                
            }});
        
        //수정 버튼
        txt_community_view_EDIT.setOnClickListener(new View.OnClickListener() {
            // Passes idx, title and content to CommunityNewActivity with request code 0; a result
            // of 1 from it closes this screen through onActivityResult.
            public void onClick(View v) {
         
                Intent intent_loading = new Intent(getApplicationContext(),
                        CommunityNewActivity.class);            
                
                String[] tmp = {strIdx,strTitle,strContent};
                
                intent_loading.putExtra("value",tmp);
                startActivityForResult(intent_loading, 0);

            }
        });        
        
        //좋아요
        txtDoLike.setOnClickListener(new View.OnClickListener() {
            // Sends the current count; on success the response's first character decides the
            // direction, "0" taking the local count down by one and any other character taking it
            // up by one. A response without "success!" changes nothing.
            public void onClick(View v) {
                    
                    String[] paramname = new String[]{"mode","uidx","targetidx","cntlike"};
                    String[] paramvalue = new String[]{"updateLike",((GlobalVariable)getApplication()).getUserIDX(),strIdx,strCntLike};                           
                    String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname,paramvalue);
                                       
                    if(tmpRTN.contains("success!"))
                    {
                        strIsLike = tmpRTN.substring(0,1);
                                           
                        if(tmpRTN.substring(0,1).equals("0"))
                        {
                            Toast.makeText(getApplicationContext(),R.string.Sorry,Toast.LENGTH_SHORT).show();
                            // The local count is adjusted by ±1 without re-reading it from the
                            // server. Integer.parseInt throws if strCntLike isn't numeric.
                            strCntLike = String.valueOf(Integer.parseInt(strCntLike)-1);
                            txtDoLike.setText(R.string.Like);
                            
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),R.string.ILikeThis,Toast.LENGTH_SHORT).show();
                            strCntLike = String.valueOf(Integer.parseInt(strCntLike)+1);
                            txtDoLike.setText(R.string.LikeCancel);
                        }                            
                        // The final text is the updated count with the Likes suffix.
                        txtDoLike.setText(strCntLike+getString(R.string.Likes));                            
                    }                        
                    
            }
        });
        
        
        //댓글 작성
        btnWriteReply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // The reply needs at least three characters: "ok" (length 2) shows the too-short
                // toast and sends nothing.
                if(editReply.getText().length()>2)
                {
                    String[] paramname = new String[]{"mode","uidx","targetidx","content","cntreply","cntlike"};
                    String[] paramvalue = new String[]{"addReply",((GlobalVariable)getApplication()).getUserIDX(),strIdx,editReply.getText().toString(),strCntReply,strCntLike};
                                    
                    String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname,paramvalue);
                    
                     // On success the reply count goes up locally, the list reloads from page 0 so
                     // the new reply appears, and the input clears; a response without "success!"
                     // changes nothing.
                     if(tmpRTN.contains("success!"))                             
                     {
                         
                         strCntReply = String.valueOf(Integer.parseInt(strCntReply)+1);
                         txtViewCntReply.setText(strCntReply+getString(R.string.Replies));
                         doLoadReplyList(0);
                         editReply.setText("");                                                         
                         
                         //PUSH
                        
                         String[] paramname2 = new String[]{"mode","email","pushtitle","pushcontent","pushtype","idx"};
                         // Push request aimed at the post author's email with the post title and
                         // idx; its response is not read.
                         String[] paramvalue2 = new String[]{"sendpushh",strUserEmail, "Add new comment" ,"Reply: "+strTitle,"addreply", strIdx};                               
                         
                          ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname2,paramvalue2);
                     }                                         
                }
                else
                {
                    Toast.makeText(getApplicationContext(),R.string.ErrorReplyWordsIsTooLittle,Toast.LENGTH_SHORT).show();
                }
                
            }
        });
        
         
        // Like-state check at startup; strLikeIdx is set only when the response has both
        // "success!" and a "/".
        String[] paramname = new String[]{"mode","uidx","targetidx"};
        String[] paramvalue = new String[]{"chkLike",((GlobalVariable)getApplication()).getUserIDX(),strIdx};           
        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname,paramvalue);
        if(tmpRTN.contains("success!") && tmpRTN.contains("/"))
        {       
            strLikeIdx = tmpRTN.substring(0,tmpRTN.indexOf("/"));                 
            }
        
        
        // On success the text before the first "/" replaces the content shown from the intent;
        // otherwise the intent's text stays. strContent keeps the intent's value.
        String[] paramname2 = new String[]{"mode","idx"};
        String[] paramvalue2 = new String[]{"getContent",strIdx};           
        tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community",paramname2,paramvalue2);
        if(tmpRTN.contains("success!") && tmpRTN.contains("/"))
        {       
            txtViewContent.setText(  tmpRTN.substring(0,tmpRTN.indexOf("/")) );                 
            }
        
        
        
        // The first page of replies loads after the header views are filled.
        doLoadReplyList(0);                
        
        MainActivity mainActivity;
        
        // Reads MainActivity's static context and posts to its static handler with a 1 ms delay to
        // close its progress dialog if one is showing; any exception is printed and not rethrown.
        mainActivity = (MainActivity)MainActivity.mainContext;
        
        MainActivity.mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  
                  try {
                   
                   if (mainActivity.mProgressDialog != null
                           && mainActivity.mProgressDialog.isShowing()) {
                       mainActivity.mProgressDialog.dismiss();
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
              }
          }, 1);         
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_correction_result, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    /************************
    *    REPLY LIST ADAPTER
    ************************/
  class ReplyListAdapter extends BaseAdapter {
      /**
       * The list passed in, stored without copying, so it is the activity's replyList.
       */
      private List<typeReply> items;
      Context con;
      LayoutInflater inflacter;

      /**
       * The context serves only to get the layout inflater.
       */
      public ReplyListAdapter (Context context, List<typeReply> items) {
          this.items = items;
          inflacter = (LayoutInflater) context
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      public int getCount() {
          return items.size();
      }

      public Object getItem(int position){
          return items.get(position);
      }

      public long getItemId(int position){
          return 0;
      }

      /**
       * A recycled row is reused and item_reply is inflated only when none is given; name, date,
       * content and picture are set on every call, so reused rows show the current reply and not
       * stale text.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
          View v = convertView;
          
          if (v == null) {
              v = inflacter.inflate(R.layout.item_reply, parent, false);
          }
          

          TextView tvName = (TextView) v.findViewById(R.id.item_reply_user_name);
          tvName.setText(items.get(position).userName);
          TextView tvTime = (TextView) v.findViewById(R.id.item_reply_regidate);
          tvTime.setText(items.get(position).regidate);
          TextView tvContent = (TextView) v.findViewById(R.id.item_reply_content);
          tvContent.setText(items.get(position).content);
          ImageView ivUserPic = (ImageView) v.findViewById(R.id.item_reply_user_pic);
          
            
          // Picture URL built by the same email rule as the post header, from this reply's
          // useremail.
          ImageDownloader.download(
                  "http://203.0.113.10/uploadforprofile/Profile_"+items.get(position).useremail.replace('@', '_').replace('.', '_')+".png",    
                  ivUserPic, 
                  (BitmapDrawable) getResources().getDrawable(R.drawable.default_profile),
                  ivUserPic.getWidth(),
                  ivUserPic.getHeight()                                             
                  );            
          
         
          return v;
      }
      
  }

    

    
}
