package com.norvolin.base.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.d;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created lazily in getDelegate and reused, so every override works with one instance.
     */
    private d mDelegate;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate. Keep this order when adding setup here.
        getDelegate().i();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().a();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().a(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The content-view overrides never call super; all content goes through the delegate.
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Delegate stop and destroy calls follow super, mirroring onPostCreate and onPostResume.
        getDelegate().d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Replaces the platform behaviour entirely; super is not called.
        getDelegate().f();
    }

    private d getDelegate() {
        if (mDelegate == null) {
            // The null argument passes no callback to the delegate.
            mDelegate = d.a(this, null);
        }

        return mDelegate;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        d delegate = this.getDelegate();
        delegate.a(newConfig);
    }
}
