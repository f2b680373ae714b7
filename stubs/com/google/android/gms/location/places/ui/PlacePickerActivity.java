// Stand-in for Play services' place picker screen (a retired Google service; declared in the manifest): the
// user types a name and the coordinates in degrees; Send returns them (see PlacePicker), Back cancels.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PlacePickerActivity extends Activity {

    private EditText name;
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = field(layout, "Name", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude = field(layout, "Latitude", number);
        longitude = field(layout, "Longitude", number);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> send());
        layout.addView(send);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private void send() {
        Double lat = degrees(latitude, 90);
        Double lng = degrees(longitude, 180);
        if (lat == null || lng == null) return;
        setResult(RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_NAME, name.getText().toString().trim())
                .putExtra(PlacePicker.EXTRA_LATITUDE, lat.doubleValue()).putExtra(PlacePicker.EXTRA_LONGITUDE, lng.doubleValue()));
        finish();
    }

    /** The field's value when it is a number within +-limit, else null with an error shown on the field. */
    private Double degrees(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit) return value;
        } catch (NumberFormatException ignored) {
        }
        field.setError("A number from -" + (int) limit + " to " + (int) limit);
        return null;
    }
}
