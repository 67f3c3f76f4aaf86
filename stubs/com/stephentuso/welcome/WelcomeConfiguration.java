// Stand-in for the welcome-screen library (not served here): a one-time intro of full-screen pages in a ViewPager.
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The pages and options of one welcome screen. */
public class WelcomeConfiguration {
    final Context context;
    final List<FullscreenParallaxPage> pages;
    final boolean swipeToDismiss;
    final boolean canSkip;

    private WelcomeConfiguration(Builder builder) {
        context = builder.context;
        pages = builder.pages;
        swipeToDismiss = builder.swipeToDismiss;
        canSkip = builder.canSkip;
    }

    public static class Builder {
        private final Context context;
        private final List<FullscreenParallaxPage> pages = new ArrayList<>();
        private boolean swipeToDismiss = false;
        private boolean canSkip = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds a page after those already added. */
        public Builder page(FullscreenParallaxPage page) {
            pages.add(page);
            return this;
        }

        public Builder swipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public Builder canSkip(boolean canSkip) {
            this.canSkip = canSkip;
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
