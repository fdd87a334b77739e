/*
 * A command-line harness that plays the Hop host for the GeoJSON feature transforms, choosing one
 * of four uses by its first argument. "pipeline" builds a decoder-then-encoder pipeline,
 * round-trips it through XML, checks it and runs it over a file with one feature per line.
 * "dialog" opens a transform's dialog, "controls" shows the format controls in a shell, and
 * "providers" lists the provider class for each format. pipeline() builds the graph that both
 * runPipelineFile and dialog use, and run() executes it and gathers what each Dummy wrote. Every
 * pipeline, engine, dialog and control shares the one VARIABLES space.
 */
package ch.so.agi.hop.vector.transforms;

import ch.so.agi.hop.vector.core.VectorFormat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hop.core.HopEnvironment;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.RowMetaAndData;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.plugins.IPlugin;
import org.apache.hop.core.plugins.PluginRegistry;
import org.apache.hop.core.plugins.TransformPluginType;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaString;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.core.variables.Variables;
import org.apache.hop.metadata.serializer.memory.MemoryMetadataProvider;
import org.apache.hop.metadata.serializer.xml.XmlMetadataUtil;
import org.apache.hop.pipeline.PipelineHopMeta;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.RowProducer;
import org.apache.hop.pipeline.engines.local.LocalPipelineEngine;
import org.apache.hop.pipeline.transform.ITransformDialog;
import org.apache.hop.pipeline.transform.ITransformMeta;
import org.apache.hop.pipeline.transform.RowAdapter;
import org.apache.hop.pipeline.transform.TransformErrorMeta;
import org.apache.hop.pipeline.transform.TransformMeta;
import org.apache.hop.pipeline.transform.TransformMetaDataCombi;
import org.apache.hop.pipeline.transforms.dummy.DummyMeta;
import org.apache.hop.pipeline.transforms.injector.InjectorField;
import org.apache.hop.pipeline.transforms.injector.InjectorMeta;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Does the host's part for the plugin, as Hop would:
 *
 * <pre>
 * pipeline FILE [DECODER_PROFILE [ENCODER_PROFILE [DECODER_ON_ERROR [ENCODER_ON_ERROR [OUTPUT_FIELD]]]]]
 * dialog decoder|encoder
 * controls
 * providers
 * </pre>
 */
public class GeoJsonFeatureExample {
  /**
   * The single variable space passed to every pipeline, engine, dialog and control, so all of them
   * resolve variables alike.
   */
  static final IVariables VARIABLES = Variables.getADefaultVariableSpace();

  /**
   * HopEnvironment.init runs first so that the plugin registry is filled before dialog looks up
   * the transform's plugin; System.exit at the end stops the process whatever threads are still
   * alive.
   */
  public static void main(String[] args) throws Exception {
    HopEnvironment.init();
    switch (args[0]) {
      case "pipeline" -> runPipelineFile(args);
      case "dialog" -> {
        // Any second argument other than "decoder" opens the encoder's dialog.
        GeoJsonFeatureMeta<?, ?> meta =
            args[1].equals("decoder")
                ? new GeoJsonFeatureDecoderMeta()
                : new GeoJsonFeatureEncoderMeta();
        // The return value of open() is printed, and then the meta's XML, which shows what the
        // dialog stored in the meta.
        System.out.println("open() returned " + dialog(new Shell(new Display()), meta));
        System.out.println(meta.getXml());
      }
      case "controls" -> controls();
      case "providers" -> {
        // Prints one line per VectorFormat constant with the class of the provider that
        // VectorProviders.get returns for it.
        for (VectorFormat format : VectorFormat.values())
          System.out.println(format + " -> " + VectorProviders.get(format).getClass().getName());
      }
      default -> throw new IllegalArgumentException("Unknown use: " + args[0]);
    }
    System.exit(0);
  }

