/*
 * Row with an icon and a text; both child views are looked up in onFinishInflate, so it is meant
 * to be inflated from a layout that contains them. setIcon and setText just forward to those
 * children.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.trnava.R;

public class TrainNoteLayout extends LinearLayout {
    private ImageView icon;
    private TextView text;

    public TrainNoteLayout(Context context) {
        super(context);
    }

    public TrainNoteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainNoteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageView)findViewById(R.id.icon);
        text = (TextView)findViewById(R.id.text);
    }

    /**
     * Takes a drawable resource id; until onFinishInflate has run, the icon field is null.
     */
    public void setIcon(int icon) {
        this.icon.setImageResource(icon);
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
    }
}
