package com.jalbemex.evmappboard;

import android.widget.TextView;

/*
 * A list view holding fifteen items: 
 * 1. Game sets 				(Int)
 * 2. Game won 					(Int)					
 * 3. Game Lose 				(Int)
 * 4. X01 Game Sets				(Int)
 * 5. Cricket Game Sets			(Int)
 * 6. Medley Game Sets			(Int)	
 * 7. X01 Average Score			(Float)
 * 8. X01 Highest Average in  a game 	(Float)
 * 9. X01 Points Per Dart		(Float)
 * 10. Bull Shooting				(Int)
 * 11. DoubleBull Shooting			(Int)
 * 12. T20 Shooting					(Int)
 * 13. Cricket Stat					(Float)
 * 14. Cricket Mark Per Dart		(Float)
 * 15. Cricket Mark Per Round		(Float)
 * The Profile Data Structure is defined in the ProfileData class file
 */

public class ProfileDataViewHolder
{
	/**
	 * Caches the title and value TextViews of one profile_data_list_view row. ProfileDataAdapter
	 * stores it in the row's tag so recycled rows skip the view lookups.
	 */
	public TextView	item_title;
	public TextView item_value;
}
