/*
 * Holds one placeholder instance of each alignment writer plugin, built once on the first call to
 * getSingleton. It maps a file chooser's selected filter back to its plugin. The generic table
 * writer is registered for CLI use only, while the tab and comma delimited variants are GUI only.
 * onApproveOption passes the chosen plugin to the export adapter given as the callback target.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.analysis.gui.align.GlobalAlignTab;
import com.melsato.collections.registry.FileFilterPlugin;
import com.melsato.collections.registry.FileFilterPluginRegistry;

import java.util.Arrays;

import javax.swing.JFileChooser;

public final class WriterPluginRegistry extends FileFilterPluginRegistry {


    private WriterPluginRegistry() {
        super(Arrays.asList(new FileFilterPlugin[]{
                new FastaWriter(), new ClustalWriter(), new TableWriter(FileFilterPlugin.UsagePlurality.cliOnly),
                new TableAsTsvWriter(FileFilterPlugin.UsagePlurality.guiOnly), new TableAsCsvWriter(FileFilterPlugin.UsagePlurality.guiOnly),
                new SamWriter(), new BamWriter(), new AceWriter()
        }));
    }

    /**
     * Highlights the thread-safe initialization-on-demand Singleton idiom.
     */
    private final static class RegistryHolder {
        /**
         * The holder class is initialized on its first access, so the class loader builds the
         * registry exactly once without explicit locking.
         */
        private static WriterPluginRegistry singleton = new WriterPluginRegistry();
    }

    public static WriterPluginRegistry getSingleton() {
        return RegistryHolder.singleton;
    }


    public void onApproveOption(JFileChooser fileChooser, Object callbackTarget) {
        FileFilterPlugin outputTypeSelected = getOutputType(fileChooser.getFileFilter());
        // The callback target must be a DataExportAdapter. With assertions off, any other type
        // fails at the cast instead.
        assert (callbackTarget instanceof GlobalAlignTab.DataExportAdapter)
            :"Expected a DataExportAdapter object but got " + callbackTarget.toString();
        ((GlobalAlignTab.DataExportAdapter) callbackTarget).setSelectedOutputFormat(outputTypeSelected);
    }
}
