/*
 * Orders stories ascending by their order strings parsed as integers, for DataUtil.sortArticles;
 * if either story is null the result is always -1.
 */
package com.garrotor.amreader.util;

import com.garrotor.amreader.model.Story;

import java.util.Comparator;

final class ArticleOrderComparator implements Comparator {

    public int compareArticles(Story o1, Story o2) {
        int order = -1;

        if (o1 != null && o2 != null) {
            order = Integer.parseInt(o1.getOrder())
                    - Integer.parseInt(o2.getOrder());
        }
        return order;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareArticles((Story) lhs, (Story) rhs);
    }
}
