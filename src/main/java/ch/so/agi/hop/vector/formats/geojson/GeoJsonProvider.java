/*
 * Implements VectorProvider with an empty body, so it adds no state or behaviour of its own.
 */
package ch.so.agi.hop.vector.formats.geojson;

import ch.so.agi.hop.vector.core.VectorProvider;

public class GeoJsonProvider implements VectorProvider {}
