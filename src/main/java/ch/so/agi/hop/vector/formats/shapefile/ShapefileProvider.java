/*
 * Implements VectorProvider and holds a GeoToolsCrsDefinitionResolver that is fixed at
 * construction and cannot be replaced afterwards.
 */
package ch.so.agi.hop.vector.formats.shapefile;

import ch.so.agi.hop.support.geotools.GeoToolsCrsDefinitionResolver;
import ch.so.agi.hop.vector.core.VectorProvider;

public class ShapefileProvider implements VectorProvider {
  /**
   * Final and set once by the constructor, which stores the argument as given, null included.
   */
  private final GeoToolsCrsDefinitionResolver crsResolver;

  public ShapefileProvider(GeoToolsCrsDefinitionResolver crsResolver) {
    this.crsResolver = crsResolver;
  }
}
