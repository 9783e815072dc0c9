/*
 * Runs one cricket darts match on screen. Hits arrive as integer keys, either from a Bluetooth LE
 * dartboard through the broadcasts that BluetoothLeService sends, or from the opponent's device as
 * PubNub messages in network play. Each key is decoded into a segment and a multiplier and passed
 * to dartHandler, which snapshots the state, lets cricketScoreCal or randomCricketScoreCal update
 * marks and points in the shared GameData, redraws and checks whether the leg is won. The bounce,
 * miss and next-player handlers move the turn along, and rollBack restores the last snapshot. A
 * won leg adds to the ProfileData statistics, and between legs continuePlay or reloadGame reset
 * the table or hand over to another scene.
 */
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener. Every button wired in onCreate calls back into onClick,
 * which branches on the view id. The whole match state lives in the fields below, in GameData and
 * in the profile list.
 */
public class cricket_game_scene extends Activity implements View.OnClickListener{

    /**
     * Replaced in onCreate by the object that loadSetting reads from the settings file. Its
     * per-player arrays are indexed by seat 0 to 3 even when fewer players take part, and its
     * cricket mark arrays have seven columns.
     */
    private GameData gamedata;
    private int disp_size_x, disp_size_y;
    /**
     * Player profiles, reached through gamedata.registryIndexOfPlayers. gameStatCalculation adds
     * each won leg's figures to the entries found there and writes the list back to file.
     */
    private ArrayList<ProfileData> profileRegistry;

    private PubNub pubnub;
    private PNConfiguration pnConfiguration;
    private SubscribeCallback subscribeCallback;

    /**
     * Kept as fields so that a bounce, local or remote, can dismiss a dialog that the winning dart
     * opened. The statistics button also stores its dialog in dialogLegCompleted.
     */
    private AlertDialog dialogLegCompleted, dialogGameOver;

    private ImageView bleStatus, bleDisconnected, backgroundImage, celebrationView;
    private ProgressBar connectionProgress;
    private TextView connectionProgressText, scoreBox_P1,scoreBox_P2, scoreBox_P3, scoreBox_P4;
    /**
     * Seven column labels. In random cricket onCreate writes the drawn numbers into them, with B
     * for the bull.
     */
    private TextView[] cricketNumBar;
    /**
     * One mark image per column for each seat. refreshScreen picks the image from that seat's mark
     * count in gamedata.playerCricketMark.
     */
    private ImageView[] cricketMark_P1, cricketMark_P2, cricketMark_P3, cricketMark_P4;
    private LinearLayout markBox_P1, markBox_P2, markBox_P3, markBox_P4;
    private TextView nameCurrentPlayer;
    private TextView scoreDart1,scoreDart2,scoreDart3;
    private TextView namePlayer1,namePlayer2, namePlayer3, namePlayer4;

    private Button btnBack, btnNextPlayer, btnSound, btnMusic, btnInstruction, btnBounced, btnMissed, btnStatistic;
    private MediaPlayer backgroundMusic;

    private SoundEffect soundEffect;

    /**
     * Scan callback for API 21 and above. It is created in onServiceConnected, so it stays null
     * until the service has connected.
     */
    private ScanCallback bleScanCallback;
    /**
     * Scan callback for older API levels, used with startLeScan and stopLeScan on the adapter
     * itself.
     */
    private BluetoothAdapter.LeScanCallback bleApdapterScanCallback;
    private BluetoothAdapter mBLEAdapter;
    /**
     * The matched dartboard. Once it is set, onResume and the reconnect after a disconnect go
     * straight to it instead of scanning again.
     */
    private BluetoothDevice mBLEdevice = null;
    private BluetoothLeScanner mBLEScanner;
    /**
     * Set only once a connect call has actually been made. After that, later scan matches and
     * their delayed timers do nothing in bleDeviceFound.
     */
    private boolean mBLEdeviceFound = false;
    private String mBLEdeviceName;
    private String mBLEdeviceAddress;
    /**
     * Bound service instance. onServiceConnected sets it, and onServiceDisconnected and
     * quitActivity clear it.
     */
    private BluetoothLeService mBLEservice = null;
    /**
     * Taken from BluetoothLeService when the connected broadcast arrives. bleSendKey sends nothing
     * while it is null.
     */
    private BluetoothGatt mBLEGatt = null;

    /**
     * Set when the receiver is registered in onCreate and never cleared. onDestroy combines it
     * with endActivity to decide whether it still has to unregister the receiver.
     */
    private boolean isBleGattReceiverRegistered = false;

    /**
     * Every exit path sets this before it asks the service to disconnect. The disconnected
     * broadcast that follows then does not start a reconnect, and onDestroy leaves the
     * unregistering to quitActivity.
     */
    private boolean endActivity = false;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final String Activity_Tag = "GoDart - cricket";
    /**
     * Extras that quitActivity passes to the X01 scene, so that scene receives the name and
     * address of the board found here.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Replaced with an empty list on each call to lookupGattServices.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public static BluetoothManager mBluetoothManager;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * True while a board connection is wanted or held. It is set when scanning starts and on the
     * connected broadcast, and cleared on the disconnected broadcast and when the service unbinds.
     * onResume reconnects only when it is true.
     */
    private boolean mConnected = false;
    /**
     * True after notifications on the key characteristic were enabled. While it is false,
     * lookupGattServices also switches the status views to connected and sends the start key to
     * the board.
     */
    private boolean Dartboard_connected = false;

    /**
     * Sample ids that SoundEffect.load returns in onCreate and that soundEffect.play takes.
     * Several of them are loaded from the same raw resource.
     */
    int soundID_Bulls;
    int soundID_single_bulls;
    int soundID_double_bulls;
    int soundID_HatTrick;
    int soundID_HighTon;
    int soundID_LowTon;
    int soundID_Ton80;
    int soundID_Sixty;
    int soundID_NextPlayer;
    int soundID_Missed;
    int soundID_GameOver;
    int soundID_DartHit;
    int soundID_Bounced;
    int soundID_Winner;
    int soundID_Fish;
    int soundID_go4out;
    int soundID_3inbed;
    int soundID_Freeze;
    int soundID_WhiteHorse;
    int soundID_single;
    int soundID_double;
    int soundID_triple;

    //cricket game play parameter and variables
    private boolean acceptDart = true;             //whether dart input is accepted
    /**
     * Index of the next dart in the turn, 0 to 2. A value of 3 means the turn's darts are used up
     * and the game waits for the next player. The bounce and miss handlers use it to pick the dart
     * slot and its label.
     */
    private int currentDartNbr = 0;
    /**
     * Seat of the thrower, from 0 to numberOfPlayer-1. nextPlayerHandler and a remote next-player
     * message advance it and wrap it back to 0.
     */
    private int currentPlayer = 0;
    private RoundStatus roundStatus = RoundStatus.GAME_CONTINUE;
    private enum RoundStatus{
        GAME_CONTINUE, GAME_BUSTED, GAME_FINISHED;
    }
    /**
     * Chosen from enumGameName in onCreate: 6 gives cut-throat scoring, 7 gives no scoring and any
     * other value gives normal scoring. It decides who receives points in the score calculators
     * and whether dartHandler looks for the highest or the lowest score.
     */
    private enum ScoreType{
        SCORE_NONE, SCORE_NORMAL, SCORE_CUTTHOART;
    }
    private ScoreType scoreType = ScoreType.SCORE_NORMAL;
    /**
     * Segment of each dart in the turn: 25 for the bull and 0 for a miss or a bounced dart.
     * Together with dartMultiply it drives the three-in-a-bed and white horse checks on the third
     * dart.
     */
    private int[] dartSegment;
    private int[] dartMultiply;
    private boolean bouncedOnce = false;            //handle if bounce is clicked again before next dart
    private int sessionScore = 0;
    private int currentPlayerScore = 0;
    private int bustedCount = 0;
    private boolean gameCompleted = false;
    /**
     * Points the current player has earned this turn under normal and cut-throat scoring. It is
     * cleared when the turn passes. The white horse check needs it to be zero, so three triples
     * that scored points do not trigger that animation.
     */
    private int accum_score;

    //current player Cricket Mark
    private int[] currentPlayerMark;            //handle cricket mark to be store temporarily
    /**
     * How many players have opened each column. It is one array for the whole table, not one per
     * player, and is cleared only when a leg starts. The score calculators close a column for
     * everyone once its count reaches numberOfPlayer.
     */
    private int[] openSegmentCount;
    private boolean isSoundON;
    private boolean isMusicON = false;

    //Current player snapshot cricket parameter - use to store prev darts status, use if Bounce out button is clicked
    private int snapshot_currentPlayerScore;
    private int snapshot_sessionScore;
    private int[] snapshot_currentPlayerMark;
    private int[] snapshot_openSegmentCount;
    private int[][] snapshot_playerCricketMarks;
    private int[] snapshot_playerCurrentScore;
    private int[] snapshot_cricketOpenSegmentCount;
    private int[] snapshot_legWon;
    private int[] snapshot_markEarned;
    //profiles and MPR before the leg's figures were added, so a bounce on the winning dart can undo them
    private ArrayList<ProfileData> snapshot_profileRegistry;
    private float[] snapshot_cricket_MPR;

    /**
     * The seven numbers played in random cricket, drawn by randomizeCricketSegment. The index of a
     * number in this array is its mark column.
     */
    private int[] randomMapping;

