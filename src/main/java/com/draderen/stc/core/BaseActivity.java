/*
 * Wraps whatever layout an activity sets inside one shared base container that also holds a
 * progress overlay and the toolbar. onCreate inflates the container once, and every setContentView
 * overload funnels into addToContainer. That method adds the view to the container, finds the
 * toolbar in the result, installs it as the support action bar and applies the title and
 * visibility hooks. onCreate must run before setContentView because the inflater and container are
 * created there.
 */
package com.draderen.stc.core;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draderen.stc.R;

public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private ViewGroup container;

    private ViewGroup progressContainer;

    private TextView progressMessage;

    protected LayoutInflater layoutInflater;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent; this view becomes the root handed to super.setContentView, so
        // nothing else attaches it.
        container = (ViewGroup) layoutInflater.inflate(R.layout.view_base_container, null, false);
        progressContainer = container.findViewById(R.id.progress_container);
        progressMessage = container.findViewById(R.id.progress_message);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflated against the container so the layout's root params resolve, but not attached,
        // because addToContainer adds it.
        View view = layoutInflater.inflate(layoutResID, getContainer(), false);
        setContentView(view);
    }


    @Override
    public void setContentView(View view) {
        View completeView = addToContainer(view);
        super.setContentView(completeView);

    }

    public void showProgress(String message)
    {
        progressMessage.setText(message);
        // The overlay lives in the shared container, so it covers whatever content was added to
        // it.
        progressContainer.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        progressContainer.setVisibility(View.GONE);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View completeView = addToContainer(view);
        super.setContentView(completeView, params);
    }

    protected View addToContainer(View view)
    {
        return addToContainer(view, getContainer());
    }

    protected View addToContainer(View view, ViewGroup viewGroup)
    {
        viewGroup.addView(view);
        // The toolbar is looked up only after the view is added, so a view with the toolbar id can
        // come from the container or from the added content.
        initToolBar(viewGroup);

        return viewGroup;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected ViewGroup getContainer() {
        return container;
    }

    private void initToolBar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        onToolbarCreated(toolbar);
    }

    /**
     * Runs on every addToContainer call, after the toolbar becomes the support action bar, so
     * getSupportActionBar refers to this toolbar here.
     */
    protected void onToolbarCreated(Toolbar toolbar) {
        setTitle(getActivityTitle());

        if (shouldShowToolbar()) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }

    }

    protected boolean shouldShowToolbar() {
        return true;
    }

    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

}
