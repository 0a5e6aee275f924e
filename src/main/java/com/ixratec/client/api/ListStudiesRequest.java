/*
 * Carries credentials plus paging and sort settings for the list of studies the user created, and
 * getMethod always returns LIST_CREATED_STUDIES. A fresh instance asks for page 0 with limit 0,
 * sorted ascending by updateTimeGMT.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * One page of the studies the signed-in user created; pages count from 0.
 */
public class ListStudiesRequest implements SortedRequest {
    private BeeCredentials beeCredentials;
    private int limit;
    /**
     * The int default of 0 is the first page. setPage stores any value, including negatives.
     */
    private int page;
    /**
     * Matches the updateTimeGMT field name in StudyPojo. Any string, null included, is stored
     * unchanged.
     */
    private String sortBy = "updateTimeGMT";
    private SortOrder sortOrder = SortOrder.ASC;

    @Override
    public BeeCredentials getBeeCredentials() {
        return this.beeCredentials;
    }

    @Override
    public void setBeeCredentials(BeeCredentials beeCredentials) {
        this.beeCredentials = beeCredentials;
    }

    @Override
    public Method getMethod() {
        return Method.LIST_CREATED_STUDIES;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public String getSortBy() {
        return sortBy;
    }

    @Override
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
