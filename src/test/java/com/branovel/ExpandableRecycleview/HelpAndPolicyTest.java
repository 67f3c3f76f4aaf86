/*
 * Builds the help and privacy policy screens with Robolectric and checks what they show. The help
 * list holds one row per answer string, and a click toggles only that row's answer. The policy
 * text appears in a visible text view.
 */
package com.branovel.ExpandableRecycleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.AppTest;
import com.branovel.R;
import com.branovel.activity.PrivacyPolicyProgram;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpAndPolicyTest extends AppTest {

    @Test
    public void eachHelpQuestionOpensAndClosesItsOwnAnswer() {
        NeedHelpProgram help = Robolectric.buildActivity(NeedHelpProgram.class).setup().get();
        LinearLayout list = help.findViewById(R.id.llHelpItems);
        String[] answers = help.getResources().getStringArray(R.array.help_answers);
        assertEquals(answers.length, list.getChildCount());

        View second = list.getChildAt(1);
        TextView answer = second.findViewById(R.id.tvHelpAnswer);
        assertEquals(View.GONE, answer.getVisibility());
        second.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(answers[1], answer.getText().toString());
        // Opening the second answer leaves the first one closed.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tvHelpAnswer).getVisibility());
        second.performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void thePrivacyPolicyScreenShowsThePolicy() {
        PrivacyPolicyProgram policy = Robolectric.buildActivity(PrivacyPolicyProgram.class).setup().get();
        String text = policy.getString(R.string.privacy_policy_text);
        assertTrue(findText(policy.getWindow().getDecorView(), text));
    }

    /**
     * Searches depth-first from v. A matching text view counts only when isShown, that is when it
     * and all its ancestors are visible; a hidden match lets the search go on through its
     * siblings.
     */
    private static boolean findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v.isShown();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (findText(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
