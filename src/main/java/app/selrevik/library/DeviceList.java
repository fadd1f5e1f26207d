/*
 * Picker activity that returns one device address to its caller. The result is CANCELED until a
 * row is tapped, so leaving by other means returns no address. Paired devices are listed at once,
 * and the scan button starts discovery, whose found devices the receiver adds as new rows. A tap
 * stops discovery, takes the address from the row text and finishes with RESULT_OK. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package app.selrevik.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.selrevik.bluetotohspp.library.R;

/**
 * Lists the paired devices as "name\naddress" rows; the scan button adds the devices that
 * discovery finds. A tapped row returns its address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceList extends Activity {

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first, so leaving the screen without tapping a row yields RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		// Assumes the phone has an adapter; getDefaultAdapter returns null otherwise.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}

		ListView listView = (ListView) findViewById(R.id.list_devices);
		listView.setAdapter(mDevicesArrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stopped before returning, so discovery is not still running when the caller
				// connects.
				mBtAdapter.cancelDiscovery();
				String info = mDevicesArrayAdapter.getItem(position);
				Intent intent = new Intent();
				// The text after the last '\n', so a name that itself contains a newline still
				// yields the address.
				intent.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, info.substring(info.lastIndexOf('\n') + 1));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBtAdapter.startDiscovery();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	// A device that discovery found, unless it is listed already.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String row = device.getName() + "\n" + device.getAddress();
			// Compared by the whole name-and-address text, so a paired device found again by
			// discovery keeps one row.
			if (mDevicesArrayAdapter.getPosition(row) < 0) {
				mDevicesArrayAdapter.add(row);
			}
		}
	};
}
