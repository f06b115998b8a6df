// Stand-in for AppIntro (not served in an androidx form here): an activity that shows the added
// slides one at a time, with skip, next and done buttons that call the activity back.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides change here only by a fragment replace through the next button or swipeToNext, with no
 * swipe gesture or page animation, unlike the library's AppIntro, which holds its slides in a
 * ViewPager that the user can swipe between.
 */
public class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private FrameLayout container;
    private Button skip, next, done;
    private LinearLayout indicators;
    private int selectedIndicatorColor = Color.DKGRAY, unselectedIndicatorColor = Color.LTGRAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skip = new Button(this);
        indicators = new LinearLayout(this);
        indicators.setGravity(Gravity.CENTER);
        next = new Button(this);
        next.setText(">");
        done = new Button(this);
        done.setVisibility(View.GONE);
        bar.addView(skip);
        bar.addView(indicators, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(next);
        bar.addView(done);
        root.addView(bar);
        setContentView(root);
        skip.setOnClickListener(v -> onSkipPressed(currentSlide()));
        next.setOnClickListener(v -> showSlide(current + 1));
        done.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty())
            showSlide(0);
    }

    private Fragment currentSlide() {
        return current >= 0 && current < slides.size() ? slides.get(current) : null;
    }

    private void showSlide(int index) {
        if (index < 0 || index >= slides.size())
            return;
        Fragment old = currentSlide();
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commitNow();
        boolean last = index == slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
        indicators.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF");
            dot.setTextColor(i == index ? selectedIndicatorColor : unselectedIndicatorColor);
            indicators.addView(dot);
        }
        onSlideChanged(old, slides.get(index));
    }

    /** Moves to the next slide, as a swipe would. */
    public void swipeToNext() {
        showSlide(current + 1);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setSkipText(String text) { skip.setText(text); }
    public void setDoneText(String text) { done.setText(text); }
    public void setSkipTextTypeface(int fontRes) { skip.setTypeface(ResourcesCompat.getFont(this, fontRes)); }
    public void setDoneTextTypeface(int fontRes) { done.setTypeface(ResourcesCompat.getFont(this, fontRes)); }
    public void setColorSkipButton(int color) { skip.setTextColor(color); }
    public void setColorDoneText(int color) { done.setTextColor(color); }
    public void setNextArrowColor(int color) { next.setTextColor(color); }
    public void showSkipButton(boolean show) { skip.setVisibility(show ? View.VISIBLE : View.INVISIBLE); }
    public void setProgressButtonEnabled(boolean enabled) { next.setEnabled(enabled); done.setEnabled(enabled); }

    public void setIndicatorColor(int selected, int unselected) {
        selectedIndicatorColor = selected;
        unselectedIndicatorColor = unselected;
    }

    public void onDonePressed(Fragment currentFragment) { }
    public void onSkipPressed(Fragment currentFragment) { }
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) { }
}
