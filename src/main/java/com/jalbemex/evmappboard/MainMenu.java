/*
 * Runs the main menu of a dart app. At start it reads the player profiles and the game settings
 * from serialized files in the app's files directory, and it applies the saved language before the
 * layout is inflated. It then scans over Bluetooth LE for a board whose advertised name matches a
 * string resource. Each match is logged into three parallel ten-slot arrays, and a one-second
 * timer then calls bleDeviceFound, which stops the scan, enables Quick Play and picks the
 * strongest slot. The game handlers fill or reload GameData, write it with saveSetting and start
 * the X01 or cricket screen with the device arrays as extras, or restart the scan when no board
 * has been found yet.
 */
package com.jalbemex.evmappboard;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener only for the six buttons registered in onCreate. It also receives the
 * location client's connection callbacks, which are added when onCreate builds that client and
 * removed again in onDestroy.
 */
public class    MainMenu            extends AppCompatActivity
                                    implements View.OnClickListener,
                                    GoogleApiClient.ConnectionCallbacks,
                                    GoogleApiClient.OnConnectionFailedListener{


    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String Activity_Tag = "GoDart - MainMenu"; // Activity Tag for Android Debugging

    /**
     * Pixel width of the default display, read once in onCreate; onInstructionButtonClick compares
     * it against fixed thresholds to size its dialog.
     */
    private int                     disp_size_x;                            // Display Resolution Horizontal Axis
    /**
     * Pixel height of the default display, stored in onCreate next to the width.
     */
    private int                     disp_size_y;                            // Display Resolution Vertical Axis

    /**
     * Settings for the next game. loadSetting and onFavoriteClicked replace the whole object, and
     * saveSetting zeroes its per-game counters before writing it to the settings file.
     */
    private GameData gamedata;                                // Object for Game Setting Data

    private ImageView backgroundImage;

    // Game Setting Menu Buttons
    private Button btnViperID;
    private Button btnQuickPlay;
    private Button btnInstruction;

    private PopupWindow popup = null;

    // Language Selection Buttons

    private Button btnLanguageKorean;
    private Button btnLanguageEnglish;
    private Button btnLanguageChineseTW;
    private Button btnLanguageChineseCN;


    /**
     * Cleared only when the device has no Bluetooth adapter, just before onCreate finishes the
     * activity.
     */
    public boolean mBleSupported = true;
    private BluetoothLeService mBluetoothLeService = null;




    // Player Registry
    private ArrayList<ProfileData> profileRegistry;                         // Player Profile Registry

    /**
     * Request code for the system Bluetooth-enable dialog; a cancelled result carrying this code
     * ends the activity in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;                         // Request BLE Enable Regist

    /**
     * Null when the device has no Bluetooth adapter. onResume, the launch fallbacks and
     * bleScanLeDevice check it before starting or stopping a scan.
     */
    private BluetoothAdapter mBLEAdapter;                                   // BLE Adapter
    /**
     * Used only on API 21 and later. It is fetched in onCreate and fetched again by
     * bleScanLeDevice while it is still null.
     */
    private BluetoothLeScanner mBLEScanner;                                 // Android BLE Scanner for API Level >= 21
    /**
     * Built by bleApdapterScanCallback_init, only below API 21; on newer versions it stays null.
     */
    private BluetoothAdapter.LeScanCallback bleApdapterScanCallback;        // Android BLE Scanner for API Level < 21
    /**
     * Built by bleScanCallback_init, only on API 21 and later; below that it stays null.
     */
    private ScanCallback bleScanCallback;                                   // Android BLE Scanner for API Level >= 21

    /**
     * Ring log of matching advertisements. Slot i of the address, name and signal arrays together
     * describe one sighting, and onCreate sizes all three to ten slots.
     */
    private String[] mBLEdeviceAddress;
    private String[] mBLEdeviceName;
    private int[] mBLErssi;
    /**
     * Next slot to write. It wraps from 10 back to 0, so an eleventh sighting overwrites slot 0.
     * bleDeviceFound also uses it as the upper bound of the slots it compares.
     */
    private int mBLEdeviceLogIndex = 0;
    /**
     * Slot picked by bleDeviceFound as the one with the strongest signal; it holds 0xFF until a
     * board has been found.
     */
    private int mBLE_DeviceToConnect = 0xFF;

    /**
     * Set only by bleDeviceFound and never cleared in this class. It gates every game launch and
     * stops onResume from scanning again.
     */
    private boolean mBLEdeviceFound = false;
    /**
     * True from a started scan until bleScanLeDevice(false) or bleDeviceFound stops it. onResume,
     * onPause and the launch fallbacks check it so that a scan is not started twice.
     */
    private boolean mScanning = false;
    /**
     * Set by whichever callback init method onCreate runs. Until then bleScanLeDevice only logs
     * and returns, which covers the case of a missing adapter.
     */
    private boolean mScannerReady = false;

    // Location Service

    private GoogleApiClient googleApiClient = null;
    /**
     * Request code for the location-settings resolution dialog started in onConnected;
     * onActivityResult matches it.
     */
    private static final int REQUEST_LOCATION = 199;
    /**
     * Request code for the coarse-location permission request; onRequestPermissionsResult matches
     * it.
     */
    private static final int mPermissionsLocation = 0x2D9;
    private boolean mPermissionLocation_Granted = false;

    // Layout Items
    private ProgressBar connectionProgress;
    /**
     * The spinner and this text show while the scan runs, and bleDeviceFound hides both once a
     * board is found.
     */
    private TextView connectionProgressText;

    /**
     * Overlay submenus that start hidden. Opening one hides the other, and each handler that
     * leaves the screen hides both.
     */
    private ConstraintLayout mQuickPlaySubmenu = null;
    private ConstraintLayout mLanguageSubmenu = null;



    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Profile Preparation
        profileRegistry = new ArrayList<>();
        // Profiles must be loaded before the settings. loadSetting can fall back to saveSetting,
        // which reads profileRegistry at each player's registry index.
        loadPlayProfile();

        // initialize Game Setting
        gamedata = new GameData();
        // A fresh GameData must exist first: when no settings file can be read, saveSetting resets
        // and writes these defaults, and otherwise the loaded object replaces them.
        loadSetting();

        // Language
        final Locale myLocale;

        // The stored code picks a Locale: the two zh codes become language zh with region TW or
        // CN. Any unknown value falls back to English and is written back with saveSetting.
        if(gamedata.language.contentEquals("en")){
            myLocale = new Locale("en");
        }
        else if(gamedata.language.contentEquals("ko")){
            myLocale = new Locale("ko");
        }
        else if(gamedata.language.contentEquals("zh-rTW")){
            myLocale = new Locale("zh","TW");
        }
        else if(gamedata.language.contentEquals("zh-rCN")){
            myLocale = new Locale("zh","CN");
        }
        else{
            myLocale = new Locale("en");
            gamedata.language = "en";
            saveSetting();
        }
        // The default locale and the base resources are switched before setContentView, so the
        // layout inflates with strings in the chosen language. A later language change therefore
        // needs recreate, as onClick does.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_main_menu);

        // Initialize Game Setting Menu Buttons
        btnInstruction = (Button)findViewById(R.id.button_INSTRUCTION);
        btnInstruction.setOnClickListener(this);
        btnViperID = (Button)findViewById(R.id.button_VIPERID);
        btnViperID.setOnClickListener(this);

        btnLanguageEnglish = (Button)findViewById(R.id.language_button_english);
        btnLanguageEnglish.setOnClickListener(this);
        btnLanguageKorean = (Button)findViewById(R.id.language_button_korean);
        btnLanguageKorean.setOnClickListener(this);
        btnLanguageChineseTW = (Button)findViewById(R.id.language_button_chinese_T);
        btnLanguageChineseTW.setOnClickListener(this);
        btnLanguageChineseCN = (Button)findViewById(R.id.language_button_chinese_S);
        btnLanguageChineseCN.setOnClickListener(this);

        // All four language buttons start dimmed to half opacity, and the stored language's button
        // is then raised to full. onLanguageButtonClick repeats the same rule when the submenu
        // opens.
        btnLanguageEnglish .setAlpha(0.5f);
        btnLanguageKorean  .setAlpha(0.5f);
        btnLanguageChineseTW.setAlpha(0.5f);
        btnLanguageChineseCN.setAlpha(0.5f);


        if(gamedata.language.contentEquals("ko")){
            btnLanguageKorean.setAlpha(1.0f);
        }
        else if(gamedata.language.contentEquals("en")){
            btnLanguageEnglish.setAlpha(1.0f);
        }
        else if(gamedata.language.contentEquals("zh-rTW")) {
            btnLanguageChineseTW.setAlpha(1.0f);
        }
        else if(gamedata.language.contentEquals("zh-rCN")) {
            btnLanguageChineseCN.setAlpha(1.0f);
        }
        else{
            btnLanguageEnglish.setAlpha(1.0f);
            gamedata.language = "en";
            saveSetting();
        }

        // Each start of the screen resets gamedata to a local game with player 1 and an empty room
        // and opponent. These values reach the file only with the next saveSetting.
        gamedata.gameMode = getResources().getInteger(R.integer.gameModeLocal);
        gamedata.myNetworkPlayerID = 1;
        gamedata.networkGameRoom = "";
        gamedata.networkOpponent = "";

        Log.v(Activity_Tag, "Device is running Android OS API Level : "+android.os.Build.VERSION.SDK_INT);

        btnQuickPlay = (Button) findViewById(R.id.button_QUICKPLAY);


        // Quick Play Button stays disabled until the dartboard is found
        btnQuickPlay.setVisibility(View.VISIBLE);
        // Dimmed, unclickable and disabled together; bleDeviceFound reverses all three on the UI
        // thread.
        btnQuickPlay.setAlpha(0.5f);
        btnQuickPlay.setClickable(false);
        btnQuickPlay.setEnabled(false);

        connectionProgress = (ProgressBar) findViewById(R.id.gameSetup_Connection_Progress);
        // The spinner is indeterminate because the scan has no known end.
        connectionProgress.setIndeterminate(true);
        connectionProgressText = (TextView) findViewById(R.id.gameSetup_Connection_Progress_Text);
        connectionProgressText.setText(R.string.status_ble_disconnected);
        connectionProgressText.setVisibility(View.VISIBLE);

        mQuickPlaySubmenu = (ConstraintLayout)findViewById(R.id.quick_play_submenu);
        mLanguageSubmenu = (ConstraintLayout)findViewById(R.id.quick_play_language);

        mQuickPlaySubmenu.setVisibility(View.GONE);
        mLanguageSubmenu.setVisibility(View.GONE);



        // Detect and Store Display resolution
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // Only the width is read again, by the instruction dialog.
        disp_size_x = size.x;
        disp_size_y = size.y;

        // Background selection by screen ratio
        backgroundImage = (ImageView)findViewById(R.id.MainMenuBackground);
        // Width divided by height picks the background: above 1.65 gives 16:9, above 1.45 gives
        // 16:10, and anything else gives 4:3. For example, 1920x1080 gives 1.78 and 16:9, 1280x800
        // gives 1.6 and 16:10, and 1024x768 gives 1.33 and 4:3. Portrait sizes fall under 1 and so
        // get 4:3.
        if((float)size.x/(float)size.y>1.65){
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_9));
        }
        else if((float)size.x/(float)size.y>1.45){
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_10));
        }
        else{
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_4_3));
        }



        // Ten slots each. Unfilled slots keep empty names and addresses, and the game screens
        // receive those unchanged in the extras arrays.
        mBLEdeviceAddress = new String[10];
        mBLEdeviceName = new String[10];
        mBLErssi = new int[10];
        for(int i=0;i<10;i++){
            mBLEdeviceName[i] = "";
            mBLEdeviceAddress[i] = "";
            mBLErssi[i] = -1000;
        }

        // BLE scans on Android 6 and later need a location permission, so coarse location is
        // requested when it has not been granted. Both branches make the same request, and the
        // answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.v(Activity_Tag, "Coarse Location Permission has not been Granted");

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.v(Activity_Tag, "Permission Check needs to show explanation to the user");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, mPermissionsLocation);
            } else {
                Log.v(Activity_Tag, "Permission Check needs no explanation");
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, mPermissionsLocation);
            }
        }


        // Check whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A warning only; the adapter check below decides whether the activity carries on.
            Toast.makeText(this,R.string.message_ble_not_supported, Toast.LENGTH_LONG).show();
        }

        // On Android M and later, when both the GPS and the network providers are off, a location
        // client is built and connected. onConnected then asks the settings API for the settings
        // that a high-accuracy request needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check whether GPS tracking is enabled//
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                Log.v(Activity_Tag, "Location Service is disabled");
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build();

                googleApiClient.connect();
            }
            else{
                Log.v(Activity_Tag, "Location Service is enabled");
            }
        }


        //Check if Bluetooth is supported on the device.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means no Bluetooth. The activity shows a toast and finishes, and neither
        // scan callback is built, so mScannerReady stays false and bleScanLeDevice does nothing.
        mBLEAdapter = bluetoothManager.getAdapter();
        if (mBLEAdapter == null) {
            Toast.makeText(this,R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
            mBleSupported = false;
            finish();
        }
        else{
            // init BLE Scanner
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                bleScanCallback_init();
                mBLEScanner = mBLEAdapter.getBluetoothLeScanner();
            }
            else{
                bleApdapterScanCallback_init();
            }
            // Enable BLE
            if(!mBLEAdapter.isEnabled()){
                Log.v(Activity_Tag, "BLE is disabled, alert user to turn it on");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else{
                // The scan starts here, which sets mScanning, so the onResume that follows
                // onCreate does not start it a second time.
                bleScanLeDevice(true);
            }
        }
    }

    /**
     * Only the coarse-location request code is handled; any other code returns without action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case mPermissionsLocation: {
                // A cancelled request gives an empty array and counts as a denial: the flag is
                // cleared and a dialog explains the refusal. Scanning is not stopped either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    mPermissionLocation_Granted = true;
                }
                else{
                    mPermissionLocation_Granted = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.title_location_service_denied);
                    builder.setMessage(R.string.message_location_service_denied);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(Activity_Tag, "Location Service Connected");

        // Interval 10 s and fastest 5 s at high accuracy. In this class the request only describes
        // the settings to check; no location updates are requested.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder lsBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // The check runs asynchronously, and its result arrives in the callback below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient,lsBuilder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult lsResult) {
                // Status object contains status code and optional resolution intent
                Status status = lsResult.getStatus();
                // Only RESOLUTION_REQUIRED is acted on. The system dialog is started, and its
                // answer comes back to onActivityResult under REQUEST_LOCATION. SUCCESS and every
                // other code are left alone.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.v(Activity_Tag, "Location Service Setting requires resolution");
                        try {
                            // Show dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(MainMenu.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v(Activity_Tag, "Location Service Connection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; no settings dialog follows, and the Bluetooth scan does not depend on this
        // client.
        Log.v(Activity_Tag, "Location Service Connection Failed");
    }


    @Override
    protected void onResume(){
        super.onResume();
        // Restarts the scan after a pause or after the enable dialog, but only when there is an
        // adapter, no board has been found, no scan is running and Bluetooth is on.
        if(mBLEAdapter != null && !mBLEdeviceFound) {
            if (!mScanning) {
                if(mBLEAdapter.isEnabled()){
                    bleScanLeDevice(true);
                }
            }
        }
    }
    @Override
    protected void onPause(){
        super.onPause();

        // The scan stops whenever the screen leaves the foreground; onResume restarts it as long
        // as no board has been found.
        if(mScanning && mBLEAdapter != null) {
            bleScanLeDevice(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The location client stays connected through pauses, such as the permission dialog, so
        // onConnected can still offer the settings dialog. Only onCreate connects it.
        if (googleApiClient != null) {
            // The callbacks are removed before disconnecting, so the client no longer calls into
            // this destroyed activity.
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each handler that opens another screen first hides both submenus, so neither is left open
     * when this screen is shown again.
     */
    public void onPlayButtonClick(View view){
        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        // GameSetup is started with no extras.
        Intent setupPage = new Intent(this, GameSetup.class);
        startActivity(setupPage);
    }

    public void onViperButtonClick(View view){
        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        Intent profilePage = new Intent(this, ProfileSetup.class);
        startActivity(profilePage);
    }

    public void onInstructionButtonClick(View view){
        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        Log.v(Activity_Tag, "Instruction Button Click");
        //alert dialog

        View layoutView = LayoutInflater.from(this).inflate(R.layout.instruction, null);
        // The dialog body is the instruction layout, whose WebView loads a bundled HTML page
        // chosen by the stored language.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layoutView);
        builder.setCancelable(true);
        builder.setTitle("GENERAL INSTRUCTION");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Setup the negative button
        builder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only the ko code picks a different asset; every other language loads the English page.
        WebView webview = (WebView)layoutView.findViewById(R.id.webView_Instruction);

        if(gamedata.language.contentEquals("ko")){
            webview.loadUrl("file:///android_asset/generalinstruction_de.html");
        }
        else {
            webview.loadUrl("file:///android_asset/generalinstruction_en.html");
        }


        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the content.
        AlertDialog instructionAlert = builder.create();
        instructionAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        instructionAlert.setCancelable(false);
        instructionAlert.setCanceledOnTouchOutside(true);

        // The window layout and the positive button are changed only after show, because getButton
        // returns a button only once show has built the dialog.
        instructionAlert.show();

        // The display width in pixels picks a fixed square dialog: under 1100 gives 500 by 500,
        // under 1300 gives 600 by 600, and anything else gives 1000 by 1000. For example, a
        // 1280-wide display gets 600 by 600 with 20 sp positive-button text, and a 1920-wide one
        // gets 1000 by 1000.
        if (disp_size_x < 1100) {
            // Small
            instructionAlert.getWindow().setLayout(500, 500);
            instructionAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
        }
        else if (disp_size_x < 1300) {
            // Normal
            instructionAlert.getWindow().setLayout(600, 600);
            instructionAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
        }
        else if (disp_size_x < 1800) {
            // Large
            instructionAlert.getWindow().setLayout(1000, 1000);
            instructionAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
        }
        else {
            // xLarge
            instructionAlert.getWindow().setLayout(1000, 1000);
            instructionAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
        }
    }

    /**
     * Toggles the quick-play submenu and always hides the language one, so at most one of the two
     * is open.
     */
    public void onQuickPlayButtonClick(View view){
        mLanguageSubmenu.setVisibility(View.GONE);

        if(mQuickPlaySubmenu.isShown()){
            mQuickPlaySubmenu.setVisibility(View.GONE);
        }
        else{
            mQuickPlaySubmenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a local two-player, three-leg game without handicap or teams from the first two
     * profiles and saves it. The X01 screen is started only once a board has been found.
     */
    public void onQuick301Clicked(View view){

        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        gamedata.gameMode = getResources().getInteger(R.integer.gameModeLocal);
        gamedata.myNetworkPlayerID = 1;
        gamedata.networkGameRoom = "";
        gamedata.networkOpponent = "";

        // Game number 1 falls into saveSetting's 301 case, so every player starts at 301.
        gamedata.enumGameName = 1;
        gamedata.nameOfGame = "STANDARD 301";
        gamedata.numberOfPlayer = 2;
        gamedata.teamPlay = false;
        gamedata.enumOptionIN = 1;
        gamedata.enumOptionOUT = 1;
        gamedata.numberOfLeg = 3;
        // The first two profiles play, so profileRegistry must hold at least two entries; the four
        // default profiles satisfy that.
        gamedata.registryIndexOfPlayers[0] = 0;
        gamedata.registryIndexOfPlayers[1] = 1;

        gamedata.nameOfPlayers[0] = profileRegistry.get(0).playerName;
        gamedata.nameOfPlayers[1] = profileRegistry.get(1).playerName;

        gamedata.handicap = false;

        // Saving before launch also resets the counters and copies each player's averages from the
        // profiles.
        saveSetting();

        if(mBLEdeviceFound){
            Intent x01_QuickPlayPage = new Intent(this, X01GameScene.class);
            // The extras carry the whole ten-slot name and address arrays, filled slots and empty
            // ones alike.
            x01_QuickPlayPage.putExtra("DEVICE_NAME",mBLEdeviceName);
            x01_QuickPlayPage.putExtra("DEVICE_ADDRESS",mBLEdeviceAddress);
            startActivity(x01_QuickPlayPage);
        }
        else {
            // Without a board the scan is restarted unless one is already running, and the user is
            // asked to power-cycle the board.
            if(mBLEAdapter != null && !mScanning)
                bleScanLeDevice(true);
            Toast.makeText(this, "Dartboard is experiencing a temporary connection problem, please check and recycle the Power of your DartBoard, wait 5 seconds for the dartboard to reconnect again.",Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Matches onQuick301Clicked except for game number 5 and the cricket screen.
     */
    public void onQuickCricketClicked(View view){
        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        gamedata.gameMode = getResources().getInteger(R.integer.gameModeLocal);
        gamedata.myNetworkPlayerID = 1;
        gamedata.networkGameRoom = "";
        gamedata.networkOpponent = "";

        // Number 5 matches no case in saveSetting's switch, so its default branch sets the X01
        // starting scores to 301.
        gamedata.enumGameName = 5;
        gamedata.nameOfGame = "STANDARD CRICKET";
        gamedata.numberOfPlayer = 2;
        gamedata.teamPlay = false;
        gamedata.enumOptionIN = 1;
        gamedata.enumOptionOUT = 1;
        gamedata.numberOfLeg = 3;
        gamedata.registryIndexOfPlayers[0] = 0;
        gamedata.registryIndexOfPlayers[1] = 1;

        gamedata.nameOfPlayers[0] = profileRegistry.get(0).playerName;
        gamedata.nameOfPlayers[1] = profileRegistry.get(1).playerName;

        gamedata.handicap = false;

        saveSetting();

        if(mBLEdeviceFound){
            Intent cricket_PlayPage = new Intent(this, cricket_game_scene.class);
            cricket_PlayPage.putExtra("DEVICE_NAME",mBLEdeviceName);
            cricket_PlayPage.putExtra("DEVICE_ADDRESS",mBLEdeviceAddress);
            startActivity(cricket_PlayPage);
        }
        else {
            if(mBLEAdapter != null && !mScanning)
                bleScanLeDevice(true);
            Toast.makeText(this, "Dartboard is experiencing a temporary connection problem, please check and recycle the Power of your DartBoard, wait 5 seconds for the dartboard to reconnect again.",Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Does nothing when the view has not been found.
     */
    private void closeQuickPlaySubmenu(){
        if(mQuickPlaySubmenu != null)
            mQuickPlaySubmenu.setVisibility(View.GONE);
    }

    private void closeLanguageSubmenu(){
        if(mLanguageSubmenu != null)
            mLanguageSubmenu.setVisibility(View.GONE);
    }

    /**
     * Replays the last saved game: it reloads the settings and saves them again so the counters
     * reset and the averages refresh, then it launches by game type.
     */
    public void onPreviousGameClicked(View view){

        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        // The reload must come first: the launch below reads gamedata.enumGameName from the file's
        // copy, not from what this screen set in memory.
        loadSetting();
        saveSetting();

        // With Bluetooth off, the enable dialog is shown, but the code still falls through to the
        // launch checks below.
        if(!mBLEAdapter.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Game numbers 5 to 8 and 13 and above open the cricket screen, while 1 to 4 and 9 to 12
        // open the X01 screen. For example, 6 and 14 are cricket and 10 is X01.
        if (gamedata.enumGameName >= 5 && (gamedata.enumGameName <= 8 || gamedata.enumGameName >= 13)) {
            if (mBLEdeviceFound) {
                // Launch Cricket Game Scene paramenters setup in Load Setting Method
                Intent cricket_PlayPage = new Intent(this, cricket_game_scene.class);
                cricket_PlayPage.putExtra("DEVICE_NAME", mBLEdeviceName);
                cricket_PlayPage.putExtra("DEVICE_ADDRESS", mBLEdeviceAddress);
                startActivity(cricket_PlayPage);
                // Unlike quick play, this path also finishes the menu after starting the game.
                finish();
            }
            else {
                if(mBLEAdapter != null && !mScanning)
                    bleScanLeDevice(true);
                Toast.makeText(this, "Dartboard is experiencing a temporary connection problem, please check and recycle the Power of your DartBoard, wait 5 seconds for the dartboard to reconnect again.",Toast.LENGTH_LONG).show();
            }
        }
        else{
            if(mBLEdeviceFound){
                Intent x01_QuickPlayPage = new Intent(this, X01GameScene.class);
                x01_QuickPlayPage.putExtra("DEVICE_NAME",mBLEdeviceName);
                x01_QuickPlayPage.putExtra("DEVICE_ADDRESS",mBLEdeviceAddress);
                startActivity(x01_QuickPlayPage);
                finish();
            }
            else {
                if(mBLEAdapter != null && !mScanning)
                    bleScanLeDevice(true);
                Toast.makeText(this, "Dartboard is experiencing a temporary connection problem, please check and recycle the Power of your DartBoard, wait 5 seconds for the dartboard to reconnect again.",Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onFavoriteClicked(View view){

        closeQuickPlaySubmenu();
        closeLanguageSubmenu();

        // The favourite becomes the saved game, in the language chosen now, which then plays as
        // the previous game does. With no favourite saved yet, the previous game plays.
        String filename = getResources().getString(R.string.file_path_favorite_setting);
        // The current language is kept apart because the favourite file holds whatever language
        // was stored when it was written.
        String language = gamedata.language;
        try(FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(),"")+File.separator+filename));
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)){
            gamedata = (GameData)objectInputStream.readObject();
            gamedata.language = language;
            saveSetting();
        } catch (IOException | ClassNotFoundException e) {
            Log.v(Activity_Tag, "No favorite game saved");
        }
        // onPreviousGameClicked reloads from the settings file, so the favourite reaches the game
        // only through the saveSetting call above.
        onPreviousGameClicked(view);
    }

    /**
     * Toggles the language submenu and hides quick play. On opening, it re-highlights the stored
     * language and saves English when the stored value is unknown.
     */
    public void onLanguageButtonClick(View view){
        closeQuickPlaySubmenu();

        if(mLanguageSubmenu.isShown()){
            mLanguageSubmenu.setVisibility(View.GONE);
        }
        else{
            mLanguageSubmenu.setVisibility(View.VISIBLE);
            btnLanguageEnglish .setAlpha(0.5f);
            btnLanguageKorean  .setAlpha(0.5f);
            btnLanguageChineseTW.setAlpha(0.5f);
            btnLanguageChineseCN.setAlpha(0.5f);


            if(gamedata.language.contentEquals("ko")){
                btnLanguageKorean.setAlpha(1.0f);
            }
            else if(gamedata.language.contentEquals("en")){
                btnLanguageEnglish.setAlpha(1.0f);
            }
            else if(gamedata.language.contentEquals("zh-rTW")) {
                btnLanguageChineseTW.setAlpha(1.0f);
            }
            else if(gamedata.language.contentEquals("zh-rCN")) {
                btnLanguageChineseCN.setAlpha(1.0f);
            }
            else{
                btnLanguageEnglish.setAlpha(1.0f);
                gamedata.language = "en";
                saveSetting();
            }
        }
    }

    /**
     * Dispatches by view id for the buttons registered in onCreate; any other id only hides both
     * submenus.
     */
    @Override
    public void onClick(View view){

        // The instruction path hides the submenus here, and onInstructionButtonClick hides them
        // again.
        if (view.getId() == R.id.button_INSTRUCTION) {

            closeQuickPlaySubmenu();
            closeLanguageSubmenu();

            Log.v(Activity_Tag, "Instruction Button Click");
            //alert dialog

            onInstructionButtonClick(view);
        }
        else if (view.getId() == R.id.button_VIPERID) {
            closeQuickPlaySubmenu();
            closeLanguageSubmenu();

            Intent profilePage = new Intent(this, ProfileSetup.class);
            startActivity(profilePage);
        }
        else if (view.getId() == R.id.language_button_english ){
            // Each language button highlights itself, stores its code, saves and calls recreate.
            // The new onCreate then applies the locale before inflating, so the highlighting here
            // lasts only until then.
            btnLanguageEnglish .setAlpha(1.0f);
            btnLanguageKorean  .setAlpha(0.5f);
            btnLanguageChineseTW.setAlpha(0.5f);
            btnLanguageChineseCN.setAlpha(0.5f);

            gamedata.language = "en";
            saveSetting();
            recreate();
        }
        else if (view.getId() == R.id.language_button_korean  ){
            btnLanguageKorean  .setAlpha(1.0f);
            btnLanguageEnglish .setAlpha(0.5f);
            btnLanguageChineseTW.setAlpha(0.5f);
            btnLanguageChineseCN.setAlpha(0.5f);

            gamedata.language = "ko";
            saveSetting();
            recreate();
        }
        else if (view.getId() == R.id.language_button_chinese_T ){
            btnLanguageKorean  .setAlpha(0.5f);
            btnLanguageEnglish .setAlpha(0.5f);
            btnLanguageChineseTW.setAlpha(1.0f);
            btnLanguageChineseCN.setAlpha(0.5f);

            gamedata.language = "zh-rTW";
            saveSetting();
            recreate();
        }
        else if (view.getId() == R.id.language_button_chinese_S ){
            btnLanguageKorean  .setAlpha(0.5f);
            btnLanguageEnglish .setAlpha(0.5f);
            btnLanguageChineseTW.setAlpha(0.5f);
            btnLanguageChineseCN.setAlpha(1.0f);

            gamedata.language = "zh-rCN";
            saveSetting();
            recreate();
        }
        else{
            closeQuickPlaySubmenu();
            closeLanguageSubmenu();
        }
    }

    /**
     * Per-game counters, round and cricket marks are always reset before writing. A
     * saved game therefore always reloads as a fresh start, never mid-game.
     */
    public void saveSetting(){

        // Cricket starting scores are zero in all four player slots.
        for(int i=0;i<4;i++){
            gamedata.initialScore_Cricket[i] = 0;
        }
        // The game number picks the X01 starting score for all four slots: 1, 9 and 13 give 301;
        // 2, 10 and 14 give 501; 3, 11 and 15 give 701; 4, 12 and 16 give 901. Any other number,
        // including the cricket numbers 5 to 8, gives 301.
        switch(gamedata.enumGameName){
            case 1:
            case 9:
            case 13:
                for(int i=0;i<4;i++){
                    gamedata.initialScore_X01[i] = 301;
                }
                break;
            case 2:
            case 10:
            case 14:
                for(int i=0;i<4;i++){
                    gamedata.initialScore_X01[i] = 501;
                }
                break;
            case 3:
            case 11:
            case 15:
                for(int i=0;i<4;i++){
                    gamedata.initialScore_X01[i] = 701;
                }
                break;
            case 4:
            case 12:
            case 16:
                for(int i=0;i<4;i++){
                    gamedata.initialScore_X01[i] = 901;
                }
                break;
            default:
                for(int i=0;i<4;i++){
                    gamedata.initialScore_X01[i] = 301;
                }
                break;
        }

        gamedata.current_round = 0;


        // All four slots are reset, even when fewer players are set up.
        for(int i=0;i<4;i++){
            gamedata.leg_Won[i] = 0;
            gamedata.x01TotalDartThrown[i] = 0;
            gamedata.cricketTotalDartThrown[i] = 0;
            gamedata.playerCurrentScore[i] = 0;
            // Every one of the four player slots reads profileRegistry at its registry index.
            // ProfileSetup's delete moves the indexes with the profiles, so each one exists.
            gamedata.x01_PPD[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).x01_Avg_Points_Per_Dart;
            gamedata.cricket_MPR[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).cricket_Avg_Mark_Per_Round;
            gamedata.playerCricketTotalMarkEarned[i] = 0;
            gamedata.cricketTotalMarkEarned[i] = 0;
            gamedata.playerCurrentScore[i] = 0;
            gamedata.playerX01_GameOpened[i] = 0;
            // Seven cricket mark slots per player; the shared open-segment counts below use the
            // same seven.
            for(int j=0;j<7;j++){
                gamedata.playerCricketMark[i][j] = 0;
            }
        }
        // Open-segment counts are shared across players, so they are reset once, outside the
        // player loop.
        for(int i=0;i<7;i++){
            gamedata.cricketOpenSegmentCount[i] = 0;
        }


        // Save current Game Setting to the app's internal files directory, file name specified as string in xml
        String filename = getResources().getString(R.string.file_path_game_setting);

        // Try-with-resources closes both streams. A failure is only logged, and gamedata stays in
        // memory whether or not the file was written.
        try(FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(),"")+File.separator+filename);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
            objectOutputStream.writeObject(gamedata);
        } catch (IOException e) {
            Log.v(Activity_Tag, "Unable to open File Output Stream");
        }

    }
    /**
     * Replaces gamedata with the object read from the settings file. A missing or unreadable file
     * is rewritten from the current gamedata by saveSetting instead.
     */
    public void loadSetting(){

        // checking if file exist, if not will create one

        boolean fileExist;
        String filename = getResources().getString(R.string.file_path_game_setting);

        // The path is built as files directory plus separator plus the name from a string
        // resource, in the same way as saveSetting.
        fileExist = new File(new File(getFilesDir(),"")+File.separator+filename).exists();

        if(fileExist) {
            Log.v(Activity_Tag, "Game Setting File exists, loading data .....");
            // if file exist, load data to game setting registry
            try(FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(),"")+File.separator+filename));
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)){
                // The loaded object is used as stored; its counters are reset only at the next
                // saveSetting.
                gamedata = (GameData)objectInputStream.readObject();
            } catch (IOException ie) {
                Log.v(Activity_Tag, "Unable to open File Input Stream");
                saveSetting();
            }catch (ClassNotFoundException cnfe) {
                Log.v(Activity_Tag, "Class GameData not found in the file");
                saveSetting();
            }

        }
        else {
            // if not, create one
            Log.v(Activity_Tag, "Game Setting File not found, create a new one using default");
            saveSetting();
        }
    }

    /**
     * Refills the list with four default profiles, PLAYER : 1 to PLAYER : 4, enough for the four
     * registry indexes that saveSetting reads.
     */
    public void profileRegistry_init(){
        profileRegistry.clear();
        for(int i=1;i<5;i++) {
            ProfileData profile = new ProfileData();
            profile.playerName = "PLAYER : "+ i;
            profileRegistry.add(profile);
        }
    }
    /**
     * Writes the whole profile list as one serialized object, which is the form loadPlayProfile
     * reads back.
     */
    public void savePlayerProfile(){

        String filename = getResources().getString(R.string.file_path_player_profile);



        // On failure the list stays only in memory and the error is logged.
        try(FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(),"")+File.separator+filename);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
            objectOutputStream.writeObject(profileRegistry);
        } catch (IOException e) {
            Log.v(Activity_Tag, "Unable to open File Output Stream");
        }

    }
    /**
     * A missing or unreadable profile file is replaced by the four default profiles, both in
     * memory and on disk.
     */
    public void loadPlayProfile(){

        // checking if file exist, if not will create one

        boolean fileExist;
        String filename = getResources().getString(R.string.file_path_player_profile);

        fileExist = new File(new File(getFilesDir(),"")+File.separator+filename).exists();

        if(fileExist) {
            Log.v(Activity_Tag, "Player Profile File exists, loading data .....");
            // if file exist, load data to player profile registry
            try(FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(),"")+File.separator+filename));
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)){
                // Raw cast: the list's element type is not checked here, only where elements are
                // used.
                profileRegistry = (ArrayList) objectInputStream.readObject();
            } catch (IOException ie) {
                Log.v(Activity_Tag, "Unable to open File Input Stream");
                profileRegistry_init();
                savePlayerProfile();
            }catch (ClassNotFoundException cnfe) {
                Log.v(Activity_Tag, "Class Player Profile not found in the file");
                profileRegistry_init();
                savePlayerProfile();
            }
        }
        else {
            // if not, create one
            Log.v(Activity_Tag, "Player Profile File not found, create a new one using default");
            profileRegistry_init();
            savePlayerProfile();
        }
    }

    /**
     * Cancelling the Bluetooth enable dialog ends the activity. Every other result goes through
     * the location handling and then on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancel is treated as a refusal to turn Bluetooth on, since the menu cannot find a
        // board without it.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED){
            finish();
        }
        else{
            // Only the location-settings result is acted on. A refusal shows a warning that the
            // board may not be found, and the scan continues anyway.
            if(requestCode == REQUEST_LOCATION){
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Log.v(Activity_Tag, "Location Service is Enabled by user");
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        Log.v(Activity_Tag, "Locatin Service is Disabled by user");
                        Toast.makeText(this, "Location Service is Disabled, Viper Darts APP may not be able to find the Bluetooth Dartboard!",Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only called on API 21 and later, which the TargetApi annotation reflects.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bleScanCallback_init(){


        // Marks the scanner usable before the callback exists; bleScanLeDevice still checks the
        // callback for null before using it.
        mScannerReady = true;

        // Runs for each advertisement the scanner reports. Devices without a name are only logged,
        // and a named device is recorded only when its name equals the ble_device_id string.
        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();

                if(device != null){

                    String deviceName = device.getName();

                    if(deviceName != null) {

                        Log.i(Activity_Tag, "BLE Device Found : Name=" + deviceName + " RSSI=" + rssi);

                        // Exact, case-sensitive match against the string resource.
                        if ((deviceName.equals(MainMenu.this.getString(R.string.ble_device_id)))){

                            // Records the sighting in the current ring slot and advances the
                            // index.
                            mBLEdeviceName[mBLEdeviceLogIndex] = deviceName;
                            mBLEdeviceAddress[mBLEdeviceLogIndex] = device.getAddress();
                            mBLErssi[mBLEdeviceLogIndex] = rssi;
                            mBLEdeviceLogIndex++;
                            // Wraps after slot 9, so slot 0 is overwritten next.
                            if(mBLEdeviceLogIndex>=10)
                                mBLEdeviceLogIndex = 0;

                            Log.i(Activity_Tag, "BLE Device Found : Name=" + deviceName + " Address: " + device.getAddress() + " RSSI=" + rssi);

                            // One-shot timer: finish device discovery after 1 second
                            final Timer processBLE_Advertising = new Timer();
                            // Each matching advertisement schedules its own timer, so
                            // bleDeviceFound can run more than once. During the one-second wait,
                            // further advertisements can fill more slots before the choice is
                            // made.
                            processBLE_Advertising.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling the timer inside its own task ends its thread
                                    // after this single run.
                                    processBLE_Advertising.cancel();
                                    bleDeviceFound();

                                }
                            }, 1000);

                        }
                    }
                    else{
                        Log.i(Activity_Tag, "Unable to get Device Name");
                    }
                }
                else{
                    Log.i(Activity_Tag, "Unable to get Device Detail");
                }
            }
        };
    }
    /**
     * Pre-API-21 version of the same logging: matching advertisements fill the ring and schedule
     * the one-second discovery timer.
     */
    private void bleApdapterScanCallback_init(){

        mScannerReady = true;

        bleApdapterScanCallback =  new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                Log.v(Activity_Tag, "BLE Device Found : Name="+device.getName());

                if(device != null){
                    String deviceName = device.getName();
                    // A null name or a name other than the ble_device_id string is ignored.
                    if (deviceName != null && (deviceName.equals(MainMenu.this.getString(R.string.ble_device_id)))){
                        mBLEdeviceName[mBLEdeviceLogIndex] = deviceName;
                        mBLEdeviceAddress[mBLEdeviceLogIndex] = device.getAddress();
                        mBLErssi[mBLEdeviceLogIndex] = rssi;
                        mBLEdeviceLogIndex++;
                        if(mBLEdeviceLogIndex>=10)
                            mBLEdeviceLogIndex = 0;

                        // One-shot timer: finish device discovery after 1 second
                        final Timer processBLE_Advertising = new Timer();
                        // Same one-shot, one-second timer as in the newer callback.
                        processBLE_Advertising.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                processBLE_Advertising.cancel();
                                bleDeviceFound();

                            }
                        }, 1000);

                        Log.v(Activity_Tag, "BLE Device Found : Name="+deviceName+" Address: "+device.getAddress());
                    }
                }
            }
        };

    }
    /**
     * Called from a timer thread. The UI changes are posted to the main thread, while stopping the
     * scan and choosing the slot run directly on the timer thread.
     */
    private void bleDeviceFound(){
        // Update UI for BLE device found

        MainMenu.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the spinner and the status text and turns Quick Play on by reversing all
                // three settings made in onCreate.
                connectionProgress.setIndeterminate(false);
                connectionProgress.setEnabled(false);
                connectionProgress.setVisibility(View.GONE);
                connectionProgress.destroyDrawingCache();

                connectionProgressText.setVisibility(View.GONE);
                btnQuickPlay.setEnabled(true);
                btnQuickPlay.setAlpha(1.0f);
                btnQuickPlay.setClickable(true);
            }
        });



        // On API 21 and later the scan is stopped and any results still queued are flushed to the
        // callback; older versions stop the adapter scan.
        if(mBLEAdapter != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mBLEScanner.stopScan(bleScanCallback);
                mBLEScanner.flushPendingScanResults(bleScanCallback);
            }
            else{
                mBLEAdapter.stopLeScan(bleApdapterScanCallback);
            }
        }
        // Once this is set, onResume and the launch handlers no longer start scans.
        mBLEdeviceFound = true;
        mScanning = false;

        // Index of the chosen slot; it starts at slot 0.
        int rssiTemp = 0;

        // An index of 0 means either no sightings or exactly ten sightings with a wrap, and slot 0
        // is chosen in both cases.
        if(mBLEdeviceLogIndex == 0){
            rssiTemp = 0;
        }
        else{
            // The loop keeps the index of the strongest reading so far. Unfilled slots hold -1000,
            // so they never beat a real reading. Example: readings -70, -60, -80 with the log
            // index at 3 compare slots 0 to 3. Slot 1 beats slot 0, slot 2 loses to slot 1, and
            // slot 3 holds -1000, so slot 1 is chosen.
            for(int i=0;i<mBLEdeviceLogIndex;i++){
                if(mBLErssi[i+1]>mBLErssi[rssiTemp]){
                    rssiTemp = i+1;
                }
            }
        }

        mBLE_DeviceToConnect = rssiTemp;

        Log.i(Activity_Tag, "BLE Device to Connect : Name=" + mBLEdeviceName[mBLE_DeviceToConnect] + " Addr=" + mBLEdeviceAddress[mBLE_DeviceToConnect] + " RSSI=" + mBLErssi[mBLE_DeviceToConnect]);
    }
    /**
     * Starts or stops the scan for the API level in use and records the state in mScanning. It
     * does nothing until a callback init method has run.
     */
    private void bleScanLeDevice(final boolean enable) {

        // Guards every caller, including onResume and the launch fallbacks, on devices where
        // onCreate never built a callback.
        if(!mScannerReady){
            Log.v(Activity_Tag, "BLE Scanner is not initialized, do not operate scanner");
        }
        else if (enable) {
            if(mBLEAdapter != null){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // The scanner is null while Bluetooth is off, so it is fetched again here.
                    if(mBLEScanner == null) mBLEScanner = mBLEAdapter.getBluetoothLeScanner();
                    // startScan with only a callback uses default settings and no filter, so every
                    // nearby advertisement reaches the callback, which does the name matching.
                    if(mBLEScanner != null && bleScanCallback != null) {
                        mBLEScanner.startScan(bleScanCallback);
                    }
                }
                else{
                    // Below API 21 the adapter scans directly with the older callback.
                    if(bleApdapterScanCallback != null)
                        mBLEAdapter.startLeScan(bleApdapterScanCallback);
                }
                mScanning = true;
                Log.v(Activity_Tag, "Start Scanning BLE device");
            }
            else{
                Log.v(Activity_Tag, "BLE Adapter is not initialized, unable to scan");
                mScanning = false;
            }
        } else {
            // Stopping clears mScanning in every branch, with or without an adapter.
            if(mBLEAdapter != null){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if(mBLEScanner != null && bleScanCallback != null) {
                        mBLEScanner.stopScan(bleScanCallback);
                    }
                }
                else{
                    if(bleApdapterScanCallback != null)
                        mBLEAdapter.stopLeScan(bleApdapterScanCallback);
                }
                mScanning = false;
                Log.v(Activity_Tag, "Stop Scanning BLE device");
            }
            else{
                Log.v(Activity_Tag, "BLE Adapter is not initialized, Scanning stopped anyway");
                mScanning = false;
            }
        }
    }

}
