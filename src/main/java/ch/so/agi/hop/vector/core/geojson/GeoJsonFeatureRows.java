/*
 * Static helpers between Hop rows and GeoJsonFeature. schema declares the decoder's appended
 * fields and decodeRow fills them in the same order, so the two must change together. encodeRow
 * reads fields by name and relies on validateEncodingSchema having checked them first. Mappings
 * move values between JSON Pointer locations in the properties and typed fields, and conversion
 * failures become GeoJsonFieldException with the field's name.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaBoolean;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaNumber;
import org.apache.hop.core.row.value.ValueMetaString;
import org.locationtech.jts.geom.Geometry;

/**
 * Turns features into the decoder's appended fields and encoder input rows into features.
 */
public final class GeoJsonFeatureRows {
  private GeoJsonFeatureRows() {}

  /**
   * The decoder's appended fields in order: geometry, fallback, properties, id, context, then one
   * field per mapping. A blank or repeated name is rejected.
   */
  public static IRowMeta schema(GeoJsonFeatureOptions options) {
    List<IValueMeta> fields = new ArrayList<>();
    fields.add(new ValueMetaGeometry(options.geometryField()));
    fields.add(new ValueMetaGeometry(options.fallbackField()));
    fields.add(new ValueMetaString(options.propertiesField()));
    fields.add(new ValueMetaString(options.idField()));
    fields.add(new ValueMetaString(options.contextField()));
    for (GeoJsonFieldMapping mapping : options.mappings())
      fields.add(
          switch (mapping.type()) {
            case STRING -> new ValueMetaString(mapping.field());
            case INTEGER -> new ValueMetaInteger(mapping.field());
            case NUMBER -> new ValueMetaNumber(mapping.field());
            case BOOLEAN -> new ValueMetaBoolean(mapping.field());
          });
    IRowMeta schema = new RowMeta();
    Set<String> names = new HashSet<>();
    for (IValueMeta field : fields) {
      // The fallback field is always appended, so a decoder with a blank fallback name is rejected
      // too; a mapping named like geometryField, for example "geom" twice, is rejected as
      // repeated.
      if (field.getName().isBlank() || !names.add(field.getName()))
        throw new IllegalArgumentException(
            "Blank or repeated output field: '" + field.getName() + "'");
      schema.addValueMeta(field);
    }
    return schema;
  }

  /** The values of schema(options) for one feature; JSON members as compact JSON text. */
  public static Object[] decodeRow(GeoJsonFeature feature, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    List<Object> row = new ArrayList<>();
    row.add(feature.geometry());
    row.add(feature.fallback());
    for (JsonNode json : new JsonNode[] {feature.properties(), feature.id(), feature.context()})
      row.add(json == null || json.isNull() ? null : json.toString());
    for (GeoJsonFieldMapping mapping : options.mappings()) {
      // The pointer is resolved inside properties; for example "/a/b" on {"a":{"b":1}} gives 1,
      // and a path that is not there gives null.
      JsonNode value =
          feature.properties() == null
              ? MissingNode.getInstance()
              : feature.properties().at(mapping.pointer());
      row.add(value.isMissingNode() || value.isNull() ? null : convert(value, mapping));
    }
    return row.toArray();
  }

  private static Object convert(JsonNode value, GeoJsonFieldMapping mapping)
      throws GeoJsonFieldException {
    String text = value.asText();
    try {
      // Objects and arrays are refused through the catch below.
      if (!value.isValueNode()) throw new IllegalArgumentException();
      return switch (mapping.type()) {
        case STRING -> text;
        // BigDecimal gives exact checks: "42" and "42.0" give 42, while "42.5" or a value beyond
        // long throw; asText also lets a JSON string such as "42" convert.
        case INTEGER -> new BigDecimal(text).longValueExact();
        case NUMBER -> new BigDecimal(text).doubleValue();
        case BOOLEAN ->
            switch (text) {
              case "true" -> true;
              case "false" -> false;
              default -> throw new IllegalArgumentException();
            };
      };
    } catch (RuntimeException e) {
      throw new GeoJsonFieldException(
          mapping.field(), "cannot convert " + value + " to " + mapping.type());
    }
  }

