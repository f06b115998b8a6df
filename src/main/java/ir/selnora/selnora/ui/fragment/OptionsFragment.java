/*
 * Builds the options list, shows it expanded, and turns the id of each tapped child into an action
 * in open(). Most ids push a screen with FragmentHelper.addToStack, while 4 opens the language
 * dialog, 6 signs out and 9 shows the contact dialog. TITLES is indexed by those same ids, and the
 * titles for 0, 1 and 5 are added only for the master. Signing out clears the stored keys,
 * rebuilds Cache.api and makes phone verification the new root, which drops the back stack.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.API;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.LocaleHelper;
import ir.selnora.selnora.core.ServiceGenerator;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.adapter.MoreMenuAdapter;
import ir.selnora.selnora.ui.dialog.ContactusDialog;
import ir.selnora.selnora.ui.dialog.LanguageDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The options tab: MoreMenuAdapter's one group, whose child ids pick the screen. Ids 0, 1 and 5
 * are the master's only, and MoreMenuAdapter leaves them out for other users.
 */
public class OptionsFragment extends Fragment {

    /**
     * The position in this array is the id that open() switches on, so reordering it changes which
     * screen each title opens.
     */
    private static final int[] TITLES = {R.string.option_alerts, R.string.option_vehicle, R.string.option_device,
            R.string.option_events, R.string.option_language, R.string.option_assignment, R.string.option_logout,
            R.string.option_tickets, R.string.option_users, R.string.option_contactus};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, null);
        List<String> titles = new ArrayList<>();
        // For a non-master, the titles for ids 0, 1 and 5 are skipped, leaving seven of the ten.
        // The id is therefore taken from MoreMenuAdapter.getChildId and not from the list
        // position.
        for (int id = 0; id < TITLES.length; id++)
            if (Cache.isMaster() || (id != 0 && id != 1 && id != 5))
                titles.add(Utility.getTrans(TITLES[id]));
        final MoreMenuAdapter adapter = new MoreMenuAdapter(getContext(), titles);
        ExpandableListView list = view.findViewById(R.id.options_list);
        list.setAdapter(adapter);
        // The single group is opened at once so its children show without a tap.
        list.expandGroup(0);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the click as handled.
                open((int) adapter.getChildId(groupPosition, childPosition));
                return true;
            }
        });
        return view;
    }

    private void open(int id) {
        FragmentHelper helper = FragmentHelper.getInstance(getContext());
        // An id with no case, such as any value outside 0 to 9, does nothing.
        switch (id) {
            case 0:
                helper.addToStack(new DeviceNotifFragment());
                break;
            case 1:
                helper.addToStack(new DeviceConfigFragment());
                break;
            case 2:
                helper.addToStack(new SelectDeviceFragment());
                break;
            case 3:
                helper.addToStack(new EventFragment());
                break;
            case 4:
                showLanguageDialog();
                break;
            case 5:
                helper.addToStack(new AssignmentFragment());
                break;
            case 6:
                logout();
                break;
            case 7:
                helper.addToStack(new TicketFragment());
                break;
            case 8:
                helper.addToStack(new DeviceUsersFragment());
                break;
            case 9:
                new ContactusDialog().showDialog(getActivity(), Utility.getTrans(R.string.option_contactus));
                break;
        }
    }

    /**
     * The dialog leaves its select button and image to the caller, as in PhoneVerifyFragment. The
     * app restarts in the chosen language and LaunchActivity opens this tab again (setlanguage).
     */
    private void showLanguageDialog() {
        final LanguageDialog languageDialog = new LanguageDialog();
        languageDialog.showDialog(getActivity());
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language is set before the restart, so the new activity starts in the chosen
                // one.
                LocaleHelper.setLanguage(languageDialog.getLanguage());
                languageDialog.dismissDialog();
                Intent refresh = new Intent(v.getContext(), LaunchActivity.class).putExtra("language", "true").putExtra("setlanguage", "true");
                // NEW_TASK together with CLEAR_TASK ends the current task and starts
                // LaunchActivity fresh, so no screen built in the old language stays behind.
                v.getContext().startActivity(refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        };
        // Tapping either the button or the image applies the choice.
        languageDialog.button.setOnClickListener(onClickListener);
        languageDialog.image.setOnClickListener(onClickListener);
    }

    /**
     * The app's sign-out sequence: socket closed, stored keys removed, service rebuilt without
     * them, phone verification shown.
     */
    private void logout() {
        SocketController.getInstance().closeSocket();
        Cache.exit = true;
        // deleteInstanceId blocks, so it runs on its own thread; a failure is only printed and the
        // sign-out goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        SharedPreferenceHelper.remove("api_key");
        SharedPreferenceHelper.remove("user_id");
        SharedPreferenceHelper.remove("fcmToken");
        SharedPreferenceHelper.remove("default_device_imei");
        // This comes after the removals, so createService runs with the keys already gone.
        Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());
        // add drops the back stack, so Back cannot return to the signed-in screens.
        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
    }
}
