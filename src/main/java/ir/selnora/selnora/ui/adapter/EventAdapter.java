/*
 * Renders events as rows with a translated title, a formatted time and, for some event types, a
 * detail line built from the event's attributes. Titles and duesPm items are resolved at run time
 * by using the lowercased raw text as a string resource name, and they fall back to the raw text.
 * Overspeed, low voltage, protection violation, due service and trip end events each format their
 * own detail line, from "value" or from the trip attributes.
 */
package ir.selnora.selnora.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Event;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    private Context context;
    private List<Event> events;

    public EventAdapter(Context context, List<Event> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(final EventViewHolder eventViewHolder, int i) {

        Event event = events.get(i);
        // Holders are kept out of recycling, so a detail line made visible for one event is never
        // reused by a row whose type leaves that view untouched.
        eventViewHolder.setIsRecyclable(false);
        // A type with no matching string resource gives identifier 0 and is shown as it is.
        try {
            int title = context.getResources().getIdentifier(
                    event.getType().toLowerCase(), "string", context.getPackageName()
            );
            if (title == 0)
                eventViewHolder.eventTextView.setText(event.getType());
            else
                eventViewHolder.eventTextView.setText(title);
            // If this line or the title lookup throws, the catch below ignores the exception and
            // binding still goes on to the detail line.
            eventViewHolder.timeTextView.setText(Utility.formatDateTime(Utility.SHORT_DATETIME, event.getTime()));
        } catch (Exception ignored) {

        }

        if (event.getType().equals("deviceOverspeedOn")) {
            // The speed value is shown as sent, followed by the km/h label. minvoltageOn below
            // works the same way with the volt label.
            eventViewHolder.attrTextView.setText(event.getAttribute("value") + Utility.getTrans(R.string.kmh));
            eventViewHolder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("minvoltageOn")) {
            eventViewHolder.attrTextView.setText(event.getAttribute("value") + Utility.getTrans(R.string.volt));
            eventViewHolder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("protectionViolationOn")) {
            String txt = "";
            // A value with no case leaves txt empty, yet the line is still made visible.
            // distanceViolation and speedViolation both show the towingstart text.
            switch (event.getAttribute("value")) {
                case "acceleration":
                    txt = Utility.getTrans(R.string.acceleration);
                    break;
                case "cornering":
                    txt = Utility.getTrans(R.string.cornering);
                    break;
                case "braking":
                    txt = Utility.getTrans(R.string.braking);
                    break;
                case "isDoorsOpen":
                    txt = Utility.getTrans(R.string.door_open);
                    break;
                case "isEngineOn":
                    txt = Utility.getTrans(R.string.engineon);
                    break;
                case "distanceViolation":
                case "speedViolation":
                    txt = Utility.getTrans(R.string.towingstart);
                    break;
                default:
            }
            eventViewHolder.attrTextView.setText(txt);
            eventViewHolder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("duesPm")) {
            String value = event.getAttribute("value");
            // The value is a comma-separated list of keys, and each trimmed, lowercased key names
            // a string resource; a key with none is shown as it is. For example,
            // "Oil, AirFilter" gives the two translated names joined by "، ".
            String[] parts = value.split(",");
            String txt = "";
            for (String item : parts) {
                // The separator goes before every item except the first, so a single key produces
                // no separator.
                if (!txt.isEmpty()) {
                    txt += "، ";
                }
                int name = context.getResources().getIdentifier(
                        item.trim().toLowerCase(), "string", context.getPackageName()
                );
                txt += name == 0 ? item.trim() : context.getResources().getString(name);
            }
            eventViewHolder.attrTextView.setText(txt);
            eventViewHolder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("tripEnd")) {
            // نمایش اطلاعات سفر کرده شده
            String value = Utility.getTrans(R.string.stopped_time) + Utility.formatDuration(event.getAttribute("stoppedduration"));
            value += "، " + Utility.getTrans(R.string.moving_time) + Utility.formatDuration(event.getAttribute("movingduration"));
            // Speeds are parsed as decimals and truncated toward zero, so "87.9" shows as 87.
            value += "، " + Utility.getTrans(R.string.max_speed) + (int) Double.parseDouble(event.getAttribute("maxspeed")) + Utility.getTrans(R.string.kmh);
            value += "، " + Utility.getTrans(R.string.average_speed) + (int) Double.parseDouble(event.getAttribute("avgspeed")) + Utility.getTrans(R.string.kmh);
            int dist = (int) Double.parseDouble(event.getAttribute("distance"));
            // The distance is in meters and truncated first: 850 shows as 850 with the meter
            // label, while 1500 is divided by 1000.0 and shows as 1.5 with the kilometer label.
            if (dist < 1000)
                value += "، " + Utility.getTrans(R.string.distance_gone) + dist + Utility.getTrans(R.string.meter);
            else {
                value += "، " + Utility.getTrans(R.string.distance_gone) + (dist / 1000.0) + Utility.getTrans(R.string.kilometer);
            }

            eventViewHolder.attrTextView.setText(value);
            eventViewHolder.attrTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater li = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.item_event,
                null);
        return new EventViewHolder(v);
    }

    /**
     * Static, so it keeps no reference to the adapter; root is the inflated item view.
     */
    protected static class EventViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView eventTextView;
        public TextView timeTextView;
        public TextView attrTextView;
        public LinearLayout eventLayout;

        public EventViewHolder(View root) {
            super(root);
            this.root = root;
            eventLayout = root.findViewById(R.id.eventLayout);
            eventTextView = root.findViewById(R.id.event_txt);
            timeTextView = root.findViewById(R.id.time_txt);
            attrTextView = root.findViewById(R.id.attr_txt);
        }
    }
}
