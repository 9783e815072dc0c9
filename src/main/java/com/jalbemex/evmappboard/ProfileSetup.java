/*
 * Screen for managing saved player profiles: it reads the profile list and the game setting from
 * serialized files in the app's files directory and shows the selected profile's statistics, name,
 * nationality and hand. From it the user adds, updates and deletes profiles and sets a network
 * name. The shared state is profileRegistry, the index currentPosition, profileData and gamedata;
 * profileData is the registry entry at that index, not a copy, and gamedata's player seats are
 * indexes into profileRegistry. Each change is written back at once through savePlayerProfile or
 * saveSetting, and the back button saves the profiles again before opening MainMenu.
 */
package com.jalbemex.evmappboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ProfileSetup extends Activity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener	
{
	private ProfileData profileData;
	/**
	 * saveSetting always writes this field. Code that saves a different setting must put it here
	 * first and restore the live one afterwards, as the delete branch does.
	 */
	private GameData gamedata;
	private ArrayList<ProfileData> profileRegistry;
	
	private ListView profileDataListView;
	private ListView profileUserNameListView;
	
	private ArrayList<HashMap<String, String>> profile_data_list;
	private ArrayList<HashMap<String, String>> profile_user_name_list;
	ProfileDataAdapter profile_data_adapter;
	ProfileUserNameAdapter profile_user_name_adapter;
	
	private EditText editorPlayerName;
	private EditText editorNationality;
	
	private RadioGroup selectorLRhand;
	
	private Button btnBack;
	private Button btnAddNew;
	private Button btnDelete;
	private Button btnUpdate;
	private Button btnSaveUUID;
	
	private TextView  networkUUID_View;
	

	/**
	 * Index into profileRegistry of the profile on screen. Name list rows are built in registry
	 * order, so a clicked row position is used directly as this index.
	 */
	private int currentPosition;
	
	private ImageView backgroundImage;
	
	private static final String Activity_Tag = "iDart - Profile Setup";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setup);
		
		currentPosition = 0;
		
		profileRegistry = new ArrayList<ProfileData> ();
		
		// Profiles are loaded before settings: the fallback paths of loadSetting save, and
		// saveSetting reads profileRegistry.
		loadPlayProfile();
		
		gamedata = new GameData ();

		loadSetting();
		
		//Get the device's resolution
		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		backgroundImage = (ImageView) findViewById (R.id.Profile_Background);
        
		// The float cast keeps the ratio from being integer division. For example, 1920x1080 gives
		// 1.78 and the 16:9 image, 1280x800 gives 1.6 and the 16:10 image, and 1024x768 gives 1.33
		// and the 4:3 image.
		if ((float) size.x/ size.y > 1.65)
			backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_9));
		else if ((float) size.x/ size.y > 1.45)
			backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_16_10));
		else
			backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.dartboard_bg_4_3));
		
		
		profileData = new ProfileData();
		// This holds the registry's own object, not a copy, so edits through profileData change
		// the stored entry. Delete keeps at least two entries, so get(0) exists.
		profileData = profileRegistry.get(currentPosition);
		
		//
		//====================================================================================
		//Setup all the profile setup listview
		//
		
		profileDataListView = (ListView) findViewById(R.id.listView_user_profile_data);
		profileUserNameListView = (ListView) findViewById(R.id.Profile_User_Name_List);
		
		profile_data_list = new ArrayList<HashMap<String, String>>();
		// The adapter must exist before updateProfileDataList runs, because that method calls
		// notifyDataSetChanged on it and refills this same list object.
		profile_data_adapter = new ProfileDataAdapter(this, profile_data_list);
		profileDataListView.setAdapter(profile_data_adapter);
		
		updateProfileDataList();
		
		// Clicks on the statistics list also reach onItemClick, but there they only produce a log
		// line.
		profileDataListView.setOnItemClickListener(this);
		
		profile_user_name_list = new ArrayList<HashMap<String, String>>();
		// Filling the list before its adapter exists works because updateProfilePlayerList does
		// not notify. Later callers notify the adapter themselves.
		updateProfilePlayerList();
		profile_user_name_adapter = new ProfileUserNameAdapter(this, profile_user_name_list);
		
		profileUserNameListView.setAdapter(profile_user_name_adapter);
		profileUserNameListView.setOnItemClickListener(this);
		profileUserNameListView.setSelection(currentPosition);
		
		editorPlayerName = (EditText) findViewById(R.id.editor_user_name);
		editorPlayerName.setText(profileData.playerName);
		
		editorNationality = (EditText) findViewById(R.id.editor_nationality);
		editorNationality.setText(profileData.nationality);
		
		selectorLRhand = (RadioGroup) findViewById(R.id.radio_group_LR_hand_dominant);
		selectorLRhand.setOnCheckedChangeListener(this);
		
		// 2 = left hand, 1 = right hand
		if (profileData.dominantHand == 2)
			selectorLRhand.check(R.id.radio_left_hand_dominant);
		else
			selectorLRhand.check(R.id.radio_right_hand_dominant);
		
		btnBack = (Button) findViewById(R.id.button_profile_page_BACK);
		btnAddNew = (Button) findViewById(R.id.profile_button_add_new);
		btnDelete = (Button) findViewById(R.id.profile_button_delete);
		btnUpdate = (Button) findViewById(R.id.profile_button_update);
		btnSaveUUID = (Button) findViewById(R.id.profile_button_save_uuid);
		
		btnBack.setOnClickListener(this);
		btnAddNew.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		btnSaveUUID.setOnClickListener(this);
		
		networkUUID_View = (TextView) findViewById(R.id.profile_setup_page_uuid);
		networkUUID_View.setText("Net Name: " + gamedata.networkUUID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile_setup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		ListView theView = (ListView) adapterView;
		if (theView.getId() == R.id.Profile_User_Name_List)
		{
			currentPosition = position;
			Log.v(Activity_Tag, "Profile user Name List view is touched, pos=" + currentPosition + ", ID=" + id);
			// Switching profiles discards any editor text not saved with Update. A hand change,
			// however, has already been written into the previous registry entry.
			profileData = profileRegistry.get(currentPosition);
			updateProfileDisplay();
		}
		else
		{
			Log.v(Activity_Tag, "some other view is touched, View ID = " + theView.getId());
		}
	}
	
	public void updateProfileDisplay()
	{
		updateProfileDataList();
		
		editorPlayerName.setText(profileData.playerName);
		
		editorNationality.setText(profileData.nationality);
		
		// The else branch also turns any stored value other than 2, such as 0, into 1 on the
		// registry entry itself.
		if (profileData.dominantHand == 2)
			selectorLRhand.check(R.id.radio_left_hand_dominant);
		else
		{
			selectorLRhand.check(R.id.radio_right_hand_dominant);
			profileData.dominantHand = 1;
		}
	}
	
	public void updateProfileDataList ()
	{
		// The description array sets the row count. It needs at least 15 entries for the writes
		// below, and value i must match description i. Rows past 15 would get null values.
		String[] profile_Data_Item_Description = getResources().getStringArray(R.array.profile_user_data_item_list);
		String[] profile_Data_Items = new String[profile_Data_Item_Description.length];
		
		profile_Data_Items[0] 	= 	String.valueOf(profileData.total_Game_Played);
		profile_Data_Items[1] 	= 	String.valueOf(profileData.total_Game_Won);
		profile_Data_Items[2] 	= 	String.valueOf(profileData.total_Game_Loss);
		profile_Data_Items[3]	=	String.valueOf(profileData.total_X01_Played);
		profile_Data_Items[4]	=	String.valueOf(profileData.total_Cricket_Played);
		profile_Data_Items[5]	=	String.valueOf(profileData.total_Medley_Played);
		
		profile_Data_Items[6]	=	String.valueOf(profileData.x01_Avg);
		profile_Data_Items[7]	=	String.valueOf(profileData.x01_Avg_Highest);
		profile_Data_Items[8]	=	String.valueOf(profileData.x01_Avg_Points_Per_Dart);
		profile_Data_Items[9]	=	String.valueOf(profileData.x01_Bull_Shooting);
		profile_Data_Items[10]	=	String.valueOf(profileData.x01_Dbull_Shooting);
		profile_Data_Items[11]	=	String.valueOf(profileData.x01_T20_Shooting);
		
		profile_Data_Items[12]	=	String.valueOf(profileData.cricket_Stat);
		profile_Data_Items[13]	=	String.valueOf(profileData.cricket_Mark_Per_Dart);
		profile_Data_Items[14]	=	String.valueOf(profileData.cricket_Avg_Mark_Per_Round);
		
		// The list is refilled in place rather than replaced, because the adapter keeps a
		// reference to this same list.
		profile_data_list.clear();
		
		for (int i = 0; i < profile_Data_Item_Description.length; i++)
		{ 
			HashMap<String, String> temp = new HashMap<String, String>();
			// These two keys are the ones ProfileDataAdapter.getView reads, so both sides must use
			// the same string resources.
			temp.put(getResources().getString(R.string.key_profile_item_title), profile_Data_Item_Description[i]);
			temp.put(getResources().getString(R.string.key_prodile_item_value), profile_Data_Items[i]);
			
			profile_data_list.add(temp);
		}
		
		profile_data_adapter.notifyDataSetChanged();
	}
	
	public void updateProfilePlayerList ()
	{
		// Row i of the name list is registry entry i, which onItemClick relies on. The adapter is
		// not notified here; callers do that after the call.
		int registrySize = profileRegistry.size();
		String[] playerNameList = new String[registrySize];
		for (int i = 0; i < registrySize; i++)
		{
			playerNameList[i] = profileRegistry.get(i).playerName;
		}
		
		profile_user_name_list.clear();
		for (int i = 0; i < playerNameList.length; i++)
		{ 
			Log.v(Activity_Tag, "loading : " + playerNameList[i]);
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put(getResources().getString(R.string.key_profile_user_name_list), playerNameList[i]);
			
			profile_user_name_list.add(temp);
		}
	}
	
	public void profileRegistry_init ()
	{
		profileRegistry.clear();
		// Makes four profiles named PLAYER : 1 to PLAYER : 4 with the constructor's defaults,
		// dropping any earlier entries.
		for (int i = 1; i < 5; i++)
		{
			ProfileData profile = new ProfileData();
			profile.playerName = "PLAYER : " + i;
			profileRegistry.add(profile);
		}
	}
	
	public void savePlayerProfile ()
	{
		String filename = getResources().getString(R.string.file_path_player_profile);
		// FileOutputStream replaces the file's contents, and try-with-resources closes both
		// streams, so the whole registry is rewritten on each save.
		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(), "") + File.separator + filename);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream))
		{
			objectOutputStream.writeObject(profileRegistry); 	//make sure that all member in this class is serializable
		}
		catch(IOException exception)
		{
			Log.v (Activity_Tag, "Unable to open File Output Stream");
			// Failure is only reported; the in-memory registry stays as it is.
			CustomToast.middleBottom(this, "Unable to save the player profiles");
		}
	}
	
	public void loadPlayProfile ()
	{
		String filename = getResources().getString(R.string.file_path_player_profile);
		boolean fileExist = (new File(new File(getFilesDir(), "") + File.separator + filename)).exists();
		
		if (fileExist)
		{
			Log.v (Activity_Tag, "Player Profile File exists, loading data .....");
			try (FileInputStream fileInputStream = new  FileInputStream(new File(new File(getFilesDir(), "") + File.separator + filename));
				ObjectInputStream	objectInputStream = new ObjectInputStream(fileInputStream))
			{
				// A successful read replaces the list created in onCreate with the stored one.
				profileRegistry = (ArrayList<ProfileData>) objectInputStream.readObject();
			}
			catch (IOException exception)
			{
				Log.v (Activity_Tag, "Unable to open File Input Stream");
				// A failed read rewrites the file with the four default profiles, as on a first
				// run.
				profileRegistry_init();
				savePlayerProfile();
			}
			catch (ClassNotFoundException exception)
			{
				Log.v (Activity_Tag, "Class Player Profile not found in the file");
				profileRegistry_init();
				savePlayerProfile();
			}
		}
		else
		{
			Log.v (Activity_Tag, "Player Profile File not found, create a new one using default");
			profileRegistry_init();
			savePlayerProfile();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		return;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		return;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_profile_page_BACK)
		{
			// This save also stores hand changes from the radio group, which only edit registry
			// entries in memory.
			savePlayerProfile();
			Intent mainMenuPage = new Intent(this, MainMenu.class);
			startActivity(mainMenuPage);
			finish();
		}
		else if (view.getId() == R.id.profile_button_add_new)
		{
			Log.v(Activity_Tag, "Profile Add New Button Pressed");
			// Only name and nationality come from the editors. The counters reset below already
			// hold the constructor's zeros, and dominantHand and dartType stay at 1. The profile
			// is appended at the end and currentPosition does not move, so the display stays on
			// the selected profile.
			ProfileData profileData_copy = new ProfileData ();
			profileData_copy.playerName			= 	editorPlayerName.getText().toString();
			profileData_copy.nationality		= 	editorNationality.getText().toString();
			profileData_copy.total_Game_Played	=	0;
			profileData_copy.total_Game_Won		=	0;
			profileData_copy.total_Game_Loss	=	0;
			profileData_copy.total_X01_Played	=	0;
			profileData_copy.total_Cricket_Played	=	0;
			profileData_copy.total_Medley_Played	=	0;
			profileData_copy.x01_Avg				= 	0.0f;
			profileData_copy.x01_Avg_Highest		= 	0.0f;
			profileData_copy.x01_Avg_Points_Per_Dart	=	0.0f;
			profileData_copy.x01_Bull_Shooting			=	0;
			profileData_copy.x01_Dbull_Shooting			=	0;
			profileData_copy.x01_T20_Shooting			=	0;
			profileData_copy.cricket_Stat				=	0.0f;
			profileData_copy.cricket_Mark_Per_Dart		=	0.0f;
			profileData_copy.cricket_Avg_Mark_Per_Round	=	0.0f;
			profileRegistry.add (profileData_copy);
			updateProfilePlayerList();
			profile_user_name_adapter.notifyDataSetChanged();
			savePlayerProfile();
		}
		else if (view.getId() == R.id.profile_button_delete && profileRegistry.size() > 2)
		{
			Log.v(Activity_Tag, "Profile Delete Button Pressed");
			// Removes by index and keeps two profiles for quick play. The selection moves to the
			// profile now on that row, or the last one, and the seats of the setting and of the
			// favourite follow.
			profileRegistry.remove(currentPosition);	
			GameData setting = gamedata;
			// The favourite setting is loaded into the gamedata field because saveSetting writes
			// that field. Its seats are shifted first, so saveSetting's registry lookups stay in
			// range. The live setting waits in the local and is restored after. A missing
			// favourite file throws FileNotFoundException, an IOException, and is skipped.
			try (FileInputStream fileInputStream = new FileInputStream(new File(new File(getFilesDir(), "") + File.separator + getResources().getString(R.string.file_path_favorite_setting)));
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream))
			{
				gamedata = (GameData) objectInputStream.readObject();
				followDelete(gamedata);
				saveSetting(1);
			}
			catch (IOException | ClassNotFoundException exception)
			{
				Log.v (Activity_Tag, "No favourite setting to update");
			}
			gamedata = setting;
			// followDelete reads currentPosition as the deleted index, so both calls must come
			// before currentPosition is moved below.
			followDelete(gamedata);
			// Example: with five profiles and row 4 deleted, four remain and the selection moves
			// to 3. Deleting row 1 keeps the selection on 1, which now holds the former row 2.
			currentPosition = Math.min(currentPosition, profileRegistry.size() - 1);
			profileData = profileRegistry.get(currentPosition);
			updateProfileDisplay();
			updateProfilePlayerList();
			profile_user_name_adapter.notifyDataSetChanged();
			savePlayerProfile();
			// saveSetting also resets the setting's per-game fields, so the saved default setting
			// starts a fresh game.
			saveSetting(0);
		}
		else if (view.getId() == R.id.profile_button_update)
		{
			Log.v(Activity_Tag, "Profile Update Button Pressed");
			profileData.playerName = editorPlayerName.getText().toString();
			profileData.nationality = editorNationality.getText().toString();
			// profileData is already this registry entry, so set stores the same object; the two
			// assignments above are what change it.
			profileRegistry.set(currentPosition, profileData);
			updateProfilePlayerList();
			profile_user_name_adapter.notifyDataSetChanged();
			savePlayerProfile();
		}
		else if (view.getId() == R.id.profile_button_save_uuid)
		{
			// The network name is taken from the player name editor. saveSetting(0) also resets
			// the setting's per-game fields before writing.
			gamedata.networkUUID = editorPlayerName.getText().toString();
			saveSetting(0);
			networkUUID_View.setText("Net Name: " + gamedata.networkUUID);
		}
	}

	/**
	 * After a delete at currentPosition, a seat past it moves down one and keeps its player; a
	 * seat on it or past the end takes a profile that exists.
	 */
	private void followDelete (GameData data)
	{
		// Example: seats 0, 2, 4, 1 with index 2 deleted from five profiles become 0, 2, 3, 1.
		// Seat two now points to the profile that followed the deleted one, and every seat stays
		// below the new size of 4.
		for (int i = 0; i < 4; i++)
		{
			if (data.registryIndexOfPlayers[i] > currentPosition)
				data.registryIndexOfPlayers[i]--;
			// The min also pulls back a seat that pointed at a deleted last entry, such as 4 when
			// index 4 is removed, so it becomes 3.
			data.registryIndexOfPlayers[i] = Math.min(data.registryIndexOfPlayers[i], profileRegistry.size() - 1);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedID) 
	{
		// The change goes straight into the registry entry, so the next profile save keeps it
		// without pressing Update.
		if (radioGroup.getId() ==  R.id.radio_group_LR_hand_dominant)
		{
			if (checkedID == R.id.radio_left_hand_dominant)
				profileData.dominantHand = 2;
			else
				profileData.dominantHand = 1;
		}
	}
	
	public void loadSetting ()
	{
		String filename = getResources().getString(R.string.file_path_game_setting);
		boolean fileExist = (new File(new File(getFilesDir(), "") + File.separator + filename)).exists();
		
		if (fileExist)
		{
			Log.v (Activity_Tag, "Game Setting File exists, loading data .....");
			try (FileInputStream fileInputStream = new  FileInputStream(new File(new File(getFilesDir(), "") + File.separator + filename));
				ObjectInputStream	objectInputStream = new ObjectInputStream(fileInputStream))
			{
				// On success the stored setting is used unchanged. Only the fallback paths run
				// saveSetting, which writes the default GameData built in onCreate.
				gamedata = (GameData) objectInputStream.readObject();
			}
			catch (IOException exception)
			{
				Log.v (Activity_Tag, "Unable to open File Input Stream");
				saveSetting(0);
			}
			catch (ClassNotFoundException exception)
			{
				Log.v (Activity_Tag, "Class GameData not found in the file");
				saveSetting(0);
			}
		}
		else
		{
			Log.v (Activity_Tag, "Game Setting File not found, create a new one using default");
			saveSetting(0);
		}
	}
	
	public void saveSetting (int fileType)
	{
		// Before writing, the in-memory gamedata is reset to the start of a game. Cricket start
		// scores, the round, legs, dart and mark counts, and cricket marks are zeroed, and the X01
		// start score is set from enumGameName.
		for (int i = 0; i < 4; i++)
			gamedata.initialScore_Cricket[i] = 0;
		
		// set the X01 starting score from the selected game
		switch (gamedata.enumGameName)
		{
			// Values 1, 9 and 13 give 301; 2, 10 and 14 give 501; 3, 11 and 15 give 701; 4, 12 and
			// 16 give 901; any other value gives 301.
			case 1:
			case 9:
			case 13:
				for (int i = 0; i < 4; i++)
					gamedata.initialScore_X01[i] = 301;
				break;
				
			case 2:
			case 10:
			case 14:
				for (int i = 0; i < 4; i++)
					gamedata.initialScore_X01[i] = 501;
				break;
				
			case 3:
			case 11:
			case 15:
				for (int i = 0; i < 4; i++)
					gamedata.initialScore_X01[i] = 701;
				break;
				
			case 4:
			case 12:
			case 16:
				for (int i = 0; i < 4; i++)
					gamedata.initialScore_X01[i] = 901;
				break;
				
			default:
				for (int i = 0; i < 4; i++)
					gamedata.initialScore_X01[i] = 301;
				break;
		}	

		gamedata.current_round = 0;
		
		for (int i = 0; i < 4; i++)
		{
			gamedata.leg_Won[i] = 0;
			gamedata.x01TotalDartThrown[i] = 0;
			gamedata.cricketTotalDartThrown[i] = 0;
			
			gamedata.playerCurrentScore[i] = 0;
			// Each registryIndexOfPlayers entry is a valid index into profileRegistry: delete
			// moves the seats with the profiles.
			gamedata.x01_PPD[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).x01_Avg_Points_Per_Dart;
			// Each seat's marks per round, like its points per dart, is refreshed from its profile
			// on every save.
			gamedata.cricket_MPR[i] = profileRegistry.get(gamedata.registryIndexOfPlayers[i]).cricket_Avg_Mark_Per_Round;
			
			gamedata.playerCricketTotalMarkEarned[i] = 0;
			gamedata.cricketTotalMarkEarned[i] = 0;
			gamedata.playerCurrentScore[i] = 0;
			
			gamedata.playerX01_GameOpened[i] = 0;
			
			for (int j = 0; j < 7; j++)
				gamedata.playerCricketMark[i][j] = 0;
		}
		
		for (int i = 0; i < 7; i++)
			gamedata.cricketOpenSegmentCount[i] = 0;
		
		
		String filename;
		// Any fileType other than 0 selects the favourite file.
		if (fileType == 0) // save to default setting file
		{
			filename = getResources().getString(R.string.file_path_game_setting);
		}
		else // save to favourite setting file
		{
			filename = getResources().getString(R.string.file_path_favorite_setting);
		}
		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir(), "") + File.separator + filename);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream))
		{
			objectOutputStream.writeObject(gamedata); // make sure that all member in this class is serializable
		}
		catch(IOException exception)
		{
			// A failed write is only logged, with no message to the user.
			Log.v (Activity_Tag, "Unable to open File Output Stream");
		}
	}
}
