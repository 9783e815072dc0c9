package com.jalbemex.evmappboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The X01 game screen (301/501/701/901 and the X01 legs of the medleys), the counterpart of
 * cricket_game_scene. It reads the game from the setting file, finds and links the board itself
 * (the DEVICE_NAME and DEVICE_ADDRESS extras are not read), counts every seat down from its start
 * score, and hands medley legs over to cricket_game_scene.
 */
public class X01GameScene extends Activity implements View.OnClickListener{

    private GameData gamedata;
    private int disp_size_x, disp_size_y;
    private ArrayList<ProfileData> profileRegistry;

    private AlertDialog dialogLegCompleted, dialogGameOver;

    private ImageView bleStatus, bleDisconnected, backgroundImage, celebrationView;
    private ProgressBar connectionProgress;
    private TextView connectionProgressText, scoreBox_P1,scoreBox_P2, scoreBox_P3, scoreBox_P4;
    private TextView nameCurrentPlayer;
    private TextView scoreDart1,scoreDart2,scoreDart3;
    private TextView namePlayer1,namePlayer2, namePlayer3, namePlayer4;

    private Button btnBack, btnNextPlayer, btnSound, btnMusic, btnInstruction, btnBounced, btnMissed, btnStatistic;
    private MediaPlayer backgroundMusic;

    private SoundEffect soundEffect;

    private ScanCallback bleScanCallback;
    private BluetoothAdapter.LeScanCallback bleApdapterScanCallback;
    private BluetoothAdapter mBLEAdapter;
    private BluetoothDevice mBLEdevice = null;
    private BluetoothLeScanner mBLEScanner;
    /**
     * Set once a connect has started, so later scan results are ignored.
     */
    private boolean mBLEdeviceFound = false;
    private String mBLEdeviceName;
    private String mBLEdeviceAddress;
    private BluetoothLeService mBLEservice = null;
    private BluetoothGatt mBLEGatt = null;

    private boolean isBleGattReceiverRegistered = false;

    /**
     * Set before a deliberate disconnect so the receiver does not reconnect.
     */
    private boolean endActivity = false;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final String Activity_Tag = "X01 game scene";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public static BluetoothManager mBluetoothManager;
    /**
     * True from the start of a scan or connect attempt until the GATT link or the service drops.
     */
    private boolean mConnected = false;
    private boolean Dartboard_connected = false;

    int soundID_Bulls;
    int soundID_single_bulls;
    int soundID_double_bulls;
    int soundID_HatTrick;
    int soundID_HighTon;
    int soundID_LowTon;
    int soundID_Ton80;
    int soundID_NextPlayer;
    int soundID_Missed;
    int soundID_Bounced;
    int soundID_Winner;
    int soundID_single;
    int soundID_double;
    int soundID_triple;

    //X01 game play parameter and variables
    private boolean acceptDart = true;             //whether dart input is accepted
    /**
     * Index of the dart being thrown in this turn: 0..2, then 3 once the third dart is done.
     */
    private int currentDartNbr = 0;
    private int currentPlayer = 0;
    /**
     * GAME_BUSTED ends the turn, GAME_FINISHED ends the leg. It is part of the snapshot, so a
     * bounce on the busting dart takes the bust back.
     */
    private RoundStatus roundStatus = RoundStatus.GAME_CONTINUE;
    private enum RoundStatus{
        GAME_CONTINUE, GAME_BUSTED, GAME_FINISHED;
    }
    private int[] dartSegment;
    private int[] dartMultiply;
    private boolean bouncedOnce = false;            //handle if bounce is clicked again before next dart
    /**
     * Points scored so far in the current turn; a bust sets it back to 0.
     */
    private int sessionScore = 0;
    /**
     * The current seat's score when its turn started; a bust puts the seat back there.
     */
    private int turnStartScore = 0;
    private boolean gameCompleted = false;
    /**
     * Each seat's start score in this leg, after the handicap. Start minus what is left gives the
     * points scored in the leg.
     */
    private int[] legStartScore;
    //hits of single bull, double bull and treble 20 in this leg, per seat
    private int[] bullHit, dbullHit, t20Hit;
    private boolean isSoundON;
    private boolean isMusicON = false;

    //Snapshot before the newest dart - use if Bounce out button is clicked
    private int snapshot_sessionScore;
    private RoundStatus snapshot_roundStatus;
    private int[] snapshot_playerCurrentScore;
    private int[] snapshot_playerX01_GameOpened;
    private int[] snapshot_legWon;
    private int[] snapshot_bullHit, snapshot_dbullHit, snapshot_t20Hit;
    //profiles and PPD before the leg's figures were added, so a bounce on the winning dart can undo them
    private ArrayList<ProfileData> snapshot_profileRegistry;
    private float[] snapshot_x01_PPD;

