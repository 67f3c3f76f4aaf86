package com.branovel.activity;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caption view of the detail screens. Every #hashtag and @username in the text becomes a link in
 * the link colour; a tap on one reports the tapped word, with its # or @, to the
 * ViewTextCallback. The host must give the view a LinkMovementMethod for taps to arrive.
 */
public class LinkEnabledTextView extends TextView {

    private static final Pattern LINK_PATTERN = Pattern.compile("#[\\p{L}\\p{N}_]+|@\\w(?:[\\w.]*\\w)?");

    private ViewTextCallback linkClickListener;

    public LinkEnabledTextView(Context context) {
        super(context);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTextLinkClickListener(ViewTextCallback listener) {
        this.linkClickListener = listener;
    }

    /** Shows text with its hashtags and usernames as links; null shows nothing. */
    public void setLinkedText(String text) {
        if (text == null) text = "";
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new WordLink(matcher.group()), matcher.start(), matcher.end(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

    private class WordLink extends ClickableSpan {
        private final String word;

        WordLink(String word) {
            this.word = word;
        }

        @Override
        public void onClick(View widget) {
            if (linkClickListener != null) {
                linkClickListener.onResult(LinkEnabledTextView.this, word);
            }
        }
    }
}
