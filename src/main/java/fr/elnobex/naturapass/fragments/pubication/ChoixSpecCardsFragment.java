/*
 * Shows a form with one row per field of an observation card. Each field gets an input widget
 * picked by its numeric type, and confirming checks required fields, serializes the values, then
 * continues a new publication, fills a favorite, or updates an existing publication. onCreateView
 * loads the field definitions with getItems, copies in values from a favorite being edited, and
 * starts AddCardTask, which hands back one index at a time so addViewToLayout builds each row on
 * the UI thread. Every row widget writes straight into its ObservationCardDetail, so the list in
 * values is the shared state that onClick reads. onCreate must run first, because getItems reads
 * observation and isSearch.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ScrollTextEvent;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.CardCompletionView;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.MultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ChoixSpecCardsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Category and card chosen earlier; getItems matches its cardId against the cards file, and
     * the observation JSON and the favorite are filled from it.
     */
    private Observation observation;
    /**
     * Existing publication being edited; when non-null the confirm button updates it in the
     * background instead of opening the share screen.
     */
    private Publications publication;
    /**
     * Favorite whose observation part is being built; used only when publication and
     * valuesFavorite are both null.
     */
    private PublicationFavorite publicationFavorite;
    /**
     * values holds the editable field rows shown on screen and read by onClick; valuesFavorite
     * holds previously saved rows and is overwritten with values when a favorite card is
     * confirmed.
     */
    private ArrayList<ObservationCardDetail> values, valuesFavorite;
    /**
     * Screen the flow started from, passed on to the cancel alert and to PartageFragment; FROM_MUR
     * is the default when no argument or saved state gives one.
     */
    private int from = NPConstants.FROM_MUR;
    // / <summary>
    // / Utiliser pour définir si le type de publication possède ou non des
    // champs spécifiques
    // / </summary>
    // / <remarks>si true alors on récupère les données dans specific_card,
    // / sinon dans cards.</remarks>
    private boolean isSearch = false;
    /**
     * Container that receives one inflated row per field, in the order AddCardTask publishes them.
     */
    private LinearLayout lstSpecNIV5;
    private RelativeLayout btnBack, btnCancel, btnSuivant;
    private TextView txt_btn_suivant;
    /**
     * Token choices for type-32 rows, built once from the contents of the first type-32 row that
     * reaches addViewToLayout and then reused by later type-32 rows; each entry's selected flag
     * hides it from the suggestions.
     */
    private List<Type32Value> listType32;
    /**
     * Holds the adapter of the most recently built type-40 row.
     */
    private Type40Adapter type40Adapter;
    /**
     * Kept so onDestroyView can cancel the row-building task started in onCreateView.
     */
    private AddCardTask addCardTask;

    /**
     * Increment for the real-number arrows; BigDecimal keeps 0.3 minus 0.1 at exactly 0.2, where
     * double arithmetic would give 0.19999999999999998.
     */
    private BigDecimal step = new BigDecimal("0.1");

    /**
     * Builds the fragment with every input stored in its arguments under the same keys that
     * onCreate and onSaveInstanceState read, so renaming a key here means renaming it in both
     * places.
     */
    public static ChoixSpecCardsFragment getInstance(final Publications publications,
                                                     final PublicationFavorite publicationFavorite,
                                                     final Observation pObservation,
                                                     final int from,
                                                     final boolean fromSearch,
                                                     final ArrayList<ObservationCardDetail> observationCardDetails) {
        final Bundle args = new Bundle();
        args.putSerializable("observation", pObservation);
        args.putParcelable("post", publications);
        args.putInt("from", from);
        args.putBoolean("from_search", fromSearch);
        args.putParcelableArrayList("favorite", observationCardDetails);
        args.putParcelable("main_favorite", publicationFavorite);
        final ChoixSpecCardsFragment frag = new ChoixSpecCardsFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved bundle takes precedence because the fields, valuesFavorite in particular, may
        // have changed since the arguments were set.
        if (savedInstanceState != null) {
            publication = (Publications) savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            isSearch = savedInstanceState.getBoolean("from_search", false);
            observation = (Observation) savedInstanceState.getSerializable("observation");
            valuesFavorite = savedInstanceState.getParcelableArrayList("favorite");
            publicationFavorite = (PublicationFavorite) savedInstanceState.getParcelable("main_favorite");
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
                    : NPConstants.FROM_MUR;
            isSearch = getArguments() != null ? getArguments().getBoolean("from_search", false) : false;
            observation = (Observation) (getArguments() != null ? getArguments().getSerializable("observation") : null);
            valuesFavorite = getArguments() != null ? getArguments().getParcelableArrayList("favorite") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("main_favorite")
                    : null;
        }
        // Without an observation nothing is written, and any exception while building the JSON
        // leaves the previous preference value in place.
        if (observation != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("search", isSearch);
                jsonObject.put("cardid", observation.cardId);
                PreferenceUtils.saveString("obser_selected_card", jsonObject.toString(), mActivity);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putParcelable("post", publication);
        savedInstanceState.putInt("from", from);
        savedInstanceState.putBoolean("from_search", isSearch);
        savedInstanceState.putSerializable("observation", observation);
        savedInstanceState.putParcelableArrayList("favorite", valuesFavorite);
        savedInstanceState.putParcelable("main_favorite", publicationFavorite);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.choix_spec_niv5, container, false);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        lstSpecNIV5 = (LinearLayout) rootView.findViewById(R.id.lst_choix_spec_niv5);
        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        setupViews(rootView, true);
        // getItems needs observation and isSearch, which onCreate has already set.
        values = getItems();
        // if edit
        if (valuesFavorite != null) {
            // For each saved row, the first new row with the same id receives only the value slot
            // that matches its type; the labelled continue then moves to the next saved row. For
            // example, a saved type-10 row with id 7 and valueInt 3 sets valueInt 3 on new row id
            // 7 and leaves its other slots untouched.
            favoriteLoop:
            for (ObservationCardDetail detail : valuesFavorite) {
                for (ObservationCardDetail newData : values) {
                    if (detail.id == newData.id) {
                        switch (detail.type) {
                            case 10:
                                newData.valueInt = detail.valueInt;
                                continue favoriteLoop;
                            case 11:
                                newData.valueReal = detail.valueReal;
                                continue favoriteLoop;
                            case 20:
                            case 21:
                            case 22:
                                newData.valueLong = detail.valueLong;
                                continue favoriteLoop;

                            // Every type not listed above keeps its value as text, including
                            // comma-joined multiple selections.
                            default:
                                newData.valueText = detail.valueText;
                                continue favoriteLoop;
                        }
                    }
                }
            }
        }
        // The task only publishes indices; the rows themselves are inflated in onProgressUpdate on
        // the UI thread.
        addCardTask = new AddCardTask();
        addCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Editing a publication or a favorite card ends on this screen, so the next button is
        // relabelled as a confirm action.
        if (publication != null || valuesFavorite != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The rows left to add belong to this view; onCreateView adds them all again to the next.
        addCardTask.cancel(false);
        super.onDestroyView();
    }

    /**
     * Inflates one row, shows only the sub-layout whose type matches detail.type, fills it from
     * the detail's current value, and attaches listeners that write user input back into the same
     * detail object. Types handled: 0 and 1 text, 10 integer, 11 real, 20 date, 21 time, 22 date
     * and time, 30 single choice, 31 multi choice, 32 tokens, 40 checkbox list, 50 radio buttons;
     * any other type shows only the title. isShowLine controls the separator under the row.
     */
    public void addViewToLayout(final ObservationCardDetail detail, boolean isShowLine) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.card_item_layout, null);

        RelativeLayout rlValue10 = (RelativeLayout) view.findViewById(R.id.value10);
        RelativeLayout rlValue0 = (RelativeLayout) view.findViewById(R.id.value0);
        RelativeLayout rlValue20 = (RelativeLayout) view.findViewById(R.id.value20);
        RelativeLayout rlValue11 = (RelativeLayout) view.findViewById(R.id.value11);
        RelativeLayout rlValue1 = (RelativeLayout) view.findViewById(R.id.value1);
        RelativeLayout rlValue21 = (RelativeLayout) view.findViewById(R.id.value21);
        RelativeLayout rlValue22 = (RelativeLayout) view.findViewById(R.id.value22);
        RelativeLayout rlValue30 = (RelativeLayout) view.findViewById(R.id.value30);
        RelativeLayout rlValue31 = (RelativeLayout) view.findViewById(R.id.value31);
        RelativeLayout rlValue32 = (RelativeLayout) view.findViewById(R.id.value32);
        RelativeLayout rlValue40 = (RelativeLayout) view.findViewById(R.id.value40);
        RelativeLayout rlValue50 = (RelativeLayout) view.findViewById(R.id.value50);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        final EditText etValue10 = (EditText) view.findViewById(R.id.tv_count_value10);
        final EditText etValue11 = (EditText) view.findViewById(R.id.tv_count_value11);
        final TextView tvValue20 = (TextView) view.findViewById(R.id.tv_value20);
        final TextView tvValue21 = (TextView) view.findViewById(R.id.tv_value21);
        final TextView tvValue22 = (TextView) view.findViewById(R.id.tv_value22);
        final EditText etValue0 = (EditText) view.findViewById(R.id.et_value0);
        final EditText etValue1 = (EditText) view.findViewById(R.id.et_value1);

        RelativeLayout ivArrowDownInt = (RelativeLayout) view.findViewById(R.id.arrow_down_int);
        RelativeLayout ivArrowUpInt = (RelativeLayout) view.findViewById(R.id.arrow_up_int);
        RelativeLayout ivArrowDownReal = (RelativeLayout) view.findViewById(R.id.arrow_down_real);
        RelativeLayout ivArrowUpReal = (RelativeLayout) view.findViewById(R.id.arrow_up_real);
        final Spinner spValue30 = (Spinner) view.findViewById(R.id.spinner_30);
        final MultiSelectionSpinner spValue31 = (MultiSelectionSpinner) view.findViewById(R.id.spinner_31);
        final RadioGroup rgValue50 = (RadioGroup) view.findViewById(R.id.radio_value50);
        final ExpandableHeightListView lsValue40 = (ExpandableHeightListView) view.findViewById(R.id.lst_value40);
        final View line = view.findViewById(R.id.line);

        final CardCompletionView completionView = (CardCompletionView) view.findViewById(R.id.completionvalue_32);

        lsValue40.setExpanded(true);

        etValue1.setOnTouchListener(new ScrollTextEvent());

        overrideFonts(view);
        tvTitle.setTypeface(helevita_bold);
        tvTitle.setText(detail.name);
        line.setVisibility((isShowLine) ? View.VISIBLE : View.GONE);
        // Exactly one value layout stays visible for a known type; an unknown type hides them all.
        int type = detail.type;
        rlValue0.setVisibility((type == 0) ? View.VISIBLE : View.GONE);
        rlValue1.setVisibility((type == 1) ? View.VISIBLE : View.GONE);
        rlValue10.setVisibility((type == 10) ? View.VISIBLE : View.GONE);
        rlValue11.setVisibility((type == 11) ? View.VISIBLE : View.GONE);
        rlValue20.setVisibility((type == 20) ? View.VISIBLE : View.GONE);
        rlValue21.setVisibility((type == 21) ? View.VISIBLE : View.GONE);
        rlValue22.setVisibility((type == 22) ? View.VISIBLE : View.GONE);
        rlValue30.setVisibility((type == 30) ? View.VISIBLE : View.GONE);
        rlValue31.setVisibility((type == 31) ? View.VISIBLE : View.GONE);
        rlValue32.setVisibility((type == 32) ? View.VISIBLE : View.GONE);
        rlValue40.setVisibility((type == 40) ? View.VISIBLE : View.GONE);
        rlValue50.setVisibility((type == 50) ? View.VISIBLE : View.GONE);

        switch (detail.type) {
            case 0:
                // For a specific card, the name field starts with the observation's name instead
                // of any stored text.
                if (isSearch) {
                    etValue0.setText(observation.name);
                } else {
                    etValue0.setText(detail.valueText);
                }
                // Text fields commit to the detail only when they lose focus, which is why onClick
                // clears the current focus before validating.
                etValue0.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            detail.valueText = etValue0.getText().toString();
                        }
                    }
                });
                // Tapping anywhere on the row focuses the field, opens the keyboard and puts the
                // cursor after the existing text.
                rlValue0.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        etValue0.requestFocus();
                        try {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etValue0, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        etValue0.setSelection(etValue0.getText().length());
                    }
                });
                break;
            case 1:
                etValue1.setText(detail.valueText);
                etValue1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            detail.valueText = etValue1.getText().toString();
                        }
                    }
                });
                break;
            case 10:
                // The arrows change detail.valueInt first and then redisplay it, so the model is
                // correct even without a focus change.
                etValue10.setText(String.valueOf(detail.valueInt));
                ivArrowDownInt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The minus arrow stops at 0: from 1 it goes to 0, and from 0 nothing
                        // happens.
                        if (detail.valueInt >= 1) {
                            detail.valueInt--;
                            etValue10.setText(String.valueOf(detail.valueInt));
                        }
                    }
                });
                ivArrowUpInt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        detail.valueInt++;
                        etValue10.setText(String.valueOf(detail.valueInt));
                    }
                });
                etValue10.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Typed text is read when focus leaves; empty or non-numeric input such as
                        // "" or "abc" stores 0.
                        if (!hasFocus) {
                            try {
                                detail.valueInt = Integer.parseInt(etValue10.getText().toString());
                            } catch (Exception e) {
                                detail.valueInt = 0;
                            }
                        }
                    }
                });
                break;
            case 11:
                // The arrows here only change the text; the TextWatcher below then parses that
                // text into detail.valueReal, so both paths update the model the same way.
                etValue11.setText(String.valueOf(detail.valueReal));
                ivArrowDownReal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The minus arrow runs only from 0.1 upward: 0.1 becomes 0.0, while 0.05
                        // is left as it is.
                        if (detail.valueReal >= 0.1) {
                            // Going through String.valueOf gives the shortest decimal form of the
                            // double, so 0.3 becomes BigDecimal 0.3 rather than its long binary
                            // expansion, and subtracting step yields "0.2".
                            BigDecimal value = new BigDecimal(String.valueOf(detail.valueReal));
                            etValue11.setText(value.subtract(step).toPlainString());
                        }
                    }
                });
                ivArrowUpReal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BigDecimal value = new BigDecimal(String.valueOf(detail.valueReal));
                        etValue11.setText(value.add(step).toPlainString());
                    }
                });
                etValue11.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            double value = Double.valueOf(etValue11.getText().toString());
                            detail.valueReal = value;
                        } catch (Exception e) {
                            detail.valueReal = 0.0;
                        }
                    }
                });
                break;
            case 20:
                // A stored value of 0 or less means no date, and the label keeps its layout text.
                if (detail.valueLong > 0) {
                    tvValue20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", detail.valueLong));
                }
                rlValue20.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The picker opens on the stored date when there is one, otherwise on
                        // today.
                        Calendar c = Calendar.getInstance();
                        if (detail.valueLong > 0) {
                            c.setTimeInMillis(detail.valueLong);
                        }

                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months are 0-based, so monthOfYear 2 with dayOfMonth
                                // 5 shows "5/3/year"; the stored millis are parsed back from that
                                // label with the same "dd/MM/yyyy" pattern.
                                tvValue20.setText(String.format("%s/%s/%s", dayOfMonth, (monthOfYear + 1), year));
                                detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tvValue20.getText().toString());
                            }
                        }, mYear, mMonth, mDay);
                        dpd.show();
                    }
                });
                break;
            case 21:
                if (detail.valueLong > 0) {
                    final String text = DateUtils.getHour(detail.valueLong);
                    tvValue21.setText(text);
                }

                rlValue21.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Rebuilds the picker's start time from the stored millis, otherwise uses
                        // the current time.
                        int elapsedHours, elapsedMinutes;
                        if (detail.valueLong > 0) {
                            long different = detail.valueLong;

                            long secondsInMilli = 1000;
                            long minutesInMilli = secondsInMilli * 60;
                            long hoursInMilli = minutesInMilli * 60;
                            long daysInMilli = hoursInMilli * 24;

                            // The stored value is reduced to its offset within one day and split
                            // into hours and rounded minutes; for example 52,200,000 ms gives 14
                            // hours and 1,800,000 ms left, which is 30 minutes.
                            different = different % daysInMilli;
                            elapsedHours = (int) (different / hoursInMilli);
                            elapsedMinutes = (int) Math.round((double) (different % hoursInMilli) / minutesInMilli);
                        } else {
                            Calendar c = Calendar.getInstance();
                            elapsedHours = c.get(Calendar.HOUR_OF_DAY);
                            elapsedMinutes = c.get(Calendar.MINUTE);
                        }

                        TimePickerDialog tpd = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Hours and minutes are padded to two digits, so 9 and 5 become
                                // "09:05", before being turned into millis by
                                // DateUtils.getHourInMillis.
                                String text = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                                        + (minute < 10 ? "0" + minute : minute);
                                tvValue21.setText(text);
                                detail.valueLong = DateUtils.getHourInMillis(text);
                            }
                        }, elapsedHours, elapsedMinutes, true);

                        tpd.show();
                    }
                });
                break;
            case 22:
                if (detail.valueLong > 0) {
                    String text = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", detail.valueLong);
                    tvValue22.setText(text);
                }

                rlValue22.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // c is final because the date listener reads it later to choose the time
                        // picker's starting hour and minute, which are the stored time or the
                        // current time.
                        final Calendar c = Calendar.getInstance();
                        if (detail.valueLong > 0) {
                            c.setTimeInMillis(detail.valueLong);
                        }

                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);

                        // Picking a date opens a time picker; only after both are chosen are the
                        // label and detail.valueLong set, so cancelling the time step leaves the
                        // previous value.
                        DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The day and month are not padded here, while the time is, and
                                // the combined text is parsed with "dd/MM/yyyy HH:mm".
                                final String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;

                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);

                                TimePickerDialog tpd = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                                                + (minute < 10 ? "0" + minute : minute);
                                        String dateTime = date + " " + time;
                                        tvValue22.setText(dateTime);
                                        detail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", dateTime);
                                    }
                                }, hour, minute, true);
                                tpd.show();
                            }
                        }, mYear, mMonth, mDay);

                        dpd.show();
                    }
                });
                break;
            case 30:
                final ArrayList<CardContent> contents = detail.contents;
                // The first spinner entry is a prompt, so spinner positions are shifted by one
                // against contents; with contents A and B, the list is prompt, A, B.
                List<String> list = new ArrayList<String>();
                list.add(mActivity.getString(R.string.choise_type));
                for (CardContent content : contents) {
                    list.add(content.name);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spValue30.setAdapter(dataAdapter);

                // Restores the stored choice by matching its text against the adapter entries.
                if (!TextUtils.isEmpty(detail.valueText)) {
                    int spinnerPosition = dataAdapter.getPosition(detail.valueText);
                    spValue30.setSelection(spinnerPosition);
                }

                spValue30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the prompt and clears the value; position 2 with contents
                        // A and B stores contents.get(1), which is B.
                        if (position > 0) {
                            detail.valueText = contents.get(position - 1).name;
                        } else {
                            detail.valueText = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing
                    }
                });
                break;
            case 31:
                final ArrayList<CardContent> contentsType31 = detail.contents;
                List<String> listType31 = new ArrayList<String>();
                for (CardContent content : contentsType31) {
                    listType31.add(content.name);
                }

                // The listener stores the current selection whenever the dialog calls back,
                // whether submitted or not.
                spValue31.setItems(listType31, new MultiSelectionSpinner.DialogListener() {

                    @Override
                    public void onClick(boolean pIsSubmit) {
                        detail.valueText = spValue31.getSelectedItemsAsStringNotSpace();
                    }
                });

                // Stored text is a comma-joined list of names, split to reselect the same entries
                // when the row is rebuilt.
                if (!TextUtils.isEmpty(detail.valueText)) {
                    String values[] = detail.valueText.split(",");
                    spValue31.setSelection(values);
                }
                break;
            case 32:
                // The list is shared by all type-32 rows through the field, so only the first such
                // row's contents are used to build it.
                if (listType32 == null) {
                    ArrayList<CardContent> contentsType32 = detail.contents;
                    listType32 = new ArrayList<Type32Value>();
                    for (CardContent cardContent : contentsType32) {
                        listType32.add(new Type32Value(cardContent.name));
                    }
                }
                ArrayAdapter<Type32Value> adapter = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1,
                        listType32) {

                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSeleced() && obj.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }

                        Type32Value p = getItem(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(p.getName());

                        return convertView;
                    }
                };
                completionView.setAdapter(adapter);
                // Suggestions start after one typed character, and the same object cannot be added
                // twice.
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
                        final Type32Value value = (Type32Value) token;
                        if (value != null && value.isSeleced()) {
                            value.setIsSeleced(false);
                            updateTokenConfirmation();
                        }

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

                    // Joins the token names in display order with commas, for example "Roe,Boar",
                    // into detail.valueText; when getObjects returns null the stored text is left
                    // as it was.
                    private void updateTokenConfirmation() {
                        StringBuilder sb = new StringBuilder("");
                        if (completionView.getObjects() != null) {
                            int size = completionView.getObjects().size();
                            for (int i = 0; i < size; i++) {
                                Type32Value value = (Type32Value) completionView.getObjects().get(i);
                                sb.append(value.getName());
                                if (i < size - 1) {
                                    sb.append(",");
                                }
                            }
                            detail.valueText = sb.toString();
                        }
                    }
                });
                completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

                // Restores tokens by matching each saved name case-insensitively against the
                // shared list; names with no match are dropped, and adding each token runs
                // onTokenAdded.
                if (!TextUtils.isEmpty(detail.valueText)) {
                    String values[] = detail.valueText.split(",");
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
            case 40:
                final ArrayList<CardContent> contentsType40 = detail.contents;

                // Marks the saved names as selected in the contents before the adapter draws them;
                // the flags live on the CardContent objects, so they persist on the detail.
                if (!TextUtils.isEmpty(detail.valueText)) {
                    String values[] = detail.valueText.split(",");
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
                // The adapter writes back into detail through selectedValues whenever an item is
                // toggled.
                type40Adapter = new Type40Adapter(mActivity, contentsType40, detail);
                lsValue40.setAdapter(type40Adapter);
                break;
            case 50:
                final ArrayList<CardContent> contentsType50 = detail.contents;

                // Each radio gets id i * 2, so the ids are 0, 2, 4 and so on, distinct within the
                // group, which lets the checked-change listener find the chosen button by id.
                int i = 0;
                for (CardContent card : contentsType50) {
                    RadioButton radio = new RadioButton(mActivity);
                    radio.setId(i * 2);
                    radio.setText(card.name);
                    radio.setButtonDrawable(R.drawable.radio_selector);
                    radio.setTypeface(helevita_regular);
                    int dimenFive = (int) (mActivity.getResources().getDimension(R.dimen.dimen_five));
                    int dimenTen = (int) (mActivity.getResources().getDimension(R.dimen.dimen_ten));
                    radio.setPadding(dimenTen, dimenFive, 0, dimenFive);
                    setTextAppearance(radio, mActivity, android.R.style.TextAppearance_Medium);
                    radio.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));

                    // The button whose text matches the stored value, ignoring case, starts
                    // checked.
                    if (!TextUtils.isEmpty(detail.valueText) && detail.valueText.equalsIgnoreCase(card.name)) {
                        radio.setChecked(true);
                    }

                    rgValue50.addView(radio);
                    i++;
                }
                rgValue50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int selectedId = rgValue50.getCheckedRadioButtonId();
                        RadioButton rbValue50 = (RadioButton) group.findViewById(selectedId);
                        detail.valueText = rbValue50.getText().toString();
                    }
                });
                break;

            default:
                break;
        }
        // Adding the row to the container is the last step, so the row appears only after all its
        // listeners are set.
        lstSpecNIV5.addView(view);
    }

    @SuppressWarnings("deprecation")
    public void setTextAppearance(RadioButton radio, final Context context, final int resid) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion < android.os.Build.VERSION_CODES.M) {
            radio.setTextAppearance(context, resid);
        } else {
            radio.setTextAppearance(resid);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                showAlertPublication(from, new BaseFragment.AlertListener() {

                    @Override
                    public void finish(boolean isFinish) {
                    }
                });
                break;
            case R.id.btn_suivant:
                // Clearing focus first makes the focus listeners of types 0, 1 and 10 write their
                // pending text into the details before they are checked.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                for (ObservationCardDetail detail : values) {
                    // Only fields with required equal to 1 are checked, and checking stops at the
                    // first failure, which shows a toast with that field's name and saves nothing.
                    if (detail.required == 1) {
                        boolean showError = false;
                        switch (detail.type) {
                            case 10:
                                // Numbers and dates must be positive, so a required count of 0 or
                                // a date of 0 is rejected; every other type needs non-empty text.
                                if (detail.valueInt <= 0) {
                                    showError = true;
                                }
                                break;
                            case 11:
                                if (detail.valueReal <= 0) {
                                    showError = true;
                                }
                                break;
                            case 20:
                            case 21:
                            case 22:
                                if (detail.valueLong <= 0) {
                                    showError = true;
                                }
                                break;
                            default:
                                if (TextUtils.isEmpty(detail.valueText)) {
                                    showError = true;
                                }
                                break;
                        }
                        if (showError) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, detail.name), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // The flag passed last is true when no publication is being edited; the preference
                // is written only when the serializer returns non-empty text.
                String data = DataParseUtils.getObservationJson(values, observation, (isSearch ? 1 : 0), publication == null);
                if (!TextUtils.isEmpty(data)) {
                    Logger.d(getClass().getName(), data);
                    PreferenceUtils.saveString("obser_value", data, mActivity);
                }
                FragmentManager mainFragmentManager = mActivity.getSupportFragmentManager();

                FragmentTransaction ft = mainFragmentManager.beginTransaction();
                // The transaction is committed only on the share-screen route; the other routes
                // leave it uncommitted.
                ft.addToBackStack(null);
                if (publication == null) {
                    // Editing a favorite's card replaces the caller's list contents in place and
                    // returns, with a preference flag telling the caller that the card changed.
                    if (valuesFavorite != null) {
                        valuesFavorite.clear();
                        valuesFavorite.addAll(values);
                        onBackPress();
                        PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
                    } else {
                        // Builds the favorite from the observation, the stored category path and
                        // the attachments derived from the row values, then returns to the
                        // favorite editor.
                        if (publicationFavorite != null) {
                            publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                            publicationFavorite.specific = observation.search;
                            publicationFavorite.card_id = observation.cardId;
                            publicationFavorite.category_id = observation.id;
                            publicationFavorite.receivers = observation.listReceiver;
                            publicationFavorite.animal = observation.animalId;
                            publicationFavorite.attachments = DataParseUtils.getAttachmentsForFavorite(values);
                            PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                            mActivity.returnFragmentByName("EditFavorisFragment");
                        } else {
                            // A new publication continues to the share screen, added on top so
                            // back returns here.
                            ft.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
                        }
                    }
                } else {
                    // Updating an existing publication runs in the background. On completion the
                    // returned observation replaces the local one, and on success an alert is
                    // shown before the back stack is unwound.
                    UpdatePublicationDoInBackground.UpdateListener listener = new UpdatePublicationDoInBackground.UpdateListener() {

                        @Override
                        public void finish(boolean isfinish, final Publications pubs) {
                            if (pubs != null) {
                                publication.setObservation(pubs.getObservation());
                            }

                            if (isfinish) {
                                showAlertEditPublication(new BaseFragment.AlertListener() {

                                    @Override
                                    public void finish(boolean isFinish) {
                                        // Pops every back-stack entry from the top down to the
                                        // EditListFragment index; with six entries and index 3,
                                        // the loop runs for 5, 4 and 3 and pops three times. The
                                        // application-wide edit state is then reset.
                                        int mainEditList = getIndex("EditListFragment");
                                        FragmentManager mainFragmentManager = mActivity.getSupportFragmentManager();
                                        int fragmentCount = mainFragmentManager.getBackStackEntryCount();
                                        for (int i = fragmentCount - 1; i >= mainEditList; i--) {
                                            mainFragmentManager.popBackStack();
                                        }
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                    }
                                });
                            }
                        }
                    };
                    UpdatePublicationDoInBackground updateBack = new UpdatePublicationDoInBackground(mActivity, publication, listener, UpdatePublicationDoInBackground.TYPE_OBSERVATION);
                    updateBack.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }

                break;
            case R.id.btn_back:
                onBackPress();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the field rows for the current card. Normal cards come from the "cards" file,
     * matched by observation.cardId; specific cards come from the first entry of the
     * "specific_card" file. A missing file, an empty list or no matching id gives an empty list,
     * so the form has no rows.
     */
    public ArrayList<ObservationCardDetail> getItems() {
        if (!isSearch) {
            final String strCards = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(strCards)) {
                ArrayList<ObservationCard> listCard = DataParseUtils.getCardData(strCards);
                for (ObservationCard card : listCard) {
                    if (card.id == observation.cardId) {
                        return card.labels;
                    }
                }
            }
        } else {
            final String strSpecCards = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(strSpecCards)) {
                ArrayList<ObservationCard> listCard = DataParseUtils.getSpecificCardData(strSpecCards);
                if (listCard != null && listCard.size() > 0) {
                    return listCard.get(0).labels;
                }
            }
        }
        return new ArrayList<ObservationCardDetail>();
    }

    /**
     * Spreads row creation over time: the background loop publishes one index every 50 ms and the
     * UI thread builds each row in onProgressUpdate. The loop stops early once the task is
     * cancelled.
     */
    private class AddCardTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Row count captured in the background so onProgressUpdate can tell the last row apart.
         */
        int size = 0;

        @Override
        protected Void doInBackground(Void... params) {
            size = values.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                publishProgress(i);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... val) {
            super.onProgressUpdate(val);
            // A row published just before the view was destroyed still arrives here.
            if (isCancelled()) {
                return;
            }
            int i = val[0];
            // Every row except the last gets a separator; with three rows, indices 0 and 1 show
            // the line and index 2 does not.
            addViewToLayout(values.get(i), i < (size - 1));
        }
    }

    /**
     * Lists the choices of a type-40 field with a check image each; tapping an item toggles its
     * selected flag and rewrites the field's text from every selected item.
     */
    public class Type40Adapter extends ArrayAdapter<CardContent> {

        private Context context;
        private ArrayList<CardContent> values;
        private ObservationCardDetail detail;

        public Type40Adapter(Context s, ArrayList<CardContent> array, ObservationCardDetail pCardDetail) {
            // Rows are inflated in getView, so no layout resource is given to the base adapter.
            super(s, -1, array);
            context = s;
            values = array;
            detail = pCardDetail;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the tag of a recycled view, so views are looked up only
            // when a row is first inflated.
            ViewHolder viewHolder = null;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.card_with_checkbox_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.title.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final CardContent card = values.get(position);
            if (card != null) {
                // The names are rendered as HTML, while the stored text uses the raw names.
                viewHolder.title.setText(Html.fromHtml(card.name));
                if (card.selected) {
                    viewHolder.checkbox.setImageResource(R.drawable.check_active);
                } else {
                    viewHolder.checkbox.setImageResource(R.drawable.check);
                }
                final ViewHolder holder = viewHolder;
                // The listener is attached on every bind, so a recycled view always acts on the
                // item at its current position.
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
         * Joins the names of all selected choices in list order with commas and drops the trailing
         * comma; with A and C selected the value is "A,C", and with none it is an empty string.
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
            if (position >= 0 && position < values.size()) {
                return values.get(position);
            }
            return null;
        }

        /**
         * Caches the check image and title of one inflated row.
         */
        class ViewHolder {
            ImageView checkbox;
            TextView title;
        }

    }
}
