package com.fennotro.teacher;

/**
 * Paging state of a list: the current page, the item count and the page count.
 */
public class PageManager {
    private int currentPage;
    private int dataCount;
    private int pageCount;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public boolean hasMoreData() {
        return currentPage < pageCount;
    }
}
