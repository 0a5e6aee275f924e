/*
 * Holds one page of StudyPojo items with four counts describing the whole list. Each value is
 * stored exactly as set, and nothing here checks that the counts agree with one another or with
 * the list.
 */
package com.ixratec.client.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of studies with counts describing the whole list.
 */
public class ListStudiesResponse implements SortedResponse<StudyPojo> {
    /**
     * Initialized to an empty ArrayList, so a fresh response never returns null from getItems.
     * setItems keeps the caller's list itself rather than a copy.
     */
    private List<StudyPojo> items = new ArrayList<StudyPojo>();
    private int itemsPerPage;
    /**
     * Holds whatever the sender set, with no link to the page requested in ListStudiesRequest.
     */
    private int pageNumber;
    private int totalItems;
    private int totalPages;

    @Override
    public List<StudyPojo> getItems() {
        return items;
    }

    @Override
    public void setItems(List<StudyPojo> items) {
        this.items = items;
    }

    @Override
    public int getItemsPerPage() {
        return itemsPerPage;
    }

    @Override
    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public int getTotalItems() {
        return totalItems;
    }

    @Override
    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    @Override
    public int getTotalPages() {
        return totalPages;
    }

    @Override
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
