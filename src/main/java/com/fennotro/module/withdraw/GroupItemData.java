package com.fennotro.module.withdraw;

import com.fennotro.R;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Each withdrawal method pairs a drawable with a string at the same index, so both arrays must
 * keep the same order.
 */
public class GroupItemData {
    /**
     * Icons and labels of the withdrawal methods
     */

    public static int[] iWithDrawhDrawable = {R.drawable.weichat, R.drawable.alipay, R.drawable.bankcard};
    /**
     * Resolved when this class is first loaded, so Fennotro.instance() must already exist then.
     */
    public static final String[] sWithDrawStrings = Fennotro.instance().getResources().getStringArray(R.array.withdraw_array_main);
}
