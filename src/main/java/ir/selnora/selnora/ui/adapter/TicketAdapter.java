/*
 * Shows a list of support tickets in a RecyclerView: each row gets the subject, a one-line body, a
 * status icon, a type label and a day-and-month date in the Persian calendar. Rows are inflated
 * from item_ticket and bound from the ticket at the same index in the list. Tapping a row opens a
 * ChatFragment for that ticket's id through FragmentHelper's back stack.
 */
package ir.selnora.selnora.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.model.Ticket;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.fragment.ChatFragment;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    /**
     * Read for every bind and for the item count, so changes to it show only after the adapter is
     * notified.
     */
    private List<Ticket> tickets;
    private Context context;

    public TicketAdapter(List<Ticket> tickets, Context context) {
        this.tickets = tickets;
        this.context = context;
    }

    @NonNull
    @Override
    public TicketAdapter.TicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the adapter's context, and the row is inflated without a parent,
        // so the RecyclerView attaches it itself.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new TicketViewHolder(vi.inflate(R.layout.item_ticket, null));
    }

    public class TicketViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView, typeTextView, descriptionTextView, timeTextView;
        public ImageView icon_img;
        public LinearLayout mainLayout;

        public TicketViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
            timeTextView = itemView.findViewById(R.id.time_txt);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            icon_img = itemView.findViewById(R.id.icon);
            typeTextView = itemView.findViewById(R.id.ticketTypeTextView);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull final TicketAdapter.TicketViewHolder holder, final int position) {
        holder.titleTextView.setText(tickets.get(position).getSubject());
        // Newlines in the body become spaces, so a multi-line message shows as a single line of
        // text.
        holder.descriptionTextView.setText(tickets.get(position).getBody().replace("\n", " "));

        // An "open" ticket gets a read or unread icon from its separate read status, and a "close"
        // ticket gets the closed icon. Any other value leaves the icon as it is.
        switch (tickets.get(position).getTicketstatus()) {
            case "open":
                if (tickets.get(position).getStatus().equals("read"))
                    holder.icon_img.setBackgroundResource(R.drawable.ic_message_read);
                else
                    holder.icon_img.setBackgroundResource(R.drawable.ic_message);
                break;

            case "close":
                holder.icon_img.setBackgroundResource(R.drawable.ic_message_close);

                break;
        }

        // Only "support" and "sales" set a label, and any other type leaves the text unchanged.
        switch (tickets.get(position).getType()) {
            case "support":
                holder.typeTextView.setText("پشتیبانی");
                break;
            case "sales":
                holder.typeTextView.setText("فروش");
                break;
        }

        // The last update time is scaled by 1000 as a long, taking seconds to the milliseconds the
        // calendar expects without int overflow.
        PersianCalendar p = new PersianCalendar(1000l * tickets.get(position).getLastupdate());
        String date = p.getPersianDay() + " " + p.getPersianMonthName();

        holder.timeTextView.setText(date);

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ChatFragment();
                Bundle bundle = new Bundle();
                // The chat screen receives the ticket id under the "ticket_id" argument key.
                bundle.putInt("ticket_id", tickets.get(position).getTicketid());
                fragment.setArguments(bundle);
                FragmentHelper.getInstance(context).addToStack(fragment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }
}
