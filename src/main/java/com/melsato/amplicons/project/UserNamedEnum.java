package com.melsato.amplicons.project;

/**
 * Specifies an interface for enums that are user named
 * 
 */
public interface UserNamedEnum {

	/**
	 * @return the name of this enum intended for user input (something you
	 *         would want the user to read)
	 */
	public String getUserName();

}
