// Stand-in for the welcome-screen library (not served here): a one-time intro of full-screen pages in a ViewPager.
package com.stephentuso.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows the pages that configuration() sets up, in order. "Skip" (when canSkip) and swiping past the last
 * page (when swipeToDismiss) end it and mark it completed, so WelcomeHelper does not show it again.
 */
public abstract class WelcomeActivity extends AppCompatActivity {
    private static final String PREFS = "welcome_screens";

    protected abstract WelcomeConfiguration configuration();

    private static String completedKey(Class<?> welcomeClass) {
        return welcomeClass.getName() + ".completed";
    }

    static boolean isCompleted(Context context, Class<?> welcomeClass) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(completedKey(welcomeClass), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WelcomeConfiguration configuration = configuration();
        FrameLayout root = new FrameLayout(this);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // With swipeToDismiss an empty last page lets the user swipe the intro away.
                return configuration.pages.size() + (configuration.swipeToDismiss ? 1 : 0);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = position < configuration.pages.size()
                        ? configuration.pages.get(position).createView(configuration.context, container)
                        : new View(WelcomeActivity.this);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == configuration.pages.size()) complete();
            }
        });
        root.addView(pager);
        if (configuration.canSkip) {
            Button skip = new Button(this);
            skip.setText("Skip");
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    complete();
                }
            });
            root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        }
        setContentView(root);
    }

    private void complete() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(completedKey(getClass()), true).apply();
        finish();
    }
}
