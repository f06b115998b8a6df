/*
 * Plots a list of timestamp/value pairs as one filled line chart in a dialog. The x-axis is
 * labelled with formatted times and the y-axis is named by the topic. Points sit at evenly spaced
 * indexes rather than at their times. The y-range runs from zero to the largest value, and the
 * view opens on the newest points with horizontal scrolling and zoom. A checkbox toggles value
 * labels on the drawn lines.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.KeyValue;
import ir.selnora.selnora.ui.component.CustomFontButton;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class ChartDialog {

    private Dialog dialog;

    /**
     * Set only by showDialog, so it is null until that method has run.
     */
    public LineChartView chart;

    public LineChartView getChart() {
        return chart;
    }

    public void showDialog(Context context, String title, String topic, List<KeyValue> values) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chart);

        chart = dialog.findViewById(R.id.chart);

        CustomFontButton btn_title = dialog.findViewById(R.id.btn_title);
        btn_title.setText(title);

        ImageButton buttonn = dialog.findViewById(R.id.back_btn);
        buttonn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        CheckBox showlabels = dialog.findViewById(R.id.showlabels);
        showlabels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Reads the lines from the chart's current data, so it acts on whatever showDialog
                // installed; invalidate is then needed to redraw.
                for (Line l : chart.getLineChartData().getLines()) {
                    l.setHasLabels(b);
                }
                chart.invalidate();
            }
        });
        List<AxisValue> axisValues = new ArrayList<>();
        List<PointValue> pointValues = new ArrayList<>();
        float baseX = 0;
        // Starting at 15 keeps the y-range at least 0..15, even when every value is smaller or the
        // list is empty.
        float maxY = 15;
        // Keys must parse as long timestamps and values as floats; any other string throws, and
        // the dialog is never shown.
        for (KeyValue keyValue : values) {
            // The post-increment gives x = 0, 1, 2, ... in list order and leaves baseX equal to
            // the number of points.
            float x = baseX++;
            long timestamp = Long.parseLong(keyValue.getKey());
            float value = Float.parseFloat(keyValue.getValue());
            pointValues.add(new PointValue(x, value));
            axisValues.add(new AxisValue(x).setLabel(Utility.formatDateTime(Utility.SHORT_TIME, timestamp)));
            maxY = Math.max(maxY, value);
        }

        Line line = new Line(pointValues)
                .setColor(Color.GREEN)
                .setFilled(true)
                .setStrokeWidth(1)
                .setPointRadius(3);

        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        Typeface typeface = ResourcesCompat.getFont(context, Utility.getFont());

        LineChartData data = new LineChartData();
        data.setLines(lines);
        data.setValueLabelTypeface(typeface);

        Axis axisY = new Axis()
                .setName(topic)
                .setHasLines(true)
                .setTypeface(typeface)
                .setHasSeparationLine(true);

        Axis axisX = new Axis(axisValues)
                .setTypeface(typeface)
                .setHasTiltedLabels(true)
                .setMaxLabelChars(5)
                .setHasSeparationLine(true);

        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);

        chart.setLineChartData(data);
        // Read after setLineChartData so it starts from the bounds for the new points; its bottom
        // and top are then overridden.
        final Viewport ports = new Viewport(chart.getMaximumViewport());
        // Because bottom is pinned at 0, negative values fall below the visible range.
        ports.bottom = 0;
        ports.top = maxY;
        chart.setMaximumViewport(ports);
        // Show the last 10 points initially
        ports.right = baseX;
        // For example, 25 values give x 0..24 and baseX 25, so the window spans x 15 to 25; with
        // fewer than 10 points, left becomes negative.
        ports.left = baseX - 10;
        chart.setCurrentViewport(ports);

        chart.setInteractive(true);
        chart.setZoomType(ZoomType.HORIZONTAL);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        dialog.show();
    }
}
