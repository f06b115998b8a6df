/*
 * One intro slide whose picture id travels in the fragment arguments under the key image, so it is
 * still there when the fragment is recreated. newInstance puts the id in, and onCreateView reads
 * it back to fill a plain ImageView.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * One intro slide: a full-screen picture.
 */
public class IntroFragment extends Fragment {

    public static Fragment newInstance(int drawableRes) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("image", drawableRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView image = new ImageView(getContext());
        // FIT_CENTER keeps the picture's aspect ratio and fits the whole picture inside the view.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(getArguments().getInt("image"));
        return image;
    }
}
