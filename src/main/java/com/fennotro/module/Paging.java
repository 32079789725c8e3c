package com.fennotro.module;

import java.io.Serializable;

/**
 * Paging block of a list reply: the current page, the item count and the page count.
 */
public class Paging implements Serializable {
    public int page;
    public int count;
    public int pageCount;
}
