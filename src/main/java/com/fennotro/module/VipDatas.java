package com.fennotro.module;

import java.util.ArrayList;

/**
 * Reply of the VIP benefits request: the benefits in data and the summary entry in parent.
 */
public class VipDatas {
    public int status;
    public String statusText;
    ArrayList<VipData> data = new ArrayList<VipData>();
    public VipData parent;

    public ArrayList<VipData> getVipDatas() {
        return data;
    }
}
