/*
 * Wraps the phone's default Bluetooth adapter for the scanner: it starts and stops discovery,
 * switches the radio on or off, and reports the scan mode and a three-value discovery state. It
 * also holds public lists for bonded and discovered device entries, which this class only creates
 * and clears, and a fixed table that pairs profile UUID strings with display names. It maps a
 * device class to a drawable icon. Every method that touches the adapter first checks
 * isAvailable(), so a phone without Bluetooth (null adapter) gets neutral results instead of a
 * NullPointerException. startScan() relies on enableBluetooth() and stopScan(), so a running
 * discovery is cancelled before a new one starts.
 */
package app.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;

import com.alvenex.BluetoothBox.R;

import java.util.ArrayList;

public class BluetoothController
{
	//to access the bluetooth adapter
	public BluetoothAdapter adapter = null;

	/**
	 * Bonded device entries; the constructor creates this list empty, and no method in this class
	 * adds to it.
	 */
	public ArrayList<BluetoothDeviceEntry> bondedDevices;

	// the list of discovered devices
	public ArrayList<BluetoothDeviceEntry> discoveredDevices;
	
	// the list of standard bluetooth UUIDs used in bluetooth profiles and their names
	public ArrayList<String> uuids, uuidNames;
	
	/**
	 * The constructor, finding the bluetooth adapter of the phone
	 */
	public BluetoothController()
	{
		// getDefaultAdapter() returns null on hardware without Bluetooth; isAvailable() depends on
		// that null to report that the adapter is missing.
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		// creating the device lists
		this.bondedDevices = new ArrayList<BluetoothDeviceEntry>();
		// Both device lists are public and are read and changed by callers such as the click
		// listener through their owner, so they are created once here and never replaced.
		this.discoveredDevices = new ArrayList<BluetoothDeviceEntry>();
		this.bondedDevices.clear();
		this.discoveredDevices.clear();
		
		// filling the list with static uuids
		this.uuids = new ArrayList<String>();
		// uuids and uuidNames are parallel lists: the name at index i describes the UUID at index
		// i. Each line adds one entry to both lists, so adding to one list without the other
		// shifts every later name onto the wrong UUID.
		this.uuidNames = new ArrayList<String>();
		// The UUIDs are stored as uppercase text, and ArrayList.indexOf compares with
		// String.equals, which is case-sensitive. A lowercase UUID string would therefore not be
		// found in this list unless it is uppercased first.
		this.uuids.add("00000000-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Base UUID");
		this.uuids.add("00000001-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("SDP - Service Discovery Protocol");
		this.uuids.add("00000002-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UDP - User Datagram Protocol");
		this.uuids.add("00000003-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("RFCOMM - Radio Frequency Communication Protocol");
		this.uuids.add("00000004-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("TCP - Transmission Control Protocol");
		this.uuids.add("00000005-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("TCSBIN");
		this.uuids.add("00000006-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("TCSAT");
		this.uuids.add("00000008-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("OBEX - Object Exchange Protocol");	
		this.uuids.add("00000009-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("IP");
		this.uuids.add("0000000A-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("FTP");
		this.uuids.add("0000000C-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("HTTP");
		this.uuids.add("0000000E-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("WSP");
		this.uuids.add("0000000F-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("BNEP");
		this.uuids.add("00000010-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UPNP");
		this.uuids.add("00000011-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("HIDP");
		this.uuids.add("00000012-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Hardcopy Control Channel Protocol");
		this.uuids.add("00000014-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Hardcopy Data Channel Protocol");
		this.uuids.add("00000016-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Hardcopy Notification Protocol");
		this.uuids.add("00000017-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("VCTP Protocol");
		this.uuids.add("00000019-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("VDTP Protocol");
		this.uuids.add("0000001B-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("CMPT Protocol");
		this.uuids.add("0000001D-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UDI C Plane Protocol");
		this.uuids.add("0000001E-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("MCAP Control Channel");
		this.uuids.add("0000001F-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("MCAP Data Channel");
		this.uuids.add("00000100-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("L2CAP");
		this.uuids.add("00001000-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Service Discovery Server");
		this.uuids.add("00001001-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("BrowseGroupDescriptor");
		this.uuids.add("00001002-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("PublicBrowseGroup");
		this.uuids.add("00001101-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("SerialPort");
		this.uuids.add("00001102-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("LAN Access Using PPP");
		this.uuids.add("00001103-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("DialupNetworking");
		this.uuids.add("00001104-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("IrMCSync");
		this.uuids.add("00001105-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("OBEXObjectPush");
		this.uuids.add("00001106-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("OBEXFileTransfer");
		this.uuids.add("00001107-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("IrMCSyncCommand");
		this.uuids.add("00001108-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("HSP (Headset Profile)");
		this.uuids.add("00001109-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Cordless Telephony");
		this.uuids.add("0000110A-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Audio Source");
		this.uuids.add("0000110B-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Audio Sink");
		this.uuids.add("0000110C-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("AV Remote Control Target");
		this.uuids.add("0000110D-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Advanced Audio Distribution");
		this.uuids.add("0000110E-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("AV Remote Control");
		this.uuids.add("0000110F-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Video Conferencing");
		this.uuids.add("00001110-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Intercom");
		this.uuids.add("00001111-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("FAX");
		this.uuids.add("00001112-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Headset Audio Gateway");
		this.uuids.add("00001113-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("WAP");
		this.uuids.add("00001114-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("WAP Client");
		this.uuids.add("00001115-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Personal Area Network User (PANU)");
		this.uuids.add("00001116-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Network Access Point (NAP)");
		this.uuids.add("00001117-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Group Ad-hoc Network (GN)");
		this.uuids.add("00001118-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Direct Printing");
		this.uuids.add("00001119-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Reference Printing");
		this.uuids.add("0000111A-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Imaging");
		this.uuids.add("0000111B-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Imaging Responder");
		this.uuids.add("0000111C-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Imaging Automatic Archive");
		this.uuids.add("0000111D-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Imaging Referenced Objects");
		this.uuids.add("0000111E-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Handsfree");
		this.uuids.add("0000111F-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Handsfree Audio Gateway");
		this.uuids.add("00001120-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Direct Printing Reference Objects");
		this.uuids.add("00001121-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Reflected UI");
		this.uuids.add("00001122-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Basic Printing");
		this.uuids.add("00001123-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Printing Status");
		this.uuids.add("00001124-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Human Interface Device");
		this.uuids.add("00001125-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Hardcopy Cable Replacement");
		this.uuids.add("00001126-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Hardcopy Cable Replacement Print");
		this.uuids.add("00001127-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Hardcopy Cable Replacement Scan");	
		this.uuids.add("00001128-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Common ISDN Access Service Class");
		this.uuids.add("00001129-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Video Conferencing Gateway");
		this.uuids.add("0000112A-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UDI MT");
		this.uuids.add("0000112B-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UDI TA");
		this.uuids.add("0000112C-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Audio Video");
		this.uuids.add("0000112D-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("SIM Access");
		this.uuids.add("0000112E-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Phonebook Access - PCE");
		this.uuids.add("0000112F-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Phonebook Access - PSE");
		this.uuids.add("00001130-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Phonebook Access");
		this.uuids.add("00001131-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Headset headset");
		this.uuids.add("00001132-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Message Access Server");
		this.uuids.add("00001133-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Message Notification Server");
		this.uuids.add("00001134-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Message Access Profile");
		this.uuids.add("00001135-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Global Navigation Satellite System Profile (GNSS)");
		this.uuids.add("00001136-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Global Navigation Satellite System Profile (GNSS Server)");
		this.uuids.add("00001137-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("3D Display - 3D Synchronization Profile (3DSP)");
		this.uuids.add("00001138-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("3D Glasses - 3D Synchronization Profile (3DSP)");		
		this.uuids.add("00001139-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("3D Synchronization - 3D Synchronization Profile (3DSP)");
		this.uuids.add("0000113A-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Multi-Profile Specification Profile (MPS)");
		this.uuids.add("0000113B-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Multi-Profile Specification Service Class (MPS)");
		this.uuids.add("00001200-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("PnP Information");
		this.uuids.add("00001201-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Generic Networking");
		this.uuids.add("00001202-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Generic File Transfer");
		this.uuids.add("00001203-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Generic Audio");
		this.uuids.add("00001204-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Generic Telephony");
		this.uuids.add("00001205-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UPnP");
		this.uuids.add("00001206-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("UPnP IP");
		this.uuids.add("00001300-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Esdp UPnP IP PAN");
		this.uuids.add("00001301-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Esdp UPnP IP LAP");
		this.uuids.add("00001302-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Edp Upnp L2CAP");
		this.uuids.add("00001303-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Video Distribution Profile - Source");
		this.uuids.add("00001304-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Video Distribution Profile - Sink");
		this.uuids.add("00001305-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Video Distribution Profile");
		this.uuids.add("00001400-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Health Device Profile (HDP)");
		this.uuids.add("00001401-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Health Device Profile (HDP) - Source");
		this.uuids.add("00001402-0000-1000-8000-00805F9B34FB"); this.uuidNames.add("Health Device Profile (HDP) - Sink");
		// The last four entries do not share the suffix used by the entries above them, so they
		// must stay written out in full.
		this.uuids.add("831C4071-7BC8-4A9C-A01C-15DF25A4ADBC"); this.uuidNames.add("ActiveSync");
		this.uuids.add("00000001-0000-1000-8000-0002EE000001"); this.uuidNames.add("SyncML Server");
		this.uuids.add("00000002-0000-1000-8000-0002EE000002"); this.uuidNames.add("SyncML Client");
		this.uuids.add("C7F94713-891E-496A-A0E7-983A0946126E"); this.uuidNames.add("Vendor specific");	
	}

	/**
	 * Starting a bluetooth scan and setting if the scan results should be cleared
	 * 
	 * @param clearResults defines, if list of discovered devices should be cleared once the discovery started
	 */
	public void startScan(boolean clearResults)
	{		
		// isAvailable() is checked first, so enableBluetooth() never runs on a null adapter. If
		// Bluetooth is not reported as enabled right after the request, the method returns without
		// scanning and the old results are kept.
		if (this.isAvailable() && this.enableBluetooth())
		{
			// Any discovery that is already running is cancelled first, so the new
			// startDiscovery() call begins a fresh scan instead of overlapping a running one.
			this.stopScan();
			// everything is now ready to start the discovery
			if (this.adapter.startDiscovery())
			{
				// The list is cleared only after startDiscovery() returns true, so a start that
				// fails keeps the previous results on screen. With clearResults set to false, new
				// finds are added to the existing entries.
				if (clearResults)
					this.discoveredDevices.clear();
			}
		}
	}

	/**
	 * Stopping a running bluetooth scan
	 */
	public void stopScan()
	{
		// if there is a running scan, stop it
		if (this.isAvailable() && this.adapter.isDiscovering())
			this.adapter.cancelDiscovery();
	}

	/**
	 * Finds the icon resource for a bluetooth device class
	 * 
	 * @param deviceClass determined from bluetooth device
	 * @return resource identifier
	 */
	public int getDeviceIcon(int deviceClass)
	{
    	// The starting value survives only in the AUDIO_VIDEO_WEARABLE_HEADSET and
    	// AUDIO_VIDEO_HANDSFREE cases, which break without assigning; every other path, including
    	// default, overwrites it.
    	int result = R.drawable.dv_headset;
    	
    	// The cases are full BluetoothClass.Device constants, so deviceClass is matched exactly.
    	// For example, AUDIO_VIDEO_HEADPHONES gives dv_headphone, while any value that is not
    	// listed gives dv_general.
    	switch (deviceClass)
    	{
    	case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
    	case BluetoothClass.Device.COMPUTER_DESKTOP:
    	case BluetoothClass.Device.COMPUTER_SERVER:
    	case BluetoothClass.Device.COMPUTER_LAPTOP:
    	case BluetoothClass.Device.COMPUTER_WEARABLE:
    		result = R.drawable.dv_computer;
    		break;    		
    	// Handheld and palm-size PCs use the tablet icon instead of the computer icon.
    	case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
    	case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
    		result = R.drawable.dv_digitizertablet;
    		break;    		
    	// Cellular and cordless phones get dv_cellphone, while smart, uncategorized, modem and
    	// ISDN phones fall to the case below and get dv_phone.
    	case BluetoothClass.Device.PHONE_CELLULAR:
    	case BluetoothClass.Device.PHONE_CORDLESS:
    		result = R.drawable.dv_cellphone;
    		break;    		
    	case BluetoothClass.Device.PHONE_UNCATEGORIZED:
    	case BluetoothClass.Device.PHONE_SMART:
    	case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
    	case BluetoothClass.Device.PHONE_ISDN:
    		result = R.drawable.dv_phone;
    		break;    		
    	case BluetoothClass.Device.WEARABLE_GLASSES:
    		result = R.drawable.dv_glasses;
    		break;    		
    	case BluetoothClass.Device.WEARABLE_HELMET:
    		result = R.drawable.dv_helmet;
    		break;
    	case BluetoothClass.Device.WEARABLE_JACKET:
    		result = R.drawable.dv_jacket;
    		break;    		
    	case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
    		result = R.drawable.dv_wristwatch;
    		break;    		
    	case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
    	case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
    	case BluetoothClass.Device.HEALTH_THERMOMETER:
    	case BluetoothClass.Device.HEALTH_WEIGHING:
    	case BluetoothClass.Device.HEALTH_GLUCOSE:
    	case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
    	case BluetoothClass.Device.HEALTH_PULSE_RATE:
    	case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
    		result = R.drawable.dv_health;
    		break;    		
    	case BluetoothClass.Device.TOY_UNCATEGORIZED:
    	case BluetoothClass.Device.TOY_ROBOT:
    	case BluetoothClass.Device.TOY_VEHICLE:
    	case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
    	case BluetoothClass.Device.TOY_CONTROLLER:
    	case BluetoothClass.Device.TOY_GAME:
    		result = R.drawable.dv_toy;
    		break;            		
    	case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
    	case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
    	case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
    	case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
    	case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
    	case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
    		result = R.drawable.dv_audio;
    		break;            	            	
    	case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
    		result = R.drawable.dv_microphone;
    		break;            	            	
    	// This case has no assignment: the break keeps the dv_headset value set at the start.
    	// Moving these labels next to the default would change their icon to dv_general.
    	case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
    	case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
    		break;            	            	
    	case BluetoothClass.Device.AUDIO_VIDEO_VCR:
    	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
    	case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
    		result = R.drawable.dv_videocamera;
    		break;            	            	
    	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
    		result = R.drawable.dv_monitor;
    		break;            	
    	// Display-with-speaker, conferencing and video gaming toys all share the TV icon.
    	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
    	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
    	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
    		result = R.drawable.dv_tv;
    		break;   		
    	case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
    		result = R.drawable.dv_headphone;
    		break;            	    		  	
    	// Any class not matched above, including values from future platform constants, ends here.
    	default:
    		result = R.drawable.dv_general;
    		break;      	
    	}
		
		return result;
	}
	
	/**
	 * getter for the current scan mode of the adapter
	 * 
	 * @return scan mode of the adapter (none, if there is no adapter)
	 */
	public int getScanMode()
	{
		// SCAN_MODE_NONE stands in when there is no adapter, so callers can compare against the
		// BluetoothAdapter scan-mode constants without checking for null themselves.
		return (this.isAvailable() ? this.adapter.getScanMode() : BluetoothAdapter.SCAN_MODE_NONE);
	}

	/**
	 * getter for the current discovering status
	 * 
	 * @return status of discovering (not available, available, running)
	 */
	public int getDiscoveryState()
	{
		// The result is 0 when there is no adapter or the adapter is not fully on, 1 when it is on
		// and idle, and 2 when it is on and discovering. The click listener compares against 2 to
		// block selection changes during a scan.
		int result = 0;
		if (this.isAvailable())
		{
			// Only STATE_ON has a case. STATE_OFF, STATE_TURNING_ON and STATE_TURNING_OFF match
			// nothing and leave the result at 0, so a radio that is still switching on reports the
			// same as one with no adapter.
			switch (this.adapter.getState())
			{
			case BluetoothAdapter.STATE_ON :
				if (this.adapter.isDiscovering())
					result = 2;
				else
					result = 1;
				break;
			}
		}

		return result;
	}
	
	/**
	 * return if the phone has a bluetooth api (if not, the adapter won't be initiated)
	 */
	public boolean isAvailable()
	{
		// Every adapter access in this class goes through this check.
		return (adapter != null);
	}
	
	/**
	 * return, if bluetooth of the phone is currently activated
	 */
	public boolean isBluetoothEnabled()
	{
		// With no adapter this is false, so disableBluetooth() reports success and
		// enableBluetooth() reports failure on such a phone.
		return (this.isAvailable() ? this.adapter.isEnabled() : false);
	}
	
	/**
	 * Called by the garbage collector at an unspecified time, so it cancels a discovery left
	 * running when the controller is discarded. The scan state belongs to the shared system
	 * adapter, not to this object.
	 */
	@Override
	public void finalize()
	{
		this.stopScan();
	}

	/**
	 * disabling the bluetooth stack
	 */
	public boolean disableBluetooth()
	{
		// Without an adapter no request is made.
		if (this.isAvailable())
			this.adapter.disable();

		// The result is read right after the request, so it reflects the state at that moment. For
		// example, with no adapter isBluetoothEnabled() is false and this returns true.
		return !this.isBluetoothEnabled();
	}

	/**
	 * enabling the bluetooth stack
	 */
	public boolean enableBluetooth()
	{
		// Without an adapter no request is made.
		if (this.isAvailable())
			this.adapter.enable();

		// The result is the enabled state read right after the request. startScan() continues only
		// when this is true, and with no adapter it is always false.
		return this.isBluetoothEnabled();
	}
}
