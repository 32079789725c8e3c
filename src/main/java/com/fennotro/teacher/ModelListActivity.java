package com.fennotro.teacher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows ModelListFragment, which returns the chosen template as this screen's result.
 */
public class ModelListActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ModelListFragment()).commit();
        }
    }
}
