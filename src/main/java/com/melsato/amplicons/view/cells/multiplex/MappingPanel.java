/*
 * Declares what a sample mapping panel provides: its mux name, pre-existing samples, status
 * component, MID diagnostics and action map, plus building the panel and the clear and auto-fill
 * commands.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.Sample;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.table.StatusMessageComponentInterface;

import java.awt.Component;
import java.util.List;
import java.util.Set;

public interface MappingPanel {
	String getMuxName();

	Set<Sample> getPreExistingSamples();

	StatusMessageComponentInterface getStatusComponent();

	List<DiagnosticMessage> getMIDDiagnostics();

	Component buildPanel() throws BuilderException;

	void clearMappings();

	void autoFill();

	ActionInfoMap getActionInfoMap();
}
