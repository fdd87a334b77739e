/*
 * Stand-in for the shared Geometry plugin's value meta, which no registry serves: a Hop value
 * meta whose values are JTS Geometry objects, shown as WKT.
 */
package com.atolcd.hop.core.row.value;

import org.apache.hop.core.row.value.ValueMetaBase;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

public class ValueMetaGeometry extends ValueMetaBase {
  public static final int TYPE_GEOMETRY = 43;

  public ValueMetaGeometry(String name) {
    super(name, TYPE_GEOMETRY);
  }

  @Override
  public String getString(Object object) {
    return object == null ? null : new WKTWriter(4).write((Geometry) object);
  }

  @Override
  public Class<?> getNativeDataTypeClass() {
    return Geometry.class;
  }
}
