/*
 * Runs the game setup screen of a dart game app. It restores saved settings and player profiles
 * from serialized files, lets the user choose the game, players, legs, in/out options, handicap
 * and music, and writes those choices back before it launches a game activity. A Bluetooth LE scan
 * looks for a board whose advertised name matches ble_device_id; two seconds after a match,
 * bleDeviceFound enables Play and picks the device whose name and address are passed to the game
 * screen. In online mode a PubNub client joins a lobby channel and lists occupants whose presence
 * state names the selected game. A start-game / acknowledge message pair then fixes the host and
 * remote roles before a network game starts. loadPlayProfile must run before loadSetting, because
 * saving settings reads the profile registry.
 */
package com.jalbemex.evmappboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.presence.PNSetStateResult;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the spinners, radio groups, handicap switch, buttons and presence
 * list. Each callback tells its sources apart by view id, so a new widget wired to this class
 * needs its own id branch in the matching handler, or its events are silently ignored.
 */
public class GameSetup extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener{

    /**
     * Tag for the Log calls; several PubNub callbacks log with the same text written out instead
     * of this constant.
     */
    private static final String Activity_Tag = "GoDart - GameSetup";

    private TextView titleGameSelector, titlePlayerSelector_1, titlePlayerSelector_2, titlePlayerSelector_3, titlePlayerSelector_4;
    private Button joinButton, backButton, playButton, favoriteButton;
    private ImageView backgroundImage;
    private ProgressBar connectionProgress;
    private TextView connectionProgressText;
    private Spinner numPlayerSelector;
    private Spinner gameSelector;
    private Spinner playerSelector_1, playerSelector_2, playerSelector_3, playerSelector_4;
    private RadioGroup gameModeSelector, legSelector, inOptionSelector, outOptionSelector, musicSelector;
    private Switch handicapSwitch;
    /**
     * Holds the settings and per-game state that saveSetting serializes and loadSetting reads
     * back. loadSetting may replace this instance with the one read from file, so nothing should
     * keep a reference to it taken before that load.
     */
    private GameData gamedata;
    /**
     * Player profiles read from file. Spinner positions are indexes into this list, and
     * saveSetting reads average statistics from the entries at registryIndexOfPlayers for all four
     * slots, so each stored index must be below the list size.
     */
    private ArrayList<ProfileData> profileRegistry;
    /**
     * Player names in registry order, so a spinner position is the same number as the registry
     * index it stands for.
     */
    private String[] playerList, playerListDefault;
    private String[] gameNames;
    /**
     * Full number-of-players list from resources; entry 4 is the team option that onItemSelected
     * adds back when an X01 game is chosen.
     */
    private String[] nPlayerItem;
    /**
     * Backs dataAdapter_nPlayerSelect and holds four or five entries, depending on whether the
     * team option is currently offered for the selected game.
     */
    private ArrayList<String> nPlayerList;
    private ArrayAdapter<String> dataAdapter_nPlayerSelect;

    /**
     * Null while music is off. Each change of the music option stops and releases the current
     * player before it creates the next one.
     */
    private MediaPlayer backgroundMusic;

    /**
     * Request code checked in onActivityResult; if the user cancels that request, the screen
     * closes.
     */
    private static final int REQUEST_ENABLE_BT = 1;             // Return Value from BLE Activity Request

    /*
    Variable Definition for BLE Advertising Function
    in GameSetup, the scanner detects the BLE device whose name matches ble_device_id
    */
    public boolean mBleSupported = true;
    /**
     * Null when the device has no Bluetooth adapter, in which case onCreate shows a message and
     * finishes.
     */
    private BluetoothAdapter mBLEAdapter;
    /**
     * Scanner used on API 21 and later; it is null while Bluetooth is off, so bleScanLeDevice
     * fetches it again before scanning.
     */
    private BluetoothLeScanner mBLEScanner;
    private ScanCallback bleScanCallback;
    /**
     * Scan callback used below API 21 through the adapter's older startLeScan and stopLeScan
     * calls.
     */
    private BluetoothAdapter.LeScanCallback bleApdapterScanCallback;
    /**
     * Set when the binding in mServiceConnection connects and cleared again when the service
     * disconnects.
     */
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Next slot to write in the ten-entry device log. It wraps from 9 back to 0, so the eleventh
     * match overwrites the first.
     */
    private int mBLEdeviceLogIndex = 0;
    /**
     * Index into the device log picked by bleDeviceFound. Until then it is 255, outside the
     * ten-entry arrays, so it may only be used once mBLEdeviceFound is true.
     */
    private int mBLE_DeviceToConnect = 255;
    /**
     * Set by bleDeviceFound. It gates both game-start paths and stops onResume from starting a new
     * scan.
     */
    private boolean mBLEdeviceFound = false;
    /**
     * The name, address and RSSI arrays are parallel: slot i of each describes the same
     * advertisement. onCreate sizes all three to 10.
     */
    private String[] mBLEdeviceName;
    private String[] mBLEdeviceAddress;
    private int[] mBLErssi;
    /**
     * Becomes true once either scan callback has been created. Until then bleScanLeDevice returns
     * without touching the scanner.
     */
    private boolean mScannerReady = false;
    /**
     * Records whether a scan was started, so onPause stops only a running scan and onResume does
     * not start a second one.
     */
    private boolean mScanning = false;

    /*
    Variable definition for Network Game Component
    */
    PubNub pubnub;
    /**
     * Replaced in onCreate. Its UUID is this player's network identity, used as the sender in
     * every published message and as the player name in network games.
     */
    PNConfiguration pnConfiguration;
    private SubscribeCallback subscribeCallback;

    private GoogleApiClient client;                             // Client return from Google API

    /**
     * The game names stored here become keys of this user's presence state. Other clients' hereNow
     * scans look up that state using their own selected game name.
     */
    private HashMap<String, String> nPN_List_UserState;           // Hashmap to store the User and its corresponding game name to which he/she is waiting
    private ArrayList<HashMap<String, String>> nPN_PresenceList;  // Arraylist for the adapter to store and display for online user
    private ListView onlinePlayerListView;                        // ListView object to display the online user list
    private PN_PresenceListAdpater nPN_PresenceListAdapter;       // Adapter for ListView in Game Setup page, arrangement for item display

    /**
     * A cancelled java.util.Timer cannot schedule again, so every cancel in this class also sets
     * this field to null; the online branch creates a fresh Timer when it finds null.
     */
    private Timer tmCheckGameRoomPresence;
    /**
     * Holds the body of the presence refresh. The online branch schedules a new wrapper task that
     * calls run on this task every ten seconds.
     */
    private TimerTask checkGameRoomPresence;

