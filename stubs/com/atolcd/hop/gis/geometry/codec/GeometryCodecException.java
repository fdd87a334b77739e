/* Stand-in for the shared Geometry plugin's codec exception, which no registry serves. */
package com.atolcd.hop.gis.geometry.codec;

public class GeometryCodecException extends Exception {
  public GeometryCodecException(String message) {
    super(message);
  }
}
