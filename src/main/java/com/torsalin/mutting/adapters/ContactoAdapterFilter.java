/*
 * Narrows the contact list by a case-insensitive substring of each name. performFiltering builds
 * the matches from a snapshot of the list taken at construction, and publishResults pushes them
 * into the adapter and refreshes the rows.
 */
package com.torsalin.mutting.adapters;

import android.widget.Filter;

import com.torsalin.mutting.data.Usuario;

import java.util.ArrayList;
import java.util.List;

public class ContactoAdapterFilter extends Filter {
    private final ContactoAdapter mAdapter;
    private final ArrayList<Usuario> mOriginalList;
    private final ArrayList<Usuario> mFilteredList;

    public ContactoAdapterFilter(ContactoAdapter adapter, List<Usuario> originalList) {
        mAdapter = adapter;
        // Copied once, so later changes to the adapter's list are not searched by this filter.
        mOriginalList = new ArrayList<Usuario>(originalList);
        mFilteredList = new ArrayList<Usuario>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        mFilteredList.clear();
        final FilterResults results = new FilterResults();

        // An empty query restores every contact.
        if (constraint.length() == 0) {
            mFilteredList.addAll(mOriginalList);
        } else {
            // The query is trimmed but names are not. For example, " an " matches "Ana" and
            // "Juan".
            final String filterPattern = constraint.toString().toLowerCase().trim();

            for (final Usuario contact : mOriginalList) {
                if (contact.getNombre() != null && contact.getNombre().toLowerCase().contains(filterPattern)) {
                    mFilteredList.add(contact);
                }
            }
        }
        results.values = mFilteredList;
        results.count = mFilteredList.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The adapter copies the contents into its own list, so reusing mFilteredList on the next
        // run does not change the rows already shown.
        mAdapter.addFilteredContactList((ArrayList<Usuario>) results.values);
        mAdapter.notifyDataSetChanged();
    }

}
