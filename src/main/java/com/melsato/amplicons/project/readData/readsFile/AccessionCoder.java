/*
 * Parses 14-character accession strings into Accession objects: the first seven characters carry a
 * timestamp, the next two a region number and the last five a packed x/y location. decode checks
 * the length and the pattern, then passes each matched group to its own decoder. decodeTimestamp
 * and decodeLocation use the same base-36 digit mapping. Every timestamp is built through one
 * shared static Calendar.
 */
package com.melsato.amplicons.project.readData.readsFile;

import com.melsato.amplicons.project.readData.domain.Accession;

import java.awt.Point;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccessionCoder {
	protected static final Log log = LogFactory.getLog(AccessionCoder.class);
	private static final Pattern pattern = Pattern
			.compile("([a-zA-Z]\\w{6})(\\d\\d)(\\w{5})");
	private static final Calendar calendar = Calendar.getInstance();

	/**
	 * Returns null for null input, for any length other than 14, or for a string the pattern
	 * rejects. Otherwise the timestamp, region and point are set from the three matched groups.
	 */
	public static Accession decode(String accno) {
		if (accno == null || accno.length() != 14)
			return null;

		Accession accession = new Accession(accno);

		Matcher matcher = pattern.matcher(accno);
		if (matcher.matches()) {
			String timeStr = matcher.group(1);
			accession.setTimestamp(decodeTimestamp(timeStr));

			String regionStr = matcher.group(2);
			try {
				accession.setRegion(Integer.parseInt(regionStr));
			} catch (NumberFormatException e) {
				log.error(e.getMessage(), e);
			}

			String locationStr = matcher.group(3);
			accession.setPoint(decodeLocation(locationStr));
		} else
			return null;

		return accession;
	}

	/**
	 * Only the first six of the seven matched characters are read. Example: AAAABA gives time 36,
	 * so second is 36, minute and hour are 0, and year is 2000.
	 */
	private static Date decodeTimestamp(String timeStr) {
		long time = 0;
		// Decode the first 6 characters of the timestamp in base36
		// (letters A-Z are 0-25, digits are 26-35)
		for (int i = 0; i < 6; i++) {
			time *= 36;
			time += Character.isDigit(timeStr.charAt(i)) ? timeStr.charAt(i)
					- 48 + 26 : timeStr.charAt(i) - 65;
		}

		// Each divisor is the product of the field ranges below it: 86400 seconds per day, 2764800
		// = 32 * 86400, and 35942400 = 13 * 2764800.
		int second = (int) time % 60;
		int minute = (int) (time / 60) % 60;
		int hour = (int) (time / 3600) % 24;
		int day = (int) (time / 86400) % 32;
		int month = (int) (time / 2764800) % 13 - 1;
		int year = (int) (time / 35942400) + 2000;

		calendar.set(year, month, day, hour, minute, second);
		return calendar.getTime();
	}

	private static Point decodeLocation(String locationStr) {
		int total = 0;
		// Decode 5-letter location in base36, where the least significant
		// 12 bits are the y-coord and the higher bits are the x-coord.
		for (int i = 0; i < 5; i++) {
			total *= 36;
			total += Character.isDigit(locationStr.charAt(i)) ? locationStr
					.charAt(i) - 48 + 26 : locationStr.charAt(i) - 65;
		}

		// Totals above 2^24 give null. Example: ABAAA decodes to 36^4 = 46656, so x = 46656 / 4096
		// = 11 and y = 46656 - 45056 = 1600.
		if (total <= 16777216) {
			int x = total / 4096;
			int y = total % 4096;
			return new Point(x, y);
		} else
			return null;
	}

}
