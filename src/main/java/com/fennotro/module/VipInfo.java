package com.fennotro.module;

/**
 * A user's VIP state: vip for the normal level, hvip for the advanced level.
 */
public class VipInfo {
    public boolean vip;
    public boolean hvip;
}
