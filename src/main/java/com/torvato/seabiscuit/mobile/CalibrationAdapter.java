/*
 * Shows each Calibration as a row inflated from the given layout, displaying its title. Tapping a
 * row opens CalibrationActivity for that calibration, passing its id and, when present, its
 * address.
 */
package com.torvato.seabiscuit.mobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvato.seabiscuit.shared.Calibration;

import java.util.List;

public class CalibrationAdapter extends ArrayAdapter<Calibration> {
    private final static String CID = "sr_mobile:CalAdapter";
    private int resource;
    private LayoutInflater inflater;

    public CalibrationAdapter(Context context, int resource, List<Calibration> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Calibration calibration = getItem(position);
        // A new row is inflated on every call; convertView is not reused.
        RelativeLayout calibrationView = (RelativeLayout)inflater.inflate(resource, null);
        // The position is stored on the view and read back in onClick to find the tapped
        // calibration.
        calibrationView.setTag(position);
        TextView calibrationName = (TextView)calibrationView.findViewById(R.id.calibrationName);
        calibrationName.setText(calibration.title);
        calibrationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                Log.d(CID, "You clicked on position " + position);
                Calibration calibration = getItem(position);
                Intent intent = new Intent(v.getContext(), CalibrationActivity.class);
                intent.putExtra(CalibrationActivity.CALIBRATION_ID_KEY, calibration.id);
                // The address extra is added only when the calibration has one;
                // CalibrationActivity uses it when deleting a CUSTOM calibration.
                if(calibration.address != null) {
                    intent.putExtra("ADDRESS", calibration.address);
                }
                v.getContext().startActivity(intent);
            }
        });
        return calibrationView;
    }
}
