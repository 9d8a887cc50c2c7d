/*
 * Flattens an ordered set of titled sections into one list: each section takes one title row
 * followed by the rows of its own adapter. The position-based methods walk the sections in
 * insertion order, subtracting each section's size (count + 1) until the position falls inside
 * one. Offset 0 in a section is its title and offset k is the section adapter's item k-1. View
 * types are shifted so titles keep type 0 and each section's types follow those of the sections
 * before it.
 */
package br.usp.campus_usp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lista de seções com título. Cada seção recebe a posição dentro dela, e os tipos de view das
 * seções vêm depois do tipo 0, o do título.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TIPO_TITULO = 0;

    /**
     * Keyed by title; the LinkedHashMap's insertion order fixes the order of sections on screen.
     */
    private final Map<String, Adapter> mSections = new LinkedHashMap<String, Adapter>();
    /**
     * Supplies the title rows; getView asks it for index n to draw the n-th section's title, so it
     * must stay in step with mSections.
     */
    private final ArrayAdapter<String> mHeaders;

    public SeparatedListAdapter(Context context) {
        mHeaders = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
    }

    public void addSection(String section, Adapter adapter) {
        mHeaders.add(section);
        mSections.put(section, adapter);
    }

    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : mSections.entrySet()) {
            // Example: sections with 2 and 3 items have sizes 3 and 4; position 4 is past the
            // first (4 - 3 = 1) and returns the second section's item 0.
            int size = section.getValue().getCount() + 1;
            if (position == 0) return section.getKey();
            if (position < size) return section.getValue().getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : mSections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 to reserve type 0 for the title rows.
        int total = 1;
        for (Adapter adapter : mSections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Holds the first type number of the current section; with sections of 2 and 3 view types,
        // the first uses 1-2 and the second 3-5.
        int type = 1;
        for (Adapter adapter : mSections.values()) {
            int size = adapter.getCount() + 1;
            if (position == 0) return TIPO_TITULO;
            if (position < size) return type + adapter.getItemViewType(position - 1);
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Positions past the last section get -1.
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Title rows cannot be clicked, which is why areAllItemsEnabled answers false.
        return getItemViewType(position) != TIPO_TITULO;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionNum = 0;
        for (Adapter adapter : mSections.values()) {
            int size = adapter.getCount() + 1;
            // ListView hands back a recycled row only for the same view type, so a title's
            // convertView comes from another title row.
            if (position == 0) return mHeaders.getView(sectionNum, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            position -= size;
            sectionNum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the flat position, so they change when a section is added or resized.
        return position;
    }
}
