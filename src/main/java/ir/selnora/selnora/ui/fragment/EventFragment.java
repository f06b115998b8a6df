/*
 * Shows the default device's events in a RecyclerView, loaded in pages of limit items tied to a
 * timestamp taken when the view is created. onCreateView sets up the list, adapter and
 * endless-scroll listener and requests the first page. The scroll listener then calls
 * loadNextDataFromApi for further pages until a short page clears canScroll. addNewEvent lets
 * other code, reaching the fragment through the static instance, insert a live event into the same
 * list.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.EndlessRecyclerViewScrollListener;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Event;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.adapter.EventAdapter;
import ir.selnora.selnora.ui.component.MyToast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventFragment extends Fragment {
    /**
     * Set in onCreateView and cleared in onDestroyView, so getInstance returns null whenever no
     * view exists and callers must check for it.
     */
    private static EventFragment instance;
    private EventAdapter adapter;
    private List<Event> eventList;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Cleared once a page returns fewer than limit events and never set back in this class, which
     * stops further page requests.
     */
    private boolean canScroll = true;
    /**
     * Count of events already requested; it starts at 0 and grows by limit per successful page,
     * giving 0, 50, 100.
     */
    private int offset = 0;
    private int limit = 50;
    /**
     * Seconds since the epoch, fixed when the view is created and sent with every page request.
     */
    private int timeStamp;

    public static EventFragment getInstance() {
        return instance;
    }

    /**
     * Inserts before the first event with a smaller time, keeping times in descending order: for
     * times 300, 200, 100 and a new event at 250 the loop stops at index 1, giving 300, 250, 200,
     * 100. A matching event id found before that point makes the call a no-op; if no older event
     * exists the event is appended.
     */
    public void addNewEvent(Event event) {
        int k;
        for (k = 0; k < eventList.size(); k++) {
            if (eventList.get(k).getEventid() == event.getEventid())
                return;

            if (eventList.get(k).getTime() < event.getTime())
                break;
        }

        eventList.add(k, event);
        adapter.notifyDataSetChanged();

        // The toast text is the string resource whose name is the lowercased event type, looked up
        // at run time.
        MyToast.makeText(getContext(), getResources().getIdentifier(event.getType().toLowerCase(), "string", getContext().getPackageName()), Toast.LENGTH_SHORT).show();
    }

    public void loadNextDataFromApi() {
        // offset != 0 skips calls made before the first page has loaded, so the initial request in
        // onCreateView is not sent twice.
        if (offset != 0 && canScroll)
            Cache.api.getEventsLazy(Cache.getDefaultImei(), timeStamp, limit, offset).enqueue(new Callback<List<Event>>() {
                @Override
                public void onFailure(Call<List<Event>> call, Throwable t) {
                    Utility.hideProgressLayout(EventFragment.this.getContext());
                }

                @Override
                public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            eventList.addAll(response.body());
                            offset += limit;
                            adapter.notifyDataSetChanged();

                            if (response.body().size() < limit)
                                canScroll = false;

                            break;
                    }
                }
            });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_event, null);

        ((ImageButton) fragmentView.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity) getContext()).onBackPressed();
            }
        });

        // Taken before the first request so every page uses the same value.
        timeStamp = (int) (System.currentTimeMillis() / 1000L);
        instance = this;

        // onCreateView runs on the main thread, so runOnUiThread runs this block at once and
        // eventList and adapter exist before the view is returned and before addNewEvent can use
        // them.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecyclerView eventRecycler = fragmentView.findViewById(R.id.events);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                eventRecycler.setLayoutManager(mLayoutManager);

                eventList = new ArrayList<>();

                adapter = new EventAdapter(getContext(), eventList);
                eventRecycler.setAdapter(adapter);

                scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        loadNextDataFromApi();
                    }
                };

                eventRecycler.addOnScrollListener(scrollListener);

                Cache.api.getEventsLazy(Cache.getDefaultImei(), timeStamp, limit, offset).enqueue(new Callback<List<Event>>() {
                    @Override
                    public void onFailure(Call<List<Event>> call, Throwable t) {
                        Utility.hideProgressLayout(EventFragment.this.getContext());
                    }

                    @Override
                    public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                        switch (response.code()) {
                            case HttpURLConnection.HTTP_OK:
                                eventList.addAll(response.body());
                                adapter.notifyDataSetChanged();

                                offset += limit;

                                // Compares the page alone: the list may already hold events
                                // inserted by addNewEvent.
                                if (response.body().size() < limit)
                                    canScroll = false;

                                break;
                        }
                    }
                });
            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the static reference keeps getInstance from handing out a fragment whose view
        // is gone.
        instance = null;
    }
}
