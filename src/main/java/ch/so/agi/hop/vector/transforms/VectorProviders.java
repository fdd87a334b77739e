/*
 * Maps a VectorFormat to a new provider instance on every call. The switch lists every enum
 * constant, so adding a format without a case fails to compile. Shapefile, GeoPackage,
 * FileGeodatabase and Parquet providers each receive their own GeoToolsCrsDefinitionResolver,
 * while FlatGeobuf, Generate and GeoJSON are built without one.
 */
package ch.so.agi.hop.vector.transforms;

import ch.so.agi.hop.support.geotools.GeoToolsCrsDefinitionResolver;
import ch.so.agi.hop.vector.core.VectorFormat;
import ch.so.agi.hop.vector.core.VectorProvider;
import ch.so.agi.hop.vector.formats.filegeodatabase.FileGeodatabaseProvider;
import ch.so.agi.hop.vector.formats.flatgeobuf.FlatGeobufProvider;
import ch.so.agi.hop.vector.formats.generate.GenerateProvider;
import ch.so.agi.hop.vector.formats.geojson.GeoJsonProvider;
import ch.so.agi.hop.vector.formats.geopackage.GeoPackageProvider;
import ch.so.agi.hop.vector.formats.parquet.ParquetProvider;
import ch.so.agi.hop.vector.formats.shapefile.ShapefileProvider;

final class VectorProviders {

  static VectorProvider get(VectorFormat format) {
    return switch (format) {
      case SHAPEFILE -> new ShapefileProvider(new GeoToolsCrsDefinitionResolver());
      case GEOPACKAGE -> new GeoPackageProvider(new GeoToolsCrsDefinitionResolver());
      case FILEGEODATABASE -> new FileGeodatabaseProvider(new GeoToolsCrsDefinitionResolver());
      case FLATGEOBUF -> new FlatGeobufProvider();
      case PARQUET -> new ParquetProvider(new GeoToolsCrsDefinitionResolver());
      case ARCINFO_GENERATE -> new GenerateProvider();
      case GEOJSON -> new GeoJsonProvider();
    };
  }
}
