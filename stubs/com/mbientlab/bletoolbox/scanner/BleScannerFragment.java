/*
 * The hosting activity must implement `ScannerCommunicationBus`, because `onCreateView` casts it.
 * A device already in the adapter is not added again. `stopScan` also removes the pending delayed
 * stop, so a pick or `onDestroyView` before the timeout stops scanning once.
 */
package com.mbientlab.bletoolbox.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the bletoolbox scanner fragment (not served): it scans with the BluetoothLeScanner for the
 * activity's filter service UUIDs during the activity's scan duration, lists the devices it finds and hands
 * the one the user picks to the activity.
 */
public class BleScannerFragment extends Fragment {
    public interface ScannerCommunicationBus {
        UUID[] getFilterServiceUuids();
        long getScanDuration();
        void onDeviceSelected(BluetoothDevice device);
    }

    private final Handler handler = new Handler();
    private ScannerCommunicationBus bus;
    private ArrayAdapter<BluetoothDevice> devices;
    private BluetoothLeScanner scanner;
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (devices.getPosition(result.getDevice()) == -1) {
                devices.add(result.getDevice());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bus = (ScannerCommunicationBus) getActivity();
        devices = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(getActivity());
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScan();
                bus.onDeviceSelected(devices.getItem(position));
            }
        });

        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : bus.getFilterServiceUuids()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        scanner = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        scanner.startScan(filters, new ScanSettings.Builder().build(), callback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, bus.getScanDuration());
        return list;
    }

    private void stopScan() {
        handler.removeCallbacksAndMessages(null);
        scanner.stopScan(callback);
    }

    @Override
    public void onDestroyView() {
        stopScan();
        super.onDestroyView();
    }
}
