/*
 * Converts one Feature's JSON text to a GeoJsonFeature and back, using Jackson for the JSON and
 * JTS for geometries. decode parses the text, picks a profile (AUTO looks at place, coordRefSys,
 * conformsTo and crs, with an enclosing collection as fallback), reads the geometry with an SRID
 * taken from that CRS, and keeps every member it does not use as context. encode strips Z and M in
 * prepare, picks a profile from the geometry's SRID, and writes the geometries with its own json
 * and coordinates helpers. MAPPER is shared with GeoJsonFeatureRows and GeoJsonFieldMapping, and
 * the codec keeps no other state.
 */
package ch.so.agi.hop.vector.core.geojson;

import static com.atolcd.hop.gis.geometry.codec.GeoJsonProfile.AUTO;
import static com.atolcd.hop.gis.geometry.codec.GeoJsonProfile.JSONFG10;
import static com.atolcd.hop.gis.geometry.codec.GeoJsonProfile.LEGACY2008;
import static com.atolcd.hop.gis.geometry.codec.GeoJsonProfile.RFC7946;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.GeometryTransformer;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/**
 * Reads and writes one GeoJSON Feature in a profile: RFC7946 (WGS84, no crs), LEGACY2008 (a named
 * crs), JSONFG10 (place in coordRefSys beside the WGS84 geometry) or AUTO. No reprojection.
 */
public class GeoJsonFeatureCodec {
  static final ObjectMapper MAPPER = new ObjectMapper();
  private static final int WGS84 = 4326;
  private static final String JSONFG_CORE = "http://www.opengis.net/spec/json-fg-1/1.0/conf/core";
  private static final String EPSG_URI = "http://www.opengis.net/def/crs/EPSG/0/";
  /**
   * Group 1 captures the code digits; for example "urn:ogc:def:crs:EPSG::2056", "EPSG:2056" and
   * the EPSG URI followed by 2056 all give 2056, and matches() requires the whole text to fit.
   */
  private static final Pattern EPSG =
      Pattern.compile(
          "(?:urn:ogc:def:crs:EPSG:[^:]*:|EPSG:|" + Pattern.quote(EPSG_URI) + ")(\\d+)");

  /**
   * collection holds the members of an enclosing FeatureCollection, whose crs, coordRefSys and
   * conformsTo apply where the feature has none of its own; null means a standalone Feature.
   */
  public GeoJsonFeature decode(
      String featureJson, GeoJsonFeatureOptions options, ObjectNode collection)
      throws GeometryCodecException {
    JsonNode feature;
    try {
      feature = MAPPER.readTree(featureJson);
    } catch (JsonProcessingException e) {
      throw new GeometryCodecException("Invalid JSON: " + e.getOriginalMessage());
    }
    // A missing type reads as empty text, so a JSON object without "type":"Feature" is rejected
    // just like an array or a scalar.
    if (!feature.isObject() || !"Feature".equals(feature.path("type").asText()))
      throw new GeometryCodecException("Not a GeoJSON Feature object");
    JsonNode crs = inherited(feature, collection, "crs");
    JsonNode coordRefSys = inherited(feature, collection, "coordRefSys");
    GeoJsonProfile profile = options.profile();
    // For AUTO, a place member on the feature or a coordRefSys or conformsTo, even an inherited
    // one, gives JSONFG10; otherwise a crs gives LEGACY2008, and no crs gives RFC7946.
    if (profile == AUTO)
      profile =
          feature.has("place")
                  || coordRefSys != null
                  || inherited(feature, collection, "conformsTo") != null
              ? JSONFG10
              : crs != null ? LEGACY2008 : RFC7946;
    // The context keeps every member that the profile does not read itself.
    ObjectNode context = feature.deepCopy();
    // The four members that GeoJsonFeature holds on its own are removed from the copy; type goes
    // too because encode writes it afresh.
    context.remove(List.of("type", "id", "geometry", "properties"));
    Geometry geometry, fallback = null;
    // place is read only when it is an object; a null or absent place falls to the else branch,
    // which reads geometry as WGS84 and leaves the fallback null.
    if (profile == JSONFG10 && feature.path("place").isObject()) {
      // srid(coordRefSys) reads the node as text, so coordRefSys must be a CRS string here; a
      // missing one means WGS84.
      geometry = geometry(feature.get("place"), srid(coordRefSys));
      fallback = geometry(feature.get("geometry"), WGS84);
    } else
      geometry =
          geometry(
              feature.get("geometry"),
              profile == LEGACY2008 && crs != null
                  ? srid(crs.path("properties").path("name"))
                  : WGS84);
    // Under JSONFG10 place and coordRefSys leave the context even when place was not read, while
    // crs stays; under the other profiles coordRefSys stays in the context.
    if (profile == JSONFG10) context.remove(List.of("place", "coordRefSys"));
    if (profile == LEGACY2008) context.remove("crs");
    return new GeoJsonFeature(
        geometry, fallback, feature.get("properties"), feature.get("id"), context);
  }

