/*
 * Serializable, cloneable holder of match settings and per-player statistics for a darts game,
 * with separate X01 and Cricket counters plus network and sound fields. All state sits in public
 * fields that callers read and write directly. The constructor sizes every per-player array for
 * four players and the Cricket segment arrays for seven entries, filling them with zero, empty or
 * fixed defaults.
 */
package com.jalbemex.evmappboard;

import java.io.Serializable;

public class GameData implements Cloneable, Serializable {
    
	// Global Variable
	
	public int enumGameName;
	
	public String nameOfGame;

	
	public int numberOfPlayer;
	public boolean teamPlay;
	/**
	 * Slot i defaults to i, giving the identity order 0, 1, 2, 3.
	 */
	public int [] registryIndexOfPlayers;
	public String [] nameOfPlayers;
	

	
	public int numberOfLeg;

	public int enumOptionIN;
	
	public int enumOptionOUT;

	public boolean handicap;
	
	//X01 Game
	public int [] initialScore_X01;
	public int [] leg_Won;
	public int [] x01TotalDartThrown;
	public float [] x01_PPD;		
	public int [] playerCurrentScore;
	
	
	//Cricket Game
	public int [] initialScore_Cricket;
	public int [] playerCricketTotalMarkEarned;
	
	public int [] cricketTotalDartThrown;
	public int [] cricketTotalMarkEarned;
	public float [] cricket_MPR;
	public int current_round;
	/**
	 * Indexed [player][segment] as 4 by 7; the second dimension lines up with the seven entries of
	 * cricketOpenSegmentCount.
	 */
	public int [][] playerCricketMark;
	public int [] playerX01_GameOpened;
	
	
	public int [] cricketOpenSegmentCount;
	
	
	//Network
	public String networkUUID;
	public String networkGameRoom;
	public String networkOpponent;
	

	public int gameMode;
		
	//BGM
	public int bgMusic;
	
	//Language
	public String language = "en";
	
	//Network game player id;
	public int myNetworkPlayerID;
	
	
	public GameData(){
		
		super();
		
		enumGameName = 1;
		 nameOfGame = "";
		
		 // Two players are active by default, but every per-player array is allocated for four, so
		 // indexes 2 and 3 exist unused.
		 numberOfPlayer = 2;
		teamPlay = false;
		 registryIndexOfPlayers = new int[4];	
		 for (int i=0 ; i< 4 ; i++) registryIndexOfPlayers[i] = i; 
		 nameOfPlayers = new String[4];
		 for (int i=0 ; i< 4 ; i++) nameOfPlayers[i] = "";

		numberOfLeg = 1;
		
		 enumOptionIN = 1;
		 enumOptionOUT = 1;
		
		 handicap = false;
		
		x01_PPD = new float[4];
		for (int i=0 ;i<4 ; i++) x01_PPD [i] = 0;
         cricket_MPR = new float[4];
             for (int i=0 ;i<4 ; i++) cricket_MPR [i] = 0;
		 initialScore_X01 = new int[4];
		 for (int i=0 ; i< 4 ; i++) initialScore_X01[i] = 0;
		 initialScore_Cricket = new int[4];
		 for (int i=0 ; i< 4 ; i++) initialScore_Cricket[i] = 0;
		 leg_Won = new int[4];
		 for (int i=0 ; i< 4 ; i++) leg_Won[i] = 0;
		 x01TotalDartThrown = new int [4];
		 for (int i=0 ; i< 4 ; i++) x01TotalDartThrown[i] = 0;
		 cricketTotalDartThrown = new int [4];
		 for (int i=0 ; i< 4 ; i++) cricketTotalDartThrown[i] = 0;
		 cricketTotalMarkEarned = new int [4];
		 for (int i=0 ; i< 4 ; i++) cricketTotalMarkEarned[i] = 0;
		 // Rounds start counting at 1, unlike the counters around it, which start at 0.
		 current_round = 1;
		 playerCurrentScore = new int[4];    
		 for (int i=0 ; i<4 ; i++) playerCurrentScore[i] = 0;    
		 
		 playerCricketMark = new int[4][7];    
		 for (int i=0 ; i<4 ; i++) {
			 for (int j=0 ; j<7 ; j++) {
				 playerCricketMark[i][j] = 0; 
			 }
		 }
		 
		 cricketOpenSegmentCount = new int [7];
		 for (int i=0 ; i<7 ; i++) cricketOpenSegmentCount[i] = 0;
		
		 playerCricketTotalMarkEarned = new int [4];
		 for (int i=0 ; i<4 ; i++) playerCricketTotalMarkEarned[i] = 0;
		 
		 playerX01_GameOpened = new int [4];
		 for (int i=0 ; i<4 ; i++) playerX01_GameOpened[i] = 0;

		 networkUUID = "GoDart Default Player";
		 networkGameRoom = "";
		 networkOpponent = "Online Player 2";
		 gameMode = 0;
		 bgMusic=0;
         // Repeats the field initializer's value, so language is "en" after construction either
         // way.
         language = "en"; 
		 myNetworkPlayerID = 0;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
	    // Object.clone copies field references, so a clone shares its arrays with the original;
	    // changing a score in one changes the other.
	    return super.clone();
	}
	
 
	
}
