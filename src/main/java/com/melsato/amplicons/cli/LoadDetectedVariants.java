/*
 * Command handler with no options that loads detected sample variant tuples through the project's
 * detected-variant manager. It then realizes the canonical variants held by the variant content
 * manager, in that order. Any exception from either step is logged and replaced by a
 * CommandException with a fixed message. The underlying cause therefore appears only in the log
 * text.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.VariantContentManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LoadDetectedVariants extends AbstractProjectHandler
{
    private static final Log LOG = LogFactory.getLog(LoadDetectedVariants.class);

    public LoadDetectedVariants(final Context context)
    {
        // The command name is the two-word phrase used to reach this handler.
        super(context, "computation loadDetectedVariants");
    }

    @Override
    protected ArgSpec getArgSpec()
    {
        // An empty spec, so the command declares no options.
        final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        return spec;
    }

    @Override
    protected HandlerResult execute(final Map<String, String> options, final AmpliconProject project,
                                    final Command command)
    {
        try
        {
            project.getDetectedVariantManager().loadDetectedSampleVariantTuples();

            // Realization runs only after loading has completed without throwing, and it uses the
            // canonical variants the same manager currently holds.
            VariantContentManager vMgr = project.getVariantContentManager();
            vMgr.realizeCanonicalVariants(vMgr.getCanonicalVariants());
        }
        catch (final Exception e)
        {
            // The exception is appended by its string form only, so its stack trace is not logged.
            // The thrown CommandException does not carry it as a cause.
            LOG.error("Error loading variant statistics " + e);
            throw new CommandException("Error loading variant statistics");
        }

        return new HandlerResultImpl();
    }
}
