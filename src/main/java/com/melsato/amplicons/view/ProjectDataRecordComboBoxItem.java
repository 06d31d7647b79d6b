/*
 * Declares a generic interface with type parameter T and no members.
 */
package com.melsato.amplicons.view;

public interface ProjectDataRecordComboBoxItem<T>{
	
}