  private static void runPipelineFile(String[] args) throws Exception {
    GeoJsonFeatureDecoderMeta decoder = new GeoJsonFeatureDecoderMeta();
    GeoJsonFeatureEncoderMeta encoder = new GeoJsonFeatureEncoderMeta();
    // The arguments after the file are positional and each has a default; for example, "pipeline
    // f.txt RFC7946" gives decoder RFC7946, encoder AUTO, ROUTE_TO_ERROR for both, and output
    // field feature_out.
    decoder.setProfile(args.length > 2 ? args[2] : "AUTO");
    encoder.setProfile(args.length > 3 ? args[3] : "AUTO");
    decoder.setOnDataError(args.length > 4 ? args[4] : "ROUTE_TO_ERROR");
    encoder.setOnDataError(args.length > 5 ? args[5] : "ROUTE_TO_ERROR");
    encoder.setOutputField(args.length > 6 ? args[6] : "feature_out");
    // Saved to XML and opened again, as Hop does with a .hpl file.
    String xml = pipeline(decoder, encoder).getXml(VARIABLES);
    MemoryMetadataProvider provider = new MemoryMetadataProvider();
    // Parsing the XML again means the run uses only the settings that survive serialisation; the
    // memory metadata provider starts empty.
    PipelineMeta pipelineMeta =
        new PipelineMeta(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), provider, VARIABLES);
    List<ICheckResult> remarks = new ArrayList<>();
    // Check remarks are only printed, and the pipeline runs whatever they say.
    pipelineMeta.checkTransforms(remarks, false, null, VARIABLES, provider);
    for (ICheckResult remark : remarks) System.out.println("check: " + remark);
    // The row layout must match the Injector's single String field feature_json that pipeline()
    // declares.
    IRowMeta rowMeta = new RowMeta();
    rowMeta.addValueMeta(new ValueMetaString("feature_json"));
    List<Object[]> rows = new ArrayList<>();
    // Every line of the file, blank ones included, becomes one single-field row.
    for (String line : Files.readAllLines(Path.of(args[1]))) rows.add(new Object[] {line});
    // The map is a TreeMap, so the output comes sorted by Dummy name: "decoder errors", "encoder
    // errors", then "output".
    for (Map.Entry<String, List<RowMetaAndData>> written :
        run(pipelineMeta, rowMeta, rows).entrySet())
      for (RowMetaAndData row : written.getValue()) {
        System.out.println(written.getKey() + ":");
        for (int i = 0; i < row.size(); i++)
          System.out.println("  " + row.getValueMeta(i).getName() + " = " + row.getString(i, null));
      }
  }

  /**
   * Injector "input" (feature_json) → each transform → Dummy "output"; each transform has an error
   * hop to a Dummy of its own.
   */
  static PipelineMeta pipeline(GeoJsonFeatureMeta<?, ?>... metas) {
    // The metas are chained in the order given, so in runPipelineFile the encoder reads the
    // decoder's appended fields.
    PipelineMeta pipeline = new PipelineMeta();
    pipeline.setName("geojson-feature");
    InjectorMeta injector = new InjectorMeta();
    injector.getInjectorFields().add(new InjectorField("feature_json", "String", "", ""));
    // previous always holds the last transform added, so each new transform is hopped from it and
    // "output" hangs off the last one.
    TransformMeta previous = add(pipeline, "input", injector);
    for (GeoJsonFeatureMeta<?, ?> meta : metas) {
      TransformMeta transform = add(pipeline, meta.decoder() ? "decoder" : "encoder", meta);
      pipeline.addPipelineHop(new PipelineHopMeta(previous, transform));
      // The hop alone is a plain hop; the TransformErrorMeta with enabled set is what marks this
      // Dummy as the target for the transform's error rows.
      TransformMeta errors = add(pipeline, transform.getName() + " errors", new DummyMeta());
      pipeline.addPipelineHop(new PipelineHopMeta(transform, errors));
      TransformErrorMeta errorMeta = new TransformErrorMeta(transform, errors);
      errorMeta.setEnabled(true);
      transform.setTransformErrorMeta(errorMeta);
      previous = transform;
    }
    // The final Dummy named "output" receives the rows that passed every transform.
    pipeline.addPipelineHop(
        new PipelineHopMeta(previous, add(pipeline, "output", new DummyMeta())));
    return pipeline;
  }

  /**
   * Creates the TransformMeta under the given name, registers it in the pipeline and returns it so
   * the caller can draw hops to it.
   */
  private static TransformMeta add(PipelineMeta pipeline, String name, ITransformMeta meta) {
    TransformMeta transform = new TransformMeta(name, meta);
    pipeline.addTransform(transform);
    return transform;
  }

  /** Puts the rows into the Injector and returns the rows that each Dummy wrote, by its name. */
  static Map<String, List<RowMetaAndData>> run(
      PipelineMeta pipelineMeta, IRowMeta rowMeta, List<Object[]> rows) throws HopException {
    LocalPipelineEngine pipeline = new LocalPipelineEngine(pipelineMeta, VARIABLES, null);
    // prepareExecution creates the transform instances, so it must come before getTransforms and
    // addRowProducer.
    pipeline.prepareExecution();
    Map<String, List<RowMetaAndData>> written = new TreeMap<>();
    for (TransformMetaDataCombi combi : pipeline.getTransforms()) {
      // Only Dummy transforms get a listener, so the keys of the result are exactly the Dummy
      // names.
      if (!(combi.meta instanceof DummyMeta)) continue;
      // The listener runs on the transform's own thread while the list is read here, hence the
      // synchronised list.
      List<RowMetaAndData> list = Collections.synchronizedList(new ArrayList<>());
      written.put(combi.transformName, list);
      combi.transform.addRowListener(
          new RowAdapter() {
            @Override
            public void rowWrittenEvent(IRowMeta meta, Object[] row) {
              list.add(new RowMetaAndData(meta, row));
            }
          });
    }
    // The producer feeds copy 0 of the Injector that pipeline() named "input".
    RowProducer producer = pipeline.addRowProducer("input", 0);
    pipeline.startThreads();
    for (Object[] row : rows) producer.putRow(rowMeta, row);
    // finished() marks the end of input; without it the transforms keep waiting and
    // waitUntilFinished never returns.
    producer.finished();
    pipeline.waitUntilFinished();
    // If any transform reports errors, the collected rows are dropped and a HopException is thrown
    // instead.
    if (pipeline.getErrors() > 0) throw new HopException("The pipeline failed; see its log");
    return written;
  }

  /**
   * Opens the transform's dialog as Hop GUI does: the class that the plugin names, through its
   * constructor (Shell, IVariables, meta class, PipelineMeta), for the transform in a pipeline.
   */
  static String dialog(Shell parent, GeoJsonFeatureMeta<?, ?> meta) throws Exception {
    // The dialog is given a pipeline that holds the meta, built by pipeline() with its hops and
    // error Dummy.
    PipelineMeta pipelineMeta = pipeline(meta);
    PluginRegistry registry = PluginRegistry.getInstance();
    IPlugin plugin = registry.getPlugin(TransformPluginType.class, meta);
    // The dialog class is loaded through the plugin that the registry finds for the meta, by the
    // class name the meta reports.
    Class<?> dialogClass = registry.getClass(plugin, meta.getDialogClassName());
    // The constructor is looked up with the meta's concrete class as its third parameter type, so
    // the dialog must declare exactly that class there.
    ITransformDialog dialog =
        (ITransformDialog)
            dialogClass
                .getConstructor(Shell.class, IVariables.class, meta.getClass(), PipelineMeta.class)
                .newInstance(parent, VARIABLES, meta, pipelineMeta);
    return dialog.open();
  }

  private static void controls() throws Exception {
    Display display = new Display();
    Shell shell = new Shell(display);
    shell.setText("GeoJSON options");
    shell.setLayout(new FillLayout());
    GeoJsonFormatControls controls = new GeoJsonFormatControls(shell, VARIABLES);
    // The controls are filled from a fresh VectorReaderMeta, and every change they report prints a
    // line.
    controls.load(new VectorReaderMeta());
    controls.onChange(() -> System.out.println("change reported"));
    // SWT sends Close before the shell is disposed, so the controls can still be read and saved
    // into a new VectorWriterMeta; the HopException from serialising is wrapped because a Listener
    // cannot throw checked exceptions.
    shell.addListener(
        SWT.Close,
        event -> {
          VectorWriterMeta writer = new VectorWriterMeta();
          controls.save(writer);
          try {
            System.out.println(XmlMetadataUtil.serializeObjectToXml(writer));
          } catch (HopException e) {
            throw new IllegalStateException(e);
          }
        });
    shell.setSize(600, 400);
    shell.open();
    while (!shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();
  }
}
