/*
 * Shows a four-page swipeable help sequence and closes itself when the user skips or steps past
 * the last page. The activity builds a ViewPager2 whose adapter creates one BumpPageFragment per
 * position. Each fragment picks its picture and text from the position passed in its arguments
 * bundle. BumpPagerAdapter.count is the one page total shared by the adapter, the Next handler and
 * the page callback. Changing the number of pages means updating it together with the switch cases
 * in both nested classes.
 */
package world.awei.awvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class AwBumpHelpActivity extends AppCompatActivity {
    public ViewPager2 viewPager;
    public TextView skipView;
    public TextView nextView;

    /**
     * Skip ends the sequence at once from any page, without visiting the remaining ones.
     */
    private void onSkipClick(View v) {
        finish();
    }

    private void onNextClick(View v) {
        // With count 4 the last index is 3. From page 3, Next finishes the activity; from page 1,
        // it moves to page 2.
        if (viewPager.getCurrentItem() == (BumpPagerAdapter.count - 1)) {
            finish();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awsys_bump_help_layout);

        skipView = findViewById(R.id.textViewSkip);
        skipView.setOnClickListener(this::onSkipClick);
        nextView = findViewById(R.id.textViewNext);
        nextView.setOnClickListener(this::onNextClick);
        viewPager = findViewById(R.id.viewPager);
        // Passing this compiles only because AppCompatActivity is accepted where the adapter
        // expects a FragmentActivity.
        viewPager.setAdapter(new BumpPagerAdapter(this));
        var indicator = (TabLayout) findViewById(R.id.pageIndicator);
        var pagerMediator = new TabLayoutMediator(indicator, viewPager, (tab, position) -> configureTab(tab, position));
        pagerMediator.attach();
        // The callback keeps the buttons in step with the visible page. On the last index Skip is
        // hidden and Next shows the done text; INVISIBLE still keeps Skip's layout space. On any
        // other page both return to their normal state.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == (BumpPagerAdapter.count - 1)) {
                    skipView.setVisibility(View.INVISIBLE);
                    nextView.setText(R.string.onboarding_done);
                } else {
                    skipView.setVisibility(View.VISIBLE);
                    nextView.setText(R.string.onboarding_next);
                }
            }
        });
    }

    public static void configureTab(TabLayout.Tab tab, int position) {

    }

    public static class BumpPageFragment extends Fragment{

        /**
         * The position goes into a Bundle under the key "position", and onViewCreated reads the
         * same key back, so the two strings must stay equal.
         */
        public static BumpPageFragment newInstance(int position) {
            BumpPageFragment bumpPageFragment = new BumpPageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            bumpPageFragment.setArguments(args);
            return bumpPageFragment;
        }

        @Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.awsys_bump_help_fragment, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Bundle args = getArguments();
            // Without a bundle the view keeps whatever the inflated layout shows by default.
            if(args != null) {
                int position = args.getInt("position");

                var headview = ((TextView) view.findViewById(R.id.textView));
                var imageView = ((AppCompatImageView) view.findViewById(R.id.imageView));

                // Positions outside 0 to 3 match no case and likewise leave the layout defaults in
                // place.
                switch (position) {
                    case 0: {
                        imageView.setImageResource(R.drawable.bump_onboarding_1);
                        headview.setText(R.string.awsys_bump_help_1);
                        break;
                    }
                    case 1: {
                        imageView.setImageResource(R.drawable.bump_onboarding_2);
                        headview.setText(R.string.awsys_bump_help_2);
                        break;
                    }
                    case 2: {
                        imageView.setImageResource(R.drawable.bump_onboarding_3);
                        headview.setText(R.string.awsys_bump_help_3);
                        break;
                    }
                    case 3: {
                        imageView.setImageResource(R.drawable.bump_onboarding_4);
                        headview.setText(R.string.awsys_bump_help_4);
                        break;
                    }
                }
            }
        }
    }

    public static class BumpPagerAdapter extends FragmentStateAdapter {
        public static final int count = 4;

        public BumpPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Only indices 0 to 3 produce a page. Any other position falls through to the
            // exception, so these cases must be extended along with count.
            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                {
                    return BumpPageFragment.newInstance(position);
                }
            }
            throw new RuntimeException("Invalid position in view pager adapter: " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
