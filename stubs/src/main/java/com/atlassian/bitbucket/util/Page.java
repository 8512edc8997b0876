// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.util;

import java.util.List;

/** One page of a list: the values from the request's start, at most its limit. */
public class Page<T> {
    private final List<T> values;
    private final boolean isLastPage;
    private final PageRequest nextPageRequest;

    public Page(List<T> all, PageRequest request) {
        int end = Math.min(all.size(), request.getStart() + request.getLimit());
        values = all.subList(Math.min(request.getStart(), end), end);
        isLastPage = end >= all.size();
        nextPageRequest = isLastPage ? null : new PageRequestImpl(end, request.getLimit());
    }

    /**
     * Bitbucket's page gives its values as an Iterable, not a List.
     */
    public List<T> getValues() {
        return values;
    }

    public boolean getIsLastPage() {
        return isLastPage;
    }

    public PageRequest getNextPageRequest() {
        return nextPageRequest;
    }
}
