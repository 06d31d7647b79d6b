/*
 * Validates argument collections and maps a name and id to argument lists.
 */
package com.melsato.amplicons.cli.engine;

import java.util.Collection;
import java.util.List;

public interface ArgMapper {
  void validate(Collection<String> args);
  List<String> map(final String name, final String id);
}
