/*
 * Implements the update project command. Its spec declares a single -annotation option. Running it
 * hands that option to a closure that stores the value as the annotation on the open project's
 * description. The project arrives from the base project handler.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Closure;
import com.melsato.amplicons.project.AmpliconProject;

import java.util.Map;

public class UpdateProject extends AbstractProjectHandler {

  private static final String OPT_ANNOTATION = "-annotation";

  public UpdateProject(final Context context) {
    super(context, "update project");
  }

  @Override
  protected final ArgSpec getArgSpec() {
    final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
    spec.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);
    return spec;
  }

  @Override
  protected final HandlerResult execute(final Map<String, String> options,
                                        final AmpliconProject project,
                                        final Command command) {
    final Closure<String> setAnnotation = new Closure<String>() {
      @Override
      public void execute(final String s) {
        // Writes straight into the project's description object, so the change takes effect on the
        // open project.
        project.getAmpliconProjectDescription().setAnnotation(s);
      }
    };
    _cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);
    return new HandlerResultImpl();
  }
}
