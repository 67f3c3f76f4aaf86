/*
 * Onboarding screen built on a welcome-screen library: five fullscreen parallax pages, each with
 * its own layout and background colour. The user can skip them, or swipe past the last one to
 * dismiss the screen.
 */
package com.branovel.activity;

import com.branovel.R;
import com.stephentuso.welcome.FullscreenParallaxPage;
import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

public class MyWelcomeActivity extends WelcomeActivity {
    @Override
    public WelcomeConfiguration configuration() {
        // Pages appear in the order they are added, so parallax_five shows before parallax_four.
        return new WelcomeConfiguration.Builder(this)

                .page(new FullscreenParallaxPage(R.layout.parallax_one)
                        .background(R.color.paralex1)
                )

                .page(new FullscreenParallaxPage(R.layout.parallax_two)
                        .background(R.color.paralex2)
                )

                .page(new FullscreenParallaxPage(R.layout.parallax_three)
                        .background(R.color.paralex3)
                )
                .page(new FullscreenParallaxPage(R.layout.parallax_five)
                        .background(R.color.paralex5)
                )
                .page(new FullscreenParallaxPage(R.layout.parallax_four)
                        .background(R.color.paralex4)
                )
                .swipeToDismiss(true)
                .canSkip(true)
                .build();
    }
}
