/*
 * Shows the user's support tickets and lets the user open a new one. When the view is created it
 * requests tickets with the arguments 0 and 20. A 200 reply fills the list and stores each ticket
 * through SugarRecord, and a failed request instead shows every ticket already stored locally. The
 * create button opens a dialog with a type spinner and subject and body fields. A valid send posts
 * the ticket, and on a 200 reply it saves a local copy under the returned id and pushes a
 * ChatFragment for that ticket.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Ticket;
import ir.selnora.selnora.core.model.TicketCreate;
import ir.selnora.selnora.core.model.Tickets;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.adapter.TicketAdapter;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.ConfigDialog;
import ir.selnora.selnora.ui.dialog.ErrorDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketFragment extends Fragment {
    /**
     * Reassigned each time the create dialog opens, so the send handler reads the spinner of the
     * most recently opened dialog.
     */
    private AppCompatSpinner ticketTypeSpinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // Inflated with no parent, so the root element's layout parameters are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.fragment_ticket, null);

        ImageButton backProfileBtn = rootView.findViewById(R.id.back_btn);
        backProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only works when the fragment is hosted by LaunchActivity; under any other
                // host the click does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        final RecyclerView recyclerView = rootView.findViewById(R.id.ticketList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        rootView.findViewById(R.id.btn_create_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfigDialog dialog = new ConfigDialog();
                dialog.showDialog(getActivity(), "پیام جدید", "لطفا گیرنده پیام خود را انتخاب نموده و عنوان و متن پیام خود را وارد نمایید.");
                // Uses the inflater passed to onCreateView, captured by the listener, to build the
                // extra dialog content on each click.
                View inflate= inflater.inflate(R.layout.item_ticket_send, null);
                ticketTypeSpinner = inflate.findViewById(R.id.ticket_type_spinner);
                ArrayList<String> typeList = new ArrayList<>();

                typeList.add("پشتیبانی");
                typeList.add("فروش");
                // Each type string is shown in the config_name text view of the item_pm_spinner
                // row layout.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_pm_spinner, R.id.config_name, typeList);
                ticketTypeSpinner.setAdapter(arrayAdapter);
                dialog.addView(inflate);
                dialog.dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Subject and body are read when the send button is clicked, not when the
                        // dialog opens.
                        String subject = ((EditText) dialog.dialogLayout.findViewById(R.id.edit_subject)).getText().toString();
                        String body = ((EditText) dialog.dialogLayout.findViewById(R.id.edit_body)).getText().toString();
                        int type = ticketTypeSpinner.getSelectedItemPosition();
                        String typeString = "";
                        // Positions follow the order of typeList: 0 maps to "support" and 1 maps
                        // to "sales". Any other position, such as -1 when nothing is selected,
                        // leaves the type as an empty string.
                        switch (type) {
                            case 0:
                                typeString = "support";
                                break;
                            case 1:
                                typeString = "sales";
                                break;
                        }
                        // Text is trimmed before the check, so a subject of "   " counts as empty.
                        // In that case the toast is shown and the dialog stays open for editing.
                        if (!subject.trim().equals("") && !body.trim().equals("")) {
                            // The dialog is closed before the request is sent, so the user gets no
                            // in-dialog feedback while the request is pending.
                            dialog.dismissDialog();
                            Call<TicketCreate> call = Cache.api.createTicket(subject, body, "00001admin", typeString);
                            // The local copy is filled with the same values sent to the server. It
                            // is saved only after a success, once the server's ticket id is known.
                            final Ticket ticket = new Ticket();
                            ticket.setSubject(subject);
                            ticket.setBody(body);
                            ticket.setType(typeString);
                            ticket.setReceiverid("00001admin");

                            call.enqueue(new Callback<TicketCreate>() {
                                @Override
                                public void onResponse(Call<TicketCreate> call, Response<TicketCreate> response) {
                                    // Only a 200 reply is handled; any other status leaves the
                                    // screen unchanged.
                                    if (response.code() == 200) {
                                        ticket.setTicketid(response.body().getTicketid());
                                        // The status is set locally to "open" rather than read
                                        // from the reply.
                                        ticket.setTicketstatus("open");
                                        ticket.save();
                                        Fragment chatFragment = new ChatFragment();
                                        Bundle args = new Bundle();
                                        // ChatFragment receives the new ticket's id under the
                                        // "ticket_id" argument key.
                                        args.putInt("ticket_id", response.body().getTicketid());
                                        chatFragment.setArguments(args);
                                        FragmentHelper.getInstance(getContext()).addToStack(chatFragment);


                                    }
                                }

                                @Override
                                public void onFailure(Call<TicketCreate> call, Throwable t) {
                                    // A network failure hides the progress layout and shows the
                                    // check-internet error dialog; the ticket is not saved.
                                    Utility.hideProgressLayout(getContext());
                                    ErrorDialog errorDialog = new ErrorDialog();
                                    errorDialog.showDialog(getActivity(), R.string.check_internet);
                                }
                            });
                        } else {
                            MyToast.makeText(getContext(), "عنوان و متن پیام نباید خالی باشند.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
        });

        // The list request starts as soon as the view is created, before the user can interact
        // with the screen.
        Call<Tickets> call = Cache.api.getTickets(0, 20);
        call.enqueue(new Callback<Tickets>() {
            @Override
            public void onResponse(Call<Tickets> call, Response<Tickets> response) {
                if (response.code() == 200) {
                    TicketAdapter adapter = new TicketAdapter(response.body().getTickets(), getContext());
                    recyclerView.setAdapter(adapter);
                    // The tickets from the reply are written to the local store after the list is
                    // shown, so a later failed request can still display them.
                    saveTicketsToDb(response.body().getTickets());
                }
            }

            @Override
            public void onFailure(Call<Tickets> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
                // The offline fallback lists all stored tickets, including ones saved after a
                // successful create.
                final List<Ticket> tickets = SugarRecord.listAll(Ticket.class);
                TicketAdapter adapter = new TicketAdapter(tickets, getContext());
                recyclerView.setAdapter(adapter);

            }

            // Saves each ticket in turn; an empty list writes nothing.
            private void saveTicketsToDb(List<Ticket> tickets) {
                for (Ticket ticket : tickets) {
                    ticket.save();
                }
            }
        });


        return rootView;
    }
}
