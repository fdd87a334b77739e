/*
 * Implements VectorProvider and holds a GeoToolsCrsDefinitionResolver that is fixed at
 * construction and cannot be replaced afterwards.
 */
package ch.so.agi.hop.vector.formats.parquet;

import ch.so.agi.hop.support.geotools.GeoToolsCrsDefinitionResolver;
import ch.so.agi.hop.vector.core.VectorProvider;

public class ParquetProvider implements VectorProvider {
  /**
   * Final and set once by the constructor, which stores the argument as given, null included.
   */
  private final GeoToolsCrsDefinitionResolver crsResolver;

  public ParquetProvider(GeoToolsCrsDefinitionResolver crsResolver) {
    this.crsResolver = crsResolver;
  }
}