    //
    // Activity initialization
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startBluetoothLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        boolean f = bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (!f) {
            CustomToast.middleBottom(this, "Bind to BluetoothLeService failed");
        }
    }

    /**
     * Scan callback for Lollipop and later. A device matches by the name in
     * R.string.ble_device_id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bleScanCallback_init(){

        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                final BluetoothDevice device = result.getDevice();
                if (device != null) {
                    String deviceName = device.getName();
                    String deviceAddr = device.getAddress();
                    if (deviceName != null && deviceAddr != null){
                        Log.v(Activity_Tag, "BLE Device Found : Name=" + deviceName + "Addr: " +deviceAddr);
                        if (deviceName.equals(getString(R.string.ble_device_id))) {
                            mBLEdeviceName = deviceName;
                            mBLEdevice = device;
                            mBLEdeviceAddress = device.getAddress();
                            Log.v(Activity_Tag, "BLE Device Found : Name=" + mBLEdeviceName + " Address: " + mBLEdeviceAddress);
                            final Timer reconnect = new Timer();
                            reconnect.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    bleDeviceFound(device);
                                    reconnect.cancel();
                                }
                            }, 1000);
                        }
                    } else {
                        Log.v(Activity_Tag, "Unable to get Device Name");
                    }
                } else {
                    Log.v(Activity_Tag, "Unable to get Device Detail");
                }
            }
        };
    }

    /**
     * Scan callback for releases before Lollipop, used with BluetoothAdapter.startLeScan.
     */
    private void bleApdapterScanCallback_init(){
        bleApdapterScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.v(Activity_Tag, "BLE Device Found : Name=" + device.getName());
                if (device.getName().equals(getString(R.string.ble_device_id))) {
                    mBLEdevice = device;
                    mBLEdeviceName = device.getName();
                    mBLEdeviceAddress = device.getAddress();
                    Log.v(Activity_Tag, "BLE Device Found : Name=" + mBLEdeviceName + " Address: " + mBLEdeviceAddress);
                    mBLEAdapter.stopLeScan(bleApdapterScanCallback);
                    final Timer reconnect = new Timer();
                    reconnect.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            bleDeviceFound(device);
                            reconnect.cancel();
                        }
                    }, 1000);
                }
            }
        };
    }

    private void bleDeviceFound(BluetoothDevice device){
        if (mBLEdeviceFound == false) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBLEScanner.stopScan(bleScanCallback);
                if (mBLEservice != null) {
                    mBLEservice.connectWithDevice(device);
                    mBLEdeviceFound = true;
                    Log.v(Activity_Tag, "OS Lollipop above - Connecting to BLE: " + device.getName() + "address: " + device.getAddress());
                }
            } else {
                if (mBLEservice != null) {
                    mBLEAdapter.stopLeScan(bleApdapterScanCallback);
                    mBLEservice.connect(device.getAddress());
                    mBLEdeviceFound = true;
                    Log.v(Activity_Tag, "OS KitKat - Connecting to BLE: " + device.getName() + "address: " + device.getAddress());
                }
            }
        }
    }

    /**
     * Writes one key byte to the board through the proximity alert characteristic: 85 green
     * light, 96 after the third dart, 94 at game end. Nothing is sent before the link is up.
     */
    private void bleSendKey(byte newKey) {
        if (mBLEGatt == null) return;
        BluetoothGattService alertService =  mBLEGatt.getService(BluetoothLeService.UUID_KEYFOB_PROXIMITY_ALERT);
        if (alertService == null) {
            Log.v(Activity_Tag, "BLE has no Keyfob Proximity service found");
        } else {
            BluetoothGattCharacteristic alertLevel =
                    alertService.getCharacteristic(BluetoothLeService.UUID_KEYFOB_PROXIMITY_PROPERTY);
            if (alertLevel == null) {
                Log.v(Activity_Tag, "BLE has no keyfob Proximity Property found");
            } else {
                mBLEservice.writeCharacteristic(alertLevel,newKey);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x01_game_scene);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bleStatus = (ImageView)findViewById(R.id.x01_Connection_Status_Icon);
        bleStatus.setAlpha((float)0.8);
        bleDisconnected = (ImageView)findViewById(R.id.x01_Disconnected);
        bleDisconnected.setVisibility(View.VISIBLE);
        bleDisconnected.setAlpha((float)0.8);

        connectionProgress = (ProgressBar)findViewById(R.id.x01_Connection_Progress);
        connectionProgress.setIndeterminate(true);
        connectionProgressText = (TextView)findViewById(R.id.x01_Connection_Progress_Text);
        connectionProgressText.setText(R.string.status_ble_disconnected);
        connectionProgressText.setVisibility(View.VISIBLE);

        Dartboard_connected = false;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.message_ble_not_supported, Toast.LENGTH_LONG).show();
        }

        mBluetoothManager =
                (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBLEAdapter = mBluetoothManager.getAdapter();
        if (mBLEAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_LONG).show();
        } else {
            if (!mBLEAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            // The matching unregister is in quitActivity, or in onDestroy when the scene ends
            // without it.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            isBleGattReceiverRegistered = true;
            startBluetoothLeService();

            profileRegistry = new ArrayList<ProfileData>();
            loadPlayProfile();

            gamedata = new GameData();
            loadSetting();

            TextView gameName = (TextView)findViewById(R.id.X01_GameName);
            gameName.setText(gamedata.nameOfGame);

            nameCurrentPlayer = (TextView)findViewById(R.id.X01_Current_Player_Name);
            nameCurrentPlayer.setText(gamedata.nameOfPlayers[0]);

            scoreBox_P1 = (TextView)findViewById(R.id.X01_ScoreBox_P1);
            scoreBox_P2 = (TextView)findViewById(R.id.X01_ScoreBox_P2);
            scoreBox_P3 = (TextView)findViewById(R.id.X01_ScoreBox_P3);
            scoreBox_P4 = (TextView)findViewById(R.id.X01_ScoreBox_P4);

            namePlayer1 = (TextView)findViewById(R.id.X01_Name_P1);
            namePlayer2 = (TextView)findViewById(R.id.X01_Name_P2);
            namePlayer3 = (TextView)findViewById(R.id.X01_Name_P3);
            namePlayer4 = (TextView)findViewById(R.id.X01_Name_P4);
            namePlayer1.setText(gamedata.nameOfPlayers[0]);
            namePlayer2.setText(gamedata.nameOfPlayers[1]);
            namePlayer3.setText(gamedata.nameOfPlayers[2]);
            namePlayer4.setText(gamedata.nameOfPlayers[3]);

            // Player counts outside 1..4 leave the boxes as the layout defines them.
            switch(gamedata.numberOfPlayer){
                case 1:
                    scoreBox_P2.setVisibility(View.INVISIBLE);
                    namePlayer2.setVisibility(View.INVISIBLE);
                case 2:
                    scoreBox_P3.setVisibility(View.INVISIBLE);
                    namePlayer3.setVisibility(View.INVISIBLE);
                case 3:
                    scoreBox_P4.setVisibility(View.INVISIBLE);
                    namePlayer4.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }

            scoreDart1 = (TextView)findViewById(R.id.X01_Dart_Score_1);
            scoreDart2 = (TextView)findViewById(R.id.X01_Dart_Score_2);
            scoreDart3 = (TextView)findViewById(R.id.X01_Dart_Score_3);

            scoreDart1.setText("---");
            scoreDart2.setText("---");
            scoreDart3.setText("---");

            btnBack= (Button)findViewById(R.id.button_X01_BACK);
            btnBack.setOnClickListener(this);
            btnNextPlayer= (Button)findViewById(R.id.button_X01_NextPlayer);
            btnNextPlayer.setOnClickListener(this);
            btnNextPlayer.setVisibility(View.INVISIBLE);
            btnMusic = (Button)findViewById(R.id.button_X01_music);
            btnMusic.setOnClickListener(this);
            btnSound = (Button)findViewById(R.id.button_X01_sound);
            btnSound.setOnClickListener(this);

            btnBounced= (Button) findViewById(R.id.button_X01_BounceOut);
            btnBounced.setOnClickListener(this);

            btnMissed= (Button) findViewById(R.id.button_X01_Missed);
            btnMissed.setOnClickListener(this);

            btnInstruction = (Button)findViewById(R.id.button_X01_info);
            btnInstruction.setOnClickListener(this);

            btnStatistic= (Button)findViewById(R.id.button_X01_profile);
            btnStatistic.setOnClickListener(this);

            isSoundON = true;

            dartSegment = new int[3];
            dartMultiply = new int[3];

            legStartScore = new int[4];
            bullHit = new int[4];
            dbullHit = new int[4];
            t20Hit = new int[4];

            snapshot_playerCurrentScore = new int[4];
            snapshot_playerX01_GameOpened = new int[4];
            snapshot_legWon = new int[4];
            snapshot_bullHit = new int[4];
            snapshot_dbullHit = new int[4];
            snapshot_t20Hit = new int[4];
            snapshot_x01_PPD = new float[4];

            //reset current leg; a new scene always starts a fresh leg, while leg_Won is kept as stored.
            gamedata.current_round = 0;
            startLeg();

            soundEffect = new SoundEffect(getApplicationContext());
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            soundID_Bulls = soundEffect.load(R.raw.bullseye);
            soundID_single_bulls = soundEffect.load(R.raw.bullseye_gun_fire);
            soundID_double_bulls = soundEffect.load(R.raw.bullseye_gun_fire);
            soundID_HatTrick = soundEffect.load(R.raw.hat_trick);
            soundID_HighTon = soundEffect.load(R.raw.high_ton);
            soundID_LowTon = soundEffect.load(R.raw.low_ton);
            soundID_Ton80 = soundEffect.load(R.raw.ton_80);
            soundID_NextPlayer = soundEffect.load(R.raw.takeyourdarts);
            soundID_Missed = soundEffect.load(R.raw.missed_scifi_car_passby);
            soundID_Bounced = soundEffect.load(R.raw.bounceout);
            soundID_Winner = soundEffect.load(R.raw.winner);
            soundID_single = soundEffect.load(R.raw.dart_single_laser);
            soundID_double = soundEffect.load(R.raw.dart_double_laser);
            soundID_triple = soundEffect.load(R.raw.dart_triple_laser);

            isMusicON = true;
            backgroundMusic = null;

            // bgMusic 1..3 each pick a looping track; any other value disables the music button.
            switch (gamedata.bgMusic) {
                case 1:
                    backgroundMusic = MediaPlayer.create(this, R.raw.bg_music_german_techno);
                    backgroundMusic.setLooping(true);
                    backgroundMusic.start();
                    btnMusic.setBackgroundResource(R.drawable.button_melody_300);
                    btnMusic.setEnabled(true);
                    isMusicON = true;
                    break;
                case 2:
                    backgroundMusic = MediaPlayer.create(this, R.raw.bg_music_piano);
                    backgroundMusic.setLooping(true);
                    backgroundMusic.start();
                    btnMusic.setBackgroundResource(R.drawable.button_melody_300);
                    btnMusic.setEnabled(true);
                    isMusicON = true;
                    break;
                case 3:
                    backgroundMusic = MediaPlayer.create(this, R.raw.bg_music_electronic_115bpm);
                    backgroundMusic.setLooping(true);
                    backgroundMusic.start();
                    btnMusic.setBackgroundResource(R.drawable.button_melody_300);
                    btnMusic.setEnabled(true);
                    isMusicON = true;
                    break;
                default:
                    btnMusic.setBackgroundResource(R.drawable.button_melody_disabled_300);
                    btnMusic.setEnabled(false);
                    isMusicON = false;
            }

            // The first snapshot holds the state before the first dart.
            takeSnapShot();
            refreshScreen();

            //Set up background
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            disp_size_x = size.x;
            disp_size_y = size.y;
            backgroundImage = (ImageView)findViewById(R.id.X01_Background);
            if (((float)size.x/size.y) > 1.65) {
                backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_9));
            } else if (((float)size.x/size.y) > 1.45){
                backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_10));
            } else {
                backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_4_3));
            }
        }   //end of else
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mConnected is also true while a scan runs. On resume this reconnects to a known device
        // or restarts the scan; if no attempt was ever started it does nothing.
        if (mConnected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBLEdevice != null && mBLEservice !=null) {
                    mBLEservice.connectWithDevice(mBLEdevice);
                } else {
                    mBLEScanner.startScan(bleScanCallback);
                }
            } else {
                if (mBLEdevice != null && mBLEservice !=null) {
                    mBLEservice.connect(this.mBLEdevice.getAddress());
                } else {
                    mBLEAdapter.startLeScan(bleApdapterScanCallback);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The exits that set endActivity run quitActivity, which releases the receiver and the
        // service binding; the system back button or a system destroy skips it, so they are
        // released here.
        if (mBLEservice != null) {
            mBLEservice.disconnect(mBLEdeviceAddress);
            mBLEservice.close();
        }
        if (isBleGattReceiverRegistered && !endActivity) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
        if(backgroundMusic != null) {
            backgroundMusic.stop();
            backgroundMusic.release();
            backgroundMusic = null;
        }
    }

    /**
     * Finds the board's key notification characteristic and enables notifications on it. The first
     * time the board is found, the connection widgets are hidden and key 85 is sent.
     */
    private void lookupGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            Log.v(Activity_Tag, "Discovered Service UUID : " +  uuid);
            if (uuid.equals(SampleGattAttributes.TI_KEYFOB_KEYS_SERVICE_UUID)) {
                Log.v(Activity_Tag, "Dartboard key service UUID found");
            }
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                Log.v(Activity_Tag, "Discovered Characteristic UUID : " +  uuid);
                if (uuid.equals(SampleGattAttributes.TI_KEYFOB_KEYS_NOTIFICATION_UUID)) {
                    Log.v(Activity_Tag, "Dartboard key notification UUID found");
                    if (Dartboard_connected == false) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bleStatus.setAlpha((float) 1.0);
                                bleDisconnected.setVisibility(View.INVISIBLE);
                                connectionProgressText.setText(getResources().getText(R.string.status_ble_connected));
                                connectionProgress.setIndeterminate(false);
                                connectionProgress.setVisibility(View.GONE);
                                connectionProgressText.setVisibility(View.GONE);
                                bleSendKey((byte) 85);
                                final Timer timer1 = new Timer();
                                timer1.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer1.cancel();
                                        bleSendKey((byte) 85);
                                    }
                                }, 500);
                            }
                        });
                    }
                    int registered = mBLEservice.setCharacteristicNotification(gattCharacteristic, true);
                    if (registered < 0) {
                        Log.v(Activity_Tag, "setCharacteristicNotification failed!, try again");
                        Dartboard_connected = false;
                    } else {
                        Dartboard_connected = true;
                    }
                    bleSendKey((byte) 85);              // Send Green Light on Board
                    break;
                }
            }
        }
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: a key value from the board.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        List<BluetoothGattService> serviceList;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int status = intent.getIntExtra("com.example.ti.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS );
            if ("com.example.ti.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                mBLEGatt = BluetoothLeService.getBtGatt();
                final Timer tm = new Timer();
                tm.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBLEGatt.discoverServices();
                        tm.cancel();
                    }
                }, 1500);
                bleStatus.setAlpha((float)1.0);
                connectionProgressText.setText(getResources().getText(R.string.status_ble_discovering));
                Log.v(Activity_Tag, "Connected to BLE GATT Server,");

            } else if ("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                Dartboard_connected = false;
                mBLEservice.close();
                bleStatus.setAlpha((float)0.8);
                bleDisconnected.setVisibility(View.VISIBLE);
                bleDisconnected.setAlpha((float)0.8);
                // endActivity is set before every deliberate disconnect, so this branch does not
                // reconnect while the scene is leaving.
                if (endActivity == false) {
                    Log.v(Activity_Tag, "DisConnected from BLE GATT Server, reconnecting");
                    final Timer tm2 = new Timer();
                    tm2.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            tm2.cancel();
                            if (mBLEdevice != null) {
                                mBLEservice.connectWithDevice(mBLEdevice);
                            } else {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    mBLEScanner.startScan(bleScanCallback);
                                } else {
                                    mBLEAdapter.startLeScan(bleApdapterScanCallback);
                                }
                            }
                        }
                    }, 600);

                } else {
                    Log.v(Activity_Tag, "DisConnected from BLE GATT Server, Ending This Activity");
                }
            } else if ("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.v(Activity_Tag, "BLE Service Discovered");
                    serviceList = mBLEservice.getSupportedGattServices();
                    if (serviceList.size() > 0) {
                        Log.v(Activity_Tag, "BLE Discovered Service List Size = " + serviceList.size());
                        lookupGattServices(serviceList);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                final int keyValue = Integer.valueOf(intent.getStringExtra("com.example.ti.ble.common.EXTRA_DATA"));
                Log.v(Activity_Tag, "BLE received value : " + keyValue);
                // Zero and negative values carry no key and are dropped.
                if (keyValue <= 0) {
                    Log.v(Activity_Tag, "ignore BLE NULL or Negative value received: " + keyValue);
                } else if (keyValue < 83) {
                    int score = 0, multiplier = 0;
                    // Key layout: 1..20 and 21..40 are singles, 41..60 doubles, 61..80 triples, 81
                    // the single bull and 82 the double bull.
                    if (keyValue < 21 ) {
                        score = keyValue;
                        multiplier = 1;
                    } else if ( keyValue < 41 ) {
                        score = keyValue - 20;
                        multiplier = 1;
                    } else if ( keyValue < 61 ) {
                        score = keyValue - 40;
                        multiplier = 2;
                    } else if ( keyValue < 81 ) {
                        score = keyValue - 60;
                        multiplier = 3;
                    } else if ( keyValue == 81 ) {
                        score = 25;
                        multiplier = 1;
                    } else if ( keyValue == 82 ) {
                        score = 25;
                        multiplier = 2;
                    }
                    // Darts are ignored after the third dart, after a bust and once the leg is won.
                    if (acceptDart) {
                        dartHandler(score, multiplier);
                    }
                } else if (keyValue == getResources().getInteger(R.integer.ble_key_next_player)) {//next player key
                    if (!gameCompleted) {
                        nextPlayerHandler();
                    }
                } else if (keyValue == getResources().getInteger(R.integer.ble_key_bounce)) {
                    // Not blocked by gameCompleted, so the winning dart can still be undone.
                    dartBounceHandler();
                } else if (keyValue == getResources().getInteger(R.integer.ble_key_missed)) {
                    if (!gameCompleted) {
                        dartMissedHandler();
                    }
                }
            }
        }
    };

    /**
     * The scan starts only after the service is bound and initialised, and only when no device is
     * already connected through it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBLEservice= ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBLEservice.initialize()) {
                Log.e(Activity_Tag, "Unable to initialize Bluetooth");
            } else {
                int n = mBLEservice.numConnectedDevices();
                if (n>0) {
                    Log.v(Activity_Tag, "BLE error, multiple connections exist, number of existing connecetion = " + n);
                } else {
                    Log.v(Activity_Tag, "BLE service connected ! Start Scanning for Dartboard ......");
                    mBluetoothManager = BluetoothLeService.getBtManager();
                    mBLEAdapter = mBluetoothManager.getAdapter();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        bleScanCallback_init();
                        mBLEScanner = mBLEAdapter.getBluetoothLeScanner();
                        mBLEScanner.startScan(bleScanCallback);
                    } else {
                        bleApdapterScanCallback_init();
                        mBLEAdapter.startLeScan(bleApdapterScanCallback);
                    }
                    mConnected = true;      //to indicate a connection attempt is in progress
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLEservice = null;
            mConnected = false;
            Log.v(Activity_Tag, "BLE service disconnected");
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Starts a leg: every seat at its X01 start score (lowered by the handicap when it is on), no
     * seat opened, no darts and no hits counted, seat 0 to throw.
     */
    private void startLeg(){
        for (int i = 0; i < 4; i++){
            gamedata.playerCurrentScore[i] = gamedata.initialScore_X01[i];
            gamedata.playerX01_GameOpened[i] = 0;
            gamedata.x01TotalDartThrown[i] = 0;
            bullHit[i] = 0;
            dbullHit[i] = 0;
            t20Hit[i] = 0;
        }
        if (gamedata.handicap == true){
            handicapCalculator();
        }
        for (int i = 0; i < 4; i++){
            legStartScore[i] = gamedata.playerCurrentScore[i];
        }

        for (int i = 0; i < 3; i++){
            dartSegment[i] = 0;
            dartMultiply[i] = 0;
        }
        acceptDart = true;
        currentDartNbr = 0;
        sessionScore = 0;
        bouncedOnce = false;
        currentPlayer = 0;
        roundStatus = RoundStatus.GAME_CONTINUE;
        gameCompleted = false;
        turnStartScore = gamedata.playerCurrentScore[0];
        nameCurrentPlayer.setText(gamedata.nameOfPlayers[0]);
    }

    /**
     * Each seat whose PPD is below the best seat's starts lower by (best PPD - own PPD) x 30
     * points, rounded, at most half its start score. Only the first numberOfPlayer seats count.
     */
    private void handicapCalculator(){
        float maxPPD = 0;
        int reduction;

        for (int i = 0; i < gamedata.numberOfPlayer; i++){
            if (gamedata.x01_PPD[i] > maxPPD){
                maxPPD = gamedata.x01_PPD[i];
            }
        }
        for (int i = 0; i < gamedata.numberOfPlayer; i++){
            if (gamedata.x01_PPD[i] < maxPPD){
                reduction = Math.round((maxPPD - gamedata.x01_PPD[i]) * 30);
                if (reduction > gamedata.initialScore_X01[i] / 2){
                    reduction = gamedata.initialScore_X01[i] / 2;
                }
                gamedata.playerCurrentScore[i] = gamedata.initialScore_X01[i] - reduction;
            }
        }
    }

    /**
     * Saves everything a scored dart can change so rollBack can restore it. x01TotalDartThrown and
     * the dart slots are not part of it, so a bounced dart still counts as thrown.
     */
    private void takeSnapShot(){
        snapshot_sessionScore = sessionScore;
        snapshot_roundStatus = roundStatus;
        for (int i = 0; i < 4; i++){
            snapshot_playerCurrentScore[i] = gamedata.playerCurrentScore[i];
            snapshot_playerX01_GameOpened[i] = gamedata.playerX01_GameOpened[i];
            snapshot_legWon[i] = gamedata.leg_Won[i];
            snapshot_bullHit[i] = bullHit[i];
            snapshot_dbullHit[i] = dbullHit[i];
            snapshot_t20Hit[i] = t20Hit[i];
        }
    }

    /**
     * Exact mirror of takeSnapShot. It also restores leg_Won, so undoing a winning dart takes the
     * leg back.
     */
    private void rollBack(){
        sessionScore = snapshot_sessionScore;
        roundStatus = snapshot_roundStatus;
        for (int i = 0; i < 4; i++){
            gamedata.playerCurrentScore[i] = snapshot_playerCurrentScore[i];
            gamedata.playerX01_GameOpened[i] = snapshot_playerX01_GameOpened[i];
            gamedata.leg_Won[i] = snapshot_legWon[i];
            bullHit[i] = snapshot_bullHit[i];
            dbullHit[i] = snapshot_dbullHit[i];
            t20Hit[i] = snapshot_t20Hit[i];
        }
    }

    /**
     * Writes gamedata with Java serialization to the app's internal files directory, replacing the
     * previous file. Write errors are only logged.
     */
    public void saveSetting(){
        String filename = getResources().getString(R.string.file_path_game_setting);
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(), "")+File.separator+filename);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(gamedata);
        } catch (IOException e) {
            Log.v(Activity_Tag, "Unable to open File Output Stream");
        }

    }

    public void loadSetting(){
        String filename = getResources().getString(R.string.file_path_game_setting);
        boolean fileExist = new File(new File(getFilesDir(), "") + File.separator +filename).exists();
        if ( fileExist ) {
            Log.v(Activity_Tag, "Game Setting File exists, loading data .....");
            try (FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(), "")+File.separator+filename));
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                gamedata = (GameData) objectInputStream.readObject();
            } catch (IOException e) {
                Log.v(Activity_Tag, "Unable to open File Input Stream");
                saveSetting();
            } catch (ClassNotFoundException e) {
                Log.v(Activity_Tag, "Class GameData not found in the file");
                saveSetting();
            }
        } else {
            Log.v(Activity_Tag, "Game Setting File not found, create a new one using default");
            saveSetting();
        }
    }

    private void dartHandler(int segment, int multiply){
        int thisScore;
        // A new scored dart re-arms bounce, which can only undo this newest dart.
        bouncedOnce = false;
        dartSegment[currentDartNbr] = segment;
        dartMultiply[currentDartNbr] = multiply;
        thisScore = segment * multiply;

        // Not covered by the snapshot, so a bounced dart still counts toward the thrown total.
        gamedata.x01TotalDartThrown[currentPlayer]++;

        if (isSoundON){
            switch (multiply){
                case 1:
                default:
                    if (segment == 25) soundEffect.play(soundID_single_bulls,1);
                    else soundEffect.play(soundID_single,1);
                    break;
                case 2:
                    if (segment == 25) soundEffect.play(soundID_double_bulls,1);
                    else soundEffect.play(soundID_double,1);
                    break;
                case 3:
                    soundEffect.play(soundID_triple,1);
                    break;
            }
        }

        // On the third dart, with bulls on the first two, the hat trick is played instead of the
        // bull celebration.
        if (thisScore == 25  || thisScore == 50){
            if (currentDartNbr == 2 && dartSegment[0] == 25 && dartSegment[1] == 25){
                play_hatTrick();
            } else {
                play_bulls();
            }
        }
        // The snapshot is taken just before scoring, so rollBack undoes exactly this dart and
        // keeps the earlier darts of the turn.
        takeSnapShot();
        x01ScoreCal(segment, multiply);
        refreshScreen();

        String dartScoreText;
        switch (multiply){
            case 1:
                dartScoreText = String.format("SINGLE %d", segment);
                break;
            case 2:
                dartScoreText = String.format("DOUBLE %d", segment);
                break;
            case 3:
                dartScoreText = String.format("TRIPLE %d", segment);
                break;
            default:
                dartScoreText = "INVALID";
                break;
        }
        if (roundStatus == RoundStatus.GAME_BUSTED){
            dartScoreText = getString(R.string.x01_ind_bust);
        }

        switch (currentDartNbr){
            case 0:
                scoreDart1.setText(dartScoreText);
                break;
            case 1:
                scoreDart2.setText(dartScoreText);
                break;
            default:
                scoreDart3.setText(dartScoreText);
                break;
        }

        switch (roundStatus){
            case GAME_CONTINUE:
                currentDartNbr++;
                // After the third dart currentDartNbr stays at 3. Bounce uses 3 to find the third
                // slot.
                if (currentDartNbr > 2) {
                    currentDartNbr = 3;
                    endOfTurn();
                    if (sessionScore == 180){
                        play_ton80();
                    } else if (sessionScore > 150){
                        play_highTon();
                    } else if (sessionScore >= 100){
                        play_lowTon();
                    }
                }
                break;
            case GAME_BUSTED:
                // The turn ends at once; the busted dart keeps its place, so a bounce finds it.
                currentDartNbr++;
                endOfTurn();
                break;
            case GAME_FINISHED:
                gameCompleted = true;
                acceptDart = false;
                currentDartNbr++;
                // play_winner only starts the animation. Its end listener reads leg_Won, which
                // gameStatCalculation increments right after this call.
                play_winner();
                gameStatCalculation(currentPlayer);
                break;
            default:
                break;
        }
    }

    /**
     * No more darts this turn: key 96 to the board, the next player button shown, and the
     * reminder sound three seconds later.
     */
    private void endOfTurn(){
        acceptDart = false;
        bleSendKey((byte) 96);
        btnNextPlayer.setVisibility(View.VISIBLE);
        final Timer sndTimer1 = new Timer();
        sndTimer1.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isSoundON) soundEffect.play(soundID_NextPlayer, 1);
                sndTimer1.cancel();
            }
        }, 3000);
    }

    /**
     * Scores one dart for the current seat and sets roundStatus.
     * In option: 1 any dart opens, 2 a double (bull 50 included), 3 a double or a triple; darts
     * before the opening one score nothing, the opening dart counts.
     * Out option: 1 reaching exactly 0; 2 the finishing dart is a double; 3 a double or a triple.
     * Below 0, left on 1 under double or master out, or 0 with a dart that can't finish is a bust:
     * the seat goes back to its score at the start of the turn.
     */
    private void x01ScoreCal(int segment, int multiply){
        int thisScore = segment * multiply;
        int newScore;
        boolean busted = false;

        roundStatus = RoundStatus.GAME_CONTINUE;

        if (segment == 25 && multiply == 1) bullHit[currentPlayer]++;
        if (segment == 25 && multiply == 2) dbullHit[currentPlayer]++;
        if (segment == 20 && multiply == 3) t20Hit[currentPlayer]++;

        if (gamedata.playerX01_GameOpened[currentPlayer] == 0){
            switch (gamedata.enumOptionIN){
                case 2:                     //double in
                    if (multiply == 2) gamedata.playerX01_GameOpened[currentPlayer] = 1;
                    break;
                case 3:                     //master in
                    if (multiply == 2 || multiply == 3) gamedata.playerX01_GameOpened[currentPlayer] = 1;
                    break;
                default:                    //single in
                    gamedata.playerX01_GameOpened[currentPlayer] = 1;
                    break;
            }
        }
        if (gamedata.playerX01_GameOpened[currentPlayer] == 0) return;

        newScore = gamedata.playerCurrentScore[currentPlayer] - thisScore;
        if (newScore < 0){
            busted = true;
        } else if (newScore == 1 && (gamedata.enumOptionOUT == 2 || gamedata.enumOptionOUT == 3)){
            busted = true;
        } else if (newScore == 0){
            switch (gamedata.enumOptionOUT){
                case 2:                     //double out
                    if (multiply != 2) busted = true;
                    break;
                case 3:                     //master out
                    if (multiply != 2 && multiply != 3) busted = true;
                    break;
                default:                    //single out
                    break;
            }
        }

        if (busted){
            gamedata.playerCurrentScore[currentPlayer] = turnStartScore;
            sessionScore = 0;
            roundStatus = RoundStatus.GAME_BUSTED;
        } else {
            gamedata.playerCurrentScore[currentPlayer] = newScore;
            sessionScore += thisScore;
            if (newScore == 0){
                roundStatus = RoundStatus.GAME_FINISHED;
            }
        }
    }

    /**
     * Redraws the scores left in all four boxes; the current seat gets the green frame.
     */
    private void refreshScreen(){

        scoreBox_P1.setText(String.valueOf(gamedata.playerCurrentScore[0]));
        scoreBox_P2.setText(String.valueOf(gamedata.playerCurrentScore[1]));
        scoreBox_P3.setText(String.valueOf(gamedata.playerCurrentScore[2]));
        scoreBox_P4.setText(String.valueOf(gamedata.playerCurrentScore[3]));

        scoreBox_P1.setBackgroundResource(currentPlayer == 0 ? R.drawable.border_frame_green : R.drawable.border_frame_black);
        scoreBox_P2.setBackgroundResource(currentPlayer == 1 ? R.drawable.border_frame_green : R.drawable.border_frame_black);
        scoreBox_P3.setBackgroundResource(currentPlayer == 2 ? R.drawable.border_frame_green : R.drawable.border_frame_black);
        scoreBox_P4.setBackgroundResource(currentPlayer == 3 ? R.drawable.border_frame_green : R.drawable.border_frame_black);
    }

    /**
     * Credits the leg to winner (and in team play to the partner: seats 0 and 2 against 1 and 3),
     * adds this leg's figures to every seat's stored profile, then saves the profiles. It runs
     * once per won leg.
     */
    private void gameStatCalculation(int winner){
        boolean won;
        int legScore;
        float legPointsPerRound;

        // Kept so that a bounce on the winning dart can take the figures back.
        snapshot_profileRegistry = ProfileData.copyOf(profileRegistry);
        for (int i = 0; i < 4; i++){
            snapshot_x01_PPD[i] = gamedata.x01_PPD[i];
        }

        gamedata.leg_Won[winner]++;
        if (gamedata.teamPlay == true){
            gamedata.leg_Won[(winner + 2) % 4]++;
        }

        for (int i =0; i < gamedata.numberOfPlayer; i++){
            ProfileData profileData = profileRegistry.get(gamedata.registryIndexOfPlayers[i]); //read current player data

            //*************************************************
            //X01 Game Stat
            //*************************************************
            legScore = legStartScore[i] - gamedata.playerCurrentScore[i];
            profileData.x01_Total_Dart_Thrown += gamedata.x01TotalDartThrown[i];
            profileData.x01_Total_Score += legScore;
            // Lifetime points per dart, 0 with no darts recorded.
            profileData.x01_Avg_Points_Per_Dart = profileData.x01_Total_Dart_Thrown == 0 ? 0 : (float)profileData.x01_Total_Score / profileData.x01_Total_Dart_Thrown;
            profileData.x01_Avg = profileData.x01_Avg_Points_Per_Dart * 3;
            legPointsPerRound = (float)legScore / gamedata.x01TotalDartThrown[i] * 3;
            if (legPointsPerRound > profileData.x01_Avg_Highest){
                profileData.x01_Avg_Highest = legPointsPerRound;
            }
            profileData.x01_Bull_Shooting += bullHit[i];
            profileData.x01_Dbull_Shooting += dbullHit[i];
            profileData.x01_T20_Shooting += t20Hit[i];

            //Game stat - Overall
            profileData.total_Game_Played++;
            if (gamedata.enumGameName > 8){
                profileData.total_Medley_Played++;
            } else {
                profileData.total_X01_Played++;
            }
            won = (winner == i) || (gamedata.teamPlay == true && (winner % 2) == (i % 2));
            if (won){
                profileData.total_Game_Won++;
            } else {
                profileData.total_Game_Loss++;
            }
            //update to gamedata dataset for game setting scene statistic summary
            gamedata.x01_PPD[i] = profileData.x01_Avg_Points_Per_Dart;

            //write back to profile registry
            profileRegistry.set(gamedata.registryIndexOfPlayers[i],profileData);            //write back a record
        }
        this.savePlayerProfile();           // save stat to store profile
    }

    /**
     * Drops the BLE service link before moving on. 1 opens the cricket scene (medley hand-over);
     * any other value returns to the main menu.
     */
    private void quitActivity(int nextActivity){

        mBLEservice.close();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBLEservice = null;

        switch (nextActivity){
            case 1:
                Intent intent = new Intent(this,cricket_game_scene.class);
                intent.putExtra(EXTRAS_DEVICE_NAME, mBLEdeviceName);
                intent.putExtra(EXTRAS_DEVICE_ADDRESS, mBLEdeviceAddress);
                startActivity(intent);
                finish();
                break;
            default:
                Intent mainIntent = new Intent(this,MainMenu.class);
                startActivity(mainIntent);
                finish();
                break;
        }

    }//end of quitActivity() function

    /**
     * Clears this leg's counters and reloads PPD and MPR from the profiles; leg_Won is cleared too
     * when newMatch is set.
     */
    private void resetMatchData(boolean newMatch){
        for ( int i = 0 ; i < 4; i ++ ){
            if (newMatch) gamedata.leg_Won[i] = 0;
            gamedata.x01TotalDartThrown[i] = 0;
            gamedata.cricketTotalDartThrown[i] = 0;
            gamedata.playerCurrentScore[i] = 0;
            gamedata.x01_PPD[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).x01_Avg_Points_Per_Dart;
            gamedata.cricket_MPR[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).cricket_Avg_Mark_Per_Round;
            gamedata.playerCricketTotalMarkEarned[i] = 0;
            gamedata.cricketTotalMarkEarned[i] = 0;
            gamedata.playerX01_GameOpened[i] = 0;
            for (int j = 0; j < 7; j++){
                gamedata.playerCricketMark[i][j] = 0;
            }
        }
        for (int j= 0; j < 7; j++){
            gamedata.cricketOpenSegmentCount[j] = 0;
        }

        saveSetting();

        scoreDart1.setText("---");
        scoreDart2.setText("---");
        scoreDart3.setText("---");
        btnNextPlayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the next leg with the same players, leg_Won kept. X01 games (1 to 4) stay in this
     * scene; medleys hand the next leg over to the cricket scene after three seconds.
     */
    private void continuePlay(){
        resetMatchData(false);

        if (gamedata.enumGameName < 5){
            startLeg();
            takeSnapShot();
            refreshScreen();
            bleSendKey((byte) 85);              //Green Light
        } else {
            // endActivity must be set before disconnecting, so the disconnect broadcast does not
            // start a reconnect.
            endActivity = true;
            mBLEservice.disconnect(mBLEdeviceAddress);
            Timer tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    tm.cancel();
                    quitActivity(1);
                }
            }, 3000);
        }
    }

    /**
     * Starts a new match: the same as continuePlay, except leg_Won is also cleared. Games 1 to 12
     * start here again; the medleys that start with cricket (13 to 16) go to the cricket scene.
     */
    private void reloadGame(){
        resetMatchData(true);

        if (gamedata.enumGameName < 13){
            startLeg();
            takeSnapShot();
            refreshScreen();
            bleSendKey((byte) 85);              //Green Light
        } else {
            bleSendKey((byte) 94);
            endActivity = true;
            mBLEservice.disconnect(mBLEdeviceAddress);
            Timer tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    tm.cancel();
                    quitActivity(1);
                }
            }, 3000);
        }
    }

    /**
     * Undoes the newest dart using the snapshot taken before it, once per dart. A bust or a won
     * leg is taken back with it, and so are the profile figures of a won leg.
     */
    private void dartBounceHandler(){
        if (!bouncedOnce) {
            if (isSoundON) soundEffect.play(soundID_Bounced, 1);
            bouncedOnce = true;
            if (gameCompleted || currentDartNbr>0){
                rollBack();
                if (gameCompleted){
                    profileRegistry = snapshot_profileRegistry;
                    for (int i = 0; i < 4; i++){
                        gamedata.x01_PPD[i] = snapshot_x01_PPD[i];
                    }
                    savePlayerProfile();
                }
                if (dialogGameOver != null && dialogGameOver.isShowing()){
                    dialogGameOver.dismiss();
                }
                if (dialogLegCompleted != null && dialogLegCompleted.isShowing()){
                    dialogLegCompleted.dismiss();
                }
                // The bounced dart keeps its place in the turn; darts remain while it was not the
                // third and the turn was not already busted before it.
                if (currentDartNbr < 3 && roundStatus == RoundStatus.GAME_CONTINUE){
                    acceptDart = true;
                    btnNextPlayer.setVisibility(View.INVISIBLE);
                } else {
                    btnNextPlayer.setVisibility(View.VISIBLE);
                }
                gameCompleted = false;
            }

            // currentDartNbr already points past the dart being undone.
            switch (currentDartNbr){
                case 1:
                    dartSegment[0] = 0;
                    dartMultiply[0] = 0;
                    scoreDart1.setText(getText(R.string.ind_bounce));
                    break;
                case 2:
                    dartSegment[1] = 0;
                    dartMultiply[1] = 0;
                    scoreDart2.setText(getText(R.string.ind_bounce));
                    break;
                case 3:
                    dartSegment[2] = 0;
                    dartMultiply[2] = 0;
                    scoreDart3.setText(getText(R.string.ind_bounce));
                    break;
                default:
                    break;
            }
            refreshScreen();
        }
    }

    /**
     * Records a dart that missed the board: it counts as thrown, scores nothing, and the count
     * moves to the next dart. The snapshot is retaken, so a bounce after it undoes nothing. Like
     * a dart on the board, it is ignored once the turn is over (third dart, bust, leg won).
     */
    private void dartMissedHandler(){
        if (!acceptDart) return;
        if (isSoundON) soundEffect.play(soundID_Missed, 1);
        gamedata.x01TotalDartThrown[currentPlayer]++;
        takeSnapShot();
        switch (currentDartNbr){
            case 0:
                dartSegment[0] = 0;
                dartMultiply[0] = 0;
                scoreDart1.setText(getText(R.string.ind_missed));
                break;
            case 1:
                dartSegment[1] = 0;
                dartMultiply[1] = 0;
                scoreDart2.setText(getText(R.string.ind_missed));
                break;
            case 2:
                dartSegment[2] = 0;
                dartMultiply[2] = 0;
                scoreDart3.setText(getText(R.string.ind_missed));
                acceptDart = false;
                bleSendKey((byte) 96);
                btnNextPlayer.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        currentDartNbr++;
        if (currentDartNbr > 2) {
            currentDartNbr = 3;
        }
    }

    /**
     * Fills four default entries named PLAYER : 1 to PLAYER : 4.
     */
    public void profileRegistry_init(){
        profileRegistry.clear();
        for (int i = 1; i < 5; i++){
            ProfileData profile = new ProfileData();
            profile.playerName = "PLAYER : " + i;
            profileRegistry.add(profile);
        }
    }

    public void savePlayerProfile(){
        String filename = getResources().getString(R.string.file_path_player_profile);
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(), "")+File.separator+filename);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(profileRegistry);
        } catch (IOException e) {
            Log.v(Activity_Tag, "Unable to open File Output Stream");
        }
    }

    /**
     * Loads the player profiles. A missing or unreadable file is replaced by four default players.
     */
    public void loadPlayProfile(){
        String filename = getResources().getString(R.string.file_path_player_profile);
        boolean fileExist = new File(new File(getFilesDir(), "") + File.separator + filename).exists();
        if ( fileExist ) {
            Log.v(Activity_Tag, "Player Profile File exists, loading data .....");
            try (FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(), "")+File.separator+filename));
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                profileRegistry = (ArrayList<ProfileData>) objectInputStream.readObject();
            } catch (IOException e) {
                Log.v(Activity_Tag, "Unable to open File Input Stream");
                profileRegistry_init();
                savePlayerProfile();
            } catch (ClassNotFoundException e) {
                Log.v(Activity_Tag, "Class Player Profile not found in the file");
                profileRegistry_init();
                savePlayerProfile();
            }
        } else {
            Log.v(Activity_Tag, "Player Profile File not found, create a new one using default");
            profileRegistry_init();
            savePlayerProfile();
        }
    }

    /**
     * Each seat's legs won and PPD, as the statistics and leg dialogs show them.
     */
    private String gameStatText(){
        String msgGameStat = new String();
        for (int i = 0; i< gamedata.numberOfPlayer; i++){
            msgGameStat += "Player " + (i+1) + " - " + gamedata.nameOfPlayers[i] +"\r\n";
            msgGameStat += "Legs Won: " + gamedata.leg_Won[i] + ", PPD: " + gamedata.x01_PPD[i] +"\r\n" +"\r\n";
        }
        return msgGameStat;
    }

    /**
     * Sizes a shown dialog by display width, as the cricket scene does.
     */
    private void sizeDialog(AlertDialog dialog){
        if (disp_size_x < 1100) {
            dialog.getWindow().setLayout(400, 400);
        } else if ( disp_size_x < 1300) {
            dialog.getWindow().setLayout(500, 500);
        } else {
            dialog.getWindow().setLayout(800, 800);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(24);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_X01_BACK){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("QUITING GAME WILL LOST CURRENT GAME DATA");
            builder.setPositiveButton( "SURE ?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            endActivity = true;
                            mBLEservice.disconnect(mBLEdeviceAddress);
                            Timer tm = new Timer();
                            tm.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    tm.cancel();
                                    quitActivity(0);
                                }
                            }, 3000);
                        }
                    });

            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else if (v.getId() == R.id.button_X01_music){
            if (isMusicON){
                isMusicON = false;
                btnMusic.setBackgroundResource(R.drawable.button_melody_disabled_300);
                if(backgroundMusic != null) {
                    backgroundMusic.pause();
                }
            } else {
                isMusicON = true;
                btnMusic.setBackgroundResource(R.drawable.button_melody_300);
                if(backgroundMusic != null) {
                    backgroundMusic.start();
                }
            }
        } else if (v.getId() == R.id.button_X01_sound){
            if (isSoundON) {
                isSoundON = false;
                btnSound.setBackgroundResource(R.drawable.button_sound_disabled_300);
                Log.d(Activity_Tag, "Sound is disabled");
            } else {
                isSoundON = true;
                btnSound.setBackgroundResource(R.drawable.button_sound_300);
                Log.d(Activity_Tag, "Sound is enabled");
            }
        } else if (v.getId() == R.id.button_X01_NextPlayer){
            nextPlayerHandler();
        } else if (v.getId()== R.id.button_X01_BounceOut) {
            dartBounceHandler();
        } else if (v.getId() == R.id.button_X01_Missed){
            dartMissedHandler();
        } else if (v.getId() == R.id.button_X01_info){
            Log.v(Activity_Tag, "Instruction Button is pressed");
            LayoutInflater inflater = LayoutInflater.from(this);
            View layoutView = inflater.inflate(R.layout.instruction, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutView);
            builder.setCancelable(true);
            builder.setTitle("INSTRUCTION");
            builder.setPositiveButton( "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setNegativeButton("DISMISS",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // The general instruction page, picked by language as the main menu does.
            WebView webview = (WebView)layoutView.findViewById(R.id.webView_Instruction);
            if(gamedata.language.contentEquals("ko")) {
                webview.loadUrl("file:///android_asset/generalinstruction_de.html");
            } else {
                webview.loadUrl("file:///android_asset/generalinstruction_en.html");
            }
            AlertDialog instructionAlert = builder.create();
            instructionAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            instructionAlert.setCancelable(true);
            instructionAlert.setCanceledOnTouchOutside(true);
            instructionAlert.show();
            sizeDialog(instructionAlert);
        } else if (v.getId() == R.id.button_X01_profile){
            Log.v(Activity_Tag, "Statistic Button is pressed");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("GAME STATISTICS");
            builder.setMessage(gameStatText());
            builder.setPositiveButton( "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setNegativeButton("DISMISS",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog statisticAlert = builder.create();
            statisticAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            statisticAlert.setCancelable(true);
            statisticAlert.setCanceledOnTouchOutside(true);
            statisticAlert.show();
            sizeDialog(statisticAlert);
        }
    }

    /**
     * Clears the turn and passes play to the next seat, wrapping after numberOfPlayer - 1.
     */
    private void nextPlayerHandler(){

        for (int i = 0; i < 3; i++) {
            dartSegment[i] = 0;
            dartMultiply[i] = 0;
        }
        currentDartNbr = 0;
        sessionScore = 0;
        bouncedOnce = false;
        roundStatus = RoundStatus.GAME_CONTINUE;

        bleSendKey((byte) 85);              //Green Light
        currentPlayer++;
        if (currentPlayer > gamedata.numberOfPlayer - 1) {
            currentPlayer = 0;
        }
        nameCurrentPlayer.setText(gamedata.nameOfPlayers[currentPlayer]);
        turnStartScore = gamedata.playerCurrentScore[currentPlayer];
        scoreDart1.setText("---");
        scoreDart2.setText("---");
        scoreDart3.setText("---");
        // The snapshot is retaken at the start of every turn, so rollBack never restores a
        // previous player's state.
        takeSnapShot();
        acceptDart= true;
        btnNextPlayer.setVisibility(View.INVISIBLE);
        refreshScreen();
    }

    //Play Celebration
    private void playCelebration(int viewId, int animId, int soundId){
        // Only one celebration shows at a time. Any running one is stopped and hidden before the
        // next starts.
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(viewId);
        Animation animation = AnimationUtils.loadAnimation(this, animId);
        celebrationView.setAnimation(animation);
        celebrationView.animate().setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                celebrationView.setVisibility(View.GONE);
            }
        });
        celebrationView.setVisibility(View.VISIBLE);
        celebrationView.animate().start();

        if(isSoundON) soundEffect.play(soundId, 1);
    }

    private void play_bulls(){
        playCelebration(R.id.x01_bulls, R.anim.flipping_h, soundID_Bulls);
    }

    private void play_hatTrick(){
        playCelebration(R.id.x01_hat_trick, R.anim.h_rotate, soundID_HatTrick);
    }

    /**
     * The ton celebrations fall from the top, right of the centre.
     */
    private void playTon(int viewId, int soundId){
        Rect rect = new Rect();
        Window window = getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        View tonView = findViewById(viewId);
        tonView.setX(rect.centerX()+100);
        tonView.setY(rect.top);
        playCelebration(viewId, R.anim.fall_bouncing, soundId);
    }

    private void play_ton80(){
        playTon(R.id.x01_ton80, soundID_Ton80);
    }

    private void play_highTon(){
        playTon(R.id.x01_high_ton, soundID_HighTon);
    }

    private void play_lowTon(){
        playTon(R.id.x01_low_ton, soundID_LowTon);
    }

    /**
     * Plays the leg-won celebration. When the animation ends, a seat with numberOfLeg legs gets
     * the winner dialog; otherwise the leg's statistics lead to continuePlay. A bounce that took
     * the leg back before the end shows neither.
     */
    private void play_winner(){
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.x01_winner);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.winning);
        celebrationView.setAnimation(animation);
        celebrationView.animate().setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                celebrationView.setVisibility(View.GONE);
                if (!gameCompleted) return;
                int i;
                for (i = 0; i < gamedata.numberOfPlayer ; i++){
                    if (gamedata.leg_Won[i] >= gamedata.numberOfLeg) break;
                }
                if (i < gamedata.numberOfPlayer){              // game is really over
                    AlertDialog.Builder builder = new AlertDialog.Builder(X01GameScene.this);
                    builder.setCancelable(true);
                    builder.setTitle("WINNER");
                    String msgGameStat = new String();

                    if (gamedata.teamPlay == true) {
                        // In team play, seats 0 and 2 form team 1.
                        if (gamedata.leg_Won[0] < gamedata.numberOfLeg && gamedata.leg_Won[2] < gamedata.numberOfLeg) {
                            msgGameStat += "Team 2 Wins!" + "\r\n" + "\r\n";
                        }
                        else {
                            msgGameStat += "Team 1 Wins!" + "\r\n" + "\r\n";
                        }
                    } else {
                        msgGameStat += gamedata.nameOfPlayers[currentPlayer] + " Wins!" + "\r\n" + "\r\n";
                    }

                    msgGameStat += gameStatText();
                    builder.setMessage(msgGameStat);
                    builder.setPositiveButton("NEW GAME?",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    savePlayerProfile();
                                    saveSetting();
                                    bleSendKey((byte) 94);

                                    endActivity = true;
                                    mBLEservice.disconnect(mBLEdeviceAddress);
                                    Timer tm = new Timer();
                                    tm.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            tm.cancel();
                                            quitActivity(0);
                                        }
                                    }, 3000);
                                }
                            });
                    builder.setNegativeButton("PLAY AGAIN?",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    savePlayerProfile();
                                    dialog.dismiss();
                                    reloadGame();
                                }
                            });

                    dialogGameOver = builder.create();
                    dialogGameOver.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // Not cancelable, so play only goes on through one of the two buttons.
                    dialogGameOver.setCancelable(false);
                    dialogGameOver.setCanceledOnTouchOutside(false);
                    dialogGameOver.show();
                    sizeDialog(dialogGameOver);

                    btnNextPlayer.setVisibility(View.GONE);

                } else {                    //game not over yet
                    AlertDialog.Builder builder = new AlertDialog.Builder(X01GameScene.this);
                    builder.setCancelable(true);
                    builder.setTitle("GAME STATISTICS");
                    builder.setMessage(gameStatText());
                    builder.setPositiveButton( "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                savePlayerProfile();
                                saveSetting();
                                //new leg start here
                                continuePlay();
                            }
                        });

                    dialogLegCompleted = builder.create();
                    dialogLegCompleted.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialogLegCompleted.setCancelable(false);
                    dialogLegCompleted.setCanceledOnTouchOutside(false);
                    dialogLegCompleted.show();
                    sizeDialog(dialogLegCompleted);

                    btnNextPlayer.setVisibility(View.GONE);
                }
            }
        });

        celebrationView.setVisibility(View.VISIBLE);
        celebrationView.animate().start();

        if(isSoundON) soundEffect.play(soundID_Winner, 1);
    }

}
