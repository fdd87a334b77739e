/*
 * Implements VectorProvider and holds a GeoToolsCrsDefinitionResolver that is fixed at
 * construction and cannot be replaced afterwards.
 */
package ch.so.agi.hop.vector.formats.geopackage;

import ch.so.agi.hop.support.geotools.GeoToolsCrsDefinitionResolver;
import ch.so.agi.hop.vector.core.VectorProvider;

public class GeoPackageProvider implements VectorProvider {
  /**
   * Final and set once by the constructor, which stores the argument as given, null included.
   */
  private final GeoToolsCrsDefinitionResolver crsResolver;

  public GeoPackageProvider(GeoToolsCrsDefinitionResolver crsResolver) {
    this.crsResolver = crsResolver;
  }
}
