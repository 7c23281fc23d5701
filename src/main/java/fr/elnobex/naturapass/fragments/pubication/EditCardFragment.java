/*
 * Edits the single value of one observation card, using a working copy of the card created in
 * onCreate. It reads a favorite, the card and an origin code from the arguments or from saved
 * state. It copies the card through a Parcel so that edits touch only the copy. It shows just the
 * layout section that matches the card's numeric type and wires listeners that write user input
 * into that copy. On validation it enforces the required flag, copies only the field that belongs
 * to the type back onto the original card, sets a preference flag and goes back. Type40Adapter
 * draws checkbox rows and writes the joined selected names into the copy's valueText.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.CardCompletionView;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.MultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditCardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One container per card type, named by the type code it serves (rlValue0 for text, rlValue10
     * for integer, rlValue32 for tags and so on). display() shows exactly one of them. The last
     * three are the header buttons routed through onClick.
     */
    private RelativeLayout rlValue10, rlValue0, rlValue20, rlValue11, rlValue1,
            rlValue21, rlValue22, rlValue30, rlValue31, rlValue32, rlValue40,
            rlValue50, btnBack, btnCancel, btnValider;
    private TextView tvTitle, tvValue20, tvValue21, tvValue22;
    private EditText etValue0, etValue1, etValue10, etValue11;
    private RelativeLayout ivArrowDownInt, ivArrowUpInt, ivArrowDownReal, ivArrowUpReal;
    private Spinner spValue30;
    private MultiSelectionSpinner spValue31;
    private RadioGroup rgValue50;
    private RadioButton rbValue50;
    private ExpandableHeightListView lsValue40;
    private CardCompletionView completionView;

    //data
    private boolean isSearch = false;
    /**
     * Only its specific field is read here, in onCreate, to decide search mode.
     */
    private PublicationFavorite publicationFavorite;
    /**
     * The card as received. It is changed only when a valid value is confirmed, and it is what
     * onSaveInstanceState stores, so edits to the copy are not kept across recreation.
     */
    private ObservationCardDetail oldCardDetail;
    /**
     * Working copy built from oldCardDetail. Every listener in display() and Type40Adapter writes
     * here, so backing out leaves the original untouched.
     */
    private ObservationCardDetail cardDetail;
    /**
     * Built once from the card contents, the first time a tag card is displayed. It is kept in the
     * fragment so that later display() calls reuse the same objects and their selected flags.
     */
    private List<Type32Value> listType32;
    /**
     * Origin code, defaulting to FROM_MUR. It is used only by the cancel button.
     */
    private int from = NPConstants.FROM_MUR;
    private Type40Adapter type40Adapter;
    /**
     * Built from the string "0.1" so the arrow steps are exact decimals. For example 0.3 minus
     * this step gives "0.2" rather than a binary rounding tail.
     */
    private BigDecimal step = new BigDecimal("0.1");

    /**
     * Puts its arguments under the keys "from", "favorite" and "card", which onCreate reads back
     * with the same names.
     */
    public static EditCardFragment getInstance(PublicationFavorite publicationFavorite, ObservationCardDetail cardDetail, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putParcelable("favorite", publicationFavorite);
        bundle.putParcelable("card", cardDetail);
        EditCardFragment editCardFragment = new EditCardFragment();
        editCardFragment.setArguments(bundle);
        return editCardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the copy is rebuilt from the
        // saved original card.
        if (savedInstanceState != null) {
            publicationFavorite = savedInstanceState.getParcelable("favorite");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            oldCardDetail = savedInstanceState.getParcelable("card");
        } else {
            publicationFavorite = getArguments() != null ? getArguments().getParcelable("favorite") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            oldCardDetail = getArguments() != null ? getArguments().getParcelable("card") : null;
        }
        // Needs a non-null favorite. A specific value of 1 switches on search mode, which only
        // changes how a text card is prefilled.
        isSearch = (publicationFavorite.specific == 1);

        // work on a copy so that the original card is only changed on validation
        Parcel p = Parcel.obtain();
        // Writes the original into a pooled parcel and rewinds to position 0 so createFromParcel
        // reads from the start. It builds an independent working object and then returns the
        // parcel to the pool. Without the rewind, reading would begin at the end of the written
        // data.
        oldCardDetail.writeToParcel(p, 0);
        p.setDataPosition(0);
        cardDetail = ObservationCardDetail.CREATOR.createFromParcel(p);
        p.recycle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as getInstance so onCreate can read either source the same way.
        outState.putParcelable("favorite", publicationFavorite);
        outState.putParcelable("card", oldCardDetail);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_card_value_layout, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        btnValider = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        rlValue10 = (RelativeLayout) rootView.findViewById(R.id.value10);
        rlValue0 = (RelativeLayout) rootView.findViewById(R.id.value0);
        rlValue20 = (RelativeLayout) rootView.findViewById(R.id.value20);
        rlValue11 = (RelativeLayout) rootView.findViewById(R.id.value11);
        rlValue1 = (RelativeLayout) rootView.findViewById(R.id.value1);
        rlValue21 = (RelativeLayout) rootView.findViewById(R.id.value21);
        rlValue22 = (RelativeLayout) rootView.findViewById(R.id.value22);
        rlValue30 = (RelativeLayout) rootView.findViewById(R.id.value30);
        rlValue31 = (RelativeLayout) rootView.findViewById(R.id.value31);
        rlValue32 = (RelativeLayout) rootView.findViewById(R.id.value32);
        rlValue40 = (RelativeLayout) rootView.findViewById(R.id.value40);
        rlValue50 = (RelativeLayout) rootView.findViewById(R.id.value50);

        tvTitle = (TextView) rootView.findViewById(R.id.title);
        etValue10 = (EditText) rootView.findViewById(R.id.tv_count_value10);
        etValue11 = (EditText) rootView.findViewById(R.id.tv_count_value11);
        tvValue20 = (TextView) rootView.findViewById(R.id.tv_value20);

        etValue0 = (EditText) rootView.findViewById(R.id.et_value0);
        etValue1 = (EditText) rootView.findViewById(R.id.et_value1);

        tvValue21 = (TextView) rootView.findViewById(R.id.tv_value21);
        tvValue22 = (TextView) rootView.findViewById(R.id.tv_value22);

        ivArrowDownInt = (RelativeLayout) rootView.findViewById(R.id.arrow_down_int);
        ivArrowUpInt = (RelativeLayout) rootView.findViewById(R.id.arrow_up_int);
        ivArrowDownReal = (RelativeLayout) rootView.findViewById(R.id.arrow_down_real);
        ivArrowUpReal = (RelativeLayout) rootView.findViewById(R.id.arrow_up_real);

        spValue30 = (Spinner) rootView.findViewById(R.id.spinner_30);
        spValue31 = (MultiSelectionSpinner) rootView.findViewById(R.id.spinner_31);
        spValue31 = (MultiSelectionSpinner) rootView.findViewById(R.id.spinner_31);
        rgValue50 = (RadioGroup) rootView.findViewById(R.id.radio_value50);

        lsValue40 = (ExpandableHeightListView) rootView.findViewById(R.id.lst_value40);
        lsValue40.setExpanded(true);

        completionView = (CardCompletionView) rootView.findViewById(R.id.completionvalue_32);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnValider.setOnClickListener(this);

        // display() relies on every view field above being bound, so it must run after the
        // lookups.
        display();
        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Hides every section except the one matching cardDetail.type, then fills that section from
     * the copy and attaches listeners that write back into it. An unknown type hides all sections
     * and wires nothing, so validation would then check and copy valueText only.
     */
    public void display() {
        tvTitle.setText(cardDetail.name);

        //show only the view matching the card type
        rlValue0.setVisibility(cardDetail.type == 0 ? View.VISIBLE : View.GONE);
        rlValue1.setVisibility(cardDetail.type == 1 ? View.VISIBLE : View.GONE);
        rlValue10.setVisibility(cardDetail.type == 10 ? View.VISIBLE : View.GONE);
        rlValue11.setVisibility(cardDetail.type == 11 ? View.VISIBLE : View.GONE);
        rlValue20.setVisibility(cardDetail.type == 20 ? View.VISIBLE : View.GONE);
        rlValue21.setVisibility(cardDetail.type == 21 ? View.VISIBLE : View.GONE);
        rlValue22.setVisibility(cardDetail.type == 22 ? View.VISIBLE : View.GONE);
        rlValue30.setVisibility(cardDetail.type == 30 ? View.VISIBLE : View.GONE);
        rlValue31.setVisibility(cardDetail.type == 31 ? View.VISIBLE : View.GONE);
        rlValue32.setVisibility(cardDetail.type == 32 ? View.VISIBLE : View.GONE);
        rlValue40.setVisibility(cardDetail.type == 40 ? View.VISIBLE : View.GONE);
        rlValue50.setVisibility(cardDetail.type == 50 ? View.VISIBLE : View.GONE);

        switch (cardDetail.type) {
            case 0: // TEXT
                // In search mode the field is prefilled with the card's name instead of its stored
                // text.
                if (isSearch) {
                    etValue0.setText(cardDetail.name);
                } else {
                    etValue0.setText(cardDetail.valueText);
                }
                etValue0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Typed text is committed to the copy when the field loses focus and on
                        // validation.
                        if (!hasFocus)
                            cardDetail.valueText = etValue0.getText().toString();
                    }
                });
                break;
            case 1: // TEXT FREE
                // Like type 0, the typed text is also re-read on validation, so a value still
                // being edited is not lost.
                etValue1.setText(cardDetail.valueText);
                etValue1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus)
                            cardDetail.valueText = etValue1.getText().toString();
                    }
                });
                break;
            case 10: // NUMBER INT
                // The arrows work from valueInt, not from the field's text. If the field still has
                // focus when an arrow is tapped, digits typed but not yet committed are replaced
                // by the stepped value.
                etValue10.setText(String.valueOf(cardDetail.valueInt));
                ivArrowDownInt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decrement stops at zero. A value of 0 stays 0, while 1 becomes 0.
                        if (cardDetail.valueInt >= 1) {
                            cardDetail.valueInt--;
                            etValue10.setText(String.valueOf(cardDetail.valueInt));
                        }
                    }
                });

                ivArrowUpInt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cardDetail.valueInt++;
                        etValue10.setText(String.valueOf(cardDetail.valueInt));
                    }
                });
                etValue10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // Text that does not parse as an int, such as an empty field, letters
                            // or a number beyond the int range, falls back to 0. A typed negative
                            // such as "-3" parses and is kept.
                            try {
                                cardDetail.valueInt = Integer.parseInt(etValue10.getText().toString());
                            } catch (Exception e) {
                                cardDetail.valueInt = 0;
                            }
                        }
                    }
                });
                break;
            case 11: // NUMBER REAL
                // The watcher is attached after this setText, so showing the initial value does
                // not itself trigger a parse.
                etValue11.setText(String.valueOf(cardDetail.valueReal));
                ivArrowDownReal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The arrows only change the text; the TextWatcher below turns that text
                        // into valueReal. Going through BigDecimal(String) keeps the step exact,
                        // for example 0.3 gives "0.2". Values below 0.1, such as 0.05, are left
                        // unchanged.
                        if (cardDetail.valueReal >= 0.1) {
                            BigDecimal value = new BigDecimal(String.valueOf(cardDetail.valueReal));
                            etValue11.setText(value.subtract(step).toPlainString());
                        }

                    }
                });

                ivArrowUpReal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigDecimal value = new BigDecimal(String.valueOf(cardDetail.valueReal));
                        etValue11.setText(value.add(step).toPlainString());
                    }
                });
                // Keeps valueReal in step with every edit of the field, so type 11 needs no extra
                // read on validation.
                etValue11.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            double value = Double.parseDouble(etValue11.getText().toString());
                            cardDetail.valueReal = value;
                        } catch (Exception e) {
                            // Text that is not a number, for instance empty, "-" or ".", resets
                            // the value to 0 until something parseable is typed.
                            cardDetail.valueReal = 0d;
                        }
                    }
                });
                break;
            case 20: // DATE
                // A value of zero or less counts as unset, and the label keeps its layout text.
                if (cardDetail.valueLong > 0) {
                    tvValue20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
                }
                rlValue20.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The picker opens on the stored date if one is set, otherwise on the
                        // current date.
                        final Calendar c = Calendar.getInstance();
                        if (cardDetail.valueLong > 0) {
                            c.setTimeInMillis(cardDetail.valueLong);
                        }
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The picker's month is 0-based, hence the +1. Day and month are
                                // not zero-padded here, and the label text is turned back into
                                // millis with the "dd/MM/yyyy" pattern.
                                tvValue20.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tvValue20.getText().toString());
                            }
                        }, mYear, mMonth, mDay);
                        dpd.show();
                    }
                });
                break;
            case 21: // HOUR
                if (cardDetail.valueLong > 0) {
                    String text = DateUtils.getHour(cardDetail.valueLong);
                    tvValue21.setText(text);
                }
                rlValue21.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Calendar c = Calendar.getInstance();
                        // A stored value is split into hour and minute by plain millisecond
                        // arithmetic, without time zone handling. For example, 9,000,000 ms is
                        // unchanged by the day modulo; 9,000,000 / 3,600,000 gives hour 2, and the
                        // remaining 1,800,000 ms rounds to minute 30, so the picker opens at
                        // 02:30.
                        int mHour = 0;
                        int mMinute = 0;
                        if (cardDetail.valueLong > 0) {
                            long different = cardDetail.valueLong;

                            long secondsInMilli = 1000;
                            long minutesInMilli = secondsInMilli * 60;
                            long hoursInMilli = minutesInMilli * 60;
                            long daysInMilli = hoursInMilli * 24;

                            different = different % daysInMilli;
                            mHour = (int) (different / hoursInMilli);
                            // mHour is multiplied by a long, so the product is computed in long
                            // arithmetic.
                            different = different - mHour * hoursInMilli;
                            mMinute = (int) Math.round((double) different / minutesInMilli);
                        } else {
                            // With no stored value the picker starts at the current time.
                            mHour = c.get(Calendar.HOUR_OF_DAY);
                            mMinute = c.get(Calendar.MINUTE);
                        }

                        // Launch Time Picker Dialog
                        TimePickerDialog tpd = new TimePickerDialog(mActivity,
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // Display Selected time in textbox

                                        String text = (hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay) + ":" + (minute < 10 ? ("0" + minute) : minute);
                                        // The text built above is zero-padded, so hour 7 and
                                        // minute 5 give "07:05". The same string is converted back
                                        // to millis, so the label and the stored value come from
                                        // one source.
                                        tvValue21.setText(text);
                                        cardDetail.valueLong = (DateUtils.getHourInMillis(text));
                                    }
                                }, mHour, mMinute, true);
                        tpd.show();
                    }
                });
                break;
            case 22: // DATE + HOUR
                if (cardDetail.valueLong > 0) {
                    String text = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong);
                    tvValue22.setText(text);
                }
                rlValue22.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Date and time are chosen in two chained dialogs. The time dialog opens
                        // only after a date is set, and the label and value change only in
                        // onTimeSet.
                        final Calendar c = Calendar.getInstance();
                        if (cardDetail.valueLong > 0) {
                            c.setTimeInMillis(cardDetail.valueLong);
                        }
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, final int monthOfYear, final int dayOfMonth) {

                                final String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                // The time dialog starts from the hour and minute of the calendar
                                // prepared at the first tap, which is either the stored value or
                                // the current time.
                                final int mHour = c.get(Calendar.HOUR_OF_DAY);
                                final int mMinute = c.get(Calendar.MINUTE);

                                TimePickerDialog tpd = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                        String time = (hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay) + ":" + (minute < 10 ? ("0" + minute) : minute);
                                        // The unpadded date joined with the padded time must fit
                                        // the "dd/MM/yyyy HH:mm" pattern used to parse it.
                                        String dateTime = date + " " + time;
                                        tvValue22.setText(dateTime);
                                        cardDetail.valueLong = (DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", dateTime));
                                    }
                                }, mHour, mMinute, true);
                                tpd.show();
                            }
                        }, mYear, mMonth, mDay);
                        dpd.show();
                    }
                });
                break;
            case 30: // LIST VALUES
                // The spinner lists a prompt first and then the content names, so spinner position
                // p maps to contents index p - 1.
                final ArrayList<CardContent> contents = cardDetail.contents;
                List<String> list = new ArrayList<String>();
                list.add(mActivity.getString(R.string.choise_type));
                for (CardContent content : contents) {
                    list.add(content.name);
                }

                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, list);
                // Drop down layout style - list view with radio button
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // attaching data adapter to spinner
                spValue30.setAdapter(dataAdapter);

                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    // Matching is by exact string equality against the adapter items. Stored text
                    // that is not among them gives position -1.
                    int spinnerPosition = dataAdapter.getPosition(cardDetail.valueText);
                    spValue30.setSelection(spinnerPosition);
                }

                spValue30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Example: contents A and B give the items [prompt, A, B], and position 2
                        // selects contents.get(1), which is B. Choosing the prompt clears the
                        // value to "".
                        if (position > 0)
                            cardDetail.valueText = contents.get(position - 1).name;
                        else
                            cardDetail.valueText = "";
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;

            case 31: // MULTI LIST VALUES
                final ArrayList<CardContent> contentsType31 = cardDetail.contents;
                List<String> listType31 = new ArrayList<String>();
                for (CardContent content : contentsType31) {
                    listType31.add(content.name);
                }
                // The dialog callback replaces valueText with the spinner's own joined form of the
                // current selection.
                spValue31.setItems(listType31, new MultiSelectionSpinner.DialogListener() {
                    @Override
                    public void onClick(boolean isSubmit) {
                        cardDetail.valueText = spValue31.getSelectedItemsAsStringNotSpace();
                    }
                });

                // The previous selection is restored by splitting the stored text on commas. Empty
                // text leaves nothing selected.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] values = cardDetail.valueText.split(",");
                    spValue31.setSelection(values);
                }
                break;
            case 32: // TAG
                // Guarded by null so that a second display() reuses the existing objects instead
                // of resetting their selected flags.
                if (listType32 == null) {
                    ArrayList<CardContent> contentsType32 = cardDetail.contents;
                    listType32 = new ArrayList<>();
                    for (CardContent cardContent : contentsType32) {
                        listType32.add(new Type32Value(cardContent.name));
                    }
                }
                // Suggestions leave out values that are already tokens and match the typed text as
                // a case-insensitive substring, lowercased with Locale.US. For example, "Oak"
                // matches "red oak".
                ArrayAdapter<Type32Value> adapter = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1, listType32) {
                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSeleced() && (obj.getName().toLowerCase(Locale.US).contains(mask));
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses a recycled row when one is given and only puts the value's name
                        // into the standard text1 view.
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value value = getItem(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(value.getName());

                        return convertView;
                    }

                };
                completionView.setAdapter(adapter);
                // Suggestions appear after one typed character, and the same value cannot be added
                // twice as a token.
                completionView.setThreshold(1);
                completionView.allowDuplicates(false);
                completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
                    @Override
                    public void onTokenAdded(Object token) {
                        Type32Value value = (Type32Value) token;
                        if (value != null && !value.isSeleced()) {
                            value.setIsSeleced(true);
                            updateTokenConfirmation();
                        }
                    }

                    @Override
                    public void onTokenRemoved(Object token) {
                        // The token is unmarked and valueText rebuilt before the confirmation is
                        // shown, so the removal is already applied. The second listener passed to
                        // the dialog puts the value back as a token, while the first leaves the
                        // removal in place.
                        final Type32Value value = (Type32Value) token;
                        if (value != null && value.isSeleced()) {
                            value.setIsSeleced(false);
                        }
                        updateTokenConfirmation();
                        CommonMethods.showConfirmMessage(mActivity, R.string.app_name, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (value != null) {
                                    completionView.addObject(value);
                                }
                            }
                        });
                    }

                    // Joins the current tokens' names with commas and no trailing comma. For
                    // example, tokens A and B give "A,B", and no tokens give "". Nothing is
                    // written if the view returns no list.
                    private void updateTokenConfirmation() {
                        StringBuilder sb = new StringBuilder("");
                        if (completionView.getObjects() != null) {
                            int size = completionView.getObjects().size();
                            for (int i = 0; i < size; i++) {
                                Type32Value value = (Type32Value) completionView.getObjects().get(i);
                                sb.append(value.getName());
                                if (i < size - 1)
                                    sb.append(",");
                            }
                            cardDetail.valueText = sb.toString();
                        }
                    }
                });

                // Tapping a token removes it, which goes through onTokenRemoved and its
                // confirmation.
                completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                // Each stored name becomes a token for the first list entry matching it
                // case-insensitively. Names with no match are dropped.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] values = cardDetail.valueText.split(",");
                    for (int i = 0; i < values.length; i++) {
                        String text = values[i];
                        for (int j = 0; j < listType32.size(); j++) {
                            if (text.equalsIgnoreCase(listType32.get(j).getName())) {
                                completionView.addObject(listType32.get(j));
                                break;
                            }
                        }
                    }
                }
                break;
            case 40: // LIST MULTI ELEMENT CHECKBOX
                ArrayList<CardContent> contentsType40 = cardDetail.contents;
                // Stored names are matched case-insensitively to the contents, setting selected on
                // the first match only. Flags are only set here, never cleared.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] values = cardDetail.valueText.split(",");
                    for (int i = 0; i < values.length; i++) {
                        String text = values[i];
                        for (CardContent cardContent : contentsType40) {
                            if (text.equalsIgnoreCase(cardContent.name)) {
                                cardContent.selected = true;
                                break;
                            }
                        }
                    }
                }
                // The adapter is given the working copy, so toggling a row writes valueText
                // straight into it.
                type40Adapter = new Type40Adapter(mActivity, contentsType40, cardDetail);
                lsValue40.setAdapter(type40Adapter);
                break;
            case 50: // LIST UNIQUE ELEMENT RADIO BUTTON
                ArrayList<CardContent> contentsType50 = cardDetail.contents;
                // Buttons get the ids 0, 2, 4 and so on in content order. The listener finds the
                // checked button by that id and reads its label, not its index.
                int i = 0;
                for (CardContent card : contentsType50) {
                    RadioButton radio = new RadioButton(mActivity);
                    radio.setId(i * 2);
                    radio.setText(card.name);
                    radio.setButtonDrawable(R.drawable.radio_selector);
                    radio.setTypeface(helevita_regular);
                    // Each button gets 10-unit left padding and 5-unit top and bottom padding,
                    // from dimension resources.
                    int paddingFive = (int) mActivity.getResources().getDimension(R.dimen.dimen_five);
                    int paddingTen = (int) mActivity.getResources().getDimension(R.dimen.dimen_ten);
                    radio.setPadding(paddingTen, paddingFive, 0, paddingFive);
                    setTextAppearance(radio, mActivity, android.R.style.TextAppearance_Medium);
                    radio.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                    // The stored value is pre-checked by case-insensitive name match. This happens
                    // before the change listener is attached, so restoring does not rewrite
                    // valueText.
                    if (!TextUtils.isEmpty(cardDetail.valueText) && cardDetail.valueText.equalsIgnoreCase(card.name)) {
                        radio.setChecked(true);
                    }
                    rgValue50.addView(radio);
                    i++;
                }
                rgValue50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's label becomes the stored value, so the value is the
                        // content name as displayed.
                        int selectedId = rgValue50.getCheckedRadioButtonId();
                        RadioButton rbValue50 = (RadioButton) group.findViewById(selectedId);
                        cardDetail.valueText = rbValue50.getText().toString();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Picks the setTextAppearance overload by SDK level, because the one without a Context exists
     * only from API 23.
     */
    public void setTextAppearance(RadioButton radio, Context context, int textStyle) {
        if (Build.VERSION.SDK_INT < 23)
            radio.setTextAppearance(context, textStyle);
        else
            radio.setTextAppearance(textStyle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Hands the origin code to the base fragment's alert and ignores its result.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isFinish) {

                    }
                });
                break;
            case R.id.btn_suivant:
                // Text and integer fields commit only when they lose focus, so they are read again
                // here in case they still have focus.
                if (cardDetail.type == 0)
                    cardDetail.valueText = etValue0.getText().toString();
                if (cardDetail.type == 1)
                    cardDetail.valueText = etValue1.getText().toString();
                if (cardDetail.type == 10) {
                    try {
                        cardDetail.valueInt = Integer.parseInt(etValue10.getText().toString());
                    } catch (Exception e) {
                        cardDetail.valueInt = 0;
                    }
                }
                // For required cards, integer and real values must be above zero, the three date
                // and time types need a value above zero, and every other type needs non-empty
                // valueText. For example, a required count left at 0 is rejected.
                if (cardDetail.required == 1) {
                    boolean showError = false;
                    switch (cardDetail.type) {
                        case 10:
                            if (cardDetail.valueInt <= 0)
                                showError = true;
                            break;
                        case 11:
                            if (cardDetail.valueReal <= 0d)
                                showError = true;
                            break;
                        case 20:
                        case 21:
                        case 22:
                            if (cardDetail.valueLong <= 0)
                                showError = true;
                            break;
                        default:
                            if (TextUtils.isEmpty(cardDetail.valueText))
                                showError = true;
                            break;
                    }
                    if (showError) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, cardDetail.name), Toast.LENGTH_LONG).show();
                        // This break leaves the outer switch, so nothing is copied back and the
                        // screen stays open after the toast.
                        break;
                    }
                }

                // Only the one field that belongs to the card type is copied onto the original,
                // and its other fields stay as they were.
                switch (cardDetail.type) {
                    case 10:
                        oldCardDetail.valueInt = cardDetail.valueInt;
                        break;
                    case 11:
                        oldCardDetail.valueReal = cardDetail.valueReal;
                        break;
                    case 20:
                    case 21:
                    case 22:
                        oldCardDetail.valueLong = cardDetail.valueLong;
                        break;
                    default:
                        oldCardDetail.valueText = cardDetail.valueText;
                        break;
                }

                // Hides the keyboard using whichever view holds focus. If nothing is focused there
                // is nothing to hide.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Records under the key "fav_card_change" that a card value was confirmed, before
                // leaving.
                PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
                onBackPress();
                break;
            case R.id.btn_back:
                // Leaves without copying anything back, so the original card keeps its value.
                onBackPress();
                break;
        }
    }

    /**
     * Draws each content as a tappable checkbox row. Tapping a row flips that content's selected
     * flag and rewrites the detail's valueText from all flags.
     */
    public class Type40Adapter extends ArrayAdapter<CardContent> {
        private Context context;
        private ArrayList<CardContent> values;
        private ObservationCardDetail detail;


        public Type40Adapter(Context context, ArrayList<CardContent> valueItems, ObservationCardDetail detail) {
            // No row resource is passed because getView inflates its own layout.
            super(context, -1, valueItems);
            this.context = context;
            this.values = valueItems;
            this.detail = detail;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row stores its looked-up views in its tag, and a recycled row
            // reads them back instead of searching again.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.card_with_checkbox_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.title.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            final CardContent card = this.values.get(position);
            if (card != null) {
                viewHolder.title.setText(card.name);
                if (card.selected)
                    viewHolder.checkbox.setImageResource(R.drawable.check_active);
                else
                    viewHolder.checkbox.setImageResource(R.drawable.check);
                final ViewHolder holder = viewHolder;
                // The listener is reset on every bind, so a recycled row always toggles the
                // content it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (card.selected) {
                            card.selected = false;
                            holder.checkbox.setImageResource(R.drawable.check);
                        } else {
                            card.selected = true;
                            holder.checkbox.setImageResource(R.drawable.check_active);
                        }
                        selectedValues();
                    }
                });
            }
            return convertView;
        }

        /**
         * Builds the value in list order, not click order. For example, with items A, B and C
         * where C then A are ticked, the result is "A,C". The trailing comma is cut, and no
         * selection gives "".
         */
        public void selectedValues() {
            StringBuilder builder = new StringBuilder();
            for (CardContent cardContent : values) {
                if (cardContent.selected) {
                    builder.append(cardContent.name);
                    builder.append(",");
                }
            }
            String value = builder.toString();
            if (!TextUtils.isEmpty(value)) {
                value = value.substring(0, value.length() - 1);
            }
            detail.valueText = value;
        }

        @Override
        public CardContent getItem(int position) {
            // Out-of-range positions return null instead of throwing, and getView skips filling a
            // row when its item is null.
            if (position < 0 || position >= values.size())
                return null;
            return values.get(position);
        }

        class ViewHolder {
            ImageView checkbox;
            TextView title;
        }
    }

}
