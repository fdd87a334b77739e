/* Stand-in for the shared Geometry plugin's GeoJSON profile enum, which no registry serves. */
package com.atolcd.hop.gis.geometry.codec;

public enum GeoJsonProfile {
  AUTO,
  RFC7946,
  LEGACY2008,
  JSONFG10
}
