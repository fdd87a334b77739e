/*
 * Checks that VectorProviders maps each VectorFormat to its provider class, in the order the enum
 * declares its constants.
 */
package ch.so.agi.hop.vector.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.so.agi.hop.vector.core.VectorFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VectorProvidersTest {
  @Test
  void everyFormatGetsItsProvider() {
    List<String> providers = new ArrayList<>();
    // values() follows declaration order, so reordering or adding a VectorFormat constant changes
    // this list and fails the test.
    for (VectorFormat format : VectorFormat.values())
      providers.add(VectorProviders.get(format).getClass().getSimpleName());
    assertEquals(
        List.of(
            "ShapefileProvider",
            "GeoPackageProvider",
            "FileGeodatabaseProvider",
            "FlatGeobufProvider",
            "ParquetProvider",
            "GenerateProvider",
            "GeoJsonProvider"),
        providers);
  }
}
