/*
 * Draws each token of the TokenCompleteTextView base as a grey chip built in getViewForObject, and
 * turns typed text into a token object in defaultObject.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.bean.Person;

/**
 * Each token shown by this view is a Person, drawn as a rounded chip with the name (or the email
 * when there is no name). Typed text containing an '@' becomes a Person with that email.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Object> {

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Every token object must be a Person, or this cast throws ClassCastException.
        Person person = (Person) object;
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable chip = new GradientDrawable();
        chip.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        // Sizes are in dp multiplied by density: at density 2.0 the radius is 24px and the padding
        // is 16px by 4px.
        chip.setCornerRadius(12 * density);

        TextView view = new TextView(getContext());
        view.setText(TextUtils.isEmpty(person.getName()) ? person.getEmail() : person.getName());
        view.setTextColor(Color.BLACK);
        // Uses the field's own pixel text size so chips match the typed text.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        int h = (int) (8 * density);
        int v = (int) (2 * density);
        view.setPadding(h, v, h, v);
        view.setBackground(chip);
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        String email = completionText.trim();
        int at = email.indexOf('@');
        if (at <= 0) {
            return null;
        }
        return new Person(email.substring(0, at), email, (Uri) null);
    }
}
