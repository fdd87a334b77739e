/*
 * A GeometryCodecException that also carries the field name; the message is prefixed with it, so
 * "pop" gives "pop: cannot convert …".
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;

/**
 * A data error in one named field; the transform routes the row under that field.
 */
public class GeoJsonFieldException extends GeometryCodecException {
  private final String field;

  public GeoJsonFieldException(String field, String message) {
    super(field + ": " + message);
    this.field = field;
  }

  public String field() {
    return field;
  }
}
