/*
 * Supplies the children shown under a project tree node, chosen by the kind of record the node
 * holds: read data groups under the project description, read datas under a group, muxes and
 * non-mux samples under a read data, then samples or amplicons below those. Mux and sample nodes
 * read their ancestor nodes' records to find amplicons, so those ancestors must already be in the
 * tree. Any case left unmatched yields an empty set, so the method never returns null.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.Sample;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ReadDataGroupChildRecordsProvider
    implements ChildRecordsProvider {
    
    public ReadDataGroupChildRecordsProvider() {
    }

    @Override
    public Set<? extends PrimaryProjectDataRecord>
        getChildRecords(final AmpliconProject project,
                        final ProjectTreeNode node) {
        final ProjectDataRecord pdr = node.getProjectDataRecord();
        Set<? extends PrimaryProjectDataRecord> childPdrs = null;

        if (project == null) {

            //there are no elements without a project
            childPdrs = new HashSet<PrimaryProjectDataRecord>(0);
        } else if (pdr instanceof AmpliconProjectDescription) {
            childPdrs = project.getReadDataGroups();
        } else if (pdr instanceof ReadDataGroup) {
            final ReadDataGroup rdg = (ReadDataGroup) pdr;
            childPdrs = rdg.getReadDatas();
        } else if (pdr instanceof ReadData) {
            final ReadData readData = (ReadData) pdr;
            final Set<Sample> samples = readData.getNonMuxSamples();
            final Set<Mux> muxes = readData.getMuxes();

            // One existing set is returned as is when the other is empty; a new set is built only
            // when both have entries, e.g. 2 muxes and 3 samples give a union of up to 5.
            if (muxes.isEmpty()) {
                childPdrs = samples;
            } else if (samples.isEmpty()) {
                childPdrs = muxes;
            } else {

                final Set<PrimaryProjectDataRecord> union =
                    new HashSet<PrimaryProjectDataRecord>(muxes);
                union.addAll(samples);
                childPdrs = union;
            }
        } else if (pdr instanceof Mux) {
            final Mux mux = (Mux) pdr;
            // The parent node is expected to hold a ReadData; any other record makes this cast
            // throw ClassCastException.
            final ReadData readData =
                (ReadData) node.getParentNode().getProjectDataRecord();

            final Set<Sample> samples = mux.getSamples();

            // A mux without samples lists its amplicons for this read data directly; otherwise its
            // samples form an extra level.
            if (samples.size() == 0) {
                childPdrs = readData.getAmpliconsForMux(mux);
            } else {
                childPdrs = samples;
            }
        } else if (pdr instanceof Sample) {
            final Sample sample = (Sample) pdr;
            final ProjectDataRecord parentRecord =
                node.getParentNode().getProjectDataRecord();

            // A sample can sit directly under a read data or under a mux, and its amplicons are
            // looked up differently in each case.
            if (parentRecord instanceof ReadData) {
                final ReadData readData = (ReadData) parentRecord;
                childPdrs = readData.getAmpliconsForNonMuxSample(sample);
            } else if (parentRecord instanceof Mux) {
                final Mux mux = (Mux) parentRecord;
                final ProjectDataRecord grandParentRecord =
                    node.getParentNode().getParentNode().getProjectDataRecord();

                // If the grandparent is not a ReadData, childPdrs stays null and becomes the empty
                // set below.
                if (grandParentRecord instanceof ReadData) {
                    final ReadData readData = (ReadData) grandParentRecord;
                    childPdrs = mux.getAmplicons(readData);
                }
            }
        }

        // Unknown record types, unmatched parents and null sets from the getters all end here as
        // an empty set.
        if (childPdrs == null) {
            childPdrs = Collections.emptySet();
        }

        return childPdrs;
    }
}
