/*
 * A VectorProvider that is given a GeoToolsCrsDefinitionResolver when built and keeps that same
 * instance in a final field.
 */
package ch.so.agi.hop.vector.formats.filegeodatabase;

import ch.so.agi.hop.support.geotools.GeoToolsCrsDefinitionResolver;
import ch.so.agi.hop.vector.core.VectorProvider;

public class FileGeodatabaseProvider implements VectorProvider {
  private final GeoToolsCrsDefinitionResolver crsResolver;

  public FileGeodatabaseProvider(GeoToolsCrsDefinitionResolver crsResolver) {
    this.crsResolver = crsResolver;
  }
}
