/*
 * A VectorProvider that declares no members and holds no state.
 */
package ch.so.agi.hop.vector.formats.flatgeobuf;

import ch.so.agi.hop.vector.core.VectorProvider;

public class FlatGeobufProvider implements VectorProvider {}
