/*
 * Holds one player's profile: identity fields, game counts, and X01 and cricket statistics. All
 * fields are public and set directly by other classes. The constructor zeroes every statistic and
 * sets gender, dominantHand and dartType to 1. clone gives a separate object with the same values,
 * and copyOf applies clone to a whole list. ProfileSetup saves instances with Java serialization
 * inside an ArrayList, so the set of fields is the stored file format.
 */
package com.jalbemex.evmappboard;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialization uses the default serial version computed from the class structure. Adding,
 * removing or retyping a field makes an older saved file fail to read, and
 * ProfileSetup.loadPlayProfile then replaces it with four default profiles.
 */
public class ProfileData implements Cloneable, Serializable
{
	//
	//==========================================================================
	// General User Profile Data
	//
	public String playerName;
	public int gender; 							//Male, Female
	public String nationality;
	/**
	 * ProfileSetup stores 2 for left and 1 for right, and its updateProfileDisplay rewrites any
	 * value other than 2 to 1.
	 */
	public int dominantHand; 					//Left or Right Hand
	public int dartType;						//select one Type of Dart
	public int rating;							//player rating
	
	//
	//==========================================================================
	// Game Statistics
	//
	public int total_Game_Played;
	public int total_Game_Won;
	public int total_Game_Loss;
	public int total_X01_Played;
	public int total_Cricket_Played;
	public int total_Medley_Played;
	
	//
	//==========================================================================
	// X01 Statistics
	//
	public int x01_Total_Dart_Thrown;
	public int x01_Total_Score;
	public float x01_Avg;
	public float x01_Avg_Highest;
	public float x01_Avg_Points_Per_Dart;
	public int x01_Bull_Shooting;
	public int x01_Dbull_Shooting;
	public int x01_T20_Shooting;
	public int dartOut_Avg_301;
	public int dartOut_Avg_501;
	public int dartOut_Avg_701;
	public int dartOut_Avg_901;
	
	//
	//==========================================================================
	// Cricket Statistics
	//
	public int cricket_Total_Dart_Thrown;
	public int cricket_Total_Mark_Earned;
	public int cricket_Total_Score;
	public float cricket_Stat;
	public float cricket_Mark_Per_Dart;
	public float cricket_Avg_Mark_Per_Round;

	//Give default value to all member
	public ProfileData () 
	{
		playerName				=	"";
		gender 					= 	1;
		nationality				=	"";
		
		dominantHand			=	1;
		
		dartType 				= 	1;
		rating					=	0;
		total_Game_Played 		=	0;
		total_Game_Won			= 	0;
		total_Game_Loss			=	0;
		total_X01_Played		=	0;
		total_Cricket_Played	=	0;
		total_Medley_Played		= 	0;
		
		x01_Total_Dart_Thrown 	= 	0;
		x01_Total_Score 		= 	0;
		x01_Avg 				= 	0.0f;
		x01_Avg_Highest 		= 	0.0f;
		x01_Avg_Points_Per_Dart	= 	0.0f;
		
		x01_Bull_Shooting 		= 	0;			
		x01_Dbull_Shooting 		= 	0;
		x01_T20_Shooting 		= 	0;
		
		dartOut_Avg_301 		= 	0;
		dartOut_Avg_501 		= 	0;
		dartOut_Avg_701 		= 	0;
		dartOut_Avg_901 		= 	0;
		
		cricket_Total_Dart_Thrown	=	0;
		cricket_Total_Mark_Earned	=	0;
		cricket_Total_Score			=	0;
		cricket_Stat				=	0.0f;
		cricket_Mark_Per_Dart		=	0.0f;
		cricket_Avg_Mark_Per_Round	=	0.0f;
	}
	
	@Override
	public ProfileData clone() throws CloneNotSupportedException {
		// super.clone() already copies every field, so the assignments below set the same values
		// again. The two Strings end up shared, which needs no copy because Java Strings cannot
		// change. A new array or mutable object field would be shared between copy and original
		// unless it is copied here.
		ProfileData theCopy = (ProfileData) super.clone();

		theCopy.playerName						=	this.playerName;
		theCopy.gender 							= 	this.gender;
		theCopy.nationality						=	this.nationality;

		theCopy.dominantHand					=	this.dominantHand;

		theCopy.dartType 						= 	this.dartType;
		theCopy.rating							=	this.rating;
		theCopy.total_Game_Played 				=	this.total_Game_Played;
		theCopy.total_Game_Won					= 	this.total_Game_Won;
		theCopy.total_Game_Loss					=	this.total_Game_Loss;
		theCopy.total_X01_Played					=	this.total_X01_Played;
		theCopy.total_Cricket_Played				=	this.total_Cricket_Played;
		theCopy.total_Medley_Played				= 	this.total_Medley_Played;

		theCopy.x01_Total_Dart_Thrown 			= 	this.x01_Total_Dart_Thrown;
		theCopy.x01_Total_Score 					= 	this.x01_Total_Score;
		theCopy.x01_Avg 							= 	this.x01_Avg;
		theCopy.x01_Avg_Highest 					= 	this.x01_Avg_Highest;
		theCopy.x01_Avg_Points_Per_Dart			= 	this.x01_Avg_Points_Per_Dart;

		theCopy.x01_Bull_Shooting 				= 	this.x01_Bull_Shooting;			
		theCopy.x01_Dbull_Shooting 				= 	this.x01_Dbull_Shooting;
		theCopy.x01_T20_Shooting 				= 	this.x01_T20_Shooting;

		theCopy.dartOut_Avg_301 					= 	this.dartOut_Avg_301;
		theCopy.dartOut_Avg_501 					= 	this.dartOut_Avg_501;
		theCopy.dartOut_Avg_701 					= 	this.dartOut_Avg_701;
		theCopy.dartOut_Avg_901 					= 	this.dartOut_Avg_901;

		theCopy.cricket_Total_Dart_Thrown			=	this.cricket_Total_Dart_Thrown;
		theCopy.cricket_Total_Mark_Earned			=	this.cricket_Total_Mark_Earned;
		theCopy.cricket_Total_Score					=	this.cricket_Total_Score;
		theCopy.cricket_Stat						=	this.cricket_Stat;
		theCopy.cricket_Mark_Per_Dart				=	this.cricket_Mark_Per_Dart;
		theCopy.cricket_Avg_Mark_Per_Round			=	this.cricket_Avg_Mark_Per_Round;
		
		return theCopy;
	}

	/**
	 * A copy of every profile in the list, so a scene can put a leg's figures back when its
	 * winning dart bounces.
	 */
	public static ArrayList<ProfileData> copyOf(ArrayList<ProfileData> profiles) {
		// The result is a new list in the same order, and an empty input gives an empty list. A
		// null list or a null element throws NullPointerException.
		ArrayList<ProfileData> copies = new ArrayList<ProfileData>();
		for (ProfileData profile : profiles) {
			try {
				// Each copy is a separate object, so later edits to the live profiles leave the
				// copies as they were.
				copies.add(profile.clone());
			} catch (CloneNotSupportedException e) {
				// Not thrown: ProfileData is Cloneable.
			}
		}
		return copies;
	}
}
