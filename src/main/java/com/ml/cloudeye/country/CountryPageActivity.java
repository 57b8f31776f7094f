/*
 * Shows the country names in a plain list built in code and returns the chosen one to the caller.
 * Names and ISO codes come from two string arrays paired by index, so both must share order and
 * length.
 */
package com.ml.cloudeye.country;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;

/**
 * Lists the countries; the pick goes back as extras country and isocode.
 */
public class CountryPageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] names = getResources().getStringArray(R.array.country_name);
        final String[] codes = getResources().getStringArray(R.array.country_isocode);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The same position indexes both arrays; a codes array shorter than names would
                // throw here.
                intent.putExtra("country", names[position]);
                intent.putExtra("isocode", codes[position]);
                // RESULT_OK with both extras, then finish hands them to the caller's
                // onActivityResult; leaving with Back returns no extras and RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        setContentView(listView);
    }
}
