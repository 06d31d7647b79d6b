package com.melsato.amplicons.project.readData.readsFile.sff;

/**
 * SFFReadHeader class declares a data structure to hold decoded SFF read header.
 *
 */
public class SFFReadHeader {
	//Internal data storage
	private short readHeaderLength=0;
	/**
	 * Plain holder for decoded SFF read header fields. Nothing here validates values or checks
	 * them against each other.
	 */
	private short nameLength=0;
	private int numOfBases=0;
	/**
	 * Clip positions are stored as signed shorts. Any value above 32767 read into these fields
	 * appears negative unless callers mask it with 0xFFFF.
	 */
	private short clipQualLeft=0;
	private short clipQualRight=0;
	private short clipAdapterLeft=0;
	private short clipAdapterRight=0;
	/**
	 * Defaults to an empty string rather than null, so callers can use the name without a null
	 * check.
	 */
	private String name="";
	/**
	 * getReadHeaderLength() public method returns readHeaderLength.
	 * 
	 * @return readHeaderLength
	 */
	public final short getReadHeaderLength() {
		return readHeaderLength;
	}
	/**
	 * setReadHeaderLength(short) public method sets readHeaderLength.
	 * 
	 * @param readHeaderLength
	 */
	public final void setReadHeaderLength(short readHeaderLength) {
		this.readHeaderLength = readHeaderLength;
	}
	/**
	 * getNameLength() public method returns nameLength
	 * 
	 * @return nameLength
	 */
	public final short getNameLength() {
		return nameLength;
	}
	/**
	 * setNameLength(short) public method sets nameLength
	 * @param nameLength
	 */
	public final void setNameLength(short nameLength) {
		this.nameLength = nameLength;
	}
	/**
	 * getNumOfBases() public method returns numOfBases
	 * @return numOfBases
	 */
	public final int getNumOfBases() {
		return numOfBases;
	}
	/**
	 * setNumOfBases(int) public method assigns a value to numOfBases
	 * @param numOfBases
	 */
	public final void setNumOfBases(int numOfBases) {
		this.numOfBases = numOfBases;
	}
	/**
	 * getClipQualLeft() public method returns clipQualLeft
	 * @return clipQualLeft
	 */
	public final short getClipQualLeft() {
		return clipQualLeft;
	}
	/**
	 * setClipQualLeft(short) - public method assigns a value to clipQualLeft
	 * @param clipQualLeft
	 */
	public final void setClipQualLeft(short clipQualLeft) {
		this.clipQualLeft = clipQualLeft;
	}
	/**
	 * getClipQualRight() public method returns clipQualRight
	 * @return clipQualRight
	 */
	public final short getClipQualRight() {
		return clipQualRight;
	}
	/**
	 * setClipQualRight(short) - public method assigns a value to clipQualRight
	 * @param clipQualRight
	 */
	public final void setClipQualRight(short clipQualRight) {
		this.clipQualRight = clipQualRight;
	}
	/**
	 * getClipAdapterLeft() public method returns clipAdapterLeft
	 * @return clipAdapterLeft
	 */
	public final short getClipAdapterLeft() {
		return clipAdapterLeft;
	}
	/**
	 * setClipAdapterLeft(short) public method assigns a value to clipAdapterLeft
	 * @param clipAdapterLeft
	 */
	public final void setClipAdapterLeft(short clipAdapterLeft) {
		this.clipAdapterLeft = clipAdapterLeft;
	}
	/**
	 * getClipAdapterRight() public method returns clipAdapterRight
	 * @return clipAdapterRight
	 */
	public final short getClipAdapterRight() {
		return clipAdapterRight;
	}
	/**
	 * setClipAdapterRight(short) public method assigns a value to clipAdapterRight
	 * 
	 * @param clipAdapterRight
	 */
	public final void setClipAdapterRight(short clipAdapterRight) {
		this.clipAdapterRight = clipAdapterRight;
	}
	/**
	 * getName() public method returns name
	 * @return name
	 */
	public final String getName() {
		return name;
	}
	/**
	 * setName(String) public method assigns a value to name
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
}
