package com.fennotro.module;

import java.util.ArrayList;

/**
 * Reply of the VIP price request: data holds the prices of each period and the banner image path.
 */
public class Prices {
    public int status;
    public String statusText;
    public Data data;

    public static class Data {
        public ArrayList<Price> prices = new ArrayList<Price>();
        public String img_path;
    }
}