    //
    // Activity initialization
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // Declining the request to switch Bluetooth on ends the scene, since dart input comes
            // from the board.
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The service is started and also bound; the binding delivers the instance through
     * mServiceConnection. If bindService fails, only a toast appears, mBLEservice stays null and
     * no scan begins.
     */
    private void startBluetoothLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        boolean f = bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (!f) {
            CustomToast.middleBottom(this, "Bind to BluetoothLeService failed");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bleScanCallback_init(){

        // Matches devices whose advertised name equals R.string.ble_device_id, stores the device
        // and passes it to bleDeviceFound one second later. The scan keeps running until then, so
        // several results can each schedule a timer; the flag in bleDeviceFound lets only the
        // first one connect.
        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                final BluetoothDevice device = result.getDevice();
                if (device != null) {
                    String deviceName = device.getName();
                    String deviceAddr = device.getAddress();
                    // A result without a name or an address is only logged and never matched.
                    if (deviceName != null && deviceAddr != null){
                        Log.v(Activity_Tag, "BLE Device Found : Name=" + deviceName + "Addr: " +deviceAddr);
                        if (deviceName.equals(getString(R.string.ble_device_id))) {
                            mBLEdeviceName = deviceName;
                            mBLEdevice = device;
                            mBLEdeviceAddress = device.getAddress();
                            Log.v(Activity_Tag, "BLE Device Found : Name=" + mBLEdeviceName + " Address: " + mBLEdeviceAddress);
                            // Each of these timers cancels itself after its single run, which ends
                            // its thread.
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

    private void bleApdapterScanCallback_init(){
        // Callback for the older API. On a match it stops scanning at once, then waits one second
        // before calling bleDeviceFound, as the newer path does.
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

    /**
     * Issues at most one connect per scene. On API 21 and above it connects with the device
     * object, and the scan is stopped even when the service is not bound yet. Below that it
     * connects by address. The flag is set only when a connect call was made.
     */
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
     * Writes one key byte to the board through the proximity alert characteristic. Nothing is
     * sent until the GATT connected broadcast has set mBLEGatt. A board lacking the service or
     * characteristic is only logged.
     */
    private void bleSendKey(byte newKey) {
        // Send key value to the board
        if (mBLEGatt == null) return;
        final byte[] val = new byte[1];
        val[0] = newKey;

        // The service and characteristic are looked up again on each call, since mBLEGatt is
        // replaced on each connected broadcast.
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

    /**
     * Builds the scene in a fixed order: status views, Bluetooth checks, receiver and service,
     * profiles and settings, views, leg reset, handicap, sounds, music, network, first snapshot
     * and background. When the device has no Bluetooth adapter, everything after the toast is
     * skipped, and none of the game views or game state is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cricket_game_scene);

        // Keeps the display awake for the whole match, since play can go for long stretches
        // without touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The status icon stays dimmed and the disconnected overlay shows until lookupGattServices
        // finds the key characteristic.
        bleStatus = (ImageView)findViewById(R.id.cricket_Connection_Status_Icon);
        bleStatus.setAlpha((float)0.8);
        bleDisconnected = (ImageView)findViewById(R.id.cricket_Disconnected);
        bleDisconnected.setVisibility(View.VISIBLE);
        bleDisconnected.setAlpha((float)0.8);

        connectionProgress = (ProgressBar)findViewById(R.id.cricket_Connection_Progress);
        connectionProgress.setIndeterminate(true);
        connectionProgressText = (TextView)findViewById(R.id.cricket_Connection_Progress_Text);
        connectionProgressText.setText(R.string.status_ble_disconnected);
        connectionProgressText.setVisibility(View.VISIBLE);

        Dartboard_connected = false;

        // Missing BLE support only produces a warning. Setup goes on whenever an adapter exists.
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
            // The enable request runs asynchronously and setup continues meanwhile.
            // onActivityResult finishes the scene if the user declines.
            if (!mBLEAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            // Registered before the service starts, so broadcasts from the first connection are
            // received. The matching unregister is in quitActivity, or in onDestroy when the scene
            // ends without it.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            isBleGattReceiverRegistered = true;
            startBluetoothLeService();

            // The list is created first so that loadPlayProfile can fill it with default players
            // when no profile file can be read.
            profileRegistry = new ArrayList<ProfileData>();
            loadPlayProfile();

            // A default GameData is created before loadSetting so that, when the file is missing
            // or unreadable, saveSetting writes these defaults and the scene keeps using them.
            gamedata = new GameData();
            loadSetting();

            TextView gameName = (TextView)findViewById(R.id.Cricket_GameName);
            gameName.setText(gamedata.nameOfGame);

            nameCurrentPlayer = (TextView)findViewById(R.id.Cricket_Current_Player_Name);
            nameCurrentPlayer.setText(gamedata.nameOfPlayers[0]);

            scoreBox_P1 = (TextView)findViewById(R.id.Cricket_ScoreBox_P1);
            scoreBox_P2 = (TextView)findViewById(R.id.Cricket_ScoreBox_P2);
            scoreBox_P3 = (TextView)findViewById(R.id.Cricket_ScoreBox_P3);
            scoreBox_P4 = (TextView)findViewById(R.id.Cricket_ScoreBox_P4);
            scoreBox_P1.setText(String.valueOf(gamedata.initialScore_Cricket[0]));
            scoreBox_P2.setText(String.valueOf(gamedata.initialScore_Cricket[1]));
            scoreBox_P3.setText(String.valueOf(gamedata.initialScore_Cricket[2]));
            scoreBox_P4.setText(String.valueOf(gamedata.initialScore_Cricket[3]));

            markBox_P1 = (LinearLayout)findViewById(R.id.cricket_mark_box_P1);
            markBox_P2 = (LinearLayout)findViewById(R.id.cricket_mark_box_P2);
            markBox_P3 = (LinearLayout)findViewById(R.id.cricket_mark_box_P3);
            markBox_P4 = (LinearLayout)findViewById(R.id.cricket_mark_box_P4);

            // Only the first numberOfPlayer score and mark boxes are shown. Any other count leaves
            // the layout's own visibility unchanged.
            switch(gamedata.numberOfPlayer){
                case 1:
                    scoreBox_P1.setVisibility(View.VISIBLE);
                    scoreBox_P2.setVisibility(View.INVISIBLE);
                    scoreBox_P3.setVisibility(View.INVISIBLE);
                    scoreBox_P4.setVisibility(View.INVISIBLE);
                    markBox_P1.setVisibility(View.VISIBLE);
                    markBox_P2.setVisibility(View.INVISIBLE);
                    markBox_P3.setVisibility(View.INVISIBLE);
                    markBox_P4.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    scoreBox_P1.setVisibility(View.VISIBLE);
                    scoreBox_P2.setVisibility(View.VISIBLE);
                    scoreBox_P3.setVisibility(View.INVISIBLE);
                    scoreBox_P4.setVisibility(View.INVISIBLE);
                    markBox_P1.setVisibility(View.VISIBLE);
                    markBox_P2.setVisibility(View.VISIBLE);
                    markBox_P3.setVisibility(View.INVISIBLE);
                    markBox_P4.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    scoreBox_P1.setVisibility(View.VISIBLE);
                    scoreBox_P2.setVisibility(View.VISIBLE);
                    scoreBox_P3.setVisibility(View.VISIBLE);
                    scoreBox_P4.setVisibility(View.INVISIBLE);
                    markBox_P1.setVisibility(View.VISIBLE);
                    markBox_P2.setVisibility(View.VISIBLE);
                    markBox_P3.setVisibility(View.VISIBLE);
                    markBox_P4.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    scoreBox_P1.setVisibility(View.VISIBLE);
                    scoreBox_P2.setVisibility(View.VISIBLE);
                    scoreBox_P3.setVisibility(View.VISIBLE);
                    scoreBox_P4.setVisibility(View.VISIBLE);
                    markBox_P1.setVisibility(View.VISIBLE);
                    markBox_P2.setVisibility(View.VISIBLE);
                    markBox_P3.setVisibility(View.VISIBLE);
                    markBox_P4.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Seven columns in each array: in standard cricket, columns 0 to 5 are the numbers 20
            // down to 15 and column 6 is the bull.
            cricketNumBar = new TextView[7];
            cricketMark_P1 = new ImageView[7];
            cricketMark_P2 = new ImageView[7];
            cricketMark_P3 = new ImageView[7];
            cricketMark_P4 = new ImageView[7];

            cricketNumBar[0] = (TextView)findViewById(R.id.cricket_num_bar_1);
            cricketNumBar[1] = (TextView)findViewById(R.id.cricket_num_bar_2);
            cricketNumBar[2] = (TextView)findViewById(R.id.cricket_num_bar_3);
            cricketNumBar[3] = (TextView)findViewById(R.id.cricket_num_bar_4);
            cricketNumBar[4] = (TextView)findViewById(R.id.cricket_num_bar_5);
            cricketNumBar[5] = (TextView)findViewById(R.id.cricket_num_bar_6);
            cricketNumBar[6] = (TextView)findViewById(R.id.cricket_num_bar_7);

            cricketMark_P1[0] = (ImageView)findViewById(R.id.cricket_mark_P1_1);
            cricketMark_P1[1] = (ImageView)findViewById(R.id.cricket_mark_P1_2);
            cricketMark_P1[2] = (ImageView)findViewById(R.id.cricket_mark_P1_3);
            cricketMark_P1[3] = (ImageView)findViewById(R.id.cricket_mark_P1_4);
            cricketMark_P1[4] = (ImageView)findViewById(R.id.cricket_mark_P1_5);
            cricketMark_P1[5] = (ImageView)findViewById(R.id.cricket_mark_P1_6);
            cricketMark_P1[6] = (ImageView)findViewById(R.id.cricket_mark_P1_7);
            cricketMark_P2[0] = (ImageView)findViewById(R.id.cricket_mark_P2_1);
            cricketMark_P2[1] = (ImageView)findViewById(R.id.cricket_mark_P2_2);
            cricketMark_P2[2] = (ImageView)findViewById(R.id.cricket_mark_P2_3);
            cricketMark_P2[3] = (ImageView)findViewById(R.id.cricket_mark_P2_4);
            cricketMark_P2[4] = (ImageView)findViewById(R.id.cricket_mark_P2_5);
            cricketMark_P2[5] = (ImageView)findViewById(R.id.cricket_mark_P2_6);
            cricketMark_P2[6] = (ImageView)findViewById(R.id.cricket_mark_P2_7);
            cricketMark_P3[0] = (ImageView)findViewById(R.id.cricket_mark_P3_1);
            cricketMark_P3[1] = (ImageView)findViewById(R.id.cricket_mark_P3_2);
            cricketMark_P3[2] = (ImageView)findViewById(R.id.cricket_mark_P3_3);
            cricketMark_P3[3] = (ImageView)findViewById(R.id.cricket_mark_P3_4);
            cricketMark_P3[4] = (ImageView)findViewById(R.id.cricket_mark_P3_5);
            cricketMark_P3[5] = (ImageView)findViewById(R.id.cricket_mark_P3_6);
            cricketMark_P3[6] = (ImageView)findViewById(R.id.cricket_mark_P3_7);
            cricketMark_P4[0] = (ImageView)findViewById(R.id.cricket_mark_P4_1);
            cricketMark_P4[1] = (ImageView)findViewById(R.id.cricket_mark_P4_2);
            cricketMark_P4[2] = (ImageView)findViewById(R.id.cricket_mark_P4_3);
            cricketMark_P4[3] = (ImageView)findViewById(R.id.cricket_mark_P4_4);
            cricketMark_P4[4] = (ImageView)findViewById(R.id.cricket_mark_P4_5);
            cricketMark_P4[5] = (ImageView)findViewById(R.id.cricket_mark_P4_6);
            cricketMark_P4[6] = (ImageView)findViewById(R.id.cricket_mark_P4_7);

            scoreDart1 = (TextView)findViewById(R.id.Cricket_Dart_Score_1);
            scoreDart2 = (TextView)findViewById(R.id.Cricket_Dart_Score_2);
            scoreDart3 = (TextView)findViewById(R.id.Cricket_Dart_Score_3);

            // "---" is the placeholder for a dart not yet thrown. nextPlayerHandler and the leg
            // resets write it again.
            scoreDart1.setText("---");
            scoreDart2.setText("---");
            scoreDart3.setText("---");

            btnBack= (Button)findViewById(R.id.button_Cricket_BACK);
            btnBack.setOnClickListener(this);
            btnNextPlayer= (Button)findViewById(R.id.button_Cricket_NextPlayer);
            btnNextPlayer.setOnClickListener(this);
            // The next-player button stays hidden until the third dart is thrown or missed.
            btnNextPlayer.setVisibility(View.INVISIBLE);
            btnMusic = (Button)findViewById(R.id.button_Cricket_music);
            btnMusic.setOnClickListener(this);
            btnSound = (Button)findViewById(R.id.button_Cricket_sound);
            btnSound.setOnClickListener(this);

            btnBounced= (Button) findViewById(R.id.button_Cricket_BounceOut);
            btnBounced.setOnClickListener(this);

            btnMissed= (Button) findViewById(R.id.button_Cricket_Missed);
            btnMissed.setOnClickListener(this);

            btnInstruction = (Button)findViewById(R.id.button_Cricket_info);
            btnInstruction.setOnClickListener(this);

            btnStatistic= (Button)findViewById(R.id.button_Cricket_profile);
            btnStatistic.setOnClickListener(this);

            // Sound effects always start switched on. Music follows gamedata.bgMusic further down.
            isSoundON = true;

            // A slot with segment 0 and multiplier 0 stands for an empty, missed or bounced dart.
            dartSegment = new int[3];
            dartSegment[0] = 0;
            dartSegment[1] = 0;
            dartSegment[2] = 0;

            dartMultiply = new int[3];
            dartMultiply[0] = 0;
            dartMultiply[1] = 0;
            dartMultiply[2] = 0;

            currentPlayer = 0;
            currentDartNbr = 0;
            currentPlayerScore = 0;

            acceptDart= true;
            sessionScore = 0;
            gameCompleted = false;
            bustedCount = 0;
            bouncedOnce = false;

            currentPlayerMark = new int[7];
            openSegmentCount = new int[7];
            // randomizeCricketSegment runs for every variant, but only game 8 shows and scores
            // with the drawn numbers.
            randomMapping = new int[7];

            randomizeCricketSegment();

            // Replaces the fixed column labels with the drawn numbers. The bull is drawn as 25 and
            // shown as B.
            if (gamedata.enumGameName == 8){                //random mapping
                for (int i = 0; i < 7; ++i){
                    if (randomMapping[i] == 25){
                        cricketNumBar[i].setText("B");
                    } else {
                        cricketNumBar[i].setText(String.valueOf(randomMapping[i]));
                    }

                }
            }

            // Sized for four seats and seven columns, matching the gamedata arrays that
            // takeSnapShot copies.
            snapshot_currentPlayerScore = 0;
            snapshot_sessionScore = 0;
            snapshot_currentPlayerMark = new int[7];
            snapshot_openSegmentCount = new int[7];
            snapshot_playerCricketMarks = new int[4][7];
            snapshot_playerCurrentScore = new int[4];
            snapshot_cricketOpenSegmentCount = new int[7];
            snapshot_legWon = new int[4];
            snapshot_markEarned = new int[4];

            //reset current leg
            gamedata.current_round = 0;
            // Marks, scores and open counts left over from an earlier leg in the settings file are
            // cleared. leg_Won and the thrown-dart counts are not touched here.
            for (int i = 0; i < 4; i ++){
                gamedata.playerCricketTotalMarkEarned[i] = 0;
                gamedata.playerCurrentScore[i] = 0;
                for (int j = 0; j < 7; j++){
                    gamedata.playerCricketMark[i][j] = 0;
                }
            }

            for (int i = 0; i < 7; i ++){
                gamedata.cricketOpenSegmentCount[i] = 0;
            }

            // Example: enumGameName 6 gives cut-throat, so points go to opponents and the lowest
            // score leads. 7 gives no scoring, so closing every column alone wins the leg.
            if (gamedata.enumGameName == 6) {
                scoreType = ScoreType.SCORE_CUTTHOART;
            } else if (gamedata.enumGameName == 7){
                scoreType = ScoreType.SCORE_NONE;
            } else {
                scoreType = ScoreType.SCORE_NORMAL;
            }

            // The handicap runs after the reset so that the starting marks it adds are not wiped.
            if (gamedata.handicap == true){
                handicapCalculator();
            }

            // Seat 0's marks are copied into the working array after the handicap, so a
            // handicapped first player starts from those marks.
            currentPlayerScore = gamedata.playerCurrentScore[currentPlayer];    //should always be zero
            for (int i = 0; i < 7; i++){
                currentPlayerMark[i] = gamedata.playerCricketMark[currentPlayer][i];
                openSegmentCount[i] = 0;
            }

            // setVolumeControlStream makes the hardware volume keys control the media stream that
            // the effects and music play on.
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
            soundID_Sixty = soundEffect.load(R.raw.sixty);
            soundID_Missed = soundEffect.load(R.raw.missed_scifi_car_passby);
            soundID_GameOver = soundEffect.load(R.raw.gameover);
            soundID_DartHit = soundEffect.load(R.raw.dart_hit);
            soundID_Bounced = soundEffect.load(R.raw.bounceout);
            soundID_Winner = soundEffect.load(R.raw.winner);
            soundID_Fish = soundEffect.load(R.raw.winner);
            soundID_go4out = soundEffect.load(R.raw.go_for_out);
            soundID_3inbed = soundEffect.load(R.raw.three_in_bed);
            soundID_Freeze = soundEffect.load(R.raw.freeze);
            soundID_WhiteHorse = soundEffect.load(R.raw.awesome_gamer);
            soundID_single = soundEffect.load(R.raw.dart_single_laser);
            soundID_double = soundEffect.load(R.raw.dart_double_laser);
            soundID_triple = soundEffect.load(R.raw.dart_triple_laser);

            isMusicON = true;
            backgroundMusic = null;

            // A bgMusic value of 1, 2 or 3 picks a looping track. Any other value disables the
            // music button and leaves backgroundMusic null, which the music toggle and onDestroy
            // both check.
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

            // Network Setting
            pnConfiguration = new PNConfiguration();
            // The publish and subscribe keys come from string resources.
            pnConfiguration.setSubscribeKey(getResources().getString(R.string.pubnub_subscribe_key) );
            pnConfiguration.setPublishKey(getResources().getString(R.string.pubnub_publish_key) );

            //Initiate Pubnub Parameter
            pnConfiguration.setUuid(gamedata.networkUUID);
            // PubNub evaluates this filter on each message's meta. Every publish below puts its
            // own uuid in sender and the opponent in receipant, so a device receives only messages
            // that another uuid addressed to it, and never its own echoes.
            pnConfiguration.setFilterExpression("(sender != '" + gamedata.networkUUID + "') && (receipant == '" +
                    gamedata.networkUUID + "')" );

            pubnub = new PubNub(pnConfiguration);

            // The callbacks arrive off the UI thread. Every change to the game is therefore posted
            // with runOnUiThread, while logging happens directly.
            pubnub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {
                    if(status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                    } else if(status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                        Log.i(Activity_Tag, "Pubnub is connected");
                    } else if(status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                        Log.i(Activity_Tag, "Reconnected to PN network");
                    } else if(status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                    }
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    // The payload is parsed into a PN_message. If the JSON is malformed, the stack
                    // trace is printed and the message stays as constructed when its command is
                    // checked.
                    if (message.getChannel() != null) {
                        // Message has been received on channel group stored in
                        // message.getChannel()
                        String msg_content = message.getMessage().toString();
                        Log.i(Activity_Tag, "PN received message : " + msg_content);
                        PN_message pn_message = new PN_message();
                        try {
                            JSONObject json = new JSONObject(msg_content);
                            pn_message.convertFromJson(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Game-control commands are ignored. A game-data command is split by data
                        // type into game actions (next player, missed, bounce) and dart scores.
                        if (pn_message.getCommand().contains(getResources().getString(R.string.pn_command_game_control) )){
                            //nothing to do here
                        } else if (pn_message.getCommand().contains(getResources().getString(R.string.pn_command_game_data) )) {
                            if (pn_message.getDataType() == getResources().getInteger(R.integer.pnDataType_GameAction)){
                                // Remote next player: the same resets and seat advance as the
                                // local branch of nextPlayerHandler, but without publishing. Dart
                                // input opens only when the new thrower is this device's seat,
                                // which then also gets key 85, the key nextPlayerHandler marks as
                                // the green light.
                                if (pn_message.getData() == getResources().getInteger(R.integer.pnDataKey_NextPlayer)){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < 3; i++) {
                                                dartSegment[i] = 0;
                                                dartMultiply[i] = 0;
                                            }
                                            currentDartNbr = 0;
                                            sessionScore = 0;
                                            bouncedOnce = false;
                                            currentPlayer++;
                                            if (currentPlayer > gamedata.numberOfPlayer - 1) {
                                                currentPlayer = 0;
                                            }
                                            nameCurrentPlayer.setText(gamedata.nameOfPlayers[currentPlayer]);
                                            currentPlayerScore = gamedata.playerCurrentScore[currentPlayer];
                                            for (int i = 0; i < 7; i++) {
                                                currentPlayerMark[i] = gamedata.playerCricketMark[currentPlayer][i];
                                            }
                                            scoreDart1.setText("---");
                                            scoreDart2.setText("---");
                                            scoreDart3.setText("---");
                                            accum_score = 0;
                                            takeSnapShot();
                                            if (currentPlayer == gamedata.myNetworkPlayerID) {
                                                acceptDart = true;
                                                bleSendKey((byte) 85);
                                            }
                                            btnNextPlayer.setVisibility(View.INVISIBLE);
                                            refreshScreen();
                                        }
                                    });
                                } else if (pn_message.getData() == getResources().getInteger(R.integer.pnDataKey_Missed)){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The sending side checked that its player still had
                                            // darts. Dart input is off here, as it is not this
                                            // device's turn, so it is opened for this miss alone.
                                            acceptDart = true;
                                            dartMissedHandler();
                                            acceptDart = false;
                                        }
                                    });
                                } else if (pn_message.getData() == getResources().getInteger(R.integer.pnDataKey_bounce)){
                                    //same as dartBounceHandler(), without publishing
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Unlike dartBounceHandler, this leaves acceptDart
                                            // alone, because the turn belongs to the remote
                                            // player.
                                            if(isSoundON) soundEffect.play(soundID_Bounced, 1);
                                            bouncedOnce = true;
                                            // A rollback happens only when a dart was already
                                            // thrown this turn or the leg was won. The snapshot
                                            // that the remote dart's dartHandler took here
                                            // therefore undoes that same dart.
                                            if (gameCompleted || currentDartNbr>0){
                                                rollBack();
                                                if (dialogGameOver != null && dialogGameOver.isShowing()){
                                                    dialogGameOver.dismiss();
                                                }
                                                if (dialogLegCompleted != null && dialogLegCompleted.isShowing()){
                                                    dialogLegCompleted.dismiss();
                                                }
                                                gameCompleted = false;
                                            }
                                            // currentDartNbr is not moved back. The bounced dart
                                            // keeps its slot and its label reads as a bounce.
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
                                    });

                                }
                            } else if (pn_message.getDataType() == getResources().getInteger(R.integer.pnDataType_DartScore)){
                                // Decodes with the same table as the Bluetooth path: 1 to 20 and
                                // 21 to 40 are singles, 41 to 60 doubles, 61 to 80 triples, 81 a
                                // single bull and 82 a double bull. Example: 57 gives 57-40 = 17
                                // with multiplier 2, and 78 gives 18 with multiplier 3. Any other
                                // value leaves 0 and 0.
                                int keyValue = pn_message.getData();
                                int score = 0, multiplier = 0;
                                if (keyValue < 21){
                                    score = keyValue;
                                    multiplier = 1;
                                } else if (keyValue < 41){
                                    score = keyValue - 20;
                                    multiplier = 1;
                                } else if (keyValue < 61) {
                                    score = keyValue - 40;
                                    multiplier = 2;
                                } else if (keyValue < 81){
                                    score = keyValue - 60;
                                    multiplier = 3;
                                } else if (keyValue == 81) {
                                    score = 25;
                                    multiplier = 1;
                                } else if (keyValue == 82) {
                                    score = 25;
                                    multiplier = 2;
                                }
                                // The values are copied into finals for the Runnable. dartHandler
                                // then runs without checking acceptDart, since the sending device
                                // publishes only while its own acceptDart is true.
                                final int scoreCopy = score, multiplierCopy = multiplier;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dartHandler(scoreCopy,multiplierCopy);
                                    }
                                });
                            }
                        }
                    } else {
                        Log.i(Activity_Tag, "PN received Subscription message : ");
                        Log.i(Activity_Tag, message.getSubscription().toString());
                    }
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                    // Presence events are only logged and never change the game.
                    String currentChannel = presence.getChannel().toString();
                    String userName = presence.getUuid().toString();
                    String state = "";
                    if (presence.getState() != null){
                        state = presence.getState().asText();
                    }
                    Log.i(Activity_Tag, "PN Presence Result Callback : "
                            + " Channel = " + currentChannel + ", User = " + userName + ", State = " + state);
                }
            });     //end of Pubnub init

            // Network mode subscribes to the game room with presence. currentPlayer is 0 here, so
            // only the device whose myNetworkPlayerID is 0 takes darts first.
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
                Log.i(Activity_Tag, "X01 Game - Network Mode: subcribe to : " + gamedata.networkGameRoom );
                pubnub.subscribe().channels(Arrays.asList(gamedata.networkGameRoom)).withPresence().execute();

                if (currentPlayer == gamedata.myNetworkPlayerID){
                    acceptDart= true;
                } else {
                    acceptDart= false;
                }
            }

            // The first snapshot, so that a bounce before any dart restores this fresh state.
            takeSnapShot();
            refreshScreen();

            //Set up background
            Display display = getWindowManager().getDefaultDisplay();
            // The display size is kept in fields because the dialogs later pick their size from
            // disp_size_x.
            Point size = new Point();
            display.getSize(size);
            disp_size_x = size.x;
            disp_size_y = size.y;
            backgroundImage = (ImageView)findViewById(R.id.Cricket_Background);
            // Picks the background by aspect ratio. Example: 1920x1080 gives 1.78 and the 16:9
            // image, 1280x800 gives 1.6 and the 16:10 image, and 1024x768 gives 1.33 and the 4:3
            // image.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cricket_game_scene, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects only when a connection was wanted. With a known device and a bound service it
        // connects directly; otherwise it restarts the scan with the callback that matches the API
        // level. mBLEScanner is only created in onServiceConnected.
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
        // Releases the board link and the music player. The exits that set endActivity stop the
        // network subscription and run quitActivity, which releases the receiver and the service
        // binding; the system back button or a system destroy skips them, so they are released
        // here.
        if (pubnub != null && gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)) {
            pubnub.unsubscribeAll();
            pubnub.stop();
            pubnub = null;
        }
        // After quitActivity has run, mBLEservice is null and this step is skipped.
        if (mBLEservice != null) {
            mBLEservice.disconnect(mBLEdeviceAddress);
            mBLEservice.close();
        }
        if (isBleGattReceiverRegistered && !endActivity) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
        // The player is stopped and released so that the looping track does not outlive the scene.
        if(backgroundMusic != null) {
            backgroundMusic.stop();
            backgroundMusic.release();
            backgroundMusic = null;
        }
    }

    /**
     * Searches every discovered service for the key notification characteristic and enables
     * notifications on it. The break leaves only the inner loop, so the remaining services are
     * still searched.
     */
    private void lookupGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Reset on each discovery so that nothing from an earlier connection survives.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

// Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            Log.v(Activity_Tag, "Discovered Service UUID : " +  uuid);
            // The keys-service match is only logged. Only the characteristic match below changes
            // any state.
            if (uuid.equals(SampleGattAttributes.TI_KEYFOB_KEYS_SERVICE_UUID)) {
                Log.v(Activity_Tag, "GoDart Simple Key UUID found");
            }
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

// Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                Log.v(Activity_Tag, "Discovered Characteristic UUID : " +  uuid);
                if (uuid.equals(SampleGattAttributes.TI_KEYFOB_KEYS_NOTIFICATION_UUID)) {
                    Log.v(Activity_Tag, "GoDart Simple Key Notification UUID found");
                    // Only while the board is not marked connected: the status views switch to
                    // connected on the UI thread, and key 85 is sent at once and again 500 ms
                    // later.
                    if (Dartboard_connected == false) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bleStatus.setAlpha((float) 1.0);
                                bleDisconnected.setVisibility(View.INVISIBLE);
                                connectionProgressText.setText(getResources().getText(R.string.status_ble_connected));
                                connectionProgress.setIndeterminate(false);
                                connectionProgress.destroyDrawingCache();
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
                    // A negative result leaves Dartboard_connected false, so the next discovery
                    // repeats the status update and the start key.
                    int registered = mBLEservice.setCharacteristicNotification(gattCharacteristic, true);
                    if (registered < 0) {
                        Log.v(Activity_Tag, "setCharacteristicNotification failed!, try again");
                        Dartboard_connected = false;
                    } else {
                        Dartboard_connected = true;
                    }
                    bleSendKey((byte) 85);              // Send Green Light on Board
                    // Ends the characteristic loop of this service after the first matching
                    // characteristic.
                    break;
                }
            }
        }
    }

    // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
//                        or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Holds the list from the last successful discovery.
        List<BluetoothGattService> serviceList;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without a status extra counts as GATT_SUCCESS.
            int status = intent.getIntExtra("com.example.ti.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS );
            // Connected: the GATT object is stored and service discovery starts 1.5 seconds later
            // on a timer thread.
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
                // Disconnected: the service is closed and the status shows disconnected. Unless
                // the scene is ending, a timer tries again after 600 ms, connecting to the known
                // device or restarting the scan.
                mConnected = false;
                Dartboard_connected = false;
                mBLEservice.close();
                bleStatus.setAlpha((float)0.8);
                bleDisconnected.setVisibility(View.VISIBLE);
                bleDisconnected.setAlpha((float)0.8);
                if (endActivity == false) {
                    Log.v(Activity_Tag, "DisConnected from BLE GATT Server, reconnecting");
                    bleDisconnected.setVisibility(View.VISIBLE);
                    bleStatus.setAlpha((float)0.8);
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
                // With a successful status, every service and characteristic is logged and then
                // lookupGattServices runs. A failed status or an empty list does nothing, which
                // leaves the board connected without key notifications.
                if (status == BluetoothGatt.GATT_SUCCESS ) {
                    Log.v(Activity_Tag, "BLE Service Discovered");
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    serviceList = mBLEservice.getSupportedGattServices();
                    if (serviceList.size() > 0) {
                        Log.v(Activity_Tag, "BLE Discovered Service List Size = " + serviceList.size());
                        for (int ii = 0; ii < serviceList.size(); ii++) {
                            BluetoothGattService s = serviceList.get(ii);
                            Log.v(Activity_Tag, "Discovered Service UUID : " + s.getUuid().toString());
                            List<BluetoothGattCharacteristic> c = s.getCharacteristics();
                            if (c.size() > 0) {
                                for (int jj = 0; jj < c.size(); jj++) {
                                    Log.v(Activity_Tag, "Discovered Characteristic UUID : " + c.get(jj).getUuid().toString());
                                }
                            }
                        }
                        lookupGattServices(serviceList);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The key arrives as a decimal string in EXTRA_DATA. Values of 0 or below are
                // ignored, 1 to 82 are darts while acceptDart is true, and any other value is
                // compared with the three board keys from resources.
                final int keyValue = Integer.valueOf(intent.getStringExtra("com.example.ti.ble.common.EXTRA_DATA"));
                Log.v(Activity_Tag, "BLE received value : " + keyValue);
                if (keyValue <= 0) {
                    Log.v(Activity_Tag, "ignore BLE NULL or Negative value received: " + keyValue);
                } else if (keyValue < 83 && acceptDart) {
                    // Same key table as the network path: for example 33 gives 33-20 = 13 single,
                    // and 81 gives the single bull, 25.
                    int score = 0, multiplier = 0;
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
                    // In network play the raw key is published to the opponent, who decodes it
                    // with the same table. It is scored here only when the current seat is this
                    // device's player.
                    if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
                        if (acceptDart) {
                            //publish keyValue to remote
                            Map<String, Object> theMeta = new HashMap<String, Object>();
                            // The meta fields must match the filter expression set in onCreate, or
                            // the opponent's subscription drops the message.
                            theMeta.put("sender", pnConfiguration.getUuid());
                            theMeta.put("receipant", gamedata.networkOpponent);
                            PN_message msg = new PN_message();
                            msg.setSender(pnConfiguration.getUuid());
                            msg.setRecipient(gamedata.networkOpponent);
                            msg.setChannel(gamedata.networkGameRoom);
                            msg.setCommand(getResources().getString(R.string.pn_command_game_data));
                            msg.setDataType(getResources().getInteger(R.integer.pnDataType_DartScore));
                            msg.setData(keyValue);
                            pubnub.publish().channel(gamedata.networkGameRoom).meta(theMeta).message(msg).async(new PNCallback<PNPublishResult>() {
                                @Override
                                public void onResponse(PNPublishResult result, PNStatus status) {
                                    // Check whether request successfully completed or not.
                                    if (status.isError()) {
                                        System.out.println("Error publish Dart Score");
                                    } else {
                                        System.out.println("Dart Score published");
                                    }
                                }
                            });
                            if (currentPlayer == gamedata.myNetworkPlayerID && acceptDart){
                                dartHandler(score, multiplier);
                            }
                        }
                    } else {
                        // In local play every dart is scored while input is open.
                        if (acceptDart) {
                            dartHandler(score, multiplier);
                        }
                    }   //end of network play
                } else if (keyValue == getResources().getInteger(R.integer.ble_key_next_player)) {//next player key
                    // The next-player and missed keys are ignored once a leg is won. A bounce is
                    // still handled, so a winning dart can be undone from the board.
                    if (!gameCompleted) {
                        nextPlayerHandler();
                    }
                } else if (keyValue == getResources().getInteger(R.integer.ble_key_bounce)) {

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
     * Receives the service instance when startBluetoothLeService binds. Scanning starts only when
     * the service initialises and reports no existing connections.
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
                    // The manager and adapter are taken again from the service, replacing the ones
                    // read in onCreate.
                    mBluetoothManager = BluetoothLeService.getBtManager();
                    mBLEAdapter = mBluetoothManager.getAdapter();
                    // API 21 and above uses the BluetoothLeScanner with a ScanCallback; older
                    // levels use the adapter's LeScanCallback. bleDeviceFound and onResume choose
                    // by the same test.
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
            // Clearing both fields stops onResume from reconnecting until the service binds again.
            mBLEservice = null;
            mConnected = false;
            Log.v(Activity_Tag, "BLE service disconnected");
        }
    };



    /**
     * onReceive compares actions with these exact strings. The data action has a prefix different
     * from the others, so both spellings have to stay in step.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_READ");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_WRITE");

        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Copies the working arrays and every per-seat figure that a dart can change into the snapshot
     * fields. There is only one level, so each call overwrites the previous copy. It is called
     * before each dart is scored, after a miss and when a turn starts.
     */
    private void takeSnapShot(){
        snapshot_currentPlayerScore = currentPlayerScore;
        snapshot_sessionScore = sessionScore;
        for (int i = 0 ; i < 7 ; ++i){
            snapshot_currentPlayerMark[i] = currentPlayerMark[i];
            snapshot_openSegmentCount[i] = openSegmentCount[i];
        }

        // All four seats are copied regardless of numberOfPlayer, matching the fixed array sizes.
        for (int i = 0; i < 4; i++){
            snapshot_playerCurrentScore[i] = gamedata.playerCurrentScore[i];
            snapshot_legWon[i] = gamedata.leg_Won[i];
            snapshot_markEarned[i] = gamedata.playerCricketTotalMarkEarned[i];
            for (int j = 0; j < 7; j++){
                snapshot_playerCricketMarks[i][j] = gamedata.playerCricketMark[i][j];
            }
        }

        for (int i = 0; i < 7; i ++){
            snapshot_cricketOpenSegmentCount[i] = gamedata.cricketOpenSegmentCount[i];
        }
    }

    /**
     * Exact mirror of takeSnapShot. It also restores leg_Won, and after the winning dart the
     * profiles and cricket_MPR saved by gameStatCalculation, so undoing a winning dart takes the
     * leg and its figures back.
     */
    private void rollBack(){
        currentPlayerScore = snapshot_currentPlayerScore;
        sessionScore = snapshot_sessionScore;
        for (int i = 0 ; i < 7 ; ++i){
            currentPlayerMark[i] = snapshot_currentPlayerMark[i];
            openSegmentCount[i] = snapshot_openSegmentCount[i];
        }

        for (int i = 0; i < 4; i++){
            gamedata.playerCurrentScore[i] = snapshot_playerCurrentScore[i];
            gamedata.leg_Won[i] = snapshot_legWon[i];
            gamedata.playerCricketTotalMarkEarned[i] = snapshot_markEarned[i];
            for (int j = 0; j < 7; j++){
                gamedata.playerCricketMark[i][j] = snapshot_playerCricketMarks[i][j];
            }
        }

        for (int i = 0; i < 7; i ++){
            gamedata.cricketOpenSegmentCount[i] = snapshot_cricketOpenSegmentCount[i];
        }
        // Profiles are restored only when the leg had been won, because only then did
        // gameStatCalculation fill the snapshot fields and change the profiles. The restored list
        // is written back to the profile file at once.
        if (gameCompleted){
            profileRegistry = snapshot_profileRegistry;
            gamedata.cricket_MPR = snapshot_cricket_MPR;
            savePlayerProfile();
        }
    }

    /**
     * Writes the whole GameData with Java serialization to the settings file in the app's files
     * directory. A failure is only logged.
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

    /**
     * Replaces gamedata with the object read from the file. A missing or unreadable file makes
     * saveSetting write the current gamedata instead, which in onCreate is the default object.
     */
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

    /**
     * Records one dart in slot currentDartNbr, which must be 0 to 2. It then plays sounds and
     * animations, snapshots the state, scores, redraws, labels the slot, checks for a won leg and
     * advances the dart count.
     */
    private void dartHandler(int segment, int multiply){
        int thisScore;
        // A local variable, so the leg result here is decided fresh for every dart.
        RoundStatus roundStatus = RoundStatus.GAME_CONTINUE;
        bouncedOnce = false;
        // Writing the slot first lets the third-dart checks further down see all three darts.
        dartSegment[currentDartNbr] = segment;
        dartMultiply[currentDartNbr] = multiply;
        thisScore = segment * multiply;

        // disable or enable [btnNextPlayer]
        if (currentDartNbr >= 2){
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
                btnNextPlayer.setVisibility(View.VISIBLE);
                if (gamedata.myNetworkPlayerID == currentPlayer){
                    btnNextPlayer.setEnabled(true);
                    bleSendKey((byte) 96);
                } else {
                    btnNextPlayer.setEnabled(false);
                }
            } else {
                btnNextPlayer.setVisibility(View.VISIBLE);
                bleSendKey((byte) 96);
            }
        }

        // The thrown-dart count is not among the snapshot fields.
        gamedata.cricketTotalDartThrown[currentPlayer]++;

        if (isSoundON){
            // Multiplier 1, or any unknown value, plays the single sound. Single and double bulls
            // use the bull shots instead, and a triple always plays the triple sound.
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

        // Only the bull gives 25 or 50. When the third dart hits the bull and the first two were
        // on segment 25, the hat trick plays; otherwise the bull animation plays.
        if (thisScore == 25  || thisScore == 50){
            if (currentDartNbr == 2){
                if (dartSegment[0] == 25 && dartSegment[1] == 25){
                    play_hatTrick();
                } else {
                    play_bulls();
                }
            } else {
                play_bulls();
            }
        }
        // The snapshot is taken after the slot and the thrown count are written but before
        // scoring, so a bounce undoes exactly this dart's marks and points.
        takeSnapShot();
        // Random cricket scores through randomMapping. Every other variant scores only segments
        // above 14, that is 15 to 20 and the bull.
        if (gamedata.enumGameName == 8){
            randomCricketScoreCal(segment, multiply);
        } else {
            if (segment > 14) cricketScoreCal(segment, multiply);
        }
        refreshScreen();
        String dartScoreText = new String();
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

        // Slot 0 and slot 1 get their labels. Any later dart takes the third label and the checks
        // for a full turn.
        switch (currentDartNbr){
            case 0:
                scoreDart1.setText(dartScoreText);
                break;
            case 1:
                scoreDart2.setText(dartScoreText);
                break;
            default:
                scoreDart3.setText(dartScoreText);
                // Three in a bed is three darts on the same number above 14 with the same
                // multiplier. White horse is three triples on numbers above 14 that scored nothing
                // this turn: T20, T19 and T18 on fresh numbers each just open a column for 0
                // points, but if 20 was already open the T20 adds 60 and no white horse plays.
                if (dartSegment[0] > 14 &&  dartSegment[0] == dartSegment[1]
                        && dartSegment[0] == dartSegment[2] && dartMultiply[0] == dartMultiply[1]
                        && dartMultiply[0] == dartMultiply[2]){
                    play_3inbed();
                } else if (dartSegment[0] > 14 &&  dartSegment[1] > 14 &&
                        dartSegment[2] > 14 && dartMultiply[0]==3 && dartMultiply[1]==3 && dartMultiply[2] == 3 && accum_score==0){
                    play_white_horse();
                }
                break;
        }

        // check if game completed
        if (gamedata.playerCricketMark[currentPlayer][0] > 2
                && gamedata.playerCricketMark[currentPlayer][1] > 2
                && gamedata.playerCricketMark[currentPlayer][2] > 2
                && gamedata.playerCricketMark[currentPlayer][3] > 2
                && gamedata.playerCricketMark[currentPlayer][4] > 2
                && gamedata.playerCricketMark[currentPlayer][5] > 2
                && gamedata.playerCricketMark[currentPlayer][6] > 2)
        {
            // Reached only when every one of the seven columns stands at 3 (open) or 4 (closed)
            // for the thrower. Under no-score rules that alone finishes the leg.
            if (scoreType == ScoreType.SCORE_NONE){
                roundStatus = RoundStatus.GAME_FINISHED;
            } else {
                // Finds the leading seat: the lowest score in cut-throat, otherwise the highest.
                // The strict comparison keeps the earlier seat on a tie.
                int winner = 0;
                for (int i = 0; i < gamedata.numberOfPlayer; i ++){
                    if (scoreType == ScoreType.SCORE_CUTTHOART){
                        if (gamedata.playerCurrentScore[winner] > gamedata.playerCurrentScore[i]) winner = i;
                    } else {
                        if (gamedata.playerCurrentScore[winner] < gamedata.playerCurrentScore[i]) winner = i;
                    }
                }       // have find the highest score or lowest score player
                // The leg finishes when the thrower leads or ties the leader. Example: seat 0 has
                // 60 and seat 1 has 60. When seat 1 closes everything, the leader is seat 0, but
                // the scores are equal, so the leg finishes. With seat 0 on 80 it would go on.
                if (winner == currentPlayer){
                    roundStatus = RoundStatus.GAME_FINISHED;
                } else if (gamedata.playerCurrentScore[currentPlayer] == gamedata.playerCurrentScore[winner]) {
                    roundStatus = RoundStatus.GAME_FINISHED;
                }
            }
        }

        // An unfinished turn moves to the next dart. A won leg locks input and hands over to the
        // winner animation and the statistics.
        switch (roundStatus){
            case GAME_CONTINUE:
                currentDartNbr++;
                // After the third dart, input closes and the count is pinned at 3. Three seconds
                // later a timer thread plays the take-your-darts sound.
                if (currentDartNbr > 2) {
                    currentDartNbr = 3;
                    acceptDart = false;
                    if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)) {
                        btnNextPlayer.setVisibility(View.VISIBLE);
                        if (currentPlayer == gamedata.myNetworkPlayerID) {
                            btnNextPlayer.setEnabled(true);
                        } else {
                            btnNextPlayer.setEnabled(false);
                        }
                    } else {
                        bleSendKey((byte) 96);
                        btnNextPlayer.setVisibility(View.VISIBLE);
                    }
                    // Like the other timers, it cancels itself after one run.
                    final Timer sndTimer1 = new Timer();
                    sndTimer1.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isSoundON) soundEffect.play(soundID_NextPlayer, 1);
                            sndTimer1.cancel();
                        }
                    }, 3000);
                }
                break;
            // The dart count advances and is capped at 3 in the same way, so a bounce of the
            // winning dart clears the right slot.
            case GAME_FINISHED:
                gameCompleted = true;
                acceptDart = false;
                currentDartNbr++;
                if (currentDartNbr > 2) currentDartNbr = 3;
                play_winner();
                // Statistics are saved right away. The dialogs that lead to the next leg or game
                // appear only when the winner animation ends.
                gameStatCalculation(currentPlayer);
                break;
            default:
                break;
        }
    }

