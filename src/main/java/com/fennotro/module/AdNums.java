package com.fennotro.module;

import java.util.ArrayList;

/**
 * Reply of the number-range request: status, statusText and the list of numbers in data.
 */
public class AdNums {
    public int status;
    public String statusText;
    ArrayList<String> data = new ArrayList<String>();

    public ArrayList<String> getDatas() {
        return data;
    }
}
