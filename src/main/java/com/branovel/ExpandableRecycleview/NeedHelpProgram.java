/*
 * Builds the help screen at run time: for each entry of the help_questions string array it
 * inflates a row, puts the question and the answer at the same index of help_answers into it, and
 * adds it to the llHelpItems layout. A click on a row flips its answer between shown and gone, and
 * the up arrow finishes the activity.
 */
package com.branovel.ExpandableRecycleview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.branovel.R;

/**
 * The help screen: one row per question; tapping a row opens or closes its answer.
 */
public class NeedHelpProgram extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_need_help);
        getSupportActionBar().setTitle(R.string.need_help_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] questions = getResources().getStringArray(R.array.help_questions);
        String[] answers = getResources().getStringArray(R.array.help_answers);
        LinearLayout list = (LinearLayout) findViewById(R.id.llHelpItems);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < questions.length; i++) {
            // attachToRoot is false, so the row gets the list's layout params without being added
            // yet; addView below adds it after its texts are set.
            View row = inflater.inflate(R.layout.prog_need_help_row, list, false);
            ((TextView) row.findViewById(R.id.tvHelpQuestion)).setText(questions[i]);
            // The answer view is final so that each row's listener toggles only its own answer;
            // its starting visibility comes from the row layout.
            final TextView answer = (TextView) row.findViewById(R.id.tvHelpAnswer);
            answer.setText(answers[i]);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            list.addView(row);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