  /** The feature that the encoder writes for one input row. */
  public static GeoJsonFeature encodeRow(
      IRowMeta rowMeta, Object[] row, GeoJsonFeatureOptions options) throws GeometryCodecException {
    JsonNode properties = json(rowMeta, row, options.propertiesField(), true);
    for (GeoJsonFieldMapping mapping : options.mappings()) {
      // An absent field gives -1 and fails in the getter, and that failure is reported by the
      // catch below.
      int index = rowMeta.indexOfValue(mapping.field());
      try {
        Object value =
            switch (mapping.type()) {
              case STRING -> rowMeta.getString(row, index);
              case INTEGER -> rowMeta.getInteger(row, index);
              case NUMBER -> rowMeta.getNumber(row, index);
              case BOOLEAN -> rowMeta.getBoolean(row, index);
            };
        // A null value leaves the member out unless writeNull asks for JSON null.
        if (value == null && !mapping.writeNull()) continue;
        // properties is created only when the first value is written, so with no properties field
        // and no values it stays null.
        if (properties == null) properties = GeoJsonFeatureCodec.MAPPER.createObjectNode();
        JsonPointer pointer = mapping.pointer();
        // head() is the pointer without its last step and withObject creates the missing objects,
        // so "/a/b" on {} gives {"a":{"b":value}}.
        properties
            .withObject(pointer.head())
            .set(
                pointer.last().getMatchingProperty(),
                GeoJsonFeatureCodec.MAPPER.valueToTree(value));
      } catch (Exception e) {
        throw new GeoJsonFieldException(
            mapping.field(), "cannot map to " + mapping.pointer() + ": " + e.getMessage());
      }
    }
    // The geometry is cast straight from the row by index; the fallback is read only when a field
    // name is set.
    return new GeoJsonFeature(
        (Geometry) row[rowMeta.indexOfValue(options.geometryField())],
        options.fallbackField().isBlank()
            ? null
            : (Geometry) row[rowMeta.indexOfValue(options.fallbackField())],
        properties,
        json(rowMeta, row, options.idField(), false),
        (ObjectNode) json(rowMeta, row, options.contextField(), true));
  }

  /**
   * Parses a JSON text field: an object (properties, context) or a string or number (id). A blank
   * field name or a null value gives null.
   */
  private static JsonNode json(IRowMeta rowMeta, Object[] row, String field, boolean object)
      throws GeoJsonFieldException {
    // A blank field name disables the member, as the options allow for the encoder.
    if (field.isBlank()) return null;
    try {
      String text = rowMeta.getString(row, rowMeta.indexOfValue(field));
      if (text == null) return null;
      JsonNode json = GeoJsonFeatureCodec.MAPPER.readTree(text);
      if (json.isNull()) return null;
      // The id text is parsed as JSON, so "7" gives the number 7, "\"x\"" gives the string x, and
      // bare x is invalid and fails.
      if (object ? json.isObject() : json.isTextual() || json.isNumber()) return json;
    } catch (Exception e) {
      // Reported below with the field's name.
    }
    throw new GeoJsonFieldException(
        field, object ? "a JSON object is required" : "a JSON string or number is required");
  }

  /**
   * Every field that the settings name must be in the input: the geometry and fallback as
   * Geometry, the JSON fields as String, the mapped fields with any type.
   */
  public static void validateEncodingSchema(IRowMeta rowMeta, GeoJsonFeatureOptions options) {
    // The geometry field is always required; the other fields only when named.
    require(rowMeta, options.geometryField(), true);
    if (!options.fallbackField().isBlank()) require(rowMeta, options.fallbackField(), true);
    for (String field :
        List.of(options.propertiesField(), options.idField(), options.contextField()))
      if (!field.isBlank()) require(rowMeta, field, false);
    // Mapped fields are checked only for existence; their values are converted row by row in
    // encodeRow.
    for (GeoJsonFieldMapping mapping : options.mappings())
      if (rowMeta.indexOfValue(mapping.field()) < 0)
        throw new IllegalArgumentException("Mapped input field not found: " + mapping.field());
  }

  private static void require(IRowMeta rowMeta, String field, boolean geometry) {
    IValueMeta meta = rowMeta.searchValueMeta(field);
    // Geometry fields are recognised by their ValueMetaGeometry class, JSON fields by the String
    // type.
    if (meta == null
        || (geometry
            ? !(meta instanceof ValueMetaGeometry)
            : meta.getType() != IValueMeta.TYPE_STRING))
      throw new IllegalArgumentException(
          "Input field '" + field + "' must exist as " + (geometry ? "Geometry" : "String"));
  }
}
