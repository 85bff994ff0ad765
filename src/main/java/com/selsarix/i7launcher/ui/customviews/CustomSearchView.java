/*
 * Makes a support SearchView open a web search in a browser activity when a query is submitted.
 * init() finds the inner auto-complete field, clears its adapter and item listener, and installs a
 * query listener. setAdapter lets callers attach a list adapter that must also serve as the item
 * click listener.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.selsarix.i7launcher.R;

public class CustomSearchView extends SearchView {
    private SearchAutoComplete autoCompleteView;

    public CustomSearchView(Context context) {
        super(context);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        // This runs after the superclass constructor, so the inner text field can already be found
        // by its id.
        autoCompleteView = findViewById(R.id.search_src_text);
        setAdapter(null);
        setOnItemClickListener(null);


        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                launchWebSearch(query);

                // Returning true marks the submit as handled, so the default submit behaviour is
                // skipped.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false leaves text changes to the default handling.
                return false;
            }
        });

    }

    /**
     * The body is empty, so any cursor-based suggestions adapter set on this view is ignored.
     */
    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        // suppress
    }

    private void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        autoCompleteView.setOnItemClickListener(listener);
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        autoCompleteView.setAdapter(adapter);
        // The adapter is cast to the click-listener type, so an adapter that does not implement it
        // throws ClassCastException; null passes through and clears the listener.
        autoCompleteView.setOnItemClickListener((AdapterView.OnItemClickListener)adapter);
    }

    public void setText(String query) {
        autoCompleteView.setText(query);
    }

    private void launchWebSearch(String searchTerm) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The query is percent-encoded with Uri.encode and then appended as the q parameter.
        intent.setData(Uri.parse("https://www.searchmobileonline.com/?pubid=YOUR_PUB_ID&q=" + Uri.encode(searchTerm)));
        getContext().startActivity(intent);
    }
}
