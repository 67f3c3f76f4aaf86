/*
 * Builds a RippleView in code inside a bare Robolectric activity, gives it a fixed size, and
 * checks that the shared tap helper leads to the completion listener receiving that same view.
 */
package com.branovel.activity;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import com.branovel.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job: the ripple button, which reports a tap once its ripple has been drawn to the end. */
public class RippleViewTest extends AppTest {

    @Test
    public void aRippleMadeInCodeReportsATapOnceItsRippleEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RippleView ripple = new RippleView(activity);
        activity.setContentView(ripple);
        // An exact 200 by 80 px measure and layout give the view a known, nonzero size before it
        // is tapped.
        ripple.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        ripple.layout(0, 0, 200, 80);
        // A one-slot array lets the lambda record the view it is handed, because a lambda may
        // capture only effectively final locals.
        RippleView[] completed = new RippleView[1];
        ripple.setOnRippleCompleteListener(view -> completed[0] = view);

        TestApp.tapRipple(ripple);
        assertSame(ripple, completed[0]);
    }
}