  /** Writes the feature as compact JSON text. */
  public String encode(GeoJsonFeature feature, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    Geometry geometry = prepare(feature.geometry(), options);
    Geometry fallback = prepare(feature.fallback(), options);
    // A null geometry counts as WGS84. For example, SRID 2056 with no fallback becomes JSONFG10
    // under AUTO but fails under RFC7946, and SRID 0 also leads to JSONFG10, where srid(geometry)
    // then throws.
    boolean wgs84 = geometry == null || geometry.getSRID() == WGS84;
    GeoJsonProfile profile = options.profile();
    if (profile == AUTO) profile = wgs84 ? RFC7946 : JSONFG10;
    if (profile == RFC7946 && !wgs84 && fallback == null)
      throw new GeometryCodecException(
          "RFC7946 needs a WGS84 geometry or fallback; use Geometry Reproject before encoding");
    // ObjectNode keeps insertion order, so members come out as type, conformsTo, context members,
    // id, CRS member, geometry, place, properties, and a later set on an existing name keeps that
    // member's place.
    ObjectNode out = MAPPER.createObjectNode().put("type", "Feature");
    if (profile == JSONFG10) out.putArray("conformsTo").add(JSONFG_CORE);
    // A context conformsTo replaces the core class above; the feature's own members below replace
    // context members of the same name.
    if (feature.context() != null) out.setAll(feature.context());
    if (feature.id() != null) out.set("id", feature.id());
    // For SRID 2056 this writes coordRefSys as the EPSG URI ending in 2056, the fallback in
    // geometry (JSON null if there is none), and the native geometry in place.
    if (profile == JSONFG10 && !wgs84) {
      out.put("coordRefSys", EPSG_URI + srid(geometry));
      out.set("geometry", json(fallback));
      out.set("place", json(geometry));
    } else {
      // A WGS84 geometry under JSONFG10 goes into geometry, and place is written as an explicit
      // null.
      if (profile == JSONFG10) out.putNull("place");
      // LEGACY2008 writes a named crs only for a non-WGS84 geometry; a WGS84 one gets no crs
      // member.
      if (profile == LEGACY2008 && !wgs84)
        out.putObject("crs")
            .put("type", "name")
            .putObject("properties")
            .put("name", "urn:ogc:def:crs:EPSG::" + srid(geometry));
      // RFC7946 reaches this line with a non-WGS84 geometry only when a fallback exists, because
      // of the check above, and then writes that fallback.
      out.set("geometry", json(profile == RFC7946 && !wgs84 ? fallback : geometry));
    }
    // A null properties node is stored as a JSON null, so the properties member is always present.
    out.set("properties", feature.properties());
    return out.toString();
  }

  private static JsonNode inherited(JsonNode feature, ObjectNode collection, String member) {
    JsonNode value = feature.get(member);
    // A member the feature holds, even an explicit JSON null, wins over the collection; the
    // collection is consulted only when the member is absent.
    return value == null && collection != null ? collection.get(member) : value;
  }

  /** A CRS name such as "urn:ogc:def:crs:EPSG::2056", "EPSG:2056" or an EPSG URI; null is WGS84. */
  private static int srid(JsonNode crs) throws GeometryCodecException {
    // Any name ending in CRS84, such as the OGC URN for it, counts as 4326, just as a missing or
    // null node does.
    if (crs == null || crs.isNull() || crs.asText().endsWith("CRS84")) return WGS84;
    Matcher matcher = EPSG.matcher(crs.asText());
    if (!matcher.matches()) throw new GeometryCodecException("Unsupported CRS: " + crs);
    return Integer.parseInt(matcher.group(1));
  }

  private static int srid(Geometry geometry) throws GeometryCodecException {
    // An SRID of zero or below is rejected, because no EPSG code could be written for it.
    if (geometry.getSRID() <= 0) throw new GeometryCodecException("Geometry has no SRID");
    return geometry.getSRID();
  }

