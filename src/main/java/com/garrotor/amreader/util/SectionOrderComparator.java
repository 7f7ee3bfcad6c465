package com.garrotor.amreader.util;

import com.garrotor.amreader.model.Section;

import java.util.Comparator;

final class SectionOrderComparator implements Comparator {

    /**
     * Order strings must parse as integers or NumberFormatException is thrown. A section with no
     * stories comes before one with stories; two such sections are equal.
     */
    public int compareSections(Section o1, Section o2) {
        int order = -1;

        // sections are ordered by the order of their first story
        if (o1.getStories().size() > 0 && o2.getStories().size() > 0) {
            order = Integer.parseInt(o1.getStories().get(0).getOrder())
                    - Integer.parseInt(o2.getStories().get(0).getOrder());
        } else if (o1.getStories().size() <= 0 && o2.getStories().size() > 0) {
            // order stays -1
        } else {
            order = o1.getStories().size() > 0 ? 1 : 0;
        }
        return order;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareSections((Section) lhs, (Section) rhs);
    }
}
