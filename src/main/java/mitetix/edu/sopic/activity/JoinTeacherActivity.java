package mitetix.edu.sopic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class JoinTeacherActivity extends ActionBarActivity {

    Button btnTermsNext = null;
    TextView txtTeacherTerm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_teacher);

        btnTermsNext = (Button)findViewById(R.id.btnTermsNext);
        txtTeacherTerm = (TextView)findViewById(R.id.txtTerms);
        String strContract = getBaseContext().getString(R.string.contract_teacher);
        txtTeacherTerm.setText(Html.fromHtml(strContract));
        Linkify.addLinks(txtTeacherTerm, Linkify.ALL);

        // Link part of the notice to the terms page
        SpannableString ss = new SpannableString("자세한 약관을 확인후 동의하시는 경우 아래 버튼을 회원가입을 하신 후, 위 자료를 저희에게 보내주세요.");
        ss.setSpan(new URLSpan("http://terms.example/terms/terms.html"), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Apply the combination to the text view.
        txtTeacherTerm.setMovementMethod(LinkMovementMethod.getInstance());
        txtTeacherTerm.append(ss);

        btnTermsNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalVariable)JoinTeacherActivity.this.getApplication()).setUserType("T");

                Intent intent_loading = new Intent(JoinTeacherActivity.this.getApplicationContext(), JoinActivity.class);
                String[] tmp={((GlobalVariable)JoinTeacherActivity.this.getApplication()).getUserEmail(),""};
                intent_loading.putExtra("value",tmp);
                startActivity(intent_loading);
            }
        });
    }

    @Override
    protected void onDestroy() {
        ((GlobalVariable)getApplication()).setUserType("");

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_join_teacher, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
