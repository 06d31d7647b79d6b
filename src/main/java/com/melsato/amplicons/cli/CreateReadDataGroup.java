/*
 * Defines "create readGroup" as a CreateRecordHandler over PdrReadDataGroup records, delegating
 * lookup and option handling to ReadDataGroupResolver and ReadDataGroupOptionsApplier.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.ReadDataGroup;

public final class CreateReadDataGroup extends CreateRecordHandler<ReadDataGroup> {

	public CreateReadDataGroup(CliUtils cliUtils, Context context) {
		// The shorter word "readGroup" is what users type.
		super(context, "create readGroup", ProjectDataRecordType.PdrReadDataGroup,
				new ReadDataGroupResolver(cliUtils, context),
				new ReadDataGroupOptionsApplier(cliUtils, context));
	}

}
