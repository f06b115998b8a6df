package ir.selnora.selnora.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.ui.fragment.IntroFragment;

/**
 * Introduces the app features to the user before they sign up/ sign in
 */
public class IntroActivity extends AppIntro {

    /**
     * Adds the five intro slides and styles the skip and done controls; both controls lead to
     * LaunchActivity and close the intro.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(IntroFragment.newInstance(R.drawable.intro1));
        addSlide(IntroFragment.newInstance(R.drawable.intro2));
        addSlide(IntroFragment.newInstance(R.drawable.intro3));
        addSlide(IntroFragment.newInstance(R.drawable.intro4));
        addSlide(IntroFragment.newInstance(R.drawable.intro5));
        // The skip and done texts use the app font resource from Utility.getFont().
        setSkipText(Utility.getTrans(R.string.surrend));
        setSkipTextTypeface(Utility.getFont());
        setColorSkipButton(Color.BLACK);
        setDoneText(Utility.getTrans(R.string.login));
        setDoneTextTypeface(Utility.getFont());
        setColorDoneText(Color.BLACK);
        setNextArrowColor(Color.BLACK);
        setIndicatorColor(Color.BLACK,Color.WHITE);
        showSkipButton(true);
        setProgressButtonEnabled(true);

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Intent mainIntent = new Intent(this, LaunchActivity.class);
        // Starts LaunchActivity in a new task if needed and clears anything above an existing
        // instance of it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skip leads to the same place as Done. SplashActivity clears the firstrun flag before
        // opening this screen, so the intro is shown only once.
        super.onSkipPressed(currentFragment);
        Intent mainIntent = new Intent(this, LaunchActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
