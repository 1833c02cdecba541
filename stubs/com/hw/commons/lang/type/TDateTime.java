package com.hw.commons.lang.type;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the maker's TDateTime (its commons library is not served): a point in time. */
public class TDateTime {
    private final Date date;

    private TDateTime(Date date) {
        this.date = date;
    }

    public static TDateTime now() {
        return new TDateTime(new Date());
    }

    /** pattern uses the letters of yyyyMMddHHmmss. */
    public String toString(String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
