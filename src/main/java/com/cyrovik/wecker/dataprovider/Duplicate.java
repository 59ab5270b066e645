/*
 * Pairs a title with a begin time as a value whose equality needs both to match. For example,
 * ("Meeting", 1000) equals only another ("Meeting", 1000).
 */
package com.cyrovik.wecker.dataprovider;

public class Duplicate {

    public String title = "";
    public long begin;

    public Duplicate(String title, long begin) {
        super();
        this.title = title;
        this.begin = begin;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof Duplicate) {
            Duplicate d = (Duplicate) o;
            if (d.begin == this.begin && d.title.equals(this.title))
                return true;
        }
        return false;
    }

}