    /**
     * Redraws from gamedata, not from the working arrays, so the score calculators copy the
     * working marks back before this runs.
     */
    private void refreshScreen(){

        // All four score boxes are written even when some are hidden.
        scoreBox_P1.setText(String.valueOf(gamedata.playerCurrentScore[0]));
        scoreBox_P2.setText(String.valueOf(gamedata.playerCurrentScore[1]));
        scoreBox_P3.setText(String.valueOf(gamedata.playerCurrentScore[2]));
        scoreBox_P4.setText(String.valueOf(gamedata.playerCurrentScore[3]));

        // The current seat's mark box and score box get the green frame, and every other box gets
        // the plain frame.
        switch (currentPlayer){
            case 0:
                markBox_P1.setBackgroundResource(R.drawable.border_frame_green);
                markBox_P2.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P3.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P4.setBackgroundResource(R.drawable.border_frame_white);
                scoreBox_P1.setBackgroundResource(R.drawable.border_frame_green);
                scoreBox_P2.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P3.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P4.setBackgroundResource(R.drawable.border_frame_black);
                break;
            case 1:
                markBox_P1.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P2.setBackgroundResource(R.drawable.border_frame_green);
                markBox_P3.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P4.setBackgroundResource(R.drawable.border_frame_white);
                scoreBox_P1.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P2.setBackgroundResource(R.drawable.border_frame_green);
                scoreBox_P3.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P4.setBackgroundResource(R.drawable.border_frame_black);
                break;
            case 2:
                markBox_P1.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P2.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P3.setBackgroundResource(R.drawable.border_frame_green);
                markBox_P4.setBackgroundResource(R.drawable.border_frame_white);
                scoreBox_P1.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P2.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P3.setBackgroundResource(R.drawable.border_frame_green);
                scoreBox_P4.setBackgroundResource(R.drawable.border_frame_black);
                break;
            case 3:
                markBox_P1.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P2.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P3.setBackgroundResource(R.drawable.border_frame_white);
                markBox_P4.setBackgroundResource(R.drawable.border_frame_green);
                scoreBox_P1.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P2.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P3.setBackgroundResource(R.drawable.border_frame_black);
                scoreBox_P4.setBackgroundResource(R.drawable.border_frame_green);
                break;
            default:
                break;
        }

        // Only seats in play are drawn. A count of 0 hides the image, 1 and 2 show hit images, 3
        // the open image and 4 or more the closed image. The current seat is drawn in white and
        // the others in black.
        for ( int i = 0; i< gamedata.numberOfPlayer; i ++){
            switch (i){
                case 0:
                    for (int j = 0; j < 7; j++){
                        switch (gamedata.playerCricketMark[i][j]){
                            case 0:
                                cricketMark_P1[j].setVisibility(View.INVISIBLE);
                                break;
                            case 1:
                                cricketMark_P1[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P1[j].setImageResource(R.drawable.cricket_hit_1_white);
                                else cricketMark_P1[j].setImageResource(R.drawable.cricket_hit_1_black);
                                break;
                            case 2:
                                cricketMark_P1[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P1[j].setImageResource(R.drawable.cricket_hit_2_white);
                                else cricketMark_P1[j].setImageResource(R.drawable.cricket_hit_2_black);
                                break;
                            case 3:
                                cricketMark_P1[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P1[j].setImageResource(R.drawable.cricket_open_white);
                                else cricketMark_P1[j].setImageResource(R.drawable.cricket_open_black);
                                break;
                            default:
                                cricketMark_P1[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P1[j].setImageResource(R.drawable.cricket_close_white);
                                else cricketMark_P1[j].setImageResource(R.drawable.cricket_close_black);
                                break;
                        }   //end of switch @gamedata.playerCricketMark[i][j]
                    }   //end of forloop j
                    break;
                case 1:
                    for (int j = 0; j < 7; j++){
                        switch (gamedata.playerCricketMark[i][j]){
                            case 0:
                                cricketMark_P2[j].setVisibility(View.INVISIBLE);
                                break;
                            case 1:
                                cricketMark_P2[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P2[j].setImageResource(R.drawable.cricket_hit_1_white);
                                else cricketMark_P2[j].setImageResource(R.drawable.cricket_hit_1_black);
                                break;
                            case 2:
                                cricketMark_P2[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P2[j].setImageResource(R.drawable.cricket_hit_2_white);
                                else cricketMark_P2[j].setImageResource(R.drawable.cricket_hit_2_black);
                                break;
                            case 3:
                                cricketMark_P2[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P2[j].setImageResource(R.drawable.cricket_open_white);
                                else cricketMark_P2[j].setImageResource(R.drawable.cricket_open_black);
                                break;
                            default:
                                cricketMark_P2[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P2[j].setImageResource(R.drawable.cricket_close_white);
                                else cricketMark_P2[j].setImageResource(R.drawable.cricket_close_black);
                                break;
                        }   //end of switch @gamedata.playerCricketMark[i][j]
                    }   //end of forloop j
                    break;
                case 2:

                    for (int j = 0; j < 7; j++){
                        switch (gamedata.playerCricketMark[i][j]){
                            case 0:
                                cricketMark_P3[j].setVisibility(View.INVISIBLE);
                                break;
                            case 1:
                                cricketMark_P3[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P3[j].setImageResource(R.drawable.cricket_hit_1_white);
                                else cricketMark_P3[j].setImageResource(R.drawable.cricket_hit_1_black);
                                break;
                            case 2:
                                cricketMark_P3[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P3[j].setImageResource(R.drawable.cricket_hit_2_white);
                                else cricketMark_P3[j].setImageResource(R.drawable.cricket_hit_2_black);
                                break;
                            case 3:
                                cricketMark_P3[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P3[j].setImageResource(R.drawable.cricket_open_white);
                                else cricketMark_P3[j].setImageResource(R.drawable.cricket_open_black);
                                break;
                            default:
                                cricketMark_P3[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P3[j].setImageResource(R.drawable.cricket_close_white);
                                else cricketMark_P3[j].setImageResource(R.drawable.cricket_close_black);
                                break;
                        }   //end of switch @gamedata.playerCricketMark[i][j]
                    }   //end of forloop j
                    break;
                case 3:
                    for (int j = 0; j < 7; j++){
                        switch (gamedata.playerCricketMark[i][j]){
                            case 0:
                                cricketMark_P4[j].setVisibility(View.INVISIBLE);
                                break;
                            case 1:
                                cricketMark_P4[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P4[j].setImageResource(R.drawable.cricket_hit_1_white);
                                else cricketMark_P4[j].setImageResource(R.drawable.cricket_hit_1_black);
                                break;
                            case 2:
                                cricketMark_P4[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P4[j].setImageResource(R.drawable.cricket_hit_2_white);
                                else cricketMark_P4[j].setImageResource(R.drawable.cricket_hit_2_black);
                                break;
                            case 3:
                                cricketMark_P4[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P4[j].setImageResource(R.drawable.cricket_open_white);
                                else cricketMark_P4[j].setImageResource(R.drawable.cricket_open_black);
                                break;
                            default:
                                cricketMark_P4[j].setVisibility(View.VISIBLE);
                                if (currentPlayer == i) cricketMark_P4[j].setImageResource(R.drawable.cricket_close_white);
                                else cricketMark_P4[j].setImageResource(R.drawable.cricket_close_black);
                                break;
                        }   //end of switch @gamedata.playerCricketMark[i][j]
                    }   //end of forloop j
                    break;
                default:
                    break;
            }   //end of switch (i)
        }   // end of for loop i
    }   //end of refresh function

    /**
     * Maps the number to its column (20 to column 0 down to 15 to column 5, bull to column 6),
     * then adds the dart's marks. Marks beyond three score points while the column is open.
     * Example with two players: on a fresh 20, a triple opens it with count 1 and 0 points; a
     * triple with 2 marks already opens it and scores 2 x 20 = 40.
     */
    private void cricketScoreCal(int segment, int multiply){
        int mark;
        boolean markValid = false;
        int bar_count;
        int thisScore = 0;

        // Numbers below 15 have no column, so the dart changes nothing.
        if (segment < 15) return;

        if (segment == 25) {
            mark = 6;
        } else {
            if (segment < 21)
                mark = 20 - segment;
            else return;
        }

        // Below 4 means the column is not yet closed for everyone. A closed column earns no points
        // and no mark credit.
        if (currentPlayerMark[mark] < 4){
            markValid = true;
            bar_count = currentPlayerMark[mark] + multiply;
            // Three or more marks in all: either this dart opens the column, or the column was
            // already open for this player.
            if (bar_count > 2){
                if (currentPlayerMark[mark] < 3){
                    openSegmentCount[mark]++;
                    // The last player to open a column closes it for every seat, and that dart
                    // scores nothing. With one player, the first opening closes the column at
                    // once.
                    if (openSegmentCount[mark] >= gamedata.numberOfPlayer){
                        currentPlayerMark[mark] = 4;
                        for (int i = 0; i < gamedata.numberOfPlayer; i++){
                            gamedata.playerCricketMark[i][mark] = 4;
                        }
                    } else {
                        currentPlayerMark[mark] = 3;
                        bar_count -= 3;
                        thisScore = bar_count * segment;
                    }
                } else {
                    // Already open: every mark of this dart scores. Example: a double 19 gives
                    // bar_count 5, minus 3 is 2, and 2 x 19 = 38.
                    currentPlayerMark[mark] = 3;
                    bar_count -= 3;
                    thisScore = bar_count * segment;
                }
            } else {
                // Fewer than three marks in all: only the mark count grows.
                currentPlayerMark[mark] = bar_count;
            }
        }
        // Normal scoring credits the points to the thrower.
        if (scoreType == ScoreType.SCORE_NORMAL){
            gamedata.playerCurrentScore[currentPlayer] += thisScore;
            currentPlayerScore = gamedata.playerCurrentScore[currentPlayer];
        }
        for (int i = 0; i< 7; i++){
            gamedata.playerCricketMark[currentPlayer][i] = currentPlayerMark[i];
        }
        // Credits the full multiplier, even the marks beyond three. A T20 on a column already at 2
        // marks adds 3.
        if (markValid == true){
            gamedata.playerCricketTotalMarkEarned[currentPlayer] += multiply;
        }
        // The working marks are written back above, and refreshScreen reads them from gamedata.
        if (scoreType == ScoreType.SCORE_NORMAL){
            accum_score += thisScore;
            gamedata.playerCurrentScore[currentPlayer] = currentPlayerScore;
        } else if (scoreType == ScoreType.SCORE_CUTTHOART){
            // Cut-throat gives the points to every other seat that has not opened the column.
            // Example: seat 0 with 20 open hits a single 20; seat 1 with 1 mark gets 20 and seat 2
            // with 20 open gets nothing.
            accum_score += thisScore;
            for (int i = 0; i < gamedata.numberOfPlayer; i++){
                if (i!= currentPlayer){
                    if (gamedata.playerCricketMark[i][mark] < 3){
                        gamedata.playerCurrentScore[i] += thisScore;
                    }
                }
            }
        }
    }

    /**
     * Draws seven distinct numbers from 1 to 20 plus the bull with a Fisher-Yates shuffle over 21
     * values, then takes the first seven. The bull may or may not be among them.
     */
    private void randomizeCricketSegment(){
        int randomSegment[] = new int[21];
        for (int i = 0; i < randomSegment.length; i++){
            randomSegment[i] = i + 1;
        }
        // The array starts as 1 to 21, and the last entry becomes 25, so the pool is 1 to 20 plus
        // the bull.
        randomSegment[20] = 25;             //replace 21 with bull

        // API 21 and above uses ThreadLocalRandom. Older levels use a Random seeded from the
        // clock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            for (int i = randomSegment.length - 1; i > 0; i--)
            {
                int index = rnd.nextInt(i + 1);
                // Simple swap
                int temp = randomSegment[index];
                randomSegment[index] = randomSegment[i];
                randomSegment[i] = temp;
            }
        } else {
            Random rnd = new Random(System.currentTimeMillis());
            for (int i = randomSegment.length - 1; i > 0; i--)
            {
                int index = rnd.nextInt(i + 1);
                // Simple swap
                int temp = randomSegment[index];
                randomSegment[index] = randomSegment[i];
                randomSegment[i] = temp;
            }
        }

        // The first seven shuffled values become the columns, in order.
        for (int i = 0; i < 7; i++){
            randomMapping[i] = randomSegment[i];
        }

    }

    /**
     * Same rules as cricketScoreCal, but the column is found by searching randomMapping, and
     * points use the number's face value, 25 for the bull. Example: if 7 sits in column 3, a
     * triple 7 on a column already open scores 3 x 7 = 21.
     */
    private void randomCricketScoreCal(int segment, int multiply){
        int mark;
        int bar_count;
        int thisScore = 0;
        boolean markValid = false;


        // The search stops at the first match. Since the drawn numbers are distinct, there is at
        // most one.
        for (mark = 0; mark < 7; ++mark){           //find mark position
            if (segment == randomMapping[mark]) {
                break;
            }
        }

        // A number outside the seven leaves mark at 7, and the dart changes nothing apart from the
        // thrown count.
        if (mark < 7) {
            if (currentPlayerMark[mark] < 4) {
                markValid = true;
                bar_count = currentPlayerMark[mark] + multiply;
                if (bar_count > 2) {
                    if (currentPlayerMark[mark] < 3) {
                        openSegmentCount[mark]++;
                        if (openSegmentCount[mark] >= gamedata.numberOfPlayer) {
                            currentPlayerMark[mark] = 4;
                            for (int i = 0; i < gamedata.numberOfPlayer; i++) {
                                gamedata.playerCricketMark[i][mark] = 4;
                            }
                        } else {
                            currentPlayerMark[mark] = 3;
                            bar_count -= 3;
                            thisScore = bar_count * segment;
                        }
                    } else {
                        currentPlayerMark[mark] = 3;
                        bar_count -= 3;
                        thisScore = bar_count * segment;
                    }
                } else {
                    currentPlayerMark[mark] = bar_count;
                }
            }
            // Same scoring split as the standard version, keyed by scoreType.
            if (scoreType == ScoreType.SCORE_NORMAL) {
                gamedata.playerCurrentScore[currentPlayer] += thisScore;
                currentPlayerScore = gamedata.playerCurrentScore[currentPlayer];
            }
            for (int i = 0; i < 7; i++) {
                gamedata.playerCricketMark[currentPlayer][i] = currentPlayerMark[i];
            }
            if (markValid == true) {
                gamedata.playerCricketTotalMarkEarned[currentPlayer] += multiply;
            }
            if (scoreType == ScoreType.SCORE_NORMAL) {
                accum_score += thisScore;
                gamedata.playerCurrentScore[currentPlayer] = currentPlayerScore;
            } else if (scoreType == ScoreType.SCORE_CUTTHOART) {
                accum_score += thisScore;
                for (int i = 0; i < gamedata.numberOfPlayer; i++) {
                    if (i != currentPlayer) {
                        if (gamedata.playerCricketMark[i][mark] < 3) {
                            gamedata.playerCurrentScore[i] += thisScore;
                        }
                    }
                }
            }
        }   //end of if (mark<7)
    }

    /**
     * Adds the won leg's figures to each seat's profile and saves the list. The entries are
     * changed in place through get, so the copy for rollBack is taken first.
     */
    private void gameStatCalculation(int winner){

        // Kept so that a bounce on the winning dart can take the figures back.
        snapshot_profileRegistry = ProfileData.copyOf(profileRegistry);
        snapshot_cricket_MPR = gamedata.cricket_MPR.clone();
        // leg_Won is part of the snapshot, so a bounce of the winning dart takes the leg back.
        gamedata.leg_Won[winner]++;

        // Only seats in play are updated. Each one finds its profile through
        // registryIndexOfPlayers.
        for (int i =0; i < gamedata.numberOfPlayer; i++){
            ProfileData profileData = new ProfileData();
            // The object from get replaces the new instance, so the fields below change the
            // registry's entry itself.
            profileData = profileRegistry.get(gamedata.registryIndexOfPlayers[i]); //read current player data

            //*************************************************
            //Cricket Game Stat
            //*************************************************
            profileData.cricket_Total_Dart_Thrown += gamedata.cricketTotalDartThrown[i];
            profileData.cricket_Total_Score += gamedata.playerCurrentScore[i];
            profileData.cricket_Total_Mark_Earned += gamedata.playerCricketTotalMarkEarned[i];
            // Lifetime marks per dart, 0 with no darts recorded. Example: 45 marks over 60 darts
            // gives 0.75 per dart and 2.25 per round.
            profileData.cricket_Mark_Per_Dart = profileData.cricket_Total_Dart_Thrown == 0 ? 0 : (float)profileData.cricket_Total_Mark_Earned /profileData.cricket_Total_Dart_Thrown;
            profileData.cricket_Avg_Mark_Per_Round = profileData.cricket_Mark_Per_Dart *3;

            //Game stat - Overall
            profileData.total_Game_Played++;
            // enumGameName above 8 counts as a medley game, and anything else as a cricket game.
            if (gamedata.enumGameName > 8) profileData.total_Medley_Played++;
            else profileData.total_Cricket_Played++;
            if (winner == i){
                profileData.total_Game_Won++;
            } else {
                profileData.total_Game_Loss++;
            }
            //update to gamedata dataset for game setting scene statistic summary
            gamedata.cricket_MPR[i] = profileData.cricket_Avg_Mark_Per_Round;

            //write back to profile registry
            profileRegistry.set(gamedata.registryIndexOfPlayers[i],profileData);            //write back a record

        }
        // The whole profile list is written to file once all seats are updated.
        this.savePlayerProfile();           // save stat to store profile
    }

    /**
     * Gives weaker players starting marks. It picks a table row from the average MPR, finds the
     * first step at which the gap to the best player fits, then adds one mark per step, cycling
     * through the columns. It only adds to gamedata.playerCricketMark and is run after a leg
     * reset.
     */
    private void handicapCalculator(){
        //cricket handicap table, handicap[level][marks]
        float handicapTable[][] = {{0,0.1f,0.2f,0.3f,0.4f,0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.4f},
                {0,0.2f,0.3f,0.5f,0.6f,0.8f,0.9f,1.1f,1.2f,1.4f,1.5f,1.7f,1.8f,2.0f,2.1f},
                {0.1f,0.3f,0.5f,0.7f,0.9f,1.1f,1.3f,1.5f,1.7f,1.9f,2.1f,2.3f,2.5f,2.7f,2.8f}};

        // Works on a copy of cricket_MPR, which holds each seat's lifetime marks per round.
        float tmpMPR[] = {0,0,0,0};     //handicap uses mark per round to calculate

        float avgMPR = 0, maxMPR = 0, diffMPR;
        int column = 0;
        int track = 0;

        // All four entries are copied, although only the seats in play are used below.
        for (int i =0; i< 4; i ++){
            tmpMPR[i] = gamedata.cricket_MPR[i];
        }

        for (int i = 0; i < gamedata.numberOfPlayer; i++){
            avgMPR += tmpMPR[i];
        }
        // Averaged over the seats in play: below 2 picks row 0, below 3 row 1, otherwise row 2.
        // Example: MPRs 2.5 and 1.0 average 1.75, which picks row 0.
        avgMPR = avgMPR/gamedata.numberOfPlayer;
        if (avgMPR < 2) column = 0;
        else if (avgMPR < 3) column = 1;
        else column = 2;

        // maxMPR starts at 0, so a seat with the highest MPR, or with every MPR at 0, gets no
        // handicap.
        for (int i = 0; i < gamedata.numberOfPlayer; i++){
            if (tmpMPR[i] > maxMPR){
                maxMPR = tmpMPR[i];
            }
        }

        //have got the maxMPR, use maxMPR to compare difference

        for (int i = 0; i < gamedata.numberOfPlayer; i++){
            // Only seats below the best MPR get marks. The gap is always positive here.
            if (gamedata.cricket_MPR[i] < maxMPR){     // Those have lower MPR will compute
                diffMPR = maxMPR - gamedata.cricket_MPR[i];
                // Finds the first step whose table value is at least the gap. Example in row 0: a
                // gap of 0.25 fails at 0, 0.1 and 0.2 and stops at step 3 (0.3). A gap of 1.5
                // passes all fourteen checks, and the loop ends with step 14.
                for (track = 0; track < 14; track++){
                    if (diffMPR <= handicapTable[column][track]){
                        break;
                    }
                }
                // Adds one mark for each step from the found step down to 1. Steps 1 to 7 hit
                // columns 0 to 6 and steps 8 to 14 cycle through them again. Example: step 3 adds
                // one mark to columns 2, 1 and 0; step 14 adds two marks to every column.
                do {
                    switch (track){
                        case 1:
                        case 8:
                            gamedata.playerCricketMark[i][0]++;
                            break;
                        case 2:
                        case 14:
                            gamedata.playerCricketMark[i][1]++;
                            break;
                        case 3:
                        case 9:
                            gamedata.playerCricketMark[i][2]++;
                            break;
                        case 4:
                        case 10:
                            gamedata.playerCricketMark[i][3]++;
                            break;
                        case 5:
                        case 11:
                            gamedata.playerCricketMark[i][4]++;
                            break;
                        case 6:
                        case 12:
                            gamedata.playerCricketMark[i][5]++;
                            break;
                        case 7:
                        case 13:
                            gamedata.playerCricketMark[i][6]++;
                            break;
                        default:
                            break;
                    }
                    // Step 0 matches the default case and only runs once, adding no mark.
                    track--;
                } while (track > 0);
            }
        }
    }

    /**
     * Hands over to another scene and closes this one: 1 opens the X01 scene with the board's name
     * and address, and any other value opens the main menu.
     */
    private void quitActivity(int nextActivity){

        // Closes the service link before the binding is dropped.
        mBLEservice.close();
        // The receiver registered in onCreate is unregistered here on every exit that sets
        // endActivity; onDestroy unregisters it on the others.
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBLEservice = null;

        // Every caller shown runs this from a timer three seconds after asking the board to
        // disconnect.
        switch (nextActivity){
            case 1:
                Intent intent = new Intent(this,X01GameScene.class);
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
     * Starts the next leg while keeping leg_Won and the profiles. Per-leg counts, scores, marks
     * and open counts are cleared, and PPD and MPR are reloaded from the profiles so the handicap
     * uses lifetime figures. The settings are saved before the branch.
     */
    private void continuePlay(){
        //Next leg will reset total dart thrown etc... except PPD and MPR
        for ( int i = 0 ; i < 4; i ++ ){
            // All four seats are reset, including seats that are not in play.
            gamedata.x01TotalDartThrown[i] = 0;
            gamedata.cricketTotalDartThrown[i] = 0;
            gamedata.playerCurrentScore[i] = 0;
            // Each seat's profile must exist at its registryIndexOfPlayers entry, since get is
            // called for all four seats.
            gamedata.x01_PPD[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).x01_Avg_Points_Per_Dart;
            gamedata.cricket_MPR[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).cricket_Avg_Mark_Per_Round;
            gamedata.playerCricketTotalMarkEarned[i] = 0;
            gamedata.cricketTotalMarkEarned[i] = 0;
            gamedata.playerX01_GameOpened[i] = 0;
            for (int j = 0; j < 7; j++){
                gamedata.playerCricketMark[i][j] = 0;
            }
        }
        // The activity's own openSegmentCount is cleared here too, since it is shared across seats
        // and outlives a turn.
        for (int j= 0; j < 7; j++){
            gamedata.cricketOpenSegmentCount[j] = 0;
            openSegmentCount[j] = 0;
        }

        // Saved before the branch, so the X01 scene reads the reset figures from the file.
        saveSetting();

        scoreDart1.setText("---");
        scoreDart2.setText("---");
        scoreDart3.setText("---");
        dartSegment[0] = 0;
        dartSegment[1] = 0;
        dartSegment[2] = 0;
        dartMultiply[0] = 0;
        dartMultiply[1] = 0;
        dartMultiply[2] = 0;

        // Input opens for now; the network check below may close it again.
        acceptDart= true;
        sessionScore = 0;
        bouncedOnce = false;

        acceptDart= true;
        currentDartNbr = 0;
        sessionScore = 0;
        bouncedOnce = false;
        currentPlayer = 0;
        nameCurrentPlayer.setText(gamedata.nameOfPlayers[0]);
        roundStatus = RoundStatus.GAME_CONTINUE;
        bustedCount = 0;
        gameCompleted = false;

        // The button is hidden until the third dart of the new leg.
        btnNextPlayer.setVisibility(View.INVISIBLE);

        //Check if it is back to X01 or Cricket Game
        if ( gamedata.enumGameName > 4 && gamedata.enumGameName < 9){

            // enumGameName 5..8 are the cricket variants and stay in this scene; any other value
            // hands over to the X01 scene after three seconds. The handicap is applied only when
            // gamedata.handicap is set, as in onCreate.
            if (gamedata.handicap == true) handicapCalculator();
            // Seat 0 starts the leg, so its marks, handicapped or not, fill the working array.
            currentPlayerScore = gamedata.playerCurrentScore[0];                //compulsory should be equal to zero
            for (int i = 0; i < 7; i++){
                currentPlayerMark[i] = gamedata.playerCricketMark[0][i];
                openSegmentCount[i] = 0;
            }
            refreshScreen();
            // As in onCreate, in network play only the device whose player throws first takes
            // darts.
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
                // currentPlayer is 0 here, so only the device of seat 0 keeps input open.
                if (currentPlayer == gamedata.myNetworkPlayerID ){
                    bleSendKey((byte) 85);              //Green Light
                } else {
                    acceptDart = false;
                }
            } else {
                bleSendKey((byte) 85);              //Green Light
            }
        } else {
            // Stops the network subscription before leaving.
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork) && pubnub != null) {
                pubnub.unsubscribeAll();
                pubnub.stop();
                pubnub = null;
            }
            // endActivity is set before the disconnect call, so the disconnected broadcast does
            // not start a reconnect.
            endActivity = true;
            mBLEservice.disconnect(mBLEdeviceAddress);
            // Waits three seconds, then quitActivity opens the X01 scene.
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
     * Starts a new game with the same players. Unlike continuePlay it also clears leg_Won. It
     * stays in this scene for enumGameName 5 to 8 and above 12; any other value sends key 94 and
     * moves to the X01 scene.
     */
    private void reloadGame(){
        //Next game will reset total dart thrown etc... except PPD and MPR
        //no need to clean up player registry as for reload, player is the same

        for ( int i = 0 ; i < 4; i ++){
            // leg_Won goes back to 0, so the next winner check counts legs from the start again.
            gamedata.leg_Won[i] = 0;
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
            openSegmentCount[j] = 0;
        }
        // The reset figures are saved before either branch.
        saveSetting();

        scoreDart1.setText("---");
        scoreDart2.setText("---");
        scoreDart3.setText("---");
        dartSegment[0] = 0;
        dartSegment[1] = 0;
        dartSegment[2] = 0;
        dartMultiply[0] = 0;
        dartMultiply[1] = 0;
        dartMultiply[2] = 0;

        //Check if it is back to X01 or Cricket Game
        if ( gamedata.enumGameName > 12 || (gamedata.enumGameName > 4 && gamedata.enumGameName < 9)){

            // The handicap is applied to the freshly cleared marks, as in onCreate.
            if (gamedata.handicap == true) handicapCalculator();
            currentPlayerScore = gamedata.playerCurrentScore[0];                //compulsory should be equal to zero
            for (int i = 0; i < 7; i++){
                currentPlayerMark[i] = gamedata.playerCricketMark[0][i];
            }
            refreshScreen();

            // The turn state is reset here, after refreshScreen has run; onCreate and continuePlay
            // set it before redrawing.
            acceptDart= true;
            currentDartNbr = 0;
            sessionScore = 0;
            bouncedOnce = false;
            currentPlayer = 0;
            nameCurrentPlayer.setText(gamedata.nameOfPlayers[0]);
            roundStatus = RoundStatus.GAME_CONTINUE;
            bustedCount = 0;
            gameCompleted = false;

            // As in onCreate, in network play only the device whose player throws first takes
            // darts.
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){

                // Seat 0 throws first, so this tests the device's own seat number directly.
                if (gamedata.myNetworkPlayerID == 0 ){
                    bleSendKey((byte) 85);              //Green Light
                } else {
                    acceptDart = false;
                }
            } else {
                bleSendKey((byte) 85);              //Green Light
            }
        } else {
            // Stops the network subscription before leaving, as the other exits do.
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork) && pubnub != null) {
                pubnub.unsubscribeAll();
                pubnub.stop();
                pubnub = null;
            }
            // The key is sent before the disconnect call below, while the GATT link is still up.
            bleSendKey((byte) 94);
            // endActivity is set before the disconnect call, so the disconnected broadcast does
            // not reconnect.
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
     * Undoes the last dart of the turn, or the winning dart of a leg, at most once until the next
     * dart, through bouncedOnce. In network play only the thrower's device acts, and it publishes
     * the bounce first so the opponent mirrors it.
     */
    private void dartBounceHandler(){
        if (!bouncedOnce) {
            // In network play a bounce on the opponent's turn is ignored here. The opponent's
            // device reports its own bounces.
            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
                if (currentPlayer != gamedata.myNetworkPlayerID ){
                    return;
                }
                //publish bounce to remote
                Map<String, Object> theMeta = new HashMap<String, Object>();
                // Meta matches the filter expression, so only the opponent's device receives the
                // bounce.
                theMeta.put("sender", pnConfiguration.getUuid());
                theMeta.put("receipant", gamedata.networkOpponent );
                PN_message msg = new PN_message();
                msg.setSender(pnConfiguration.getUuid());
                msg.setRecipient(gamedata.networkOpponent);
                msg.setChannel(gamedata.networkGameRoom);
                msg.setCommand(getResources().getString(R.string.pn_command_game_data));
                msg.setDataType(getResources().getInteger(R.integer.pnDataType_GameAction));
                msg.setData(getResources().getInteger(R.integer.pnDataKey_bounce));

                pubnub.publish().channel(gamedata.networkGameRoom).meta(theMeta).message(msg).async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        // Check whether request successfully completed or not.
                        if (status.isError()) {
                            Log.i(Activity_Tag, "Error publish Bounced Key");
                        } else {
                            Log.i(Activity_Tag, "Bounced Key published");
                        }
                    }
                });
            }
            // bouncedOnce blocks a second rollback, which would restore the same snapshot, until
            // dartHandler clears it.
            if (isSoundON) soundEffect.play(soundID_Bounced, 1);
            bouncedOnce = true;
            // A rollback happens only when a dart was thrown this turn or the leg was won. Open
            // leg or game dialogs close, and the win is cancelled.
            if (gameCompleted || currentDartNbr>0){
                rollBack();
                if (dialogGameOver != null && dialogGameOver.isShowing()){
                    dialogGameOver.dismiss();
                }
                if (dialogLegCompleted != null && dialogLegCompleted.isShowing()){
                    dialogLegCompleted.dismiss();
                }
                // In local play input reopens when darts remain. After the third dart it stays
                // closed and the next-player button stays shown. In network play input stays as it
                // was.
                if (currentDartNbr < 3 && gamedata.gameMode == getResources().getInteger(R.integer.gameModeLocal)){
                    acceptDart= true;
                }
                gameCompleted = false;
            }

            // The dart count is not moved back, so the bounced dart uses up its slot. Example: a
            // bounce after the second dart clears slot 1 and labels it, and the next dart goes
            // into slot 2.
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
     * Records a dart that missed the board: it counts as thrown, its slot is emptied and the count
     * moves to the next dart. The snapshot is retaken, so a bounce after it undoes only the miss.
     * Like a dart on the board, it is ignored once the turn is over (third dart, leg won). In
     * network play the throwing player's device publishes the miss, and the other side records it
     * when the message arrives.
     */
    private void dartMissedHandler(){
        // Like a dart on the board, a miss is refused once input is closed.
        if (!acceptDart) return;
        // Only the thrower's own device publishes. The receiving device calls this method with
        // input opened briefly and does not publish again.
        if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)
                && currentPlayer == gamedata.myNetworkPlayerID){
            //publish missed to remote
            Map<String, Object> theMeta = new HashMap<String, Object>();
            theMeta.put("sender", pnConfiguration.getUuid());
            theMeta.put("receipant", gamedata.networkOpponent );
            PN_message msg = new PN_message();
            msg.setSender(pnConfiguration.getUuid());
            msg.setRecipient(gamedata.networkOpponent);
            msg.setChannel(gamedata.networkGameRoom);
            msg.setCommand(getResources().getString(R.string.pn_command_game_data));
            msg.setDataType(getResources().getInteger(R.integer.pnDataType_GameAction));
            msg.setData(getResources().getInteger(R.integer.pnDataKey_Missed));

            pubnub.publish().channel(gamedata.networkGameRoom).meta(theMeta).message(msg).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    // Check whether request successfully completed or not.
                    if (status.isError()) {
                        Log.i(Activity_Tag, "Error publish Missed Key");
                    } else {
                        Log.i(Activity_Tag, "Missed Key published");
                    }
                }
            });
        }
        // The miss sound plays on both devices, since each one calls this method.
        if (isSoundON) soundEffect.play(soundID_Missed, 1);
        // Counted as thrown before the snapshot, so a later rollback keeps the count.
        gamedata.cricketTotalDartThrown[currentPlayer]++;
        // Retaken after the count, so a bounce that follows the miss has nothing to undo but the
        // count.
        takeSnapShot();
        // A miss on slot 0 or 1 only clears the slot and sets the label. Slot 2 also ends the
        // turn.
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
                // disable or enable [btnNextPlayer]
                if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
                    // Only the thrower's device sends key 96 to its board and enables the
                    // next-player button.
                    if (currentPlayer == gamedata.myNetworkPlayerID ) {
                        bleSendKey((byte) 96);
                        btnNextPlayer.setEnabled(true);
                    } else {
                        btnNextPlayer.setEnabled(false);
                    }
                    btnNextPlayer.setVisibility(View.VISIBLE);
                } else {
                    bleSendKey((byte) 96);
                    btnNextPlayer.setVisibility(View.VISIBLE);

                }
                // Together with the increment below, the count passes 3 and is then pinned at 3.
                currentDartNbr++;
                acceptDart = false;
                btnNextPlayer.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        // Moves to the next slot. The cap keeps the count at 3 once all darts are used.
        currentDartNbr++;
        if (currentDartNbr > 2) {
            currentDartNbr = 3;
        }

    }

    /**
     * Fills the list with four default entries named "PLAYER : 1" to "PLAYER : 4", replacing
     * whatever it held.
     */
    public void profileRegistry_init(){
        profileRegistry.clear();
        // Four entries, enough for registryIndexOfPlayers values 0 to 3.
        for (int i = 1; i < 5; i++){
            ProfileData profile = new ProfileData();
            profile.playerName = "PLAYER : " + i;
            profileRegistry.add(profile);
        }
    }

    /**
     * Writes the whole profile list with Java serialization to the profile file in the app's files
     * directory. A failure is only logged.
     */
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
                // The cast is unchecked, so the file has to hold a list of ProfileData written by
                // savePlayerProfile.
                profileRegistry = (ArrayList<ProfileData>) objectInputStream.readObject();
            } catch (IOException e) {
                Log.v(Activity_Tag, "Unable to open File Input Stream");
                // The defaults are saved right away, replacing the unreadable file.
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
     * Dispatches the screen buttons by view id.
     */
    @Override
    public void onClick(View v) {
        // Back asks for confirmation. On yes, the network subscription stops, endActivity is set,
        // the board disconnects, and after three seconds the main menu opens.
        if (v.getId() == R.id.button_Cricket_BACK){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("QUITING GAME WILL LOST CURRENT GAME DATA");
            builder.setPositiveButton( "SURE ?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork) && pubnub != null){
                                pubnub.unsubscribeAll();
                                pubnub.stop();
                                pubnub = null;
                            }
                            // Set before the disconnect call so that the broadcast does not start
                            // a reconnect.
                            endActivity = true;
                            mBLEservice.disconnect(mBLEdeviceAddress);
                            // The timer runs quitActivity with 0, which opens the main menu.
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
        } else if (v.getId() == R.id.button_Cricket_music){
            // Toggles the music. The player is paused and resumed rather than released; it is null
            // when bgMusic picked no track, and the button is disabled then.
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
        } else if (v.getId() == R.id.button_Cricket_sound){
            // Only the flag changes. Every sound call checks isSoundON before playing.
            if (isSoundON) {
                isSoundON = false;
                btnSound.setBackgroundResource(R.drawable.button_sound_disabled_300);
                Log.d(Activity_Tag, "Sound is disabled");
            } else {
                isSoundON = true;
                btnSound.setBackgroundResource(R.drawable.button_sound_300);
                Log.d(Activity_Tag, "Sound is enabled");
            }
        } else if (v.getId() == R.id.button_Cricket_NextPlayer){
            // After the handler the button hides and the screen redraws, even in network play when
            // the handler did nothing.
            nextPlayerHandler();
            btnNextPlayer.setVisibility(View.INVISIBLE);
            refreshScreen();
        } else if (v.getId()== R.id.button_Cricket_BounceOut) {
            // Same handler as the board's bounce key.
            dartBounceHandler();
        } else if (v.getId() == R.id.button_Cricket_Missed){

            // Same handler as the board's missed key. It refuses the miss once input is closed.
            dartMissedHandler();

        } else if (v.getId() == R.id.button_Cricket_info){
            // Shows the rules for the current variant in a WebView inside a dialog.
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

            // The page is loaded before the dialog is created and shown.
            WebView webview = (WebView)layoutView.findViewById(R.id.webView_Instruction);
            // Pages for enumGameName 5 to 8 are the cricket variants, 13 to 16 use the medley
            // rules, and any other value shows the general instructions.
            switch (gamedata.enumGameName){
                case 5:                                 //standard cricket
                    // A language value of "ko" selects the pages with the _de suffix; any other
                    // value selects the _en pages.
                    if(gamedata.language.contentEquals("ko")) {
                        webview.loadUrl("file:///android_asset/rule_cricket_de.html");
                    } else {
                        webview.loadUrl("file:///android_asset/rule_cricket_en.html");
                    }
                    break;
                case 6:                                 //cut-throat cricket
                    if(gamedata.language.contentEquals("ko")) {
                        webview.loadUrl("file:///android_asset/rule_cut_throat_cricket_de.html");
                    } else {
                        webview.loadUrl("file:///android_asset/rule_cut_throat_cricket_en.html");
                    }
                    break;
                case 7:                                 //no score cricket
                    if(gamedata.language.contentEquals("ko")) {
                        webview.loadUrl("file:///android_asset/rule_noscore_cricket_de.html");
                    } else {
                        webview.loadUrl("file:///android_asset/rule_noscore_cricket_en.html");
                    }
                    break;
                case 8:                                 //random cricket
                    if(gamedata.language.contentEquals("ko")) {
                        webview.loadUrl("file:///android_asset/rule_random_cricket_de.html");
                    } else {
                        webview.loadUrl("file:///android_asset/rule_random_cricket_en.html");
                    }
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                    if(gamedata.language.contentEquals("ko")) {
                        webview.loadUrl("file:///android_asset/rule_medley_de.html");
                    } else {
                        webview.loadUrl("file:///android_asset/rule_medley_en.html");
                    }
                    break;
                default:                                //general instruction
                    webview.loadUrl("file:///android_asset/generalinstruction.html");
                    break;
            }
            // The background is made transparent, and a tap outside closes the dialog.
            AlertDialog instructionAlert = builder.create();
            instructionAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            instructionAlert.setCancelable(true);
            instructionAlert.setCanceledOnTouchOutside(true);
            instructionAlert.show();
            // The size is chosen from the display width in pixels: below 1100 gives 400 by 400,
            // below 1300 gives 500 by 500, and wider displays 800 by 800. setLayout is called
            // after show, once the dialog has a window.
            if (disp_size_x < 1100) {
                instructionAlert.getWindow().setLayout(400, 400);
                instructionAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            } else if ( disp_size_x < 1300) {
                instructionAlert.getWindow().setLayout(500, 500);
                instructionAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            } else if ( disp_size_x < 1800) {
                instructionAlert.getWindow().setLayout(800, 800);
                instructionAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            } else {
                instructionAlert.getWindow().setLayout(800, 800);
                instructionAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            }
        } else if (v.getId() == R.id.button_Cricket_profile){
            // Lists legs won and MPR for each seat in play.
            Log.v(Activity_Tag, "Statistic Button is pressed");
            String msgGameStat = new String();
            // The MPR shown is gamedata.cricket_MPR, which onCreate loads from settings and
            // gameStatCalculation updates after each won leg.
            for (int i = 0; i< gamedata.numberOfPlayer; i++){
                msgGameStat += "Player " + (i+1) + " - " + gamedata.nameOfPlayers[i] +"\r\n";
                msgGameStat += "Legs Won: " + gamedata.leg_Won[i] + ", MPR: " + gamedata.cricket_MPR[i] +"\r\n" +"\r\n";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("GAME STATISTICS");
            builder.setMessage(msgGameStat);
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
            // Stored in dialogLegCompleted, so a bounce closes this dialog as well.
            dialogLegCompleted = builder.create();
            dialogLegCompleted.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogLegCompleted.setCancelable(true);
            dialogLegCompleted.setCanceledOnTouchOutside(true);
            dialogLegCompleted.show();
            if (disp_size_x < 1100){
                dialogLegCompleted.getWindow().setLayout(400, 400);
                dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            } else if ( disp_size_x < 1300) {
                dialogLegCompleted.getWindow().setLayout(500, 500);
                dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            } else if ( disp_size_x < 1800) {
                dialogLegCompleted.getWindow().setLayout(800, 800);
                dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            } else {
                dialogLegCompleted.getWindow().setLayout(800, 800);
                dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
            }
            // These calls run last, so the buttons end at 24 and 20 whatever the width branch set.
            dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(24);
            dialogLegCompleted.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
        }
    }

    /**
     * Ends the turn: clears the dart slots, then advances the seat. In network play only the
     * thrower's device does this, publishing first and closing its input; the opponent advances
     * when the message arrives. In local play key 85 goes to the board and input opens for the
     * next seat.
     */
    private void nextPlayerHandler(){

        // The slots are cleared before the mode check, so they are cleared even when a network
        // device does not advance.
        for (int i = 0; i < 3; i++) {
            dartSegment[i] = 0;
            dartMultiply[i] = 0;
        }
        currentDartNbr = 0;
        sessionScore = 0;
        bouncedOnce = false;

        // In network play a press on the opponent's turn only clears the slots and counters above.
        if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){

            // The message tells the opponent to advance, and the next seat then throws on that
            // device.
            if (currentPlayer == gamedata.myNetworkPlayerID ) {
                //publish next player to remote
                Map<String, Object> theMeta = new HashMap<String, Object>();
                theMeta.put("sender", pnConfiguration.getUuid());
                theMeta.put("receipant", gamedata.networkOpponent);
                PN_message msg = new PN_message();
                msg.setSender(pnConfiguration.getUuid());
                msg.setRecipient(gamedata.networkOpponent);
                msg.setChannel(gamedata.networkGameRoom);
                msg.setCommand(getResources().getString(R.string.pn_command_game_data));
                msg.setDataType(getResources().getInteger(R.integer.pnDataType_GameAction));
                msg.setData(getResources().getInteger(R.integer.pnDataKey_NextPlayer));

                pubnub.publish().channel(gamedata.networkGameRoom).meta(theMeta).message(msg).async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        // Check whether request successfully completed or not.
                        if (status.isError()) {
                            Log.i(Activity_Tag, "Error publish Next Player");
                        } else {
                            Log.i(Activity_Tag, "Next Player published");
                        }
                    }
                });

                //proceed for next player locally
                currentPlayer++;
                // Wraps from the last seat in play back to seat 0.
                if (currentPlayer > gamedata.numberOfPlayer - 1) {
                    currentPlayer = 0;
                }
                nameCurrentPlayer.setText(gamedata.nameOfPlayers[currentPlayer]);
                currentPlayerScore = gamedata.playerCurrentScore[currentPlayer];
                for (int i = 0; i < 7; i++) {
                    currentPlayerMark[i] = gamedata.playerCricketMark[currentPlayer][i];
                }
                scoreDart1.setText("---");
                scoreDart2.setText("---");
                scoreDart3.setText("---");
                accum_score = 0;
                takeSnapShot();
                // Input closes because the next seat belongs to the other device.
                acceptDart = false;
                btnNextPlayer.setVisibility(View.INVISIBLE);
                refreshScreen();
            }
        } else {
            // Sent before the advance, telling the board the next turn has started.
            bleSendKey((byte) 85);              //Green Light
            currentPlayer++;
            if (currentPlayer > gamedata.numberOfPlayer - 1) {
                currentPlayer = 0;
            }
            nameCurrentPlayer.setText(gamedata.nameOfPlayers[currentPlayer]);
            currentPlayerScore = gamedata.playerCurrentScore[currentPlayer];
            for (int i = 0; i < 7; i++) {
                currentPlayerMark[i] = gamedata.playerCricketMark[currentPlayer][i];
            }
            scoreDart1.setText("---");
            scoreDart2.setText("---");
            scoreDart3.setText("---");
            accum_score = 0;
            takeSnapShot();
            // In local play every seat throws on this device, so input reopens.
            acceptDart= true;
            btnNextPlayer.setVisibility(View.INVISIBLE);
            refreshScreen();
        }
    }

    //Play Celebration
    private void play_bulls(){
        // All celebrations share celebrationView. Any running one is stopped and hidden before the
        // new one is picked.
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.crk_bulls);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.flipping_h);
        // A repeat count of 2 plays the flip three times in all.
        animation.setRepeatCount(2);

        celebrationView.setAnimation(animation);
        // The listener on the view's property animator hides the view when that animator ends.
        celebrationView.animate().setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                celebrationView.setVisibility(View.GONE);
            }
        });
        celebrationView.setVisibility(View.VISIBLE);
        celebrationView.animate().start();

        if(isSoundON) soundEffect.play(soundID_Bulls, 1);
    }

    /**
     * Places its image 100 pixels right of the visible frame's centre, at the top of the frame,
     * before the falling animation starts.
     */
    private void play_ton80(){
        Rect rect = new Rect();
        Window window = getWindow();

        // getWindowVisibleDisplayFrame fills rect with the visible part of the window, leaving out
        // the system bars.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.crk_ton80);
        // setX and setY take pixels, so the offset from the centre is 100 pixels on every screen.
        celebrationView.setX(rect.centerX()+100);
        celebrationView.setY(rect.top);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fall_bouncing);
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
        if(isSoundON) soundEffect.play(soundID_Ton80, 1);
    }

    /**
     * Same layout and animation as play_ton80, with its own image and sound.
     */
    private void play_highTon(){
        Rect rect = new Rect();
        Window window = getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.crk_high_ton);
        celebrationView.setX(rect.centerX()+100);
        celebrationView.setY(rect.top);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fall_bouncing);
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
        if(isSoundON) soundEffect.play(soundID_HighTon, 1);
    }

    /**
     * Same layout and animation as play_ton80, with its own image and sound.
     */
    private void play_lowTon(){
        Rect rect = new Rect();
        Window window = getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.crk_low_ton);
        celebrationView.setX(rect.centerX()+100);
        celebrationView.setY(rect.top);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fall_bouncing);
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
        if(isSoundON) soundEffect.play(soundID_LowTon, 1);
    }

    /**
     * Played when the third dart of a turn hits the bull and the first two were on segment 25.
     */
    private void play_hatTrick(){
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.crk_hat_trick);
        // Uses a rotating animation, unlike the flip used for a single bull.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.h_rotate);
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

        if(isSoundON) soundEffect.play(soundID_HatTrick, 1);
    }

    /**
     * Played when all three darts hit the same number above 14 with the same multiplier.
     */
    private void play_3inbed(){
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.three_in_bed);
        // Uses the same stamping animation as play_white_horse.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamping);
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

        if(isSoundON) soundEffect.play(soundID_3inbed, 1);
    }

    /**
     * Played for three triples on numbers above 14 that scored no points this turn.
     */
    private void play_white_horse(){
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.white_horse);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamping);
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
        if(isSoundON) soundEffect.play(soundID_WhiteHorse, 1);
    }

    /**
     * Plays the winner animation. When it ends, a dialog either ends the game or starts the next
     * leg. gameStatCalculation has already raised leg_Won when this runs.
     */
    private void play_winner(){
        if (celebrationView != null) {
            celebrationView.clearAnimation();
            celebrationView.setVisibility(View.GONE);
        }
        celebrationView = (ImageView)findViewById(R.id.crk_winner);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.winning);
        celebrationView.setAnimation(animation);
        // The next step is decided in the end callback, after leg_Won already includes this leg.
        celebrationView.animate().setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                celebrationView.setVisibility(View.GONE);
                int i;
                // The game is over once any seat in play has reached numberOfLeg legs.
                for (i = 0; i < gamedata.numberOfPlayer ; i++){
                    if (gamedata.leg_Won[i] >= gamedata.numberOfLeg) break;
                }
                // Game over: the dialog offers a new game, which goes to the main menu, or playing
                // again with the same players through reloadGame.
                if (i < gamedata.numberOfPlayer){              // game is really over
                    AlertDialog.Builder builder = new AlertDialog.Builder(cricket_game_scene.this);
                    builder.setCancelable(true);
                    builder.setTitle("WINNER");
                    String msgGameStat = new String();

                    // In team play, seats 0 and 2 form Team 1 and seats 1 and 3 form Team 2. Team
                    // 2 is named when neither seat 0 nor seat 2 has reached numberOfLeg.
                    if (gamedata.teamPlay == true) {
                        if (gamedata.leg_Won[0] < gamedata.numberOfLeg && gamedata.leg_Won[2] < gamedata.numberOfLeg) {
                            msgGameStat += "Team 2 Wins!" + "\r\n" + "\r\n";
                        }
                        else {
                            msgGameStat += "Team 1 Wins!" + "\r\n" + "\r\n";
                        }
                    } else {
                        // The seat named is the thrower of the winning dart.
                        msgGameStat += gamedata.nameOfPlayers[currentPlayer] + " Wins!" + "\r\n" + "\r\n";
                    }

                    // Lists legs won and MPR for each seat in play.
                    for (i=0; i < gamedata.numberOfPlayer; i++) {
                        msgGameStat += "Player " + (i+1) + " - " + gamedata.nameOfPlayers[i] +"\r\n";
                        msgGameStat += "Legs Won: " + gamedata.leg_Won[i] + ", MPR: " + gamedata.cricket_MPR[i] +"\r\n" +"\r\n";
                    }
                    builder.setMessage(msgGameStat);
                    // New game: profiles and settings are saved, the network subscription stops
                    // and key 94 goes to the board. endActivity is set before the disconnect, and
                    // after three seconds the main menu opens.
                    builder.setPositiveButton("NEW GAME?",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saved before leaving, so the next scene reads the updated
                                    // profiles and settings.
                                    savePlayerProfile();
                                    saveSetting();
                                    if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork) && pubnub != null) {
                                        pubnub.unsubscribeAll();
                                        pubnub.stop();
                                        pubnub = null;
                                    }
                                    // Sent while the GATT link is still up, before the disconnect
                                    // below.
                                    bleSendKey((byte) 94);

                                    // Set before the disconnect so that the broadcast does not
                                    // start a reconnect.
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
                    // Play again: the profiles are saved first, then reloadGame clears the match,
                    // including leg_Won.
                    builder.setNegativeButton("PLAY AGAIN?",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    savePlayerProfile();            //remember to clear current match data AFTER save to profile
                                    dialog.dismiss();
                                    reloadGame();
                                }
                            });

                    // Kept in dialogGameOver so that a bounce of the winning dart can close it.
                    dialogGameOver = builder.create();
                    dialogGameOver.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // It cannot be cancelled or closed by touching outside, so the match waits for
                    // one of the two buttons or a bounce.
                    dialogGameOver.setCancelable(false);
                    dialogGameOver.setCanceledOnTouchOutside(false);
                    dialogGameOver.show();
                    if (disp_size_x < 1100){
                        dialogGameOver.getWindow().setLayout(400, 400);
                        dialogGameOver.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    } else if ( disp_size_x < 1300) {
                        dialogGameOver.getWindow().setLayout(500, 500);
                        dialogGameOver.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                    } else if ( disp_size_x < 1800) {
                        dialogGameOver.getWindow().setLayout(800, 800);
                        dialogGameOver.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                    } else {
                        dialogGameOver.getWindow().setLayout(800, 800);
                        dialogGameOver.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                    }
                    dialogGameOver.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(24);

                    // The next-player button is removed once the game is over.
                    btnNextPlayer.setVisibility(View.GONE);

                } else {                    //game not over yet
                    // show game stat for each individual player/team
                    // continue play button for next leg
                    String msgGameStat = new String();
                    // Leg won but not the game: this dialog shows each seat's legs and MPR, and OK
                    // starts the next leg.
                    for (i = 0; i< gamedata.numberOfPlayer; i++){
                        msgGameStat += "Player " + (i+1) + " - " + gamedata.nameOfPlayers[i] +"\r\n";
                        msgGameStat += "Legs Won: " + gamedata.leg_Won[i] +", MPR: " + gamedata.cricket_MPR[i] +"\r\n" +"\r\n";
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(cricket_game_scene.this);
                    builder.setCancelable(true);
                    builder.setTitle("GAME STATISTICS");
                    builder.setMessage(msgGameStat);
                    // OK saves profiles and settings, then continuePlay starts the next leg.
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

                    // The negative button has empty text and only closes the dialog.
                    builder.setNegativeButton("",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    dialogLegCompleted = builder.create();
                    dialogLegCompleted.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // It cannot be cancelled, so the leg moves on only through OK or is undone by
                    // a bounce.
                    dialogLegCompleted.setCancelable(false);
                    dialogLegCompleted.setCanceledOnTouchOutside(false);
                    dialogLegCompleted.show();
                    if (disp_size_x < 1100) {
                        dialogLegCompleted.getWindow().setLayout(400, 400);
                        dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                    } else if ( disp_size_x < 1300) {
                        dialogLegCompleted.getWindow().setLayout(500, 500);
                        dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                    } else if ( disp_size_x < 1800) {
                        dialogLegCompleted.getWindow().setLayout(800, 800);
                        dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                    } else {
                        dialogLegCompleted.getWindow().setLayout(800, 800);
                        dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                    }
                    dialogLegCompleted.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(24);


                    btnNextPlayer.setVisibility(View.GONE);
                }
            }
        });

        // The view is shown and its animator started after the listener is set.
        celebrationView.setVisibility(View.VISIBLE);
        celebrationView.animate().start();

        // In network play only the winner's device plays the winner sound; the other device plays
        // the game-over sound.
        if (gamedata.gameMode == getResources().getInteger(R.integer.gameModeNetwork)){
            if (currentPlayer == gamedata.myNetworkPlayerID) {
                if(isSoundON) soundEffect.play(soundID_Winner, 1);
            }else {
                if(isSoundON) soundEffect.play(soundID_GameOver, 1);
            }
        } else {
            if(isSoundON) soundEffect.play(soundID_Winner, 1);
        }

    }



}
