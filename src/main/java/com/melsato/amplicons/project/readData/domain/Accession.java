/*
 * Holds one read's accession string together with a timestamp, a region number and a Point. It
 * also derives a fixed-length prefix from the accession.
 */
package com.melsato.amplicons.project.readData.domain;

import java.awt.Point;
import java.util.Date;

public class Accession {

	/**
	 * Number of leading characters that getPrefix returns.
	 */
	public final static int ACCNO_PREFIX_LENGTH = 9;
	private String accno = "";
	private Date timestamp;
	private int region;
	private Point point;

	public Accession(String accno) {
		this.accno = accno;
	}

	public final String getAccno() {
		return accno;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final int getRegion() {
		return region;
	}

	/**
	 * Returns the same Point as getPoint.
	 */
	public final Point getLocation() {
		return point;
	}

	public final Point getPoint() {
		return point;
	}

	public final void setPoint(Point point) {
		this.point = point;
	}

	public final void setAccno(String accno) {
		this.accno = accno;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final void setRegion(int region) {
		this.region = region;
	}

	public final String getPrefix() {
			// A prefix exists only when the accession is strictly longer than 9 characters. For
			// example, a 14-character accno yields its first 9 characters, while a null accno or
			// one of exactly 9 characters yields "".
			return (accno != null && accno.length() > ACCNO_PREFIX_LENGTH) ? accno
					.substring(0, ACCNO_PREFIX_LENGTH) : "";
	}
}
