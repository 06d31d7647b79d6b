/*
 * Holds metadata for a sequencing run and writes part of it as an XML-style manifest string. Each
 * field written is wrapped in a tag. Tags are looked up in runNameMap by field name, or by the
 * class name for the enclosing run element. numOfReads, flowChars and keySequence are not written
 * to the manifest.
 */
package com.melsato.amplicons.project.readData.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * Run Information.
 */
public class RunInfo {
    private int numOfReads;
    private char[] flowChars;
    private String keySequence;
    private String runName;
    private String dataProcessingName;
    private String runPath;

    private String runType;
    private String accessionPrefix;
    private String qualityScoreVersion;
    
    /**
     * Maps field names to tag names; it is filled in the constructor.
     */
    private Map<String, String> runNameMap = new HashMap<String, String>();

    public RunInfo() {
        // Keys are the field names, so each tag is found regardless of the field values.
        runNameMap.put(RunInfo.class.getName(), "run");
        runNameMap.put("runType", "run_type");
        runNameMap.put("accessionPrefix", "accession_prefix");
        runNameMap.put("runName", "run_name");
        runNameMap.put("dataProcessingName", "analysis_name");
        runNameMap.put("runPath", "path");
        runNameMap.put("qualityScoreVersion", "qualityScoreVersion");
    }

    public final int getNumOfReads() {
        return numOfReads;
    }

    public final void setNumOfReads(int numOfReads) {
        this.numOfReads = numOfReads;
    }

    public final char[] getFlowChars() {
        return flowChars;
    }

    public final void setFlowChars(char[] flowChars) {
        this.flowChars = flowChars;
    }

    public final String getKeySequence() {
        return keySequence;
    }

    public final void setKeySequence(String keySequence) {
        this.keySequence = keySequence;
    }

    public final String getRunName() {
        return runName;
    }

    public final void setRunName(String runName) {
        this.runName = runName;
    }

    public final String getDataProcessingName() {
        return dataProcessingName;
    }

    public final void setDataProcessingName(String dataProcessingName) {
        this.dataProcessingName = dataProcessingName;
    }

    public final String getRunPath() {
        return runPath;
    }

    public final void setRunPath(String runPath) {
        this.runPath = runPath;
    }

    public void fromManifest(String manifest) {
    }

    public final String toManifest() {
        // Values are concatenated as they are, with no escaping, so a null field appears as the
        // text null. For example, runName "R1" becomes <run_name>R1</run_name>.
        StringBuffer sb = new StringBuffer();
        sb.append(toOpenQuote(runNameMap.get(RunInfo.class.getName())));
        sb.append(toXMLQuote("runType", runType));
        sb.append(toXMLQuote("accessionPrefix", accessionPrefix));
        sb.append(toXMLQuote("runName", runName));
        sb.append(toXMLQuote("dataProcessingName", dataProcessingName));
        sb.append(toXMLQuote("runPath", runPath));
        sb.append(toCloseQuote(runNameMap.get(RunInfo.class.getName())));
        // This element is appended after the closing run tag, so it sits outside the run element
        // in the output.
        sb.append(toXMLQuote("qualityScoreVersion", qualityScoreVersion));
        return sb.toString();
    }

    /**
     * Looks up the tag by the field name and wraps the value in it.
     */
    private String toXMLQuote(String fieldName, String value) {
        // A field name missing from the map produces a tag whose name is null.
        return toOpenQuote(runNameMap.get(fieldName)) + value
                + toCloseQuote(runNameMap.get(fieldName));
    }

    private String toOpenQuote(String fieldName) {
        // Receives the tag name already looked up from the map, not a field name.
        return "<" + fieldName + ">";
    }

    private String toCloseQuote(String fieldName) {
        return "</" + fieldName + ">";
    }

}
