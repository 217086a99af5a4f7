/*
 * Empty AppCompatActivity base whose onCreate only calls the superclass; subclasses supply all
 * behaviour.
 */
package com.norvolin.base.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class AbstractFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
