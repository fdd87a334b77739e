/*
 * Seven formats, each mapped to one provider class by VectorProviders.
 */
package ch.so.agi.hop.vector.core;

/**
 * The vector file formats that the reader and writer transforms offer.
 */
public enum VectorFormat {
  SHAPEFILE,
  GEOPACKAGE,
  FILEGEODATABASE,
  FLATGEOBUF,
  PARQUET,
  ARCINFO_GENERATE,
  GEOJSON
}