    /*
    Initializing the BluetoothLE Service in GameSetup
    */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs once the binding made by startBluetoothLeService connects. The connected-device
        // count is queried only if the service's initialize call returns true.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothLeService.initialize()) {
                mBluetoothLeService.numConnectedDevices();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that later code sees that no service is bound.
            mBluetoothLeService = null;
        }
    };

    /**
     * Builds the screen in a fixed order: network client, profiles, settings, restored widgets,
     * lobby client and presence task, buttons, background, then Bluetooth. The order matters,
     * because saving settings needs the profiles and the widget restores read the loaded settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_setup);

        /*
        Network Game Initialization Procedure
        Initialize the Pubnub Server connection by providing the pubnub key to the server.
         */

        networkGameInit();
        /*
        The Following section are Local Game Initialization Procedure
        Features information about players are retrieved from file and store in "ProfileData"
         */

        profileRegistry = new ArrayList<ProfileData>();

        // Load Player Profile Data from File
        // if Player Profile File does not exist, then use the default, which is the reset profile

        loadPlayProfile();

        // Initialize the game data for the setting by retrieving those from the file

        gamedata = new GameData();
        // Must follow loadPlayProfile. When the settings file is missing or unreadable,
        // loadSetting calls saveSetting, which looks up profileRegistry entries for all four
        // player slots.
        loadSetting();

        // Build the player name list from the profile registry

        ProfileData theProfile = new ProfileData();
        // Names are copied in registry order, so playerList[i] is the name of profile i and
        // spinner positions double as registry indexes.
        playerList = new String[profileRegistry.size()];
        for(int i=0; i< profileRegistry.size(); i++){
            theProfile = profileRegistry.get(i);
            playerList[i] = theProfile.playerName;
        }

        // Initialize the log of found BLE devices

        mBLEdeviceAddress = new String[10];
        mBLEdeviceName = new String[10];
        mBLErssi = new int[10];
        // Each slot starts with empty strings and an RSSI of -1000 dBm, far below any real
        // reading. An unused slot therefore never wins bleDeviceFound's strongest-signal
        // comparison.
        for (int i=0; i<10; i++){
            mBLEdeviceName[i] = "";
            mBLEdeviceAddress[i] = "";
            mBLErssi[i] = -1000;
        }

        // The order of this list defines enumGameName: position 0 is game 1. onItemSelected
        // applies different option rules to games 1 to 4, 5 to 8, and 9 and above.
        gameNames = getResources().getStringArray(R.array.game_list);
        titleGameSelector = (TextView)findViewById(R.id.gameSetup_Title_SelectGame);
        titleGameSelector.setText(getResources().getString(R.string.title_game_selector));
        gameSelector = (Spinner)findViewById(R.id.gameSelectSpinner);
        numPlayerSelector = (Spinner)findViewById(R.id.numberOfPlayerSpinner);
        playerSelector_1 = (Spinner)findViewById(R.id.player1_SelectSpinner);
        playerSelector_2 = (Spinner)findViewById(R.id.player2_SelectSpinner);
        playerSelector_3 = (Spinner)findViewById(R.id.player3_SelectSpinner);
        playerSelector_4 = (Spinner)findViewById(R.id.player4_SelectSpinner);
        titlePlayerSelector_1 = (TextView)findViewById(R.id.gameSetup_Title_Player_Selector_1);
        titlePlayerSelector_2 = (TextView)findViewById(R.id.gameSetup_Title_Player_Selector_2);
        titlePlayerSelector_3 = (TextView)findViewById(R.id.gameSetup_Title_Player_Selector_3);
        titlePlayerSelector_4 = (TextView)findViewById(R.id.gameSetup_Title_Player_Selector_4);

        // call two adapter to combine the game name and the java list
        ArrayAdapter<String> dataAdapter_gameSelect = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, gameNames);
        //Setting the ArrayAdapter data on the Spinner
        gameSelector.setAdapter(dataAdapter_gameSelect);
        // The listener is attached before the saved selection is applied, so the selection event
        // for the restored game reaches onItemSelected and its per-game option rules.
        gameSelector.setOnItemSelectedListener(this);
        // enumGameName is 1-based and spinner positions are 0-based; a saved game 3, for example,
        // selects position 2.
        gameSelector.setSelection(gamedata.enumGameName -1);

        // retrieve the array description for number-of-player-option spinner from xml
        // convert in into new ArrayList<String> to allow changes
        nPlayerItem = getResources().getStringArray(R.array.numberOfPlayerSelection);
        nPlayerList = new ArrayList<String>(Arrays.asList(nPlayerItem));
        //Initialize the ArrayAdapter data on the Spinner for the number-of-player-option item
        dataAdapter_nPlayerSelect = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, nPlayerList);
        // The adapter wraps nPlayerList itself, so adding or removing items through the adapter
        // changes that list as well.
        numPlayerSelector.setAdapter(dataAdapter_nPlayerSelect);
        numPlayerSelector.setOnItemSelectedListener(this);
        // The position is the player count minus one. A saved team game stores numberOfPlayer as
        // 4, so it is restored on the team entry, position 4.
        numPlayerSelector.setSelection(gamedata.teamPlay ? 4 : gamedata.numberOfPlayer -1);

        //Initialize adapter for player selection spinner, data retrieve from player profile data

        ArrayAdapter<String> dataAdapter_playerList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, playerList);
        //Setting the ArrayAdapter data on the Spinner
        playerSelector_1.setAdapter(dataAdapter_playerList);
        // All four player spinners share one adapter, so every slot offers the same names in
        // registry order.
        playerSelector_2.setAdapter(dataAdapter_playerList);
        playerSelector_3.setAdapter(dataAdapter_playerList);
        playerSelector_4.setAdapter(dataAdapter_playerList);
        playerSelector_1.setOnItemSelectedListener(this);
        playerSelector_2.setOnItemSelectedListener(this);
        playerSelector_3.setOnItemSelectedListener(this);
        playerSelector_4.setOnItemSelectedListener(this);

        // The saved registry indexes are used directly as positions, matching the way
        // onItemSelected stores pos.
        playerSelector_1.setSelection(gamedata.registryIndexOfPlayers[0]);
        playerSelector_2.setSelection(gamedata.registryIndexOfPlayers[1]);
        playerSelector_3.setSelection(gamedata.registryIndexOfPlayers[2]);
        playerSelector_4.setSelection(gamedata.registryIndexOfPlayers[3]);

        // Initializing the Leg Selector, which is a Radio Group

        legSelector = (RadioGroup)findViewById(R.id.radio_group_leg);
        legSelector.setOnCheckedChangeListener(this);
        // Only 1, 3, 5 and 7 legs have buttons. Any other saved value checks the single-leg button
        // and is corrected in gamedata as well, so the saved value and the screen agree.
        switch(gamedata.numberOfLeg){
            case 1:
                legSelector.check(R.id.radio_leg_single);
                break;
            case 3:
                legSelector.check(R.id.radio_leg_3);
                break;
            case 5:
                legSelector.check(R.id.radio_leg_5);
                break;
            case 7:
                legSelector.check(R.id.radio_leg_7);
                break;
            default:
                legSelector.check(R.id.radio_leg_single);
                gamedata.numberOfLeg = 1;
                break;
        }

        // Initializing the In-Option Selector, which is a Radio Group
        inOptionSelector = (RadioGroup)findViewById(R.id.radio_group_inOption);
        inOptionSelector.setOnCheckedChangeListener(this);
        // In-option codes 1, 2 and 3 stand for single, double and master. Any other value,
        // including the 0 written by a network game, is shown as single and stored as 1.
        switch(gamedata.enumOptionIN){
            case 1:
                inOptionSelector.check(R.id.radio_inOption_single);
                break;
            case 2:
                inOptionSelector.check(R.id.radio_inOption_double);
                break;
            case 3:
                inOptionSelector.check(R.id.radio_inOption_master);
                break;
            default:
                inOptionSelector.check(R.id.radio_inOption_single);
                gamedata.enumOptionIN = 1;
                break;
        }

        // Initializing the Out-Option Selector, which is a Radio Group
        outOptionSelector = (RadioGroup)findViewById(R.id.radio_group_outOption);
        outOptionSelector.setOnCheckedChangeListener(this);
        // Out-options follow the same code mapping: unknown values, including a network game's 0,
        // become single and are stored as 1.
        switch(gamedata.enumOptionOUT){
            case 1:
                outOptionSelector.check(R.id.radio_outOption_single);
                break;
            case 2:
                outOptionSelector.check(R.id.radio_outOption_double);
                break;
            case 3:
                outOptionSelector.check(R.id.radio_outOption_master);
                break;
            default:
                outOptionSelector.check(R.id.radio_outOption_single);
                gamedata.enumOptionOUT = 1;
                break;
        }

        // Initializing the Background Music Selector, which is a Radio Group
        backgroundMusic = null;
        musicSelector = (RadioGroup)findViewById(R.id.radio_group_BGmusic);
        musicSelector.setOnCheckedChangeListener(this);
        // Music codes 1 to 3 choose a track and any other value chooses Off. If this changes the
        // checked button, onCheckedChanged creates and starts the track and records its code.
        switch(gamedata.bgMusic){
            case 1:
                musicSelector.check(R.id.radio_BGmusic_Techno);
                break;
            case 2:
                musicSelector.check(R.id.radio_BGmusic_Piano);
                break;
            case 3:
                musicSelector.check(R.id.radio_BGmusic_Electric);
                break;
            default:
                musicSelector.check(R.id.radio_BGmusic_Off);
                break;
        }

        // Initializing the Game mode selector, which is a radio group
        gameModeSelector  = (RadioGroup)findViewById(R.id.radio_group_GameMode);
        // Local mode is checked, and the mode selector is then hidden from the user.
        gameModeSelector.setOnCheckedChangeListener(this);
        gameModeSelector.check(R.id.radio_Local_Game_Mode);
        gameModeSelector.setVisibility(View.INVISIBLE);


        // "Join Game Room" button, hidden by default
        joinButton = (Button)findViewById(R.id.button_setup_page_join_game_room);
        // The join button belongs to online mode; the game-mode branches of onCheckedChanged show
        // or hide it.
        joinButton.setVisibility(View.GONE);
        joinButton.setOnClickListener(this);

        /*
        This section is for network game function only
        Maintain and update the list of online players in the Game Room for this game
        Allow the remote player to select who he like to have a match with.
         */

        nPN_List_UserState = new HashMap<>();        // Assign memory for storing User name and Game Name, in the form of Key/Value Pair
        nPN_List_UserState.clear();                  // Clear the contents of the HashMap when the page is created

        onlinePlayerListView = (ListView)findViewById(R.id.NetPlayer_Presence_List);
        onlinePlayerListView.setVisibility(View.GONE);

        nPN_PresenceList = new ArrayList<HashMap<String, String>>();              // Create an array list for storing online Player allow connection to the server
        // Fills the list with 30 placeholder rows before the adapter is attached. Switching to
        // online mode, or any presence refresh, clears these rows before adding real occupants.
        updatePN_PresenceList();
        nPN_PresenceListAdapter = new PN_PresenceListAdpater(this, nPN_PresenceList);       // Create the adapter for the online player list
        onlinePlayerListView.setAdapter(nPN_PresenceListAdapter);


        // Clicking a row sends a start-game invitation to that user; see onItemClick.
        onlinePlayerListView.setOnItemClickListener(this);
        onlinePlayerListView.setSelection(0);

        // Set up Subscription & Subscription Callback
        // Only messages from other users addressed to this user pass the filter

        pnConfiguration = new PNConfiguration();
        // This client takes its keys from string resources and uses the stored network UUID, so
        // every published message carries that UUID.
        pnConfiguration.setSubscribeKey(getString(R.string.pubnub_subscribe_key));
        pnConfiguration.setPublishKey(getString(R.string.pubnub_publish_key));
        pnConfiguration.setUuid(gamedata.networkUUID);
        // PubNub tests this expression against the meta map sent with each message. Invitations
        // and acknowledgements both set meta sender and receipant, so only messages addressed to
        // this UUID by someone else arrive. With UUID A, a message with sender B and receipant A
        // passes, while one with sender A is dropped.
        pnConfiguration.setFilterExpression("(sender != '" + gamedata.networkUUID + "') && (receipant == '" + gamedata.networkUUID + "')");

        pubnub.stop();                               // The client from networkGameInit is stopped before this one replaces it
        pubnub = new PubNub(pnConfiguration);        // Create a Pubnub connection with the server using the subscribe and publish key

        // Setup a Subscription Callback for Processing Incoming Message and Waiting Between Sending the Invite Message

        pubnub.addListener(new SubscribeCallback() {
            // Logs connection changes only; unexpected-disconnect events are skipped entirely, and
            // decryption errors are ignored.
            @Override
            // status of PN connection
            public void status(final PubNub pubnub, PNStatus status) {

                if(status.getCategory() != PNStatusCategory.PNUnexpectedDisconnectCategory){
                    if(status.getCategory() == PNStatusCategory.PNConnectedCategory){
                        // Connect event. You can do stuff like publish, and know you'll get it.
                        // Or just use the connected event to confirm you are subscribed for
                        // UI / internal notifications, etc
                        System.out.println("Pubnub is connected");
                    }
                    else if(status.getCategory() == PNStatusCategory.PNReconnectedCategory){

                        Log.d("GoDart - GameSetup", "Reconnected to PN network");

                        // Happens as part of our regular operation. This event happens when
                        // radio / connectivity is lost, then regained.
                    }
                    else if(status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory){

                    }
                }
            }

            // Runs on a PubNub thread, so widget changes are posted with runOnUiThread while
            // gamedata fields are set directly. The two commands carry out the handshake that
            // starts a network match.
            @Override
            // when message is received from server
            public void message(PubNub pubnub, PNMessageResult message) {

                if(message.getChannel() != null) {

                    // The payload is converted to text and parsed into a PN_message. A
                    // JSONException is only printed; the command checks below still run on
                    // pn_message.
                    String msg_content = message.getMessage().toString();

                    System.out.println("PN received message : " + msg_content);

                    PN_message pn_message = new PN_message();
                    // convert incoming json string (message) to Java object

                    try {

                        JSONObject json = new JSONObject(msg_content);
                        pn_message.convertFromJson(json);

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                    // An invitation: this client becomes the host, player 0, and replies with an
                    // acknowledgement. With this UUID B and inviter A, the room is named "B vs A",
                    // player 0 is B and player 1 is A. Because contains is used, this branch is
                    // tested before the acknowledgement branch.
                    if(pn_message.getCommand().contains(getResources().getString(R.string.pn_command_start_game))){

                        // New Game invitation received, acknowledge it and start the game as host

                        gamedata.enumGameName = pn_message.getEnumGameName();
                        // A game number from the remote side that is outside the list falls back
                        // to game 1, which keeps setSelection(enumGameName - 1) inside the
                        // spinner's range.
                        if(gamedata.enumGameName < 1 || gamedata.enumGameName > gameNames.length){
                            gamedata.enumGameName = 1;
                        }

                        GameSetup.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Runs on the UI thread; nameOfGame is read back from the spinner
                                // so that it is the exact list entry for the chosen game.
                                gameSelector.setSelection(gamedata.enumGameName - 1, true);
                                gamedata.nameOfGame = gameSelector.getSelectedItem().toString();

                            }
                        });

                        // A network match is always two players with no handicap: 5 legs for game
                        // 2 and 3 legs for any other game.
                        gamedata.numberOfPlayer = 2;

                        if(gamedata.enumGameName == 2){
                            gamedata.numberOfLeg = 5;
                        }
                        else {
                            gamedata.numberOfLeg = 3;
                        }
                        gamedata.handicap = false;
                        // Code 0 matches none of the radio options. When these settings are loaded
                        // again, onCreate shows single and stores 1.
                        gamedata.enumOptionIN = 0;
                        gamedata.enumOptionOUT = 0;
                        gamedata.gameMode = getResources().getInteger(R.integer.gameModeNetwork);

                        // The room name is this UUID, " vs ", then the inviter's UUID. The
                        // acknowledgement carries it in its channel field, so both sides store the
                        // same room name.
                        String gameRoom = String.format("%s vs %s", pnConfiguration.getUuid(), pn_message.getSender());
                        gamedata.networkGameRoom = gameRoom;
                        gamedata.networkOpponent = pn_message.getSender();

                        gamedata.myNetworkPlayerID = 0;  // 0 - host, 1 - remote
                        gamedata.nameOfPlayers[0] = pnConfiguration.getUuid();
                        gamedata.nameOfPlayers[1] = pn_message.getSender();

                        // These meta keys are what the receiving client's filter expression tests,
                        // so they must name this UUID as sender and the inviter as receipant.
                        Map<String, Object> theMeta = new HashMap<>();
                        theMeta.put("sender", pnConfiguration.getUuid());
                        theMeta.put("receipant", pn_message.getSender());

                        PN_message msg = new PN_message();

                        msg.setSender(pnConfiguration.getUuid());
                        msg.setRecipient(pn_message.getSender());
                        msg.setChannel(gameRoom);
                        msg.setCommand(getResources().getString(R.string.pn_command_ack_start_game));

                        msg.setEnumGameName(gamedata.enumGameName);

                        // The reply goes out on the lobby channel, not the room. Only the
                        // inviter's filter lets it through, because it is the only receipant
                        // named.
                        pubnub.publish()
                                .channel(getResources().getString(R.string.pubnub_game_lobby_channel))
                                .meta(theMeta)
                                .message(msg)
                                .async(new PNCallback<PNPublishResult>() {
                                    @Override
                                    public void onResponse(PNPublishResult result, PNStatus status) {

                                        if (status.isError()) {

                                            System.out.println("Error publish START GAME command");

                                        } else {

                                            System.out.println("START GAME command published");

                                        }
                                    }
                                });

                        // Persists the network settings to the game-setting file and resets the
                        // per-game counters before the match starts.
                        saveSetting(0);

                        // startNetworkGame starts an activity or shows a toast, so it is posted to
                        // the UI thread.
                        GameSetup.this.runOnUiThread(new Runnable() {

                            public void run() {

                                startNetworkGame();

                            }
                        });

                    }

                    else if(pn_message.getCommand().contains(getResources().getString(R.string.pn_command_ack_start_game))){

                        // Invitation acknowledged by the remote player, prepare for the game and start it

                        gamedata.enumGameName = pn_message.getEnumGameName();
                        // Same range guard as for an invitation: game numbers outside the list
                        // become game 1.
                        if(gamedata.enumGameName < 1 || gamedata.enumGameName > gameNames.length){
                            gamedata.enumGameName = 1;
                        }

                        GameSetup.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                gameSelector.setSelection(gamedata.enumGameName - 1, true);
                                gamedata.nameOfGame = gameSelector.getSelectedItem().toString();

                            }
                        });

                        gamedata.numberOfPlayer = 2;

                        if(gamedata.enumGameName == 2){
                            gamedata.numberOfLeg = 5;
                        }
                        else {
                            gamedata.numberOfLeg = 3;
                        }
                        gamedata.handicap = false;
                        gamedata.enumOptionIN = 0;
                        gamedata.enumOptionOUT = 0;
                        gamedata.gameMode = getResources().getInteger(R.integer.gameModeNetwork);

                        // This reads the channel field inside the message, which the host set to
                        // its "host vs inviter" room name, not the PubNub channel the message came
                        // on.
                        gamedata.networkGameRoom = pn_message.getChannel();
                        gamedata.networkOpponent = pn_message.getSender();

                        // The inviter is the remote side, player 1. The host that acknowledged is
                        // player 0, so both clients hold the same player order.
                        gamedata.myNetworkPlayerID = 1;  // 0 - host, 1 - remote
                        gamedata.nameOfPlayers[0] = pn_message.getSender();
                        gamedata.nameOfPlayers[1] = pnConfiguration.getUuid();

                        saveSetting(0);

                        GameSetup.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                startNetworkGame();

                            }
                        });

                    }

                }
                else{

                    // below is just displaying received message, may be used for debug
                    Log.d("GoDart - GameSetup", "PN received Subscription message : ");
                    // A message without a channel is only logged with its subscription.
                    Log.d("GoDart - GameSetup", message.getSubscription().toString());

                }
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {

                // need to check what type of message it is, "Join", "Leave", "Subscribe", etc

                String currentChannel = presence.getChannel().toString();

                // Presence events are only logged; the list on screen is refreshed by hereNow
                // queries.
                String userName = presence.getUuid().toString();

                String state = "";
                if (presence.getState() != null) {
                    state = presence.getState().asText();
                }

                System.out.println("PN Presence Result Callback :  Channel = " + currentChannel + ", User = " + userName + ", State = " + state);
            }
        });

        // Initialize Check Game Room Presence Service
        tmCheckGameRoomPresence = new Timer();
        // Creating the Task to do the check
        checkGameRoomPresence = new TimerTask() {
            @Override
            public void run() {

                // This runs on the Timer thread. The list is emptied on the UI thread below and then
                // refilled there as the asynchronous hereNow reply arrives.
                pubnub.hereNow()
                        .channels(Arrays.asList(getString(R.string.pubnub_game_lobby_channel)))
                        .includeUUIDs(true)      // true or false
                        .includeState(true)      // true or false
                        .async(new PNCallback<PNHereNowResult>() {
                            @Override
                            public void onResponse(PNHereNowResult result, PNStatus status) {
                                if(status.isError()){

                                    // error handling

                                    Log.d("GoDart - GameSetup", "Pubnub HereNow Error");
                                }
                                else{

                                    // handle response

                                    for(PNHereNowChannelData channelData : result.getChannels().values()){
                                        System.out.println("---");
                                        System.out.println("channel:" + channelData.getChannelName());
                                        System.out.println("occupancy: " + channelData.getOccupancy());
                                        System.out.println("occupants:");
                                        for(PNHereNowOccupantData occupant : channelData.getOccupants()){

                                            String userUUID = occupant.getUuid();

                                            // Presence state is the map of game names set by the
                                            // join button. An occupant is listed only if its state
                                            // has a key equal to this client's nameOfGame; the
                                            // value is not checked. For example, state {G:
                                            // waiting} is listed only while the game named G is
                                            // selected.
                                            LinkedHashMap<String, String> map = (LinkedHashMap)occupant.getState();

                                            if(map != null) {

                                                if(map.get(gamedata.nameOfGame) != null) {

                                                    HashMap<String, String> tempMap = new HashMap<>();
                                                    tempMap.put(getResources().getString(R.string.key_pn_presence_list_item_username), userUUID);

                                                    GameSetup.this.runOnUiThread(new Runnable() {

                                                        public void run() {
                                                            // Rows are added on the UI thread, the same thread
                                                            // that clears the list, so the adapter never sees
                                                            // the list change from another thread.
                                                            nPN_PresenceList.add(tempMap);
                                                            nPN_PresenceListAdapter.notifyDataSetChanged();
                                                        }

                                                    });

                                                    System.out.println("User: " + userUUID + " State: " + map.toString());
                                                }
                                                else{
                                                    System.out.println("User: " + userUUID + " not in this room");
                                                }
                                            }
                                            else{
                                                System.out.println("User: " + userUUID);
                                            }

                                        }
                                    }

                                }
                            }
                        });

                // This clear and notify run before the hereNow reply returns, so they show the
                // emptied list until the callback adds rows.
                GameSetup.this.runOnUiThread(new Runnable() {
                    public void run() {

                    nPN_PresenceList.clear();       // Clear the "Player Nearby" list when Check Game Still Visible
                    nPN_PresenceListAdapter.notifyDataSetChanged();

                }});

            }
        };

        // set up the handicap switch

        handicapSwitch = (Switch)findViewById(R.id.switch_handicap);
        // With one player, handicap is forced off. With more players, the switch shows the saved
        // value but starts disabled until the player-count handler enables it for two or more
        // players.
        handicapSwitch.setOnCheckedChangeListener(this);
        if(gamedata.numberOfPlayer == 1){
            gamedata.handicap = false;
            handicapSwitch.setChecked(false);
            handicapSwitch.setText(R.string.title_switch_handicap);
        }
        else {
            handicapSwitch.setEnabled(false);
            if(gamedata.handicap == true){
                handicapSwitch.setChecked(true);
                handicapSwitch.setText(R.string.title_switch_handicap);
            }
            else{
                handicapSwitch.setChecked(false);
                handicapSwitch.setText(R.string.title_switch_handicap);
            }
        }

        // set up the three buttons, back-to-menu, start-game, favorite

        backButton = (Button) findViewById(R.id.button_setup_page_BACK);
        backButton.setOnClickListener(this);

        // Play stays dimmed, unclickable and disabled until bleDeviceFound enables it on the UI
        // thread.
        playButton = (Button) findViewById(R.id.button_setup_page_PLAY);
        playButton.setVisibility(View.VISIBLE);
        playButton.setAlpha(0.5f);
        playButton.setClickable(false);
        playButton.setEnabled(false);

        favoriteButton = (Button) findViewById(R.id.button_setup_page_favorite);
        favoriteButton.setVisibility(View.VISIBLE);

        // set up the connection progress indicator, will disappear when device connected through BLE

        connectionProgress = (ProgressBar)findViewById(R.id.gameSetup_Connection_Progress);
        // The spinning indicator and the disconnected text stay up until bleDeviceFound hides
        // both.
        connectionProgress.setIndeterminate(true);

        connectionProgressText = (TextView)findViewById(R.id.gameSetup_Connection_Progress_Text);
        connectionProgressText.setText(R.string.status_ble_disconnected);
        connectionProgressText.setVisibility(View.VISIBLE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        backgroundImage = (ImageView)findViewById(R.id.GameSetupBackground);
        // A width-to-height ratio above 1.65 uses the 16:9 image, above 1.45 the 16:10 image, and
        // anything else the 4:3 image. For example, 1920x1080 gives 1.78 (16:9), 1280x800 gives
        // 1.6 (16:10) and 1024x768 gives 1.33 (4:3).
        float ratio = (float)size.x/(float)size.y;
        if(ratio > 1.65){
            // 16:9 screen, use 16:9 background image
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_9));
        }
        else if(ratio > 1.45){
            // 16:10 screen, use 16:10 background image
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_10));
        }
        else{
            // 4:3 screen, use 4:3 background image
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_4_3));
        }

        // Only a warning is shown here; the adapter check below decides whether the screen stays
        // open.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(this, R.string.message_ble_not_supported, Toast.LENGTH_LONG).show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBLEAdapter = bluetoothManager.getAdapter();
        // Without an adapter the screen closes, and no scan callback or indexing client is
        // created.
        if (mBLEAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
            mBleSupported = false;
            finish();       // Return to Main Menu
        }
        else{
            // The API 21 scanner and the older adapter scan need different callback types, so only
            // the matching one is created; creating either one sets mScannerReady.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                bleScanCallback_init();       // initialized the BLE scan call back (only available if OS >= Android 5.0)
                mBLEScanner = mBLEAdapter.getBluetoothLeScanner();
            }
            else{
                bleApdapterScanCallback_init();
            }

            // The enable request is answered in onActivityResult. If the user agrees, onResume
            // starts the scan when the screen comes back.
            if (!mBLEAdapter.isEnabled()) {
                Log.v(Activity_Tag, "BLE is disabled, alert user to turn it on");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else{
                bleScanLeDevice(true);        // Start BLE Scanning
            }

            // Client for the App Indexing API
            client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        }

    }

    /**
     * Starts a scan when the screen returns, for example after the enable-Bluetooth request,
     * unless a board was already found, a scan is running or Bluetooth is still off.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(mBLEAdapter != null){
            if(!mBLEdeviceFound && !mScanning && mBLEAdapter.isEnabled()){
                bleScanLeDevice(true);
            }
        }
    }

    /**
     * Stops a running scan while the screen is not in front; onResume restarts it later if no
     * board has been found.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if(mScanning && mBLEAdapter != null){
            bleScanLeDevice(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_game_setup, menu);
        return true;
    }

    /**
     * The settings item is consumed without doing anything, and other items go to the default
     * handling.
     */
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
     * Shared handler for the game, player-count and four player spinners, told apart by spinner
     * id. Selecting a game also changes which legs, options and player counts are allowed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // On selecting a spinner item

        Spinner spinner = (Spinner) parent;

        if(spinner.getId() == R.id.gameSelectSpinner)
        {
            // Spinner positions are 0-based and enumGameName is 1-based, so position 0 becomes
            // game 1.
            gamedata.enumGameName = gameSelector.getSelectedItemPosition() + 1;
            gamedata.nameOfGame = gameSelector.getSelectedItem().toString();

            // In online mode the list of waiting players depends on the selected game, so it is
            // rebuilt for the new nameOfGame.
            if(gameModeSelector.getCheckedRadioButtonId() == R.id.radio_Online_Game_Mode ) {

                // if selected game have been changed in "online" mode, the list of player in "waiting" will be changed

                nPN_PresenceList.clear();       // Clear the "Player Nearby" list when Check Game Still Visible

                // A one-off query, separate from the ten-second refresh. Its rows arrive later on
                // the UI thread.
                pubnub.hereNow()
                        .channels(Arrays.asList(getString(R.string.pubnub_game_lobby_channel)))
                        .includeUUIDs(true)      // true or false
                        .includeState(true)      // true or false
                        .async(new PNCallback<PNHereNowResult>() {
                            @Override
                            public void onResponse(PNHereNowResult result, PNStatus status) {
                                if(status.isError()){

                                    // error handling

                                    Log.d("GoDart - GameSetup", "Pubnub HereNow Error");
                                }
                                else{

                                    // handle response

                                            for(PNHereNowChannelData channelData : result.getChannels().values()){

                                                System.out.println("---");
                                                System.out.println("channel:" + channelData.getChannelName());
                                                System.out.println("occupancy: " + channelData.getOccupancy());
                                                System.out.println("occupants:");
                                                for(PNHereNowOccupantData occupant : channelData.getOccupants()) {

                                                    String userUUID = occupant.getUuid();
                                                    LinkedHashMap<String, String> map = (LinkedHashMap) occupant.getState();

                                                    if(map != null) {

                                                        if (map.get(gamedata.nameOfGame) != null) {

                                                            HashMap<String, String> tempMap = new HashMap<>();
                                                            tempMap.put(getResources().getString(R.string.key_pn_presence_list_item_username), userUUID);

                                                            GameSetup.this.runOnUiThread(new Runnable() {

                                                                public void run() {
                                                                    nPN_PresenceList.add(tempMap);
                                                                    nPN_PresenceListAdapter.notifyDataSetChanged();
                                                                }

                                                            });

                                                            System.out.println("User: " + userUUID + " State: " + map.toString());
                                                        } else {
                                                            System.out.println("User: " + userUUID + " not in this room");
                                                        }
                                                    }
                                                    else{
                                                        System.out.println("User: " + userUUID);
                                                    }
                                                }
                                            }
                                }
                            }
                        });

                // Runs before the query answers, so the list first shows empty until the callback
                // adds rows.
                nPN_PresenceListAdapter.notifyDataSetChanged();

            }

            // adjust leg, in-option, out-option and also player-selection on the selected GAME

            if (gamedata.enumGameName < 5) {

                // Selected X01 Game, enable Leg, In-Option, Out-Option, allow team option in player selection

                // change leg selection to enable (allow single leg)
                legSelector.getChildAt(0).setEnabled(true);

                // change in-option selection to enable (allow both single and double in)
                for(int i=0; i< inOptionSelector.getChildCount(); i++)
                {
                    // Games 1 to 4 allow every in-option, and each enabled button gets its saved
                    // choice back in the switch that follows.
                    inOptionSelector.getChildAt(i).setEnabled(true);
                }

                // Re-checks the saved in-option after the buttons were cleared for a cricket game.
                // Unknown codes become single and are stored as 1.
                switch (gamedata.enumOptionIN) {
                    case 1:
                        inOptionSelector.check(R.id.radio_inOption_single);
                        break;
                    case 2:
                        inOptionSelector.check(R.id.radio_inOption_double);
                        break;
                    case 3:
                        inOptionSelector.check(R.id.radio_inOption_master);
                        break;
                    default:
                        inOptionSelector.check(R.id.radio_inOption_single);
                        gamedata.enumOptionIN = 1;
                        break;
                }

                // change out-option selection to enable (allow both single and double out)
                for(int i=0; i< outOptionSelector.getChildCount(); i++)
                {
                    outOptionSelector.getChildAt(i).setEnabled(true);
                }

                switch (gamedata.enumOptionOUT) {
                    case 1:
                        outOptionSelector.check(R.id.radio_outOption_single);
                        break;
                    case 2:
                        outOptionSelector.check(R.id.radio_outOption_double);
                        break;
                    case 3:
                        outOptionSelector.check(R.id.radio_outOption_master);
                        break;
                    default:
                        outOptionSelector.check(R.id.radio_outOption_single);
                        gamedata.enumOptionOUT = 1;
                        break;
                }

                // add "team" option (need to remove the option for solo cricket)
                if(dataAdapter_nPlayerSelect.getCount() < 5) {
                    // The team entry is added back at position 4 only when the list has four
                    // entries, so selecting X01 games again and again never adds it twice.
                    dataAdapter_nPlayerSelect.add(nPlayerItem[4]);
                    dataAdapter_nPlayerSelect.notifyDataSetChanged();
                }

            }
            else if(gamedata.enumGameName > 4 && gamedata.enumGameName < 9){

                // Selected Solo Cricket Game
                // allow single leg, disable in and out options

                // change leg selection to enable (allow single leg)
                legSelector.getChildAt(0).setEnabled(true);


                // change in-option selection to disable (allow neither single nor double in)
                for(int i=0; i< inOptionSelector.getChildCount(); i++)
                {
                    // Games 5 to 8 use no in- or out-options, so every button is disabled.
                    inOptionSelector.getChildAt(i).setEnabled(false);
                }

                // Clearing the group calls onCheckedChanged with -1, whose fallback stores
                // enumOptionIN as 1; the same happens for the out-option below.
                inOptionSelector.clearCheck();

                // change out-option selection to disable (allow neither single nor double out)
                for(int i=0; i< outOptionSelector.getChildCount(); i++)
                {
                    outOptionSelector.getChildAt(i).setEnabled(false);
                }

                outOptionSelector.clearCheck();

                // remove "team" option, allow only 1,2,3, or 4 player selection

                if(gamedata.teamPlay == true){
                    // A team game becomes four individual players at position 3 before the team
                    // entry disappears, so the selection never points at a removed row.
                    numPlayerSelector.setSelection(3);
                    gamedata.numberOfPlayer = 4;
                    gamedata.teamPlay = false;
                }

                if(dataAdapter_nPlayerSelect.getCount() > 4) {

                    // Entry 4 is the team option; it is removed only while the list still has five
                    // entries.
                    dataAdapter_nPlayerSelect.remove(dataAdapter_nPlayerSelect.getItem(4));
                    dataAdapter_nPlayerSelect.notifyDataSetChanged();
                }

            }
            else if(gamedata.enumGameName > 8){

                // Selected 301 Cricket Game
                // disable leg selection, allow only three or more leg
                // also, disable "team play"

                if(gamedata.numberOfLeg == 1){
                    // Games 9 and above need at least three legs, so a saved single leg is raised
                    // to 3 and the single-leg button, child 0, is disabled.
                    gamedata.numberOfLeg = 3;
                    legSelector.check(R.id.radio_leg_3);
                }
                legSelector.getChildAt(0).setEnabled(false);

                // allow "both" in and out option, for practice purpose
                for(int i=0; i< inOptionSelector.getChildCount(); i++)
                {
                    inOptionSelector.getChildAt(i).setEnabled(true);
                }

                // Unlike the X01 branch, an unknown code here shows single but is not written back
                // into gamedata.
                switch (gamedata.enumOptionIN) {
                    case 1:
                        inOptionSelector.check(R.id.radio_inOption_single);
                        break;
                    case 2:
                        inOptionSelector.check(R.id.radio_inOption_double);
                        break;
                    case 3:
                        inOptionSelector.check(R.id.radio_inOption_master);
                        break;
                    default:
                        inOptionSelector.check(R.id.radio_inOption_single);
                        break;
                }

                // change out-option selection to enable (allow both single and double out)
                for(int i=0; i< outOptionSelector.getChildCount(); i++)
                {
                    outOptionSelector.getChildAt(i).setEnabled(true);
                }

                switch (gamedata.enumOptionOUT) {
                    case 1:
                        outOptionSelector.check(R.id.radio_outOption_single);
                        break;
                    case 2:
                        outOptionSelector.check(R.id.radio_outOption_double);
                        break;
                    case 3:
                        outOptionSelector.check(R.id.radio_outOption_master);
                        break;
                    default:
                        outOptionSelector.check(R.id.radio_outOption_single);
                        break;
                }

                // remove "team" option, allow only 1,2,3, or 4 player selection

                if(gamedata.teamPlay == true){
                    numPlayerSelector.setSelection(3);
                    gamedata.numberOfPlayer = 4;
                    gamedata.teamPlay = false;
                }

                if(dataAdapter_nPlayerSelect.getCount() > 4) {

                    dataAdapter_nPlayerSelect.remove(dataAdapter_nPlayerSelect.getItem(4));
                    dataAdapter_nPlayerSelect.notifyDataSetChanged();
                }

            }

            Log.v(Activity_Tag, "a Game is selected, ID=" + gameSelector.getSelectedItemPosition() + " Name=" + gameSelector.getSelectedItem().toString());

        }
        else if(spinner.getId() == R.id.numberOfPlayerSpinner){

            // The count is the position plus one. Position 4, the team entry, gives 5, which the
            // switch turns into four players with teamPlay set.
            gamedata.numberOfPlayer = numPlayerSelector.getSelectedItemPosition() + 1;

            switch(gamedata.numberOfPlayer){
                case 1:
                    gamedata.teamPlay = false;
                    // Slots beyond the count are only disabled, not cleared; saveSetting still
                    // reads all four registry indexes.
                    playerSelector_1.setEnabled(true);
                    playerSelector_2.setEnabled(false);
                    playerSelector_3.setEnabled(false);
                    playerSelector_4.setEnabled(false);
                    handicapSwitch.setEnabled(false);
                    break;
                case 2:
                    gamedata.teamPlay = false;
                    playerSelector_1.setEnabled(true);
                    playerSelector_2.setEnabled(true);
                    playerSelector_3.setEnabled(false);
                    playerSelector_4.setEnabled(false);
                    handicapSwitch.setEnabled(true);
                    break;
                case 3:
                    gamedata.teamPlay = false;
                    playerSelector_1.setEnabled(true);
                    playerSelector_2.setEnabled(true);
                    playerSelector_3.setEnabled(true);
                    playerSelector_4.setEnabled(false);
                    handicapSwitch.setEnabled(true);
                    break;
                case 4:
                    gamedata.teamPlay = false;
                    playerSelector_1.setEnabled(true);
                    playerSelector_2.setEnabled(true);
                    playerSelector_3.setEnabled(true);
                    playerSelector_4.setEnabled(true);
                    handicapSwitch.setEnabled(true);
                    break;
                case 5:
                    gamedata.teamPlay = true;
                    gamedata.numberOfPlayer = 4;
                    playerSelector_1.setEnabled(true);
                    playerSelector_2.setEnabled(true);
                    playerSelector_3.setEnabled(true);
                    playerSelector_4.setEnabled(true);
                    handicapSwitch.setEnabled(true);
                    break;
                default:
                    // default to two player
                    gamedata.teamPlay = false;
                    gamedata.numberOfPlayer = 2;
                    playerSelector_1.setEnabled(true);
                    playerSelector_2.setEnabled(true);
                    playerSelector_3.setEnabled(false);
                    playerSelector_4.setEnabled(false);
                    handicapSwitch.setEnabled(true);
                    break;
            }

            Log.v(Activity_Tag, "Number of Players selected = " + gamedata.numberOfPlayer);

        }
        else if(spinner.getId() == R.id.player1_SelectSpinner){

            Log.v(Activity_Tag, "Player 1 selected item " + pos);
            // pos is stored as the registry index, because the spinner lists names in registry
            // order.
            gamedata.registryIndexOfPlayers[0] = pos;
            gamedata.nameOfPlayers[0] = playerSelector_1.getSelectedItem().toString();

        }
        else if(spinner.getId() == R.id.player2_SelectSpinner){

            Log.v(Activity_Tag, "Player 2 selected item " + pos);
            gamedata.registryIndexOfPlayers[1] = pos;
            gamedata.nameOfPlayers[1] = playerSelector_2.getSelectedItem().toString();


        }
        else if(spinner.getId() == R.id.player3_SelectSpinner){

            Log.v(Activity_Tag, "Player 3 selected item " + pos);
            gamedata.registryIndexOfPlayers[2] = pos;
            gamedata.nameOfPlayers[2] = playerSelector_3.getSelectedItem().toString();

        }
        else if(spinner.getId() == R.id.player4_SelectSpinner){

            Log.v(Activity_Tag, "Player 4 selected item " + pos);
            gamedata.registryIndexOfPlayers[3] = pos;
            gamedata.nameOfPlayers[3] = playerSelector_4.getSelectedItem().toString();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){

        // Shared handler for every radio group, told apart by group id. It also runs when code
        // calls check or clearCheck and the checked button changes.
        Log.v(Activity_Tag, "a Radio Group is touched");

        if(group.getId() == R.id.radio_group_leg){

            Log.v(Activity_Tag, "LEG selection changed");
            // Leg buttons map straight to 1, 3, 5 or 7 legs; a cleared group (-1) leaves
            // numberOfLeg unchanged.
            if(checkedId == R.id.radio_leg_single){
                gamedata.numberOfLeg = 1;
            }
            else if(checkedId == R.id.radio_leg_3){
                gamedata.numberOfLeg = 3;
            }
            else if(checkedId == R.id.radio_leg_5){
                gamedata.numberOfLeg = 5;
            }
            else if(checkedId == R.id.radio_leg_7){
                gamedata.numberOfLeg = 7;
            }
        }
        else if(group.getId() == R.id.radio_group_inOption){

            Log.v(Activity_Tag, "In Options selection changed");
            if(checkedId == R.id.radio_inOption_single){
                gamedata.enumOptionIN = 1;
            }
            else if(checkedId == R.id.radio_inOption_double){
                gamedata.enumOptionIN = 2;
            }
            else if(checkedId == R.id.radio_inOption_master){
                gamedata.enumOptionIN = 3;
            }
            else{
                // Also covers -1 from clearCheck, so a disabled group still leaves in-option code
                // 1.
                gamedata.enumOptionIN = 1;
            }
        }
        else if(group.getId() == R.id.radio_group_outOption){

            Log.v(Activity_Tag, "Out Options selection changed");
            if(checkedId == R.id.radio_outOption_single){
                gamedata.enumOptionOUT = 1;
            }
            else if(checkedId == R.id.radio_outOption_double){
                gamedata.enumOptionOUT = 2;
            }
            else if(checkedId == R.id.radio_outOption_master){
                gamedata.enumOptionOUT = 3;
            }
            else{
                gamedata.enumOptionOUT = 1;
            }
        }
        else if(group.getId() == R.id.radio_group_BGmusic){

            Log.v(Activity_Tag, "BG Music Options selection changed");

            // need to stop Android's media player first before setting it to null
            if(backgroundMusic != null){
                // The old player is stopped and released before the reference is replaced; without
                // this a track would keep playing after switching.
                backgroundMusic.stop();
                backgroundMusic.release();
            }

            if(checkedId == R.id.radio_BGmusic_Techno){
                backgroundMusic = MediaPlayer.create(this, R.raw.bg_music_german_techno);
                backgroundMusic.setLooping(true);
                backgroundMusic.start();
                gamedata.bgMusic = 1;
            }
            else if(checkedId == R.id.radio_BGmusic_Piano){
                backgroundMusic = MediaPlayer.create(this, R.raw.bg_music_piano);
                backgroundMusic.setLooping(true);
                backgroundMusic.start();
                gamedata.bgMusic = 2;
            }
            else if(checkedId == R.id.radio_BGmusic_Electric){
                backgroundMusic = MediaPlayer.create(this, R.raw.bg_music_electronic_115bpm);
                backgroundMusic.setLooping(true);
                backgroundMusic.start();
                gamedata.bgMusic = 3;
            }
            else{
                // Off releases nothing new; the player was already released above, and the
                // reference is dropped.
                backgroundMusic = null;
                gamedata.bgMusic = 0;
            }

        }
        else if(group.getId() == R.id.radio_group_GameMode){

            if(checkedId == R.id.radio_Local_Game_Mode){

                // if local game is selected, set all associated options to enable

                // unsubscribe all channel when player choose to play locally, as it will be no more needed
                if(tmCheckGameRoomPresence != null) {
                    tmCheckGameRoomPresence.cancel();
                    tmCheckGameRoomPresence = null;
                }
                pubnub.unsubscribeAll();

                onlinePlayerListView.setVisibility(View.INVISIBLE);

                playerSelector_1.setVisibility(View.VISIBLE);
                playerSelector_2.setVisibility(View.VISIBLE);
                playerSelector_3.setVisibility(View.VISIBLE);
                playerSelector_4.setVisibility(View.VISIBLE);
                titlePlayerSelector_1.setVisibility(View.VISIBLE);
                titlePlayerSelector_2.setVisibility(View.VISIBLE);
                titlePlayerSelector_3.setVisibility(View.VISIBLE);
                titlePlayerSelector_4.setVisibility(View.VISIBLE);

                titleGameSelector.setText(getResources().getString(R.string.title_game_selector));
                numPlayerSelector.setEnabled(true);

                for (int i = 0; i < legSelector.getChildCount(); i++) {
                    legSelector.getChildAt(i).setEnabled(true);
                }

                for (int i = 0; i < inOptionSelector.getChildCount(); i++) {
                    inOptionSelector.getChildAt(i).setEnabled(true);
                }

                for (int i = 0; i < outOptionSelector.getChildCount(); i++) {
                    outOptionSelector.getChildAt(i).setEnabled(true);
                }

                // Restores the saved legs and options that online mode had disabled. Values
                // without a button become 1 and are written back.
                switch (gamedata.numberOfLeg) {
                    case 1:
                        legSelector.check(R.id.radio_leg_single);
                        break;
                    case 3:
                        legSelector.check(R.id.radio_leg_3);
                        break;
                    case 5:
                        legSelector.check(R.id.radio_leg_5);
                        break;
                    case 7:
                        legSelector.check(R.id.radio_leg_7);
                        break;
                    default:
                        legSelector.check(R.id.radio_leg_single);
                        gamedata.numberOfLeg = 1;
                        break;
                }

                switch (gamedata.enumOptionIN) {
                    case 1:
                        inOptionSelector.check(R.id.radio_inOption_single);
                        break;
                    case 2:
                        inOptionSelector.check(R.id.radio_inOption_double);
                        break;
                    case 3:
                        inOptionSelector.check(R.id.radio_inOption_master);
                        break;
                    default:
                        inOptionSelector.check(R.id.radio_inOption_single);
                        gamedata.enumOptionIN = 1;
                        break;
                }

                switch (gamedata.enumOptionOUT) {
                    case 1:
                        outOptionSelector.check(R.id.radio_outOption_single);
                        break;
                    case 2:
                        outOptionSelector.check(R.id.radio_outOption_double);
                        break;
                    case 3:
                        outOptionSelector.check(R.id.radio_outOption_master);
                        break;
                    default:
                        outOptionSelector.check(R.id.radio_outOption_single);
                        gamedata.enumOptionOUT = 1;
                        break;
                }

                // In local mode, Play and the favorite button come back and the join button is
                // hidden and disabled.
                handicapSwitch.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.setEnabled(true);
                joinButton.setVisibility(View.GONE);
                joinButton.setEnabled(false);
            }
            else{

                // game will be played on the Network, set all association features to disabled

                pubnub.subscribe()
                        .channels(Arrays.asList(getString(R.string.pubnub_game_lobby_channel)))
                        .withPresence()
                        .execute();

                // In online mode the list of waiting players replaces the four player spinners,
                // and game setup is locked to the network rules.
                onlinePlayerListView.setVisibility(View.VISIBLE);

                playerSelector_1.setVisibility(View.INVISIBLE);
                playerSelector_2.setVisibility(View.INVISIBLE);
                playerSelector_3.setVisibility(View.INVISIBLE);
                playerSelector_4.setVisibility(View.INVISIBLE);
                titlePlayerSelector_1.setVisibility(View.INVISIBLE);
                titlePlayerSelector_2.setVisibility(View.INVISIBLE);
                titlePlayerSelector_3.setVisibility(View.INVISIBLE);
                titlePlayerSelector_4.setVisibility(View.INVISIBLE);

                titleGameSelector.setText(getResources().getString(R.string.title_gameRoom_selector));
                // A network match always has two players, so the count and all game options are
                // locked.
                numPlayerSelector.setEnabled(false);

                for (int i = 0; i < legSelector.getChildCount(); i++) {
                    legSelector.getChildAt(i).setEnabled(false);
                }

                for (int i = 0; i < inOptionSelector.getChildCount(); i++) {
                    inOptionSelector.getChildAt(i).setEnabled(false);
                }

                for (int i = 0; i < outOptionSelector.getChildCount(); i++) {
                    outOptionSelector.getChildAt(i).setEnabled(false);
                }

                handicapSwitch.setEnabled(false);

                playButton.setVisibility(View.INVISIBLE);
                playButton.setEnabled(false);
                favoriteButton.setVisibility(View.INVISIBLE);
                favoriteButton.setEnabled(false);

                joinButton.setVisibility(View.VISIBLE);
                joinButton.setEnabled(true);

                // Placeholder or earlier rows are removed before the first query fills the list.
                nPN_PresenceList.clear();       // Clear the PN_presence list at first

                pubnub.hereNow()
                        .channels(Arrays.asList(getString(R.string.pubnub_game_lobby_channel)))
                        .includeUUIDs(true)      // true or false
                        .includeState(true)      // true or false
                        .async(new PNCallback<PNHereNowResult>() {
                            @Override
                            public void onResponse(PNHereNowResult result, PNStatus status) {
                                if(status.isError()){

                                    // error handling

                                    Log.d("GoDart - GameSetup", "Pubnub HereNow Error");
                                }
                                else{

                                    // handle response

                                    for(PNHereNowChannelData channelData : result.getChannels().values()){
                                        System.out.println("---");
                                        System.out.println("channel:" + channelData.getChannelName());
                                        System.out.println("occupancy: " + channelData.getOccupancy());
                                        System.out.println("occupants:");
                                        for(PNHereNowOccupantData occupant : channelData.getOccupants()){

                                            // Retrieve user UUID and the selected game

                                            String userUUID = occupant.getUuid();

                                            LinkedHashMap<String, String> map = (LinkedHashMap)occupant.getState();

                                            if(map != null) {

                                                // Same listing rule as the periodic refresh: an
                                                // occupant appears only if its presence state has a
                                                // key equal to the selected game name.
                                                if (map.get(gamedata.nameOfGame) != null) {

                                                    HashMap<String, String> tempMap = new HashMap<>();
                                                    tempMap.put(getResources().getString(R.string.key_pn_presence_list_item_username), userUUID);

                                                    GameSetup.this.runOnUiThread(new Runnable() {

                                                        public void run() {
                                                            nPN_PresenceList.add(tempMap);
                                                            nPN_PresenceListAdapter.notifyDataSetChanged();
                                                        }

                                                    });

                                                    System.out.println("User: " + userUUID + " State: " + map.toString());
                                                }
                                            }
                                            else{
                                                System.out.println("User: " + userUUID);
                                            }
                                        }
                                    }
                                }
                            }
                        });

                // Start the Timertask for checking the game room presence. The Timer from onCreate
                // serves the first switch; local mode and onStop cancel it and clear the field, so
                // a later switch makes a new one.
                if(tmCheckGameRoomPresence == null) {
                    tmCheckGameRoomPresence = new Timer();
                }
                // This runs the presence refresh at once and then every 10 s. A
                // java.util.TimerTask can be scheduled only once, so each switch to online mode
                // schedules a fresh task that runs checkGameRoomPresence.
                tmCheckGameRoomPresence.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkGameRoomPresence.run();
                    }
                }, 0L, 10*1000);

            }
        }
    }

    /**
     * Handles the handicap switch only; other compound buttons wired to this class are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){

        Log.v(Activity_Tag, "A Switch is operating");

        if(compoundButton.getId() == R.id.switch_handicap){
            Log.v(Activity_Tag, "Handicap Switch is Toggled");
            if(isChecked){
                gamedata.handicap = true;
                handicapSwitch.setText(R.string.title_switch_handicap);
            }
            else{
                gamedata.handicap = false;
                handicapSwitch.setText(R.string.title_switch_handicap);
            }
        }

    }

    @Override
    public void onClick(View view){

        // Back stops the presence refresh, saves the current settings, releases the music and
        // returns to the main menu before closing this screen.
        if(view.getId() == R.id.button_setup_page_BACK){

            if(tmCheckGameRoomPresence != null) {
                tmCheckGameRoomPresence.cancel();
                tmCheckGameRoomPresence = null;
            }

            // saveSetting also resets the per-game counters, so the saved file holds a fresh game.
            saveSetting(0);
            if(backgroundMusic != null){
                backgroundMusic.stop();
                backgroundMusic.release();
                backgroundMusic = null;
            }

            Intent mainMenuPage = new Intent(this, MainMenu.class);
            startActivity(mainMenuPage);

            finish();
        }
        else if(view.getId() == R.id.button_setup_page_join_game_room){

            // Add game name, and user name to the channel's presence list

            nPN_List_UserState.put(gamedata.nameOfGame, "waiting");         // Update the user's waiting state to the PN Server

            // Publishes the whole map as this UUID's presence state on the lobby channel. Joining
            // under a second game adds a second key, because the map is cleared only in onCreate.
            pubnub.setPresenceState()
                    .channels(Arrays.asList(getResources().getString(R.string.pubnub_game_lobby_channel)))
                    .state(nPN_List_UserState)
                    .async(new PNCallback<PNSetStateResult>() {
                        @Override
                        public void onResponse(PNSetStateResult result, PNStatus status) {
                            if(status.isError()){

                                System.out.println("PN Update User State : " + status.getErrorData().toString());
                            }
                            else{

                                System.out.println("PN Update User State : " + status.toString());
                            }
                        }
                    });

        }

    }

    /**
     * Called from the layout's onClick. It saves first, then starts the local game screen that
     * matches the game number, passing it the chosen board's name and address.
     */
    public void onSetupPagePlayButtonClick(View view){  //(View view) is specified in xml:onClick, as a "callback method"

        saveSetting(0);

        // The enable request does not block; the code below still runs and relies on a board found
        // by an earlier scan.
        if(!mBLEAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        gamedata.gameMode = getResources().getInteger(R.integer.gameModeLocal);

        // && binds tighter than ||, so games 1 to 4 and 9 to 12 open the X01 screen. For example,
        // game 10 opens X01, while games 6 and 13 open the cricket screen.
        if(gamedata.enumGameName < 5 || gamedata.enumGameName > 8 && gamedata.enumGameName < 13){

            // x01 or 301 Cricket Game Selected
            // Connect to x01 game and Start a game after connection is successfully built

            if(mBLEdeviceFound){

                // retrieve the result from BLE device scan (hopefully it will find the GoDart device and
                // retrieve the BLE device address and name for connection)

                if(tmCheckGameRoomPresence != null){
                    // The presence refresh and the music are stopped before leaving, because
                    // finish closes this screen.
                    tmCheckGameRoomPresence.cancel();
                    tmCheckGameRoomPresence = null;
                }

                if(backgroundMusic != null){
                    backgroundMusic.stop();
                    backgroundMusic.release();
                    backgroundMusic = null;
                }

                Intent x01_QuickPlayPage = new Intent(this, X01GameScene.class);
                // mBLE_DeviceToConnect is a valid slot here, because bleDeviceFound sets it
                // whenever it sets mBLEdeviceFound.
                x01_QuickPlayPage.putExtra("DEVICE_NAME", mBLEdeviceName[mBLE_DeviceToConnect]);
                x01_QuickPlayPage.putExtra("DEVICE_ADDRESS", mBLEdeviceAddress[mBLE_DeviceToConnect]);
                startActivity(x01_QuickPlayPage);

                finish();       // kill the activity of Game Setup to reduce memory consumption

            }
            else{

                // if GoDart BLE device is not in range, display a message and return to the same page
                if (mBLEAdapter != null) {
                    // With no board found yet, a new scan is started and the user is told the game
                    // cannot start.
                    bleScanLeDevice(true);
                }
                Toast.makeText(this, "GoDart device NOT found, unable to play the game! Check the Power of your DartBoard", Toast.LENGTH_LONG).show();

            }

        }
        else{

            // Cricket Game Selected
            // Connect to cricket game and Start a game after connection is successfully built

            if(mBLEdeviceFound){

                // retrieve the result from BLE device scan (hopefully it will find the GoDart device and
                // retrieve the BLE device address and name for connection)

                if(tmCheckGameRoomPresence != null){
                    tmCheckGameRoomPresence.cancel();
                    tmCheckGameRoomPresence = null;
                }

                if(backgroundMusic != null){
                    backgroundMusic.stop();
                    backgroundMusic.release();
                    backgroundMusic = null;
                }

                Intent cricket_PlayPage = new Intent(this, cricket_game_scene.class);
                cricket_PlayPage.putExtra("DEVICE_NAME", mBLEdeviceName[mBLE_DeviceToConnect]);
                cricket_PlayPage.putExtra("DEVICE_ADDRESS", mBLEdeviceAddress[mBLE_DeviceToConnect]);
                startActivity(cricket_PlayPage);

                finish();
            }
            else{

                // if GoDart BLE device is not in range, display a message
                if (mBLEAdapter != null) {
                    bleScanLeDevice(true);
                }
                Toast.makeText(this, "GoDart device NOT found, unable to play the game! Check the Power of your DartBoard", Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Writes the same data as Play, but to the favorite-setting file; loadSetting reads only the
     * game-setting file.
     */
    public void onSetupPageSaveButtonClick(View view){
        saveSetting(1);
    }

    /**
     * Called after the network handshake has set gamedata. It uses the same game-number rule and
     * board check as local play, and also stops and drops the PubNub client before leaving.
     */
    public void startNetworkGame(){

        saveSetting(0);

        if(!mBLEAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Same routing as local play: games 1 to 4 and 9 to 12 use the X01 screen and all others
        // use cricket.
        if(gamedata.enumGameName < 5 || gamedata.enumGameName > 8 && gamedata.enumGameName < 13){

            // x01 or 301 Cricket Game Selected
            // Connect to x01 game and Start a game after connection is successfully built

            if(mBLEdeviceFound){

                // retrieve the result from BLE device scan (hopefully it will find the GoDart device and
                // retrieve the BLE device address and name for connection)

                if(tmCheckGameRoomPresence != null){
                    tmCheckGameRoomPresence.cancel();
                    tmCheckGameRoomPresence = null;
                }

                if(pubnub != null){
                    // The client is unsubscribed and stopped so that no lobby messages reach a
                    // closed screen.
                    pubnub.unsubscribeAll();
                    pubnub.stop();
                    pubnub = null;
                }

                Intent x01_QuickPlayPage = new Intent(this, X01GameScene.class);
                x01_QuickPlayPage.putExtra("DEVICE_NAME", mBLEdeviceName[mBLE_DeviceToConnect]);
                x01_QuickPlayPage.putExtra("DEVICE_ADDRESS", mBLEdeviceAddress[mBLE_DeviceToConnect]);
                startActivity(x01_QuickPlayPage);

                finish();       // kill the activity of Game Setup to reduce memory consumption

            }
            else{

                // if GoDart BLE device is not in range, display a message and return to the same page
                if (mBLEAdapter != null) {
                    bleScanLeDevice(true);
                }
                Toast.makeText(this, "GoDart device NOT found, unable to play the game! Check the Power of your DartBoard", Toast.LENGTH_LONG).show();

            }

        }
        else{

            // Cricket Game Selected
            // Connect to cricket game and Start a game after connection is successfully built

            if(mBLEdeviceFound){

                // retrieve the result from BLE device scan (hopefully it will find the GoDart device and
                // retrieve the BLE device address and name for connection)

                if(tmCheckGameRoomPresence != null){
                    tmCheckGameRoomPresence.cancel();
                    tmCheckGameRoomPresence = null;
                }

                if(pubnub != null){
                    pubnub.unsubscribeAll();
                    pubnub.stop();
                    pubnub = null;
                }

                Intent cricket_PlayPage = new Intent(this, cricket_game_scene.class);
                cricket_PlayPage.putExtra("DEVICE_NAME", mBLEdeviceName[mBLE_DeviceToConnect]);
                cricket_PlayPage.putExtra("DEVICE_ADDRESS", mBLEdeviceAddress[mBLE_DeviceToConnect]);
                startActivity(cricket_PlayPage);

                finish();
            }
            else{

                // if GoDart BLE device is not in range, display a message
                if (mBLEAdapter != null) {
                    bleScanLeDevice(true);
                }
                // With no board, a new scan starts and the network handshake has to be repeated
                // once a board is found.
                Toast.makeText(this, "GoDart device NOT found, unable to play the game! Check the Power of your DartBoard", Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * Resets all per-game progress, sets the starting score from the game number and writes
     * gamedata to the chosen file. Every caller runs this before starting or leaving, so each game
     * starts from a clean record.
     */
    public void saveSetting(int fileType){      // fileType: 0 = game setting file, 1 = favorite setting file

        // all the game record is reset before a new game is saved

        int i;

        for(i=0;i<4;i++){
            gamedata.initialScore_Cricket[i] = 0;
        }

        // Games 1, 9 and 13 start at 301, games 2, 10 and 14 at 501, games 3, 11 and 15 at 701,
        // and games 4, 12 and 16 at 901. Any other game, such as the cricket games 5 to 8, gets
        // 301.
        switch(gamedata.enumGameName){
            case 1:
            case 9:
            case 13:
                for(i=0;i<4;i++) {
                    gamedata.initialScore_X01[i] = 301;
                }
                break;
            case 2:
            case 10:
            case 14:
                for(i=0;i<4;i++) {
                    gamedata.initialScore_X01[i] = 501;
                }
                break;
            case 3:
            case 11:
            case 15:
                for(i=0;i<4;i++) {
                    gamedata.initialScore_X01[i] = 701;
                }
                break;
            case 4:
            case 12:
            case 16:
                for(i=0;i<4;i++) {
                    gamedata.initialScore_X01[i] = 901;
                }
                break;
            default:
                for(i=0;i<4;i++) {
                    gamedata.initialScore_X01[i] = 301;
                }
                break;

        }

        gamedata.current_round = 0;

        for(i=0;i<4;i++) {
            gamedata.leg_Won[i] = 0;
            gamedata.x01TotalDartThrown[i] = 0;
            gamedata.cricketTotalDartThrown[i] = 0;
            gamedata.playerCurrentScore[i] = 0;
            // Average points per dart and marks per round are copied from the selected profiles.
            // An index at or beyond the registry size makes get throw.
            gamedata.x01_PPD[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).x01_Avg_Points_Per_Dart;
            gamedata.cricket_MPR[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).cricket_Avg_Mark_Per_Round;
            gamedata.playerCricketTotalMarkEarned[i] = 0;
            gamedata.cricketTotalMarkEarned[i] = 0;
            gamedata.playerCurrentScore[i] = 0;
            gamedata.playerX01_GameOpened[i] = 0;
            // Seven cricket marks per player and seven segment counts are zeroed, one for each
            // cricket target.
            for(int j=0;j<7;j++){
                gamedata.playerCricketMark[i][j] = 0;
            }
        }

        for(i=0; i<7; i++){
            gamedata.cricketOpenSegmentCount[i] = 0;
        }

        String filename;

        // 0 selects the game-setting file and any other value selects the favorite file.
        if(fileType == 0){
            filename = getResources().getString(R.string.file_path_game_setting);
        }
        else{
            filename = getResources().getString(R.string.file_path_favorite_setting);
        }

        // Create a file descriptor as specified by the file name
        // and an ObjectOutputStream for the file we created
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(), "") + File.separator + filename);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {

            // Serializes the whole GameData object, so every field it holds must be serializable
            // for the write to succeed.
            objectOutputStream.writeObject(gamedata);

        } catch(IOException e){

            // A write failure is only logged; the previous file, if any, stays as it was.
            Log.v(Activity_Tag, "Unable to open File Output Stream");

        }

    }

    /**
     * Replaces gamedata with the object stored in the game-setting file. If the file is missing or
     * unreadable, the current in-memory defaults are written out instead.
     */
    public void loadSetting(){

        String filename = getResources().getString(R.string.file_path_game_setting);

        boolean fileExist = new File(new File(getFilesDir(), "") + File.separator + filename).exists();

        if(fileExist == true) {

            // File exist!

            Log.v(Activity_Tag, "Game Setting File exists, loading data .....");

            // Create a file descriptor as specified by the file name
            // and an ObjectInputStream for the file we created
            try (FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(), "") + File.separator + filename));
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

                // A successful read replaces the GameData created in onCreate, including its
                // network UUID and player indexes.
                gamedata = (GameData) objectInputStream.readObject();

            } catch(IOException e){

                Log.v(Activity_Tag, "Unable to open File Input Stream");

                // After a failed read, gamedata still holds the defaults, so those defaults are
                // what gets saved.
                saveSetting(0);         // save an empty setting file if there is IO exception

            }
            catch(ClassNotFoundException e){

                Log.v(Activity_Tag, "Class GameData not found in the file");

                saveSetting(0);         // save an empty setting file if there is class not found issue

            }

        } else {

            // File does not exist!

            Log.v(Activity_Tag, "Game Setting File not found, create a new one using default");

            saveSetting(0);         // save a new setting file

        }

    }

    /**
     * Replaces the registry with four default profiles named "PLAYER : 1" to "PLAYER : 4", which
     * covers the four player slots.
     */
    public void profileRegistry_init(){

        profileRegistry.clear();

        for(int i=1; i<5; i++){
            ProfileData theProfile = new ProfileData();
            theProfile.playerName = "PLAYER : " + i;
            profileRegistry.add(theProfile);
        }

    }

    /**
     * Writes the whole profile list to the player-profile file; a failure is only logged.
     */
    public void savePlayerProfile(){

        String filename = getResources().getString(R.string.file_path_player_profile);

        // Create a file descriptor as specified by the file name
        // and an ObjectOutputStream for the file we created
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(), "") + File.separator + filename);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {

            objectOutputStream.writeObject(profileRegistry);

        } catch(IOException e){

            Log.v(Activity_Tag, "Unable to open File Output Stream");

        }

    }

    /**
     * Loads the profile list, or creates and saves the four defaults when the file is missing or
     * unreadable, so the registry is never empty afterwards.
     */
    public void loadPlayProfile(){

        String filename = getResources().getString(R.string.file_path_player_profile);

        boolean fileExist = new File(new File(getFilesDir(), "") + File.separator + filename).exists();

        if(fileExist == true) {

            // File exist!

            Log.v(Activity_Tag, "Player Profile File exists, loading data .....");

            // Create a file descriptor as specified by the file name
            // and an ObjectInputStream for the file we created
            try (FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(), "") + File.separator + filename));
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

                // The cast is unchecked; a file holding some other list type would only fail
                // later, when an entry is used as ProfileData.
                profileRegistry = (ArrayList<ProfileData>) objectInputStream.readObject();

            } catch(IOException e){

                Log.v(Activity_Tag, "Unable to open File Input Stream");

                // If the read fails, the four default players replace the unreadable file, as on
                // a first run.
                profileRegistry_init();
                savePlayerProfile();

            }
            catch(ClassNotFoundException e){

                Log.v(Activity_Tag, "Class Player Profile not found in the file");

                profileRegistry_init();
                savePlayerProfile();

            }

        } else {

            // File does not exist!

            Log.v(Activity_Tag, "Player Profile File not found, create a new one using default");

            profileRegistry_init();
            savePlayerProfile();

        }

    }

    /*
    BLE Part below
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // Declining to turn Bluetooth on closes the setup screen, because no board could be
            // reached.
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the service and binds to it; mServiceConnection gets the service object once the
     * binding connects.
     */
    private void startBluetoothLeService(){

        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        // Only a false result from bindService is reported; a later connection arrives through
        // mServiceConnection.
        boolean f = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (f == false) {
            CustomToast.middleBottom(this, "Bind to BluetoothLeService failed");
        }

    }

    /**
     * Builds the API 21 scan callback that logs every advertisement and records those whose name
     * equals ble_device_id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bleScanCallback_init(){

        // Marks the scanner as usable before the callback exists; bleScanLeDevice checks the
        // callback again before every start.
        mScannerReady = true;

        bleScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();

                if(device != null){
                    String deviceName = device.getName();
                    if(deviceName != null){

                        Log.i(Activity_Tag, "BLE Device Found : Name=" + deviceName + " RSSI=" + rssi);

                        // Matching is by exact device name. Devices with other names are logged
                        // but never recorded.
                        if (deviceName.equals(getString(R.string.ble_device_id))){

                            // Each match goes into the ring at the current slot. The eleventh
                            // match overwrites slot 0.
                            mBLEdeviceName[mBLEdeviceLogIndex] = deviceName;
                            mBLEdeviceAddress[mBLEdeviceLogIndex] = device.getAddress();
                            mBLErssi[mBLEdeviceLogIndex] = rssi;
                            mBLEdeviceLogIndex++;
                            if(mBLEdeviceLogIndex >= 10){
                                mBLEdeviceLogIndex = 0;
                            }

                            Log.i(Activity_Tag, "BLE Device Found : Name=" + deviceName +
                                    " Address: " + device.getAddress() + " RSSI=" + rssi);

                            // Each matching result schedules its own one-shot timer, so matches
                            // that arrive within the two seconds each call bleDeviceFound. The
                            // first call stops the scan and later calls pick the device again.
                            final Timer processBLE_Advertising = new Timer();
                            processBLE_Advertising.schedule(new TimerTask() {
                                @Override
                                public void run() {

                                    bleDeviceFound();       // Function after BLE advertising procedure
                                    // Cancelling ends the timer's thread once its single run is
                                    // done.
                                    processBLE_Advertising.cancel();     // kill the timer when finished

                                }
                            }, 2*1000);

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
     * Builds the callback for the adapter scan below API 21, recording matches in the same ring as
     * the newer callback.
     */
    private void bleApdapterScanCallback_init(){

        mScannerReady = true;

        bleApdapterScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                Log.i(Activity_Tag, "BLE Device Found : Name=" + device.getName());
                if (device != null) {

                    // devices without a name are skipped
                    if (getString(R.string.ble_device_id).equals(device.getName())){

                        // Same ring write and wrap-around as the API 21 callback.
                        mBLEdeviceName[mBLEdeviceLogIndex] = device.getName();
                        mBLEdeviceAddress[mBLEdeviceLogIndex] = device.getAddress();
                        mBLErssi[mBLEdeviceLogIndex] = rssi;
                        mBLEdeviceLogIndex++;
                        if(mBLEdeviceLogIndex >= 10){
                            mBLEdeviceLogIndex = 0;
                        }

                        final Timer processBLE_Advertising = new Timer();
                        processBLE_Advertising.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // The timer is cancelled before bleDeviceFound runs; the current
                                // run still finishes.
                                processBLE_Advertising.cancel();     // kill the timer when finished

                                bleDeviceFound();       // Function after BLE advertising procedure

                            }
                        }, 2*1000);

                        Log.i(Activity_Tag, "BLE Device Found : Name=" + device.getName() +
                                " Address: " + device.getAddress() + " RSSI=" + rssi);


                    }
                }
            }
        };
    }

    /**
     * Runs on a timer thread two seconds after a match. It stops scanning, unlocks Play on the UI
     * thread and picks the strongest recorded device.
     */
    private void bleDeviceFound(){

        // Stopping first keeps further matches from adding entries while the choice is made.
        bleScanLeDevice(false);     // Stop BLE Scanning
        mBLEdeviceFound = true;


        // Widgets may be changed only on the UI thread, so the indicator is hidden and Play is
        // enabled there.
        GameSetup.this.runOnUiThread(new Runnable() {

            public void run() {

                connectionProgress.setIndeterminate(false);
                connectionProgress.setEnabled(false);
                connectionProgress.setVisibility(View.GONE);
                connectionProgress.destroyDrawingCache();
                connectionProgressText.setVisibility(View.GONE);
                playButton.setEnabled(true);
                playButton.setAlpha(1f);
                playButton.setClickable(true);

            }
        });

        // With the index back at 0 (no matches yet, or exactly ten), slot 0 is taken.
        if(mBLEdeviceLogIndex == 0){
            mBLE_DeviceToConnect  = 0;
        }
        else{
            int deviceToConnect = 0;
            for(int i=0; i<mBLEdeviceLogIndex; i++){
                // Compares slot 0 with slots 1 up to mBLEdeviceLogIndex and keeps the highest
                // RSSI. For example, with index 2, RSSI -70 in slot 0, -60 in slot 1 and -1000 in
                // slot 2, slot 1 is chosen.
                if(mBLErssi[i+1] > mBLErssi[deviceToConnect]){
                    deviceToConnect = i+1;
                }
            }
            mBLE_DeviceToConnect = deviceToConnect;
        }

        Log.i(Activity_Tag, "BLE Device to Connect : Name=" + mBLEdeviceName[mBLE_DeviceToConnect] +
                " Addr=" + mBLEdeviceAddress[mBLE_DeviceToConnect] + " RSSI=" + mBLErssi[mBLE_DeviceToConnect]);

    }

    /**
     * Starts or stops the scan with the API-specific call and keeps mScanning in step. It does
     * nothing before a callback exists.
     */
    private void bleScanLeDevice(boolean enable){

        if(mScannerReady == false){
            Log.v(Activity_Tag, "BLE Scanner is not initialized, do not operate scanner");
            return;
        }

        if (enable) {

            if (mBLEAdapter != null) {

                // API 21 and later scan through BluetoothLeScanner; older versions use the adapter
                // with the legacy callback.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The scanner is null while Bluetooth is off, so it is fetched again here.
                    if (mBLEScanner == null) mBLEScanner = mBLEAdapter.getBluetoothLeScanner();
                    if (mBLEScanner != null && bleScanCallback != null) {
                        mBLEScanner.startScan(bleScanCallback);
                    }
                } else {
                    if (bleApdapterScanCallback != null) {
                        mBLEAdapter.startLeScan(bleApdapterScanCallback);
                    }
                }
                mScanning = true;

                Log.v(Activity_Tag, "Start Scanning BLE device");

            } else {

                Log.v(Activity_Tag, "BLE Adapter is not initialized, unable to scan");

                mScanning = false;
            }

        } else {

            // Stopping uses the same API split as starting, so the callback that was registered is
            // the one removed.
            if (mBLEAdapter != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (mBLEScanner != null && bleScanCallback != null) {
                        mBLEScanner.stopScan(bleScanCallback);
                    }
                } else {
                    if (bleApdapterScanCallback != null) {
                        mBLEAdapter.stopLeScan(bleApdapterScanCallback);
                    }
                }
                mScanning = false;

                Log.v(Activity_Tag, "Stop Scanning BLE device");

            } else {

                Log.v(Activity_Tag, "BLE Adapter is not initialized, Scanning stopped anyway");


                // mScanning is cleared even without an adapter, so onResume may try again later.
                mScanning = false;
            }

        }
    }

    /**
     * Creates the first PubNub client, whose listener publishes a greeting to GameRoom1 on
     * connect. onCreate stops this client and replaces it with the lobby client.
     */
    private void networkGameInit(){

        Log.v(Activity_Tag, "Init Pubnub Service");

        // Set up Pubnub API & PubNub Callback Object

        pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey("R.string.pubnub_subscribe_key");
        pnConfiguration.setPublishKey("R.string.pubnub_publish_key");

        pubnub = new PubNub(pnConfiguration);        // Create a Pubnub connection with the server using the subscribe and publish key

        pubnub.addListener(new SubscribeCallback() {
            @Override
            // status of PN connection
            public void status(final PubNub pubnub, PNStatus status) {

                if(status.getCategory() != PNStatusCategory.PNUnexpectedDisconnectCategory){
                    if(status.getCategory() == PNStatusCategory.PNConnectedCategory){
                        // Connect event. You can do stuff like publish, and know you'll get it.
                        // Or just use the connected event to confirm you are subscribed for
                        // UI / internal notifications, etc

                        Log.v(Activity_Tag, "Connected & Subscribed to Pubnub ");

                        pubnub.publish().channel("GameRoom1").message("hello!!").async(new PNCallback<PNPublishResult>() {
                            @Override
                            public void onResponse(PNPublishResult result, PNStatus status) {

                                if(!status.isError()){

                                    Log.v(Activity_Tag, "Message sent to Pubnub ");

                                }
                                else{
                                    Log.v(Activity_Tag, "Error Senting Message to Pubnub ");
                                }


                            }
                        });



                    }
                    else if(status.getCategory() == PNStatusCategory.PNReconnectedCategory){

                        // Happens as part of our regular operation. This event happens when
                        // radio / connectivity is lost, then regained.
                    }
                    else if(status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory){

                    }
                }
            }

            @Override
            // when message is received from server
            public void message(PubNub pubnub, PNMessageResult message) {
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        });

        pubnub.subscribe().channels(Arrays.asList("GameRoom1"));

    }

    /**
     * Connects the App Indexing client and reports a view of this page.
     */
    @Override
    public void onStart() {
        super.onStart();

        // App Indexing API
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "GameSetup Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.jalbemex.evmappboard/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Ends the page view, releases the music, disconnects the indexing client and stops the
     * presence refresh while the screen is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // App Indexing API
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "GameSetup Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.jalbemex.evmappboard/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);

        if(backgroundMusic != null){
            backgroundMusic.stop();
            backgroundMusic.release();
            backgroundMusic = null;
        }
        client.disconnect();

        if(tmCheckGameRoomPresence != null) {
            tmCheckGameRoomPresence.cancel();
            tmCheckGameRoomPresence = null;
        }


    }

    /**
     * Sends a start-game invitation to the clicked online player. That player's message handler
     * becomes host and replies, and this client starts the game when the acknowledgement arrives.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // This is the implementation of a clicked ListView
        // The ListView is identified by parent.getId()

        ListView theView = (ListView)parent;

        if(theView.getId() == R.id.NetPlayer_Presence_List){

            // The selected list is a presence list
            // Each list item holds the username of an online player

            HashMap<String, String> theMap = nPN_PresenceList.get(position);

            // Each row holds a single username under the key from resources; that username is the
            // remote UUID.
            String remoteUserID = theMap.get(getResources().getString(R.string.key_pn_presence_list_item_username));

            Log.i(Activity_Tag, "Selected Remote Player UUID: " + remoteUserID);

            // The meta is what the remote client's filter expression tests, so receipant must be
            // the clicked UUID.
            Map<String, Object> theMeta = new HashMap<>();
            theMeta.put("sender", pnConfiguration.getUuid());
            theMeta.put("receipant", remoteUserID);

            PN_message msg = new PN_message();

            msg.setSender(pnConfiguration.getUuid());
            msg.setRecipient(remoteUserID);
            // The channel field here is the lobby; the invited side builds its own room name and
            // sends it back in the acknowledgement.
            msg.setChannel(getResources().getString(R.string.pubnub_game_lobby_channel));
            msg.setCommand(getResources().getString(R.string.pn_command_start_game));

            // The inviter's selected game travels with the invitation, and the receiver adopts it
            // after a range check.
            msg.setEnumGameName(gamedata.enumGameName);

            // Published on the lobby channel; only the clicked player's filter accepts it.
            pubnub.publish()
                    .channel(getResources().getString(R.string.pubnub_game_lobby_channel))
                    .meta(theMeta)
                    .message(msg)
                    .async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {

                    if(status.isError()){

                        Log.i(Activity_Tag, "Error publish START GAME command");

                    }
                    else{

                        Log.i(Activity_Tag, "START GAME command published");

                    }
                }});

        }


    }

    /**
     * Fills the presence list with 30 rows labelled "Online User 0" to "Online User 29", used
     * until a real presence query clears them.
     */
    private void updatePN_PresenceList(){

        int sizeOfList = 500;
        String presenceList[] = new String[sizeOfList];

        // create a placeholder presence player list
        for(int i=0; i<30; i++){
            presenceList[i] = "Online User " + i;

        }

        // replace the PN_Online_Player_List Array with the updated list
        nPN_PresenceList.clear();

        // Each row is a map with the username key the adapter and onItemClick read, so the
        // placeholders look like real entries.
        for(int i=0; i<30; i++){
            HashMap<String, String> temp = new HashMap<>();
            temp.put(getResources().getString(R.string.key_pn_presence_list_item_username), presenceList[i]);
            nPN_PresenceList.add(temp);

        }

    }

}
