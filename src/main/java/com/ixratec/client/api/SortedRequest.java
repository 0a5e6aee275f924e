package com.ixratec.client.api;

/**
 * Request contract that adds paging (page and limit) and sorting (a field name and a direction) to
 * BeeRequest.
 */
public interface SortedRequest extends BeeRequest {
    int getLimit();

    int getPage();

    String getSortBy();

    SortOrder getSortOrder();

    void setLimit(int limit);

    void setPage(int page);

    void setSortBy(String sortBy);

    void setSortOrder(SortOrder sortOrder);
}
