package mitetix.edu.sopic.activity.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import mitetix.edu.sopic.GlobalVariable;

/** A TextView that shows its text in the app's typeface (the one GlobalVariable.setGlobalFont uses). */
public class TypeFaceTextView extends TextView {

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((GlobalVariable) context.getApplicationContext()).setGlobalFont(this);
    }
}
