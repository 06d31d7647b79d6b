/*
 * Keeps an integer count per amplicon record id in a HashMap; the Amplicon overloads forward to
 * the String ones through getRecordId. printWith writes one "id<tab>count" line per entry in hash
 * order, and parseFrom reads the same format back, adding to existing counts rather than replacing
 * them, so parsing the same file twice doubles every count.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.Amplicon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmpliconContentSummary {
    private static final Log log = LogFactory.getLog(AmpliconContentSummary.class);
    
    /**
     * An id missing from the map counts as zero; remove drops the entry, which getCount then also
     * reports as zero.
     */
    private HashMap<String, Integer> ampCounts = new HashMap<String, Integer>();
    
    public AmpliconContentSummary() {
    }
    
    public final void clear() {
        ampCounts.clear();
    }
    
    public final int getCount(Amplicon amp) {
        return getCount(amp.getRecordId());
    }

    public final int getCount(String ampliconId) {
        Integer oldCount = ampCounts.get(ampliconId);
        if (oldCount == null) {
            return 0;
        }
        return oldCount;
    }
    
    public final void add(Amplicon amp) {
        add(amp, 1);
    }
    
    public final void add(Amplicon amp, int count) {
        add(amp.getRecordId(), count);
    }
    
    public final void add(String ampliconId) {
        add(ampliconId, 1);
    }
    
    public final void remove(Amplicon amp) {
        ampCounts.remove(amp.getRecordId());
    }

    public final void remove(String ampliconId) {
        ampCounts.remove(ampliconId);
    }

    
    /**
     * Adds to the existing count: an id at 5 plus 3 becomes 8; a negative count lowers it, and
     * there is no overflow check.
     */
    public final void add(String ampliconId, int count) {
        int oldCount = getCount(ampliconId);
        int newCount = count + oldCount;
        ampCounts.put(ampliconId, newCount);
    }
    
    public final void printWith(PrintWriter pw) {
        for (Map.Entry<String, Integer> entry : ampCounts.entrySet()) {
            pw.print(entry.getKey());
            pw.print('\t');
            pw.println(entry.getValue());
        }
    }
    
    public final void parseFrom(BufferedReader brd) {
        // Initialized so the NumberFormatException handler can read parts even though the loop
        // assigns it.
        String[] parts = {"",""};
        String line = "";
        try {
            // Parsing stops at the first count that is not an integer, keeping the counts added
            // from earlier lines; a read error also ends it after logging.
            while ((line = brd.readLine()) != null) {
                parts = line.split("\t");
                add(parts[0], Integer.parseInt(parts[1]));
            }
        } catch (NumberFormatException e) {
            log.error("Problem parsing '" + line + "', '" + parts[1] + "' not an integer");
        } catch (IOException e) {
            log.error("IO Exception! " + e);
        }
    }
    
    public final void parseFrom(File file) {
        try {
            FileReader fRdr = new FileReader(file);
            BufferedReader brd = new BufferedReader(fRdr);
            parseFrom(brd);
            brd.close();
        } catch (FileNotFoundException e1) {
            log.error("Can't read " + file + "(" + e1 + ")");
        } catch (IOException e) {
            log.error("IO Exception! " + e);
        }
    }
    
    /**
     * A missing or unreadable file gives an empty summary after logging, not an exception.
     */
    public static AmpliconContentSummary makeFrom(File file) {
        AmpliconContentSummary acs = new AmpliconContentSummary();
        acs.parseFrom(file);
        return acs;
    }
    
}
