/*
 * Base for list adapters that stores the context and fetches a LayoutInflater once at
 * construction, so subclasses can inflate rows and resolve strings without repeating the lookups.
 */
package com.norvolin.base.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base adapter class to provide a context and inflater
 */
public abstract class AbstractAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;

    public AbstractAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    protected String resolveString(int resId) {
        return context.getResources().getString(resId);
    }
}
