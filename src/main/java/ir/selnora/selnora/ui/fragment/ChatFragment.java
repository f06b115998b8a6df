/*
 * Builds the chat screen for one ticket. onCreateView loads the stored Ticket row for the
 * ticket_id argument, or makes a fresh one, and hangs a listener on it so that messages passed to
 * Ticket.setLastMessage are drawn. It then fetches the message history and wires the reply box to
 * sendMessage. The static ticketId and currentTicket name the open ticket while its view exists,
 * and onDestroyView resets them along with layout. Every callback checks layout for null, so an
 * answer that arrives after the view is gone draws nothing.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.Message;
import ir.selnora.selnora.core.model.Ticket;
import ir.selnora.selnora.ui.LaunchActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The messages of the ticket in the ticket_id argument, and a reply box. ticketId and
 * currentTicket name the open ticket, whose live messages the socket hands on.
 */
public class ChatFragment extends Fragment {
    /**
     * The value -1 means no chat view is open; onCreateView sets the id and onDestroyView puts -1
     * back.
     */
    public static int ticketId = -1;
    public static Ticket currentTicket;
    private LinearLayout layout;

    private void showMessage(Message message) {
        TextView text = new TextView(getContext());
        text.setText(message.getBody() + "\n" + Utility.formatDateTime(Utility.SHORT_DATETIME, message.getTime()));
        // A message counts as the user's own when its senderid equals the stored user_id, and own
        // messages align to the end side. A null senderid always counts as someone else's.
        boolean mine = message.getSenderid() != null && message.getSenderid().equals(SharedPreferenceHelper.getSharedPreferenceString("user_id", ""));
        text.setGravity(mine ? Gravity.END : Gravity.START);
        text.setPadding(16, 16, 16, 16);
        layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, null);
        layout = view.findViewById(R.id.scroll_layout);
        ticketId = getArguments().getInt("ticket_id");
        List<Ticket> stored = SugarRecord.find(Ticket.class, "ticketid = ?", String.valueOf(ticketId));
        // With no stored row yet, an unsaved new Ticket is used so the listener still has an
        // object to hang on; the ticketid is set in either case.
        currentTicket = stored.isEmpty() ? new Ticket() : stored.get(0);
        currentTicket.setTicketid(ticketId);
        // The listener is held only on this in-memory object, so live messages reach the view only
        // when they are delivered to this same instance, which is reachable as currentTicket.
        currentTicket.setMessageListener(new Ticket.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                if (layout != null)
                    showMessage(message);
            }
        });
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchActivity) getContext()).onBackPressed();
            }
        });
        // History is drawn in the order the server lists it; any answer other than 200 draws
        // nothing.
        Cache.api.getMessages(ticketId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.code() == 200 && layout != null)
                    for (Message message : response.body())
                        showMessage(message);
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                // A network failure only hides the progress layout; the user gets no message.
                Utility.hideProgressLayout(getContext());
            }
        });
        final EditText body = view.findViewById(R.id.edit_body);
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = body.getText().toString().trim();
                // Blank or whitespace-only text is never sent.
                if (text.isEmpty())
                    return;
                Cache.api.sendMessage(ticketId, text).enqueue(new Callback<Empty>() {
                    @Override
                    public void onResponse(Call<Empty> call, Response<Empty> response) {
                        // Success is a 204 with no body, so the sent message is drawn locally. Its
                        // sender is the stored user_id, so it aligns as the user's own, and its
                        // time is now in epoch seconds; for example, 12345678 ms becomes 12345.
                        if (response.code() == 204 && layout != null) {
                            body.setText("");
                            showMessage(new Message(SharedPreferenceHelper.getSharedPreferenceString("user_id", ""), null, 0, System.currentTimeMillis() / 1000, text, "read"));
                        }
                    }

                    @Override
                    public void onFailure(Call<Empty> call, Throwable t) {
                        Utility.hideProgressLayout(getContext());
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that callbacks still in flight see a null layout and skip drawing. The static
        // fields then return to meaning that no ticket is open.
        layout = null;
        ticketId = -1;
        currentTicket = null;
    }
}
