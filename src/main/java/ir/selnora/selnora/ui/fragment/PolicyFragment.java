/*
 * Shows the policy text from a raw resource in a WebView, picking the file by the current Cache
 * language. The accept button's layout appears only while the checkbox is ticked. Accepting
 * unticks the box and pushes a GuaranteeFragment onto the stack, handing it this fragment's own
 * arguments, and the back button forwards to LaunchActivity.onBackPressed.
 */
package ir.selnora.selnora.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PolicyFragment extends Fragment {
    /**
     * Converts density-independent pixels to pixels with the display metrics and drops the
     * fraction. For example, 17 dp at density 2.0 gives 34 px, and at density 1.5 gives 25 px
     * (25.5 truncated).
     */
    private int dp2px(Context context, float dip) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return (int) px;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policy, null);

        final WebView webView = view.findViewById(R.id.policy_txt);

        // "fa" selects R.raw.policy and "ar" selects R.raw.policy_ar. Any other language falls
        // back to R.raw.policy_en.
        int file = Cache.getLanguage().equals("fa") ? R.raw.policy : (Cache.getLanguage().equals("ar") ? R.raw.policy_ar : R.raw.policy_en);

        InputStream raw = getContext().getResources().openRawResource(file);
        InputStreamReader inputStreamReader = new InputStreamReader(raw);
        BufferedReader buffreader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            // A break tag is appended after each line, so the file's line breaks survive in the
            // HTML. On a read error the message is logged and the text read so far is still shown.
            while ((line = buffreader.readLine()) != null) {
                text.append(line + "</br>");
            }
            buffreader.close();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }

        // Every language, English included, is wrapped in the same right-to-left, white, justified
        // body.
        String data = "<html><body dir=\"rtl\"><font color=\"white\"><p align=\"justify\">" + text.toString();
        data += "</font></p></body></html>";

        webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", "");

        // The font size is 17 dp in pixels divided by the WebView's current scale. For example, 34
        // px at scale 2.0 gives a size of 17.
        webView.getSettings().setDefaultFontSize((int) (dp2px(getContext(), 17F) / webView.getScale()));

        // The transparent background lets the layout behind the page show through around the white
        // text.
        webView.setBackgroundColor(Color.TRANSPARENT);

        final AppCompatCheckBox cb = view.findViewById(R.id.accept_policy_check);

        Button btn = view.findViewById(R.id.accept_policy_btn);

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE, so the button's layout keeps its space and the page
                // does not jump when the box is toggled.
                if (cb.isChecked())
                    view.findViewById(R.id.accept_policy_btn_layout).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.accept_policy_btn_layout).setVisibility(View.INVISIBLE);
            }
        });

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity)
                    ((LaunchActivity) getContext()).onBackPressed();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is unticked before GuaranteeFragment is pushed, so it is unticked when
                // the user returns to this screen.
                cb.setChecked(false);
                GuaranteeFragment fragment = new GuaranteeFragment();
                fragment.setArguments(getArguments());
                FragmentHelper.getInstance(getContext()).addToStack(fragment);
            }
        });

        return view;
    }
}
