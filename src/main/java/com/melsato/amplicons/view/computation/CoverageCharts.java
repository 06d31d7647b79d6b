/*
 * Builds JFreeChart Swing views of alignment statistics for whichever coverage-tree node is
 * selected. The constructor fills an EnumMap from node type to a view factory, and present
 * dispatches on the node's type. Each factory has an anonymous CategoryDatasetCreator copy one
 * CoverageModel value per id and AlignmentStat into a category dataset, with stats as rows and ids
 * as columns. The dataset then goes to the horizontal bar chart builder or, for the amplicon
 * overview, through a box-and-whisker conversion. The only state is the type-to-factory map,
 * written only in the constructor.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.F1;
import com.melsato.F2;
import com.melsato.amplicons.view.computation.coverage.AlignmentStat;
import com.melsato.amplicons.view.computation.coverage.CoverageModel;
import com.melsato.amplicons.view.computation.coverage.CoverageTreeModel;
import com.melsato.amplicons.view.computation.coverage.Node;
import com.melsato.amplicons.view.computation.coverage.Node.Type;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.ui.TextAnchor;

public class CoverageCharts {
    /**
     * One factory per node type. Each takes the model and the node and returns a new component, so
     * every call to present builds a new chart.
     */
    private final Map<Type, F2<CoverageModel, Node, JComponent>> typeToView = new EnumMap<Type, F2<CoverageModel, Node, JComponent>>(Type.class);

    /**
     * Overview types (Reads, Samples, Amplicons) ignore the node and chart the whole model, while
     * Read and Sample chart only the ids found beneath that node.
     */
    public CoverageCharts() {
        typeToView.put(Type.Coverage, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return new JLabel("todo");
            }
        });
        typeToView.put(Type.Reads, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return viewByReadDataOverview(model);
            }
        });
        typeToView.put(Type.Samples, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return viewBySampleOverview(model);
            }
        });
        typeToView.put(Type.Amplicons, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return viewByAmpliconsOverview(model);
            }
        });

        typeToView.put(Type.Read, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return viewSamplesByReadData(model, node);
            }
        });
        typeToView.put(Type.Sample, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return viewAmpliconsBySample(model, node);
            }
        });
        typeToView.put(Type.Amplicon, new F2<CoverageModel, Node, JComponent>() {
            @Override
            public JComponent call(final CoverageModel model, final Node node) {
                return new JLabel("todo");
            }
        });
    }

    /**
     * Looks up the factory registered in the constructor for the node's type and returns the
     * component it builds from the model and node.
     */
    public JComponent present(final CoverageModel coverageModel, final Node node) {
        return typeToView.get(node.getType()).call(coverageModel, node);
    }

    /**
     * One column per read id from getReads and one bar series per AlignmentStat, with values from
     * getForRead; for reads R1 and R2 the dataset holds a value for every (stat, R1) and (stat,
     * R2) pair.
     */
    public static JComponent viewByReadDataOverview(final CoverageModel coverageModel) {
        final DefaultCategoryDataset dataset = new CategoryDatasetCreator() {
            @Override
            double getValue(final String id, final AlignmentStat stat) {
                return coverageModel.getForRead(id, stat);
            }
        }.call(coverageModel.getReads());
        final String plotTitle = "Read Data Alignment";
        final String xAxis = "Read Data";
        final String yAxis = "Aligned Reads";
        return createHistogramView(dataset, plotTitle, xAxis, yAxis);
    }

    /**
     * Same layout as the read overview, but the columns are the model's sample ids and the values
     * come from getForSample.
     */
    private static JComponent viewBySampleOverview(final CoverageModel coverageModel) {
        final DefaultCategoryDataset dataset = new CategoryDatasetCreator() {
            @Override
            double getValue(final String id, final AlignmentStat stat) {
                return coverageModel.getForSample(id, stat);
            }
        }.call(coverageModel.getSamples());
        final String plotTitle = "Read Data Alignment";
        final String xAxis = "Samples";
        final String yAxis = "Aligned Reads";
        return createHistogramView(dataset, plotTitle, xAxis, yAxis);
    }

    /**
     * Collects per-amplicon values for every stat, then keeps only the rows named Forward and
     * Reverse, turning each into one box whose spread is taken across all amplicons.
     */
    private static JComponent viewByAmpliconsOverview(final CoverageModel coverageModel) {
        final DefaultCategoryDataset dataset = new CategoryDatasetCreator() {
            @Override
            double getValue(final String id, final AlignmentStat stat) {
                return coverageModel.getForAmplicon(id, stat);
            }
        }.call(coverageModel.getAmplicons());
        final String plotTitle = "Read Data Alignment";
        final String xAxis = "Amplicons";
        final String yAxis = "Aligned Reads";
        return createBoxAndWhiskerView(toBoxAndWhiskerDataset(dataset), plotTitle, xAxis, yAxis);
    }

    /**
     * For a row keyed Forward with column values 10, 20 and 30, one box is added under series foo
     * and category Forward, built from the list [10.0, 20.0, 30.0]; an input with neither key
     * yields an empty dataset.
     */
    private static BoxAndWhiskerCategoryDataset toBoxAndWhiskerDataset(final DefaultCategoryDataset dataset) {
        final DefaultBoxAndWhiskerCategoryDataset bwDataset = new DefaultBoxAndWhiskerCategoryDataset();
        // Every row key is examined. Each box is filled and added only from the row whose key
        // equals its name.
        for (final Iterator<?> itr = dataset.getRowKeys().iterator(); itr.hasNext();) {
            final Object rowKey = itr.next();
            // A new list for each row key and each box, so values gathered from one row never end
            // up in the other box.
            List<Double> list = new ArrayList<>();
            for (final Object columnKey : dataset.getColumnKeys()) {
                if (rowKey.equals("Forward")) list.add(dataset.getValue((Comparable<?>) rowKey, (Comparable<?>) columnKey).doubleValue());
            }
            if (rowKey.equals("Forward")) bwDataset.add(list, "foo", "Forward");

            list = new ArrayList<>();
            for (final Object columnKey : dataset.getColumnKeys()) {
                if (rowKey.equals("Reverse")) list.add(dataset.getValue((Comparable<?>) rowKey, (Comparable<?>) columnKey).doubleValue());
            }
            if (rowKey.equals("Reverse")) bwDataset.add(list, "foo", "Reverse");
        }
        return bwDataset;
    }

    /**
     * Columns are limited to the samples the model lists under this read's id, but each value is
     * looked up by sample id and stat alone through getForSample.
     */
    private static JComponent viewSamplesByReadData(final CoverageModel coverageModel, final Node read) {
        final DefaultCategoryDataset dataset = new CategoryDatasetCreator() {
            @Override
            double getValue(final String id, final AlignmentStat stat) {
                return coverageModel.getForSample(id, stat);
            }
        }.call(coverageModel.getSamples(read.getId()));
        final String plotTitle = "Read Data Alignment";
        final String xAxis = "Samples";
        final String yAxis = "Aligned Reads";
        return createHistogramView(dataset, plotTitle, xAxis, yAxis);
    }

    /**
     * Columns are the amplicons CoverageTreeModel finds beneath the sample node; values come from
     * getForAmplicon, keyed by amplicon id and stat only.
     */
    private static JComponent viewAmpliconsBySample(final CoverageModel coverageModel, final Node sample) {
        final DefaultCategoryDataset dataset = new CategoryDatasetCreator() {
            @Override
            double getValue(final String id, final AlignmentStat stat) {
                return coverageModel.getForAmplicon(id, stat);
            }
        }.call(CoverageTreeModel.getAmpliconsUnderSampleNode(coverageModel, sample));
        final String plotTitle = "Read Data Alignment";
        final String xAxis = "Amplicons";
        final String yAxis = "Aligned Reads";
        return createHistogramView(dataset, plotTitle, xAxis, yAxis);
    }

    /**
     * Wraps the standard box-and-whisker chart, with a legend, in a ChartPanel; no renderer or
     * label settings are changed here.
     */
    private static ChartPanel createBoxAndWhiskerView(final BoxAndWhiskerCategoryDataset dataset, final String plotTitle, final String xAxis, final String yAxis) {
        final JFreeChart chart = ChartFactory.createBoxAndWhiskerChart(plotTitle, // chart title
                        xAxis, // x axis label
                        yAxis, // y axis label
                        dataset, // data
                        true // include legend
        );
        return new ChartPanel(chart);
    }

    /**
     * Builds a horizontal bar chart with legend and tooltips but no URLs, swaps in a custom
     * BarRenderer and attaches a click listener. Series are the dataset's rows, so series n is the
     * n-th AlignmentStat added by CategoryDatasetCreator.
     */
    private static ChartPanel createHistogramView(final CategoryDataset dataset, final String plotTitle, final String xAxis, final String yAxis) {
        final JFreeChart chart = ChartFactory.createBarChart(plotTitle, // chart title
                        xAxis, // x axis label
                        yAxis, // y axis label
                        dataset, // data
                        PlotOrientation.HORIZONTAL, true, // include legend
                        true, false);
        // The false argument turns off the panel's off-screen buffer, so the chart is drawn
        // straight onto the panel.
        final ChartPanel chartPanel = new ChartPanel(chart, false);

        // Alpha 0 makes the chart background fully transparent, so the panel's own transparent
        // background and whatever lies behind it show through.
        chart.setBackgroundPaint(new Color(255, 255, 255, 0));
        // A fresh renderer replaces the one createBarChart installed. It is set on the plot
        // further down, and because it is the same object, the settings made both before and after
        // that call take effect.
        final BarRenderer renderer = new BarRenderer();
        // Only the first two stats are drawn as bars. Series 2 to 4 are hidden, but their values
        // stay in the dataset, so LabelGenerator can read rows 2 and 3 for the percentages shown
        // on series 0 and 1.
        renderer.setSeriesPaint(0, Color.green.darker());
        renderer.setSeriesPaint(1, Color.cyan);
        renderer.setSeriesVisible(2, false);
        renderer.setSeriesVisible(3, false);
        renderer.setSeriesVisible(4, false);

        renderer.setSeriesItemLabelGenerator(0, new LabelGenerator());
        renderer.setSeriesItemLabelGenerator(1, new LabelGenerator());
        renderer.setSeriesItemLabelsVisible(0, true);
        renderer.setSeriesItemLabelsVisible(1, true);
        renderer.setBaseItemLabelsVisible(true);
        // Shrinks the gap between bars of the same category to a quarter of the renderer's current
        // item margin.
        renderer.setItemMargin(renderer.getItemMargin() / 4);

        chart.getCategoryPlot().setRenderer(renderer);
        renderer.setBaseItemLabelGenerator(new LabelGenerator());
        renderer.setBaseItemLabelsVisible(true);
        // Positive-value labels are anchored inside the bar at the three o'clock position, which
        // for these horizontal bars is the bar's end, with the text's right edge at that point.
        renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT));
        chartPanel.setBackground(new Color(255, 255, 255, 0));

        // Clicks are only echoed to standard output, showing the clicked entity or a note when
        // nothing was hit; mouse movement is ignored.
        chartPanel.addChartMouseListener(new ChartMouseListener() {
            public void chartMouseClicked(final ChartMouseEvent event) {
                final ChartEntity entity = event.getEntity();
                if (entity != null) {
                    System.out.println("Mouse clicked: " + entity.toString());
                } else {
                    System.out.println("Mouse clicked: null entity.");
                }
            }

            public void chartMouseMoved(final ChartMouseEvent event) {
            }
        });
        return chartPanel;
    }

    /**
     * Replaces the numeric item label with a percentage read from another row of the same column:
     * series 0 shows row 2, series 1 shows row 3, and every other series gets an empty label.
     */
    private static class LabelGenerator extends StandardCategoryItemLabelGenerator {
        @Override
        public String generateLabel(final CategoryDataset dataset, final int row, final int column) {
            // For row 0 this needs at least two rows, and for row 1 at least three; otherwise the
            // label is empty.
            if (dataset.getRowCount() >= 2 + row) {
                if (0 == row) {
                    final NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    // The percent format multiplies by 100, so a row-2 value of 0.42 is shown as
                    // 42% in a typical locale.
                    return percentFormat.format(dataset.getValue(2, column));

                } else if (1 == row) {
                    final NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    return percentFormat.format(dataset.getValue(3, column));
                }
            }
            // Rows other than 0 and 1, and datasets too short for the check above, get an empty
            // label, so extra series show no text.
            return "";
        }
    }

    /**
     * Template for building a bar dataset: subclasses supply getValue, and call fills one cell per
     * (stat, id) pair, with the stat name as row key and the id as column key.
     */
    abstract static class CategoryDatasetCreator implements F1<List<String>, DefaultCategoryDataset> {
        /**
         * Ids are visited in list order and stats in enum order, so the first id adds every stat
         * row in enum order and later ids fill the same rows. An empty list gives an empty
         * dataset, and a repeated id overwrites its earlier column values.
         */
        @Override
        public DefaultCategoryDataset call(final List<String> ids) {
            final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            for (final String id : ids)
                for (final AlignmentStat stat : AlignmentStat.values()) {
                    dataset.setValue(getValue(id, stat), stat.name(), id);
                }
            return dataset;
        }

        /**
         * Called once per (id, stat) cell; implementations read the CoverageModel captured from
         * the enclosing view method.
         */
        abstract double getValue(String id, AlignmentStat stat);
    }
}
