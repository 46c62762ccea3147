/*
 * Wraps every content view an activity sets inside a shared toolbar layout and installs that
 * layout's toolbar as the support action bar. Each setContentView overload inflates the toolbar
 * layout, clears the frame whose id getContentFrameId returns, puts the content there and passes
 * the wrapped root to the superclass. Only after that is R.id.toolbar looked up, because
 * findViewById searches the view that was just set. Subclasses can override inflateToolbarLayout
 * or getContentFrameId, but the frame must be a FrameLayout or the cast fails.
 */
package com.ralnobex.activity.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnobex.trnava.R;

public abstract class BaseActivityWithToolbar extends BaseActivityWithLocation {
    private Toolbar toolbar;

    private ViewGroup findContentContainer(View v) {
        return (ViewGroup) v.findViewById(getContentFrameId());


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void setContentView(int layoutResID) {
        View root = inflateToolbarLayout();
        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated with the content frame as parent but not attached, so its root
        // layout params are resolved against that frame before wrapContentWithToolbar adds it.
        super.setContentView(wrapContentWithToolbar(
                        root,
                inflater.inflate(layoutResID, findContentContainer(root), false),
                null));
        // inicializuj ActionBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected View inflateToolbarLayout() {
        LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(R.layout.activity_base_with_toolbar, null, false);
    }

    protected View wrapContentWithToolbar(View toolbarContainer ,View content, ViewGroup.LayoutParams layoutParams) {
        FrameLayout parent = (FrameLayout) findContentContainer(toolbarContainer);
        parent.removeAllViews();
        if (content != null) {
            if (layoutParams != null) {
                parent.addView(content, layoutParams);
            } else {
                parent.addView(content);
            }
        }
        return toolbarContainer;
    }

    @Override
    public void setContentView(View content) {
        super.setContentView(wrapContentWithToolbar(inflateToolbarLayout(), content, null));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public int getContentFrameId() {
        return R.id.activity_base_with_toolbar_content_frame;
    }

    /**
     * toolbar is only assigned in setContentView, so this must be called after it, and the click
     * listener goes to the toolbar installed there.
     */
    public void setNavigationListener(View.OnClickListener listener)
    {
        ActionBar ab = getSupportActionBar();
        // Nothing changes when the listener or getSupportActionBar() is null.
        if (listener != null && ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(listener);
        }
    }

    @Override
    public void setContentView(View content, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(wrapContentWithToolbar(inflateToolbarLayout(), content, layoutParams));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }


}
