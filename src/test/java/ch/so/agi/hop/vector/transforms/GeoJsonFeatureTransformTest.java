/*
 * Runs the GeoJSON feature decoder and encoder in small pipelines built by GeoJsonFeatureExample
 * and checks the rows they write. decode feeds three sample features in a fixed order: RFC 7946,
 * legacy with a named CRS, then JSON-FG. It returns the output rows with any decoder error rows
 * added at the end. encode feeds one row of seven fixed columns to an encoder and gives back its
 * output, or "routed" when the row reached the error hop. The assertions rely on that row order
 * and on the decoder adding its columns after the input field.
 */
package ch.so.agi.hop.vector.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.RowMetaAndData;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.plugins.PluginRegistry;
import org.apache.hop.core.plugins.TransformPluginType;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaString;
import org.apache.hop.pipeline.transform.TransformMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

class GeoJsonFeatureTransformTest {
  /**
   * Compares JSON as trees, so key order and spacing do not affect the round-trip assertions.
   */
  static final ObjectMapper MAPPER = new ObjectMapper();
  static final String POINT = "\"geometry\":{\"type\":\"Point\",\"coordinates\":[7.5,47.25]}";
  /**
   * Has a string id, nested properties and a bbox; the decoder keeps the bbox as context.
   */
  static final String RFC =
      "{\"type\":\"Feature\",\"id\":\"7\","
          + POINT
          + ",\"properties\":{\"name\":\"A\",\"a\":{\"n\":3}},\"bbox\":[7.5,47.25,7.5,47.25]}";
  /**
   * Has a named crs member and a first coordinate with a third value, and its properties are null.
   */
  static final String LEGACY =
      "{\"type\":\"Feature\",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"urn:ogc:def:crs:EPSG::2056\"}},"
          + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[2600000,1200000,500.5],[2600001.25,1200002]]},\"properties\":null}";
  /**
   * Has conformsTo, coordRefSys, a place in projected coordinates and also a WGS84 geometry. It is
   * the only sample with two geometries.
   */
  static final String JSONFG =
      "{\"type\":\"Feature\",\"conformsTo\":[\"http://www.opengis.net/spec/json-fg-1/1.0/conf/core\"],"
          + "\"coordRefSys\":\"http://www.opengis.net/def/crs/EPSG/0/2056\",\"place\":{\"type\":\"Point\",\"coordinates\":[2600000,1200000]},"
          + POINT
          + ",\"id\":1,\"properties\":{}}";

  @BeforeAll
  static void init() throws HopException {
    HopEnvironment.init();
  }

  /**
   * Output rows come back in input order: index 0 is RFC, 1 is LEGACY and 2 is JSONFG. That holds
   * only while no row is sent to errors, because error rows are appended after the output rows.
   * getOrDefault covers pipelines that have no decoder error hop.
   */
  static List<RowMetaAndData> decode(GeoJsonFeatureMeta<?, ?>... metas) throws HopException {
    IRowMeta rowMeta = new RowMeta();
    rowMeta.addValueMeta(new ValueMetaString("feature_json"));
    List<Object[]> rows = new ArrayList<>();
    for (String feature : new String[] {RFC, LEGACY, JSONFG}) rows.add(new Object[] {feature});
    Map<String, List<RowMetaAndData>> written =
        GeoJsonFeatureExample.run(GeoJsonFeatureExample.pipeline(metas), rowMeta, rows);
    written.get("output").addAll(written.getOrDefault("decoder errors", List.of()));
    return written.get("output");
  }

  /**
   * Encodes one row of geometry, geometry_wgs84, properties_json, feature_id_json,
   * geojson_context_json, s and n; returns the output field, or "routed" for an error row.
   */
  static String encode(GeoJsonFeatureEncoderMeta meta, Object... values) throws HopException {
    IRowMeta rowMeta = new RowMeta();
    for (String name : new String[] {"geometry", "geometry_wgs84"})
      rowMeta.addValueMeta(new ValueMetaGeometry(name));
    for (String name :
        new String[] {"properties_json", "feature_id_json", "geojson_context_json", "s"})
      rowMeta.addValueMeta(new ValueMetaString(name));
    rowMeta.addValueMeta(new ValueMetaInteger("n"));
    meta.setOutputField("out");
    Map<String, List<RowMetaAndData>> written =
        GeoJsonFeatureExample.run(
            GeoJsonFeatureExample.pipeline(meta),
            rowMeta,
            List.<Object[]>of(Arrays.copyOf(values, 7)));
    // Any row on the encoder error hop counts as routed, even if an output row exists.
    if (!written.get("encoder errors").isEmpty()) return "routed";
    return written.get("output").get(0).getString("out", null);
  }

  /**
   * Parses WKT and sets the SRID, because the WKT text cannot carry one.
   */
  static Geometry geometry(String wkt, int srid) throws Exception {
    Geometry geometry = new WKTReader().read(wkt);
    geometry.setSRID(srid);
    return geometry;
  }

  @Test
  void bothTransformsAreRegistered() {
    // The plugin ids the registry must know after HopEnvironment.init.
    for (String id :
        new String[] {"SOGIS_GEOJSON_FEATURE_DECODER", "SOGIS_GEOJSON_FEATURE_ENCODER"})
      assertNotNull(
          PluginRegistry.getInstance().findPluginWithId(TransformPluginType.class, id), id);
  }

  @Test
  void decoderAppendsGeometryAndMembers() throws Exception {
    // The data holds the input at index 0, then the geometry, a second geometry column,
    // properties, id and context.
    RowMetaAndData row = decode(new GeoJsonFeatureDecoderMeta()).get(0);
    Geometry geometry = (Geometry) row.getData()[1];
    assertEquals("POINT (7.5 47.25)", geometry.toText());
    // The RFC feature has no CRS member, yet it decodes with SRID 4326.
    assertEquals(4326, geometry.getSRID());
    // The second geometry column stays null for RFC; it is filled only for the JSON-FG sample.
    assertNull(row.getData()[2]);
    assertEquals("{\"name\":\"A\",\"a\":{\"n\":3}}", row.getString("properties_json", null));
    // The id column holds JSON text, so the string id 7 arrives with its quotes.
    assertEquals("\"7\"", row.getString("feature_id_json", null));
    // The context column keeps the bbox member, which has no column of its own.
    assertEquals("{\"bbox\":[7.5,47.25,7.5,47.25]}", row.getString("geojson_context_json", null));
  }

  @Test
  void encoderWritesFeature() throws Exception {
    GeoJsonFeatureEncoderMeta meta = new GeoJsonFeatureEncoderMeta();
    String json =
        encode(
            meta,
            geometry("POINT (7.5 47.25)", 4326),
            null,
            "{\"name\":\"A\"}",
            "7",
            "{\"bbox\":[1]}");
    // Because the id column holds JSON text, the unquoted 7 is written as the number 7. The bbox
    // from the context is placed before the id.
    assertEquals(
        "{\"type\":\"Feature\",\"bbox\":[1],\"id\":7,"
            + POINT
            + ",\"properties\":{\"name\":\"A\"}}",
        json);
  }

  @Test
  void eachProfileReadsItsMembersAndWritesThemBack() throws Exception {
    // Indexes 0 to 2 line up with the three sample features; index 3 is AUTO.
    String[] profiles = {"RFC7946", "LEGACY2008", "JSONFG10", "AUTO"};
    for (String profile : profiles) {
      GeoJsonFeatureDecoderMeta decoder = new GeoJsonFeatureDecoderMeta();
      GeoJsonFeatureEncoderMeta encoder = new GeoJsonFeatureEncoderMeta();
      decoder.setProfile(profile);
      encoder.setProfile(profile);
      encoder.setOutputField("out");
      List<RowMetaAndData> rows = decode(decoder, encoder);
      int index = Arrays.asList(profiles).indexOf(profile);
      String[] features = {RFC, LEGACY, JSONFG};
      for (int i = 0; i < 3; i++) {
        int srid = ((Geometry) rows.get(i).getData()[1]).getSRID();
        // Each profile reads its own feature; AUTO detects each.
        if (i != index && index != 3) continue;
        // SRID 4326 for RFC and 2056 for the other two, whose CRS is given by crs or coordRefSys.
        assertEquals(i == 0 ? 4326 : 2056, srid, profile);
        assertEquals(i == 2, rows.get(i).getData()[2] != null, profile);
        // A fixed profile must write its feature back as the same JSON tree. Under AUTO the output
        // carries conformsTo for the LEGACY and JSON-FG features but not for RFC.
        if (index != 3)
          assertEquals(
              MAPPER.readTree(features[i]),
              MAPPER.readTree(rows.get(i).getString("out", null)),
              profile);
        else
          assertEquals(
              i != 0, MAPPER.readTree(rows.get(i).getString("out", null)).has("conformsTo"));
      }
    }
  }

  @Test
  void mappingsReadAndWriteValuesAtTheirPointers() throws Exception {
    GeoJsonFeatureDecoderMeta decoder = new GeoJsonFeatureDecoderMeta();
    // Pointers are resolved inside properties. /a/n gives 3 as INTEGER, /name gives "A", and the
    // missing /none gives null. These fields follow the six base columns at indexes 6 to 8.
    decoder.setMappingsJson(
        "[{\"pointer\":\"/a/n\",\"field\":\"n\",\"type\":\"INTEGER\"},{\"pointer\":\"/name\",\"field\":\"name\",\"type\":\"STRING\"},"
            + "{\"pointer\":\"/none\",\"field\":\"none\",\"type\":\"BOOLEAN\"}]");
    Object[] row = decode(decoder).get(0).getData();
    assertEquals(List.of(3L, "A"), Arrays.asList(row[6], row[7]));
    assertNull(row[8]);
    // A value that does not convert is a data error.
    decoder.setMappingsJson("[{\"pointer\":\"/name\",\"field\":\"n\",\"type\":\"NUMBER\"}]");
    // "A" cannot convert to NUMBER. With RETURN_NULL the row still comes out, but with a null
    // geometry.
    decoder.setOnDataError("RETURN_NULL");
    assertNull(decode(decoder).get(0).getData()[1]);

    GeoJsonFeatureEncoderMeta encoder = new GeoJsonFeatureEncoderMeta();
    encoder.setMappingsJson(
        "[{\"pointer\":\"/a/n\",\"field\":\"n\",\"type\":\"INTEGER\"},{\"pointer\":\"/s\",\"field\":\"s\",\"type\":\"STRING\"},"
            + "{\"pointer\":\"/t\",\"field\":\"s\",\"type\":\"STRING\",\"writeNull\":true}]");
    // s is null and n is 5. /a/n creates the nested object {"n":5} next to b, /s is left out
    // because s is null, and /t is written as null because writeNull is set.
    String json = encode(encoder, null, null, "{\"b\":1}", null, null, null, 5L);
    assertEquals(
        "{\"b\":1,\"a\":{\"n\":5},\"t\":null}", MAPPER.readTree(json).get("properties").toString());
  }

  @Test
  void encoderDropsZAndMAndRefusesWhatGeoJsonCannotHold() throws Exception {
    GeoJsonFeatureEncoderMeta meta = new GeoJsonFeatureEncoderMeta();
    meta.setOnDataError("RETURN_NULL");
    Geometry zm = geometry("POINT ZM (1 2 3 4)", 4326);
    // Under RETURN_NULL, an M value that GeoJSON cannot hold makes the output null.
    assertNull(encode(meta, zm), "M kept");
    meta.setDropM(true);
    // Dropping M keeps x, y and z; dropping Z as well leaves only x and y.
    assertTrue(encode(meta, zm).contains("[1,2,3]"));
    meta.setDropZ(true);
    assertTrue(encode(meta, zm).contains("[1,2]"));
    Geometry empty = geometry("POINT EMPTY", 4326);
    // An empty point gives null unless emptyToNull is set, which writes "geometry":null instead.
    assertNull(encode(meta, empty), "EMPTY");
    meta.setEmptyToNull(true);
    assertTrue(encode(meta, empty).contains("\"geometry\":null"));
  }

  @Test
  void rfc7946WritesTheFallbackOrAppliesTheErrorMode() throws Exception {
    GeoJsonFeatureEncoderMeta meta = new GeoJsonFeatureEncoderMeta();
    Geometry lv95 = geometry("POINT (2600000 1200000)", 2056);
    // The encoder uses the default RFC7946 profile. A 2056 geometry is written from the 4326
    // fallback column when that column is given.
    assertTrue(encode(meta, lv95, geometry("POINT (7.5 47.25)", 4326)).contains(POINT));
    // Without a fallback, the default error mode throws. RETURN_NULL gives null, and
    // ROUTE_TO_ERROR sends the row to the error hop.
    assertThrows(HopException.class, () -> encode(meta, lv95));
    meta.setOnDataError("RETURN_NULL");
    assertNull(encode(meta, lv95));
    meta.setOnDataError("ROUTE_TO_ERROR");
    assertEquals("routed", encode(meta, lv95));
    // A bad JSON field is an error of that field.
    assertEquals("routed", encode(meta, null, null, "[1]"));
  }

  @Test
  void checkReportsMissingOrMistypedInput() throws Exception {
    GeoJsonFeatureDecoderMeta decoder = new GeoJsonFeatureDecoderMeta();
    GeoJsonFeatureEncoderMeta encoder = new GeoJsonFeatureEncoderMeta();
    // This TransformMeta comes from the pipeline, which has an error hop; the last check uses a
    // bare TransformMeta without one.
    TransformMeta routed = GeoJsonFeatureExample.pipeline(decoder).findTransform("decoder");
    assertEquals(
        "Input field not found: feature_json",
        check(decoder, routed, new ValueMetaString("other")));
    assertEquals(
        "Feature input must be String",
        check(decoder, routed, new ValueMetaInteger("feature_json")));
    assertEquals(
        "Geometry input must be native Geometry",
        check(encoder, routed, new ValueMetaString("geometry")));
    assertEquals(
        "Input field 'geometry_wgs84' must exist as Geometry",
        check(encoder, routed, new ValueMetaGeometry("geometry")));
    // The fallback name "geometry" collides with a decoder output field, so check reports it as
    // repeated.
    decoder.setFallbackField("geometry");
    assertTrue(
        check(decoder, routed, new ValueMetaString("feature_json"))
            .contains("Blank or repeated output field: 'geometry'"));
    decoder.setFallbackField("geometry_wgs84");
    assertEquals(
        "GeoJSON Feature settings are valid",
        check(decoder, routed, new ValueMetaString("feature_json")));
    decoder.setOnDataError("ROUTE_TO_ERROR");
    assertEquals(
        "ROUTE_TO_ERROR requires an active error hop",
        check(decoder, new TransformMeta("decoder", decoder), new ValueMetaString("feature_json")));
  }

  /**
   * The previous row holds only the given field. The null arguments are ones check does not need
   * here, and only the first remark's text is returned.
   */
  static String check(GeoJsonFeatureMeta<?, ?> meta, TransformMeta transform, IValueMeta input) {
    IRowMeta previous = new RowMeta();
    previous.addValueMeta(input);
    List<ICheckResult> remarks = new ArrayList<>();
    meta.check(
        remarks,
        null,
        transform,
        previous,
        null,
        null,
        null,
        GeoJsonFeatureExample.VARIABLES,
        null);
    return remarks.get(0).getText();
  }
}