  private static Geometry geometry(JsonNode json, int srid) throws GeometryCodecException {
    if (json == null || json.isNull()) return null;
    try {
      // The factory stamps every parsed geometry with the given SRID; any parse failure is
      // rethrown as a GeometryCodecException.
      return new GeoJsonReader(new GeometryFactory(new PrecisionModel(), srid))
          .read(json.toString());
    } catch (Exception e) {
      throw new GeometryCodecException("Invalid GeoJSON geometry: " + e.getMessage());
    }
  }

  /** The geometry's GeoJSON object, with the coordinates exactly as JTS holds them. */
  private static JsonNode json(Geometry geometry) {
    if (geometry == null) return null;
    // The JTS type names, such as Point or MultiPolygon, are written as the GeoJSON type.
    ObjectNode json = MAPPER.createObjectNode().put("type", geometry.getGeometryType());
    // The exact-class test sends MultiPoint, MultiLineString and MultiPolygon, which are
    // GeometryCollection subclasses, down the coordinates path; only a plain collection nests
    // geometries.
    if (geometry.getClass() != GeometryCollection.class)
      json.set("coordinates", coordinates(geometry));
    else {
      ArrayNode geometries = json.putArray("geometries");
      for (int i = 0; i < geometry.getNumGeometries(); i++)
        geometries.add(json(geometry.getGeometryN(i)));
    }
    return json;
  }

  /** A position for a point, else one array level for each level of parts and rings. */
  private static ArrayNode coordinates(Geometry geometry) {
    ArrayNode array = MAPPER.createArrayNode();
    if (geometry instanceof Polygon polygon) {
      // Exterior ring first and then the holes; an empty polygon gives [].
      if (!polygon.isEmpty()) array.add(coordinates(polygon.getExteriorRing()));
      for (int i = 0; i < polygon.getNumInteriorRing(); i++)
        array.add(coordinates(polygon.getInteriorRingN(i)));
    } else if (geometry instanceof GeometryCollection)
      for (int i = 0; i < geometry.getNumGeometries(); i++)
        array.add(coordinates(geometry.getGeometryN(i)));
    else
      for (Coordinate coordinate : geometry.getCoordinates()) {
        ArrayNode position = array.addArray();
        // A missing Z is NaN and is skipped, so a 2D coordinate (2600000.0, 1200000.5) becomes
        // [2600000, 1200000.5]; the 1e15 bound keeps the cast to long exact.
        for (double ordinate : new double[] {coordinate.x, coordinate.y, coordinate.getZ()})
          // Whole numbers are written without a fraction, as most GeoJSON writes them.
          if (ordinate == Math.rint(ordinate) && Math.abs(ordinate) < 1e15)
            position.add((long) ordinate);
          else if (!Double.isNaN(ordinate)) position.add(ordinate);
        // A point returns its single position, so it is written as [x, y] and not wrapped as [[x,
        // y]].
        if (geometry instanceof Point) return position;
      }
    return array;
  }

  /**
   * Drops Z and M as the options say. A kept M has no place in GeoJSON, and POINT EMPTY has no
   * GeoJSON form: it becomes null only with emptyToNull.
   */
  private static Geometry prepare(Geometry geometry, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    if (geometry == null) return null;
    if (geometry instanceof Point && geometry.isEmpty()) {
      if (options.emptyToNull()) return null;
      throw new GeometryCodecException("POINT EMPTY cannot be written in GeoJSON");
    }
    Geometry prepared =
        new GeometryTransformer() {
          @Override
          protected CoordinateSequence transformCoordinates(
              CoordinateSequence seq, Geometry parent) {
            Coordinate[] coordinates = new Coordinate[seq.size()];
            for (int i = 0; i < coordinates.length; i++) {
              if (!options.dropM() && !Double.isNaN(seq.getM(i)))
                throw new IllegalArgumentException(
                    "GeoJSON cannot hold M values; drop M to encode");
              coordinates[i] =
                  new Coordinate(
                      seq.getX(i), seq.getY(i), options.dropZ() ? Double.NaN : seq.getZ(i));
            }
            // factory is the transformer's factory, which comes from the input geometry.
            return factory.getCoordinateSequenceFactory().create(coordinates);
          }
        }.transform(geometry);
    // The SRID is set explicitly on the result so that encode's WGS84 and EPSG tests see the
    // input's SRID.
    prepared.setSRID(geometry.getSRID());
    return prepared;
  }
}
