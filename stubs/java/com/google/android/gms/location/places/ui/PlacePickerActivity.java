// Stand-in for the picker screen of com.google.android.gms.location.places.ui.PlacePicker (Google
// Places API for Android, not served): two number fields and an OK button, built in code; OK
// returns RESULT_OK with the point as double extras "latitude" and "longitude".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PlacePickerActivity extends Activity {
    public static final int ID_LATITUDE = 1;
    public static final int ID_LONGITUDE = 2;
    public static final int ID_OK = 3;

    EditText txtLatitude, txtLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        txtLatitude = numberField(ID_LATITUDE, "Latitude");
        txtLongitude = numberField(ID_LONGITUDE, "Longitude");
        Button btnOk = new Button(this);
        btnOk.setId(ID_OK);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = read(txtLatitude, 90);
                Double longitude = read(txtLongitude, 180);
                if (latitude == null || longitude == null)
                    return;
                Intent data = new Intent();
                data.putExtra(PlacePicker.EXTRA_LATITUDE, latitude.doubleValue());
                data.putExtra(PlacePicker.EXTRA_LONGITUDE, longitude.doubleValue());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        layout.addView(txtLatitude);
        layout.addView(txtLongitude);
        layout.addView(btnOk);
        setContentView(layout);
    }

    private EditText numberField(int id, String hint) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return field;
    }

    /** The field's number when it is one within +-limit; otherwise flags the field and gives null. */
    private static Double read(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit)
                return value;
        } catch (NumberFormatException ignored) {
        }
        field.setError("-" + (int) limit + " .. " + (int) limit);
        return null;
    }
}
