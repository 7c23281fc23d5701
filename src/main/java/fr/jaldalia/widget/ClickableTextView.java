package fr.jaldalia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * A TextView whose text has some words made clickable.
 */
public class ClickableTextView extends TextView {

    public ClickableTextView(Context context) {
        super(context);
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text with each word's span on the first occurrence of that word. Words not found
     * in the text are skipped.
     */
    public void setTextWithClickableWords(String text, List<ClickableWord> clickableWords) {
        SpannableString spannable = new SpannableString(text);
        for (ClickableWord word : clickableWords) {
            if (word.getWord() == null || word.getWord().length() == 0) {
                continue;
            }
            int start = text.indexOf(word.getWord());
            if (start >= 0) {
                spannable.setSpan(word.getClickableSpan(), start, start + word.getWord().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class ClickableWord {
        private final String word;
        private final ClickableSpan clickableSpan;

        public ClickableWord(String word, ClickableSpan clickableSpan) {
            this.word = word;
            this.clickableSpan = clickableSpan;
        }

        public String getWord() {
            return word;
        }

        public ClickableSpan getClickableSpan() {
            return clickableSpan;
        }
    }

    /**
     * A link drawn without underline, in the given colour or else the link colour.
     */
    public abstract static class NoUnderlineClickableSpan extends ClickableSpan {
        private Integer color;

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            if (color != null) {
                ds.setColor(color);
            }
        }
    }
}
