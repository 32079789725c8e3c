/*
 * Hosts a single VipMultiPageFragment and passes the viplevel intent extra, or 0 when absent, on
 * to it as the "viplevel" argument.
 */
package com.fennotro.module;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows VipMultiPageFragment; the extra viplevel becomes its argument (1 opens advanced VIP).
 */
public class VipMultiPageActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. On recreation the fragment manager restores the fragment with
        // its arguments, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            VipMultiPageFragment fragment = new VipMultiPageFragment();
            Bundle args = new Bundle();
            args.putInt("viplevel", getIntent().getIntExtra("viplevel", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
