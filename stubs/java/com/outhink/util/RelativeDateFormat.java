// Replacement for the peer platform's date format (com.outhink.util.RelativeDateFormat): "today 3:04 PM",
// "yesterday", otherwise the date.
package com.outhink.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

public class RelativeDateFormat extends DateFormat {
	public RelativeDateFormat() {
		calendar = Calendar.getInstance();
		numberFormat = NumberFormat.getIntegerInstance();
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Date today = day.getTime();
		day.add(Calendar.DATE, -1);
		if (!date.before(today))
			return toAppendTo.append("today ").append(DateFormat.getTimeInstance(SHORT).format(date));
		if (!date.before(day.getTime()))
			return toAppendTo.append("yesterday");
		return DateFormat.getDateInstance(MEDIUM).format(date, toAppendTo, fieldPosition);
	}

	/** Reads a plain date as written for older days. */
	public Date parse(String source, ParsePosition pos) {
		return DateFormat.getDateInstance(MEDIUM).parse(source, pos);
	}
}
