/*
 * Replaces the Spinner's dropdown with a multiple-choice dialog over the parallel arrays items and
 * selection, which keep the same length because setItems builds both. Every change to the choice
 * ends in refresh, which puts one string, the chosen items joined, into the single-entry adapter
 * the Spinner displays. performClick takes a snapshot of the choice before the dialog opens, so
 * any form of cancelling restores it. The listener is told about every close.
 */
package fr.jaldalia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A Spinner that opens a multiple-choice dialog and shows the chosen items joined by ", ".
 */
public class MultiSelectionSpinner extends Spinner {

    public interface DialogListener {
        /** Called when the dialog closes; isSubmit is false when it was cancelled. */
        void onClick(boolean isSubmit);
    }

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private DialogListener listener;
    /**
     * Holds at most one entry, the joined text, and is the only adapter the spinner shows.
     */
    private final ArrayAdapter<String> adapter;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    public void setItems(List<String> list, DialogListener listener) {
        items = list.toArray(new String[list.size()]);
        // A new list clears every choice.
        selection = new boolean[items.length];
        this.listener = listener;
        refresh();
    }

    /** Selects exactly the items equal to the given names. */
    public void setSelection(String[] names) {
        for (int i = 0; i < items.length; i++) {
            selection[i] = false;
            // Each item equal to a name is selected, and a name that matches no item is ignored.
            for (String name : names) {
                if (items[i].equals(name)) {
                    selection[i] = true;
                }
            }
        }
        refresh();
    }

    /** The chosen items joined by commas, without spaces. */
    public String getSelectedItemsAsStringNotSpace() {
        // With items a, b, c and a and c chosen, this gives "a,c", while the spinner shows "a, c".
        return join(",");
    }

    @Override
    public boolean performClick() {
        // A copy taken before the dialog edits selection in place; close uses it to undo a cancel.
        final boolean[] before = selection.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close(true, before);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close(false, before);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        close(false, before);
                    }
                })
                .show();
        // super.performClick is never called, so the normal dropdown never opens.
        return true;
    }

    private void close(boolean submit, boolean[] before) {
        if (!submit) {
            // The Cancel button and a dialog cancel both restore the snapshot; OK keeps the ticks.
            System.arraycopy(before, 0, selection, 0, selection.length);
        }
        refresh();
        if (listener != null) {
            listener.onClick(submit);
        }
    }

    private void refresh() {
        adapter.clear();
        adapter.add(join(", "));
        adapter.notifyDataSetChanged();
    }

    private String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
