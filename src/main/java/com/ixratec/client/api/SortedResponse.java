package com.ixratec.client.api;

import java.util.List;

/**
 * Paged response contract: one page of items of type T, plus the page number, page size, total
 * items and total pages.
 */
public interface SortedResponse<T> extends BeeResponse {
    List<T> getItems();

    int getItemsPerPage();

    int getPageNumber();

    int getTotalItems();

    int getTotalPages();

    void setItems(List<T> items);

    void setItemsPerPage(int itemsPerPage);

    void setPageNumber(int pageNumber);

    void setTotalItems(int totalItems);

    void setTotalPages(int totalPages);
}
