/*
 * Supplies preset names to a spinner, shown in the platform's simple spinner row when closed and
 * in its dropdown row layout when opened.
 */
package eu.garmevo.equalizer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The preset spinner's names; an item's id is its position.
 */
public class PresetsAdapter extends ArrayAdapter<String> {

    public PresetsAdapter(final Context context, final List<String> presetNames) {
        super(context, android.R.layout.simple_spinner_item, presetNames);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

}
