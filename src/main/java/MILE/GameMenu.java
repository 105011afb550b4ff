/*
 * Runs a small menu-and-gameplay front end as a table-driven state machine. paint runs once per
 * frame: it fires the state timer, reads menu keys through handleInput and calls one draw routine
 * per state. setState does the exit step of the previous state, then the entry step of the next.
 * All state is in static fields that these routines share, including the cursor, a four-deep state
 * history, the re-entry counter stateTicks and the RELOAD flag that gates background redraws.
 * Resources load in flagged groups behind a loading bar, and save and load write and read progress
 * in one fixed order.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

final class GameMenu {
	
	// per state: [0] state entered when the timer runs out, [1] state on the back key,
	// [2..] state entered when the item at the cursor is selected
	static final byte [][] stateLinks = {
		{   2,  -1,   2 },
		{   3,  -1,   3 },
		{   2,  -1,   1 },
		{   3,  -1,   4,   4 },
		{   8,   9,  18,  15,   5,  11,   9 },
		{   5,   4,  -1 },
		{   6,  11,  -1 },
		{   7,  -1,   7 },
		{   8,  -1,   8 },
		{   4,   4,   4,  -2 },
		{  10,  -1,  10 },
		{   4,   4,  11,  11,  17,   6 },
		{   4,   4,   7,   7,   7,   7 },
		{   7,   7,   7,   4 },
		{  14,  -1,  14 },
		{  15,   4,  15,  15,  15,  15 },
		{  15,  -1,  16 },
		{  17,  11,  11,  11 },
		{   4,   4,  12 },
		{  16,  -1,  16 },
	};
	
	/**
	 * Holds -1 until init's first setState. It is -4 only while loadResources runs, so paint draws
	 * the loading bar meanwhile.
	 */
	static int currentState = -1;
	/**
	 * The state paint enters when timerTarget expires. setState reloads it from column 0 of the
	 * new state's row when that value is not negative, and state 14 can point it back at itself.
	 */
	static int nextState = -1;
	/**
	 * Newest previous state first. Re-entering the current state pushes it once, so
	 * stateHistory[0] then equals currentState and the exit switch in setState also runs on
	 * re-entry.
	 */
	static int [] stateHistory = { -1, -1, -1, -1 };
	static int [] historyTicks = { 0, 0, 0, 0 };
	/**
	 * Set to 0 on entering a different state and raised by 1 each time setState is called again
	 * with the current state. Entry steps use it as a step counter.
	 */
	static int stateTicks = 0;
	static int pageCount = 0;
	/**
	 * Frame number at which paint calls setState(nextState). Values of 0 or below mean no timer is
	 * set.
	 */
	static int timerTarget = 0;
	/**
	 * Row of the highlighted entry. It is the page index in states 5 and 6, the case index in 12
	 * and 15, and the grid cell in state 0. setState resets it to 0 unless the entry step returns
	 * early.
	 */
	static int cursor = 0;
	
	static Random random = new Random();
	
	/**
	 * Time of the last multi-tap press in milliseconds, or -1 when no letter is open for cycling.
	 */
	static long LF_lastKeyPress = -1L;
	/**
	 * Multi-tap key index of the previous press. The values -1 and -2 make the next press start a
	 * new letter.
	 */
	static int LF_lastKey = -1;
	static int LF_repeatCount = 0;
	static boolean LF_clearText = false;
	static StringBuffer LF_textBuffer = new StringBuffer( 4 );
	static boolean LF_textChanged = false;
	
	/**
	 * Row of the selected case's table that insertScore gave to the new score, or -1. The exit
	 * step of state 16 writes the typed name into that row.
	 */
	static int
	LF_editIndex = -1;
	static int
	LF_score = 0;
	/**
	 * Last entered name. It prefills name entry, is inserted with new scores and is saved.
	 */
	static String
	LF_playerName = "ACE";
	/**
	 * While true, paint skips the background. It is set after each background draw and cleared
	 * wherever the next frame needs a full redraw.
	 */
	static boolean RELOAD = false;
	/**
	 * Mode 0 turns the player relative to its facing and mode 1 uses only the left and right keys.
	 * Settings toggles it and it is saved.
	 */
	static int inputMode = 0;
	
	static BitmapFont currentFont;
	static BitmapFont smallFont;
	static BitmapFont scoreFont;
	static BitmapFont largeFont;
	
	/**
	 * Initial high score names per case: row i belongs to case i and pairs with row i of
	 * defaultScores.
	 */
	static final String [][] defaultNames = {
		{ "DON", "RAP", "LEO", "MIC" },
		{ "RAP", "DON", "MIC", "LEO" },
		{ "LEO", "DON", "MIC", "RAP" },
		{ "MIC", "DON", "LEO", "RAP" }
	};
	static String [][] names = null;
	
	static short [][] scores = null;
	static boolean bonusUnlocked = false;

	/**
	 * Descending per-case scores matching defaultNames. insertScore keeps each copied row
	 * descending.
	 */
	static final short [][] defaultScores = {
		{ 1000, 800, 600, 400 },
		{ 1100, 900, 700, 500 },
		{ 1200, 1000, 800, 600 },
		{ 1500, 1300, 1100, 900 }
	};
	/**
	 * Per-case time limits in tenths of a second, the unit appendTime prints: 500 shows as 0:50
	 * and 900 as 1:30.
	 */
	static final short [] timeLimits = { 500, 500, 700, 900 };
	
	// true while a case cannot be chosen yet
	static boolean [] locked = {
		false,
		true,
		true,
		true
	};

	/**
	 * Indexed by image id. Slots 5, 8, 9 and 15 are replaced with the selected case's images when
	 * gameplay starts.
	 */
	static Sprite []
	sprites = new Sprite[GameData.imagePaths.length];
	/**
	 * Per-case image arrays with four entries each. They are allocated and filled by loadResources
	 * with flag 4 and stay null until then.
	 */
	static Sprite []
	caseTiles = null;
	static Sprite []
	caseObjects = null;
	static Sprite []
	caseRiders = null;
	static Sprite []
	caseEnemies = null;
	/**
	 * Slot 0 holds the looping menu music. Slots 1 to 4 are opened with resource flag 4.
	 */
	static SoundPlayer[] sounds
		= new SoundPlayer[ GameData.soundPaths.length ];
	/**
	 * True after the menu music has been started, so re-entering state 4 does not start it again.
	 */
	static boolean soundStarted = false;
	static Walker [] players;
	static Walker player;
	
	/**
	 * Outcome picked on entering state 14: 1 for out of lives, 2 for out of time, 3 for case
	 * finished.
	 */
	static int subState = 0;
	// selected case
	static int selectedLevel = 0;
	
	/**
	 * Fill of the loading bar from 0 to 100. loadImageGroup raises it by loadStep for each image
	 * loaded.
	 */
	static int loadProgress = 0;
	/**
	 * Bit set of resource groups already loaded, using the same flags as loadResources.
	 */
	static int loadedFlags = 0;
	static int loadStep = 0;
	
	/**
	 * Frames left in the start countdown. updateGame freezes the player while it is above zero.
	 */
	static int countdown = 0;
	/**
	 * Serves as the left x of menu entries. setState moves it left when the widest entry would
	 * pass the 176-pixel screen width.
	 */
	static int contentY = 44;
	static int frameCounter = 0;
	/**
	 * Current offset of the language grid. drawLanguageGrid moves it 4 pixels per frame toward the
	 * selected cell.
	 */
	static int shakeX = 0;
	static int shakeY = 0;
	/**
	 * Set while drawResultsPage repaints the breakdown, so that nested paint does not advance
	 * state 14.
	 */
	static boolean suppressInput = false;

	// four ints per entry: x, y, sprite frame, age (0 = free)
	static int [] floatingTexts
		= new int[ 4 * 10 ];
	/**
	 * Next slot that addFloatingText writes. It wraps after 9, so an eleventh text overwrites the
	 * oldest.
	 */
	static int floatingIndex = 0;

	/**
	 * Runs the exit step for stateHistory[0], then the entry step for the new state, then zeroes
	 * the cursor unless an entry step returned. Many steps call setState recursively, so code
	 * after such a call sees whatever state the nested call left.
	 */
	static final void setState( int state ) {
	
		if( state == -1 ) {
			return;
		}
		
		RELOAD = false;
		
		// Loads the timer target for the state. Negative states have no row and keep the previous
		// nextState.
		if( state >= 0 && stateLinks[state][0] >= 0 ) {
			nextState = stateLinks[state][0];
		}
		
		// Drops any pending timer. Entry steps that need one set it again.
		timerTarget = -1;
		LF_textChanged = false;
		
		// -3 resolves to the previous state through recursion before history is touched, so the
		// history is pushed only once, by the nested call.
		if( state == -3 ) {
			setState( stateHistory[0] );
			return;
		}
		
		// The outgoing state is pushed only when it differs from the newest entry, so repeated
		// re-entry of one state fills a single history slot.
		if( stateHistory[0] != currentState ) {
			System.arraycopy( stateHistory, 0, stateHistory, 1, stateHistory.length - 1 );
			System.arraycopy( historyTicks, 0, historyTicks, 1, historyTicks.length - 1 );
			stateHistory[0] = currentState;
		}
		
		currentState = state;
		// Entering 14 from 12 gives 0. Calling setState(14) again gives 1, then 2, and so on.
		stateTicks = ( currentState == stateHistory[0] ) ? stateTicks + 1 : 0;
		
		if( currentState >= 0 ) {
			// Number of selectable entries in the row. State 0 replaces it with the language
			// count.
			pageCount = stateLinks[ currentState ].length - 2;
		}
		
		contentY = 44;
		
		// leaving the previous state
		switch( stateHistory[0] ) {
			// Leaving the language grid: cursor indexes Menu.items, and the language code stored
			// there becomes Menu.selection before that dictionary is read and the choice is saved.
			case 0:
				Menu.selection = cursor;
				Menu.selection = Menu.items[ cursor ];
				loadDictionary();
				GameCanvas.saveState( "tmntff" );
				break;
				
			case 1:
				if( stateTicks == 1 ) {
					unloadResources( 1 );
				}
				break;

			// Leaving the sound question: row 0 turns sound off and row 1 turns it on, in the
			// order drawSoundQuestion draws the two labels.
			case 3:
				switch( cursor ) {
					case 0:
						GameCanvas.soundEnabled = false;
						break;
					case 1:
						GameCanvas.soundEnabled = true;
						break;
				}
				
				GameCanvas.saveState( "tmntff" );
				break;
			
			// Leaving gameplay clears held keys and makes sure the menu fonts and images are
			// loaded again.
			case 7:
				GameCanvas.clearKeys();
				unloadResources( 4 );
				loadResources( 2 );
				break;

			// Saves only when settings are really left. Toggles re-enter 11 and do not save.
			case 11:
				if( currentState != 11 ) {
					GameCanvas.saveState( "tmntff" );
				}
				break;

			// Leaving case select. Going back to the main menu skips the checks. Choosing a locked
			// case calls setState(12) and keeps the cursor on it, then returns, so the entry step
			// of the chosen target does not run in this call.
			case 12:
				if( cursor == -1 ) {
					cursor = 0;
				}

				if( currentState == 4 ) {
					break;
				}
				
				if( locked[ cursor ] ) {
					int tempCursor = cursor;
					setState( 12 );
					cursor = tempCursor;
					return;
				}
				selectedLevel = cursor;
				break;

			// Leaving or re-entering the score tables. A re-entry at stateTicks 0 shows the played
			// case's table. A select right after name entry, with history 15 then 16, goes on to
			// the main menu.
			case 15:
				if( currentState == 15 ) {
					if( stateTicks == 0 ) {
						cursor = selectedLevel;
						return;
					}
					if( stateTicks == 1 && stateHistory[1] == 16 ) {
						setState( 4 );
					}
				}
				break;
				
			// Stores the typed name in the row insertScore reserved and saves the tables.
			case 16:
				if( LF_editIndex != -1 ) {
					LF_playerName = LF_textBuffer.toString();
					names[ selectedLevel ][ LF_editIndex ] = LF_playerName;
					GameCanvas.saveState( "tmntff" );
				}
				break;

			// Row 1 of the reset question confirms: defaults are restored and saved at once.
			case 17:
				if( cursor == 1 ) {
					resetData();
					GameCanvas.saveState( "tmntff" );
				}
				break;
		}

		// entering the new state
		switch( currentState ) {
			// -2 is the quit target in stateLinks. Progress is saved, the music is stopped and the
			// canvas is flagged to quit.
			case -2:
				GameCanvas.saveState( "tmntff" );
				GameCanvas.stopTrack( sounds[ 0 ] );
				GameCanvas.frameReady = true;
				GameCanvas.quit = true;
				break;
				
			// The language grid appears only when there is more than one language; otherwise
			// setState follows column 0. The early return keeps the cursor on the saved language.
			case 0:
				if( Menu.items != null && Menu.items.length > 1 ) {
					cursor = Menu.selection;
					pageCount = Menu.items.length;
					return;
				}
				setState( stateLinks[0][0] );
				return;

			// Timed screen: after 40 frames paint enters nextState, which is 3 for this row.
			case 1:
				timerTarget = GameCanvas.frameCount + 40;
				break;
				
			// First entry sets a 40-frame timer whose target, from column 0, is state 2 itself.
			// That re-entry at stateTicks 1 moves on to column 2, state 1, which in turn times out
			// into 3.
			case 2:
				switch( stateTicks ) {
					case 0:
						timerTarget = GameCanvas.frameCount + 40;
						break;

					case 1:
						setState( stateLinks[ currentState ][2] );
						break;
				}
				break;

			// Sound question in the small font. The x is pulled left so the wider label ends
			// inside the screen. With contentY 44, a 150-pixel label and spacing 4, 194 exceeds
			// 176 by 18, so contentY becomes 44 - 20 = 24. The return keeps the cursor set from
			// the sound setting.
			case 3: {
				currentFont = smallFont;
				contentY = 44;
				int width = Math.max( Math.max( 0, measureEntry( 16, 0 ) ), measureEntry( 16, 1 ) );
				if( contentY + width > 176 ) {
					contentY -= contentY + width - 176 + ( currentFont.spacing >> 1 );
				}
				unloadResources( 1 );
				loadResources( 2 );
				cursor = ( GameCanvas.soundEnabled ) ? 0 : 1;
				return;
			}
				
			// Main menu: starts the music once, then fits the five entries the same way as state
			// 3.
			case 4: {
				contentY = 63;
				
				loadResources( 2 );

				if( !soundStarted ) {
					GameCanvas.playTrack( sounds[ 0 ], -1 );
					soundStarted = true;
				}

				int w3 = Math.max( 0, measureEntry( 9, 0 ) );
				int w1 = Math.max( w3, measureEntry( 30, 0 ) );
				int w2 = Math.max( w1, measureEntry( 18, 0 ) );
				int w_2 = Math.max( w2, measureEntry( 5, 0 ) );
				int width = Math.max( w_2, measureEntry( 6, 0 ) );
				if( contentY + width > 176 ) {
					contentY -= contentY + width - 176 + ( currentFont.spacing >> 1 );
				}
				break;
			}

			// Paged text screens. First entry wraps source table 1 (state 6) or 29 (state 5) into
			// table 10. pageCount becomes the index of the last 11-line page: 25 lines give 25/11
			// - 1 = 1, plus 1 for the 3-line remainder, so pages 0 to 2; 22 lines give pages 0 and
			// 1.
			case 5:
			case 6:
				if( stateTicks == 0 ) {
					cursor = 0;
					int srcBatch = ( currentState == 6 ) ? 1 : 29;

					// Table 10 is scratch output shared by every state that calls Menu.wrapText.
					Menu.textTable[ 10 ] = null;

					int width1 = GameData.clipRects[0][2] - GameData.clipRects[0][0];

					for( int i = 0; i < Menu.textTable[ srcBatch ].length; ++i ) {
						Menu.wrapText( largeFont, srcBatch, i, 10, width1, 9999, 21, true, true );
					}
					
					// eleven lines per page
					pageCount = Menu.textTable[ 10 ].length / 11 - 1;
					
					if( Menu.textTable[ 10 ].length % 11 > 0 ) {
						pageCount++;
					}
					
					return;
				}
				break;
									
			// Starting or resuming gameplay: the menu music stops and the gameplay resources are
			// loaded.
			case 7:
				GameCanvas.stopTrack( sounds[ 0 ] );
				soundStarted = false;
				unloadResources( 10 );
				loadResources( 4 );
        
				// returning from the exit confirmation
				if( stateHistory[0] == 13 ) {
					// A resume keeps the running level and reloads it only when it was unloaded.
					if( Level.levelData == null ) {
						Level.loadLevel( GameData.caseFiles[ selectedLevel ][ 0 ] );
					}
					return;
				}
        
				// Fresh start: clearing bit 0x20 makes loadResources(32) load the level of the
				// case under the cursor even when a level is already loaded.
				if( stateTicks == 0 ) {
					loadedFlags &= ~0x20;
					selectedLevel = cursor;
					loadResources( 32 );
				}
        
				// Copies the chosen case's images into the shared sprite slots.
				sprites[ 8 ] = caseTiles[ selectedLevel ];
				sprites[ 9 ] = caseObjects[ selectedLevel ];
				sprites[ 5 ] = caseEnemies[ selectedLevel ];
				sprites[ 15 ] = caseRiders[ selectedLevel ];
        
				Level.initLevel();
				GameCanvas.scrollX = 8;
				GameCanvas.scrollY = -208;
        
				player.active = true;
				player.reset();
				player.spawn( 0, 1, 1 );
				player.speed = 0;
				// Gives 40 frames of countdown before updateGame lets the player move.
				countdown = 40;
        
				// Positions carry 8 fraction bits, so they are shifted right by 8 to get pixels.
				Level.scrollCamera( player.posX >> 8, ( player.posY >> 8 ) - 69, 1 );
				break;
							
			case 9:
				if( stateTicks == 0 ) {
					Menu.textTable[ 10 ] = null;
					
					for( int i = 0; i < Menu.textTable[ 42 ].length; ++i ) {
						Menu.wrapText( largeFont, 42, i, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, true );
					}
				}
				break;
					
			// Settings screen. The width fit here subtracts a full font spacing, not half.
			case 11: {
				currentFont = largeFont;
				int w6 = Math.max( 0, measureEntry( 16, 0 ) );
				int w7 = Math.max( w6, measureEntry( 16, 1 ) );
				int w8 = Math.max( w7, measureEntry( 44, 0 ) );
				int w9 = Math.max( w8, measureEntry( 44, 1 ) );
				int w10 = Math.max( w9, measureEntry( 38, 0 ) );
				int w11 = Math.max( w10, measureEntry( 17, 0 ) );
				int width2 = Math.max( w11, measureEntry( 7, 0 ) );
				
				if( contentY + width2 > 176 ) {
					contentY -= contentY + width2 - 176 + currentFont.spacing;
				}

				// stateTicks above 0 means a row was selected, since rows 0 and 1 link back to 11.
				// Row 0 toggles sound and the music with it. Row 1 toggles the control scheme and
				// returns so the cursor stays on that row.
				if( stateTicks > 0 ) {
					switch( cursor ) {
						case 0:
							GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
							if( !GameCanvas.soundEnabled ) {
								soundStarted = false;
								GameCanvas.stopTrack( sounds[ 0 ] );
							} else {
								soundStarted = true;
								GameCanvas.playTrack( sounds[ 0 ], -1 );
							}
							break;

						case 1:
							inputMode = ( inputMode == 0 ) ? 1 : 0;
							return;
					}
				}
				break;
			}

			// Results screen, stepped by stateTicks together with drawResultsPage. Step 0 picks
			// the outcome, and drawResultsPage re-enters at once to step 1, which waits for
			// select. Step 2 sends failed runs to the main menu or shows the breakdown and moves
			// to step 3. Step 3 waits 15 frames and re-enters as step 4, and a select there gives
			// step 5, which goes to state 19.
			case 14:
				loadResources( 8 );
				switch( stateTicks ) {
					case 0:
						if( player.lives <= 0 ) {
							subState = 1;
							Menu.wrapText( largeFont, 28, 0, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, false );
							Menu.addEmptyLine( 10 );
							Menu.wrapText( largeFont, 37, selectedLevel, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, true );
						} else if( timeLimits[ selectedLevel ] - player.elapsed <= 0 ) {
							subState = 2;
							for( int i = 0; i < Menu.textTable[ 49 ].length; ++i ) {
								Menu.wrapText( largeFont, 49, i, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, ( i != 0 ) );
							}
						} else {
							subState = 3;
							Menu.wrapText( largeFont, 23, 0, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, false );
							Menu.addEmptyLine( 10 );
							Menu.wrapText( largeFont, 36, selectedLevel, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, true );
						}
						break;

					case 2:
						switch( subState ) {
							case 1:
							case 2:
								setState( 4 );
								break;
						}
						break;

					case 3:
						timerTarget = GameCanvas.frameCount + 15;
						nextState = currentState;
						break;

					case 5:
						setState( 19 );
						break;
				}
				break;

			// A re-entry returns so the cursor keeps the table being shown.
			case 15:
				loadResources( 8 );
				if( stateHistory[0] == 15 ) {
					return;
				}
				// after the name entry, the table of the case just played
				if( stateHistory[0] == 16 ) {
					cursor = selectedLevel;
					return;
				}
				break;

			// Name entry. First entry inserts the score; a score below every row skips naming and
			// goes to the main menu. Otherwise the buffer is prefilled with the last name and the
			// prompt is wrapped at 130 pixels.
			case 16:
				if( stateTicks == 0 ) {
					LF_editIndex = -1;
					
					if( !insertScore() ) {
						setState( 4 );
						return;
					}
					
					LF_textBuffer.setLength( 0 );
					LF_textBuffer.append( LF_playerName );

					for( int i = 0; i < Menu.textTable[ 32 ].length; ++i ) {
						Menu.wrapText( largeFont, 32, i, 10, 130, 9999, 21, true, ( i != 0 ) );
					}
					
					return;
				}
				break;

			case 17:
				if( stateTicks == 0 ) {
					Menu.textTable[ 10 ] = null;

					for( int i = 0; i < Menu.textTable[ 39 ].length; ++i ) {
						Menu.wrapText( largeFont, 39, i, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, true );
					}
				}
				break;

			case 18:
				if( stateTicks == 0 ) {
					loadResources( 8 );
					
					int row = -1;
					
					for( int i = 0; i < locked.length; ++i ) {
						if( !locked[ i ] ) {
							++row;
						}
					}
					
					Menu.wrapText( largeFont, 19, Math.max( 0, row ), 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, false );
					
					for( int i = 0; i < 4; ++i ) {
						int text2 = 0;
						
						if( locked[ i ] ) {
							text2 = 1;
						}
						Menu.wrapText( largeFont, 19, 4 + i * 2 + text2, 11 + i, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, false );
					}
					return;
				}
				break;
					
			// Case completed. Case 3 sets bonusUnlocked, and any other case unlocks the next one,
			// clamped to index 3. When nothing new was unlocked, name entry starts directly.
			// Otherwise progress is saved and message 47 (unlock) or 48 (bonus) is wrapped for
			// drawCaseOpened.
			case 19:
				switch( stateTicks ) {
					case 0: {
						int text1 = 48;
						if( selectedLevel == 3 ) {
							if( bonusUnlocked ) {
								setState( 16 );
								return;
							}
							bonusUnlocked = true;
						} else {
							int text = Math.min( selectedLevel + 1, locked.length - 1 );
							if( !locked[ text ] ) {
								setState( 16 );
								return;
							}
							locked[ text ] = false;
							text1 = 47;
						}
						GameCanvas.saveState( "tmntff" );
						for( int i = 0; i < Menu.textTable[ text1 ].length; ++i ) {
							Menu.wrapText( largeFont, text1, i, 10, GameData.clipRects[ 3 ][ 2 ] - GameData.clipRects[ 3 ][ 0 ], 9999, 21, true, ( i != 0 ) );
						}
						break;
					}
				}
				break;
		}

		// Reached only when the entry step did not return early.
		cursor = 0;
	}

	/**
	 * Menu key handling that paint runs for most states. Select follows the link at the cursor,
	 * back follows column 1, and the other two masks move the cursor. Each handled mask is cleared
	 * from keysPressed so later code in the same frame does not act on it again.
	 */
	static final void handleInput() {
		
		// Either select mask counts. Both are cleared before setState so the new state's code does
		// not see the press.
		if( ( GameCanvas.keysPressed & 0x10010 ) != 0 
			|| ( GameCanvas.keysPressed & 0x20 ) != 0
		) {
			GameCanvas.keysPressed &= ~0x20; 
			GameCanvas.keysPressed &= ~0x10010;
			
			// A cursor past the row's last link falls back to the first link.
			if( ( cursor + 2 ) > ( stateLinks[ currentState ].length - 1 ) ) {
				setState( stateLinks[ currentState ][2] );
			} else {
				setState( stateLinks[ currentState ][ cursor + 2 ] );
			}
		}

		if( ( GameCanvas.keysPressed & 0x40 ) != 0 ) {
			GameCanvas.keysPressed &= ~0x40;
			// Back is ignored on the score table reached from name entry, so the new name stays
			// shown until select.
			if( currentState == 15 && stateHistory[0] == 16 ) {
				return;
			}
			setState( stateLinks[ currentState ][1] );
		}

		if( ( GameCanvas.keysPressed & 0x20008 ) != 0
			|| ( GameCanvas.keysPressed & 0x80002 ) != 0
		) {
			GameCanvas.keysPressed &= ~0x20008;
			GameCanvas.keysPressed &= ~0x80002;
			// Moving on wraps to 0 in lists, but in paged states 5 and 6 it stops at pageCount,
			// the last page index.
			++cursor;
			if( cursor >= pageCount ) {
				if( currentState != 5 && currentState != 6 ) {
					cursor = 0;
				} else {
					cursor = pageCount;
				}
			}
			// A cursor move needs the background and marker redrawn.
			RELOAD = false;
		}

		if( ( GameCanvas.keysPressed & 0x8004 ) != 0 
			|| ( GameCanvas.keysPressed & 0x2001 ) != 0
		) {
			GameCanvas.keysPressed &= ~0x8004;
			GameCanvas.keysPressed &= ~0x2001;
			// Moving back wraps to the last entry in lists and stops at page 0 in the paged
			// states.
			--cursor;
			if( cursor < 0 ) {
				if( currentState != 5 && currentState != 6 ) {
					cursor = ( pageCount - 1 );
				} else {
					cursor = 0;
				}
			}
			RELOAD = false;
		}
	}

	/**
	 * Per-frame entry: the timer first, then menu input, the background, the state's screen and
	 * finally the top logo for the states that show it.
	 */
	static final void paint() {
		short [] arts = null;
		frameCounter++;

		// An expired timer switches state and skips drawing for this frame.
		if( ( timerTarget > 0 ) && ( timerTarget <= GameCanvas.frameCount ) ) {
			timerTarget = -1;
			setState( nextState );
			return;
		}
		
		// States 0, 7 and 16 read keys themselves (grid movement, gameplay, multi-tap), so menu
		// key handling is skipped for them.
		switch( currentState ) {
			case 0:
			case 7:
			case 16:
				break;
			default:
				handleInput();
				break;
		}

		// background is redrawn only when RELOAD has been cleared
		background: {
			if( !RELOAD ) {
				// The loading state draws only the gradient. For the listed states the background
				// is drawn only at stateTicks 0 and 2, so their other steps draw over the previous
				// frame.
				switch( currentState ) {
					case -4:
						drawGradientBox( 0, 0, 176, 208, 0x126910, 0 );
						RELOAD = true;
						break background;
					
					case -1:
					case 0:
					case 2:
					case 7:
					case 14:
						if( stateTicks != 0 && stateTicks != 2 ) {
							break background;
						}
						break;
				}
				
				// Without the background image, the gradient is drawn instead.
				if( sprites[ 1 ] == null ) {
					drawGradientBox( 0, 0, 176, 208, 0x126910, 0 );
				} else {
					arts = GameData.spriteFrames[ 7 ];
					GameCanvas.drawSprite( sprites[ arts[4] ], arts[5], arts[6] );
				}
				RELOAD = true;
			}
		}

		switch( currentState ) {
			case -4:
				drawLoadingBar();
				break;
				
			case 0:
				drawLanguageGrid();
				break;

			case 1: {
				if( ( GameCanvas.keysPressed & 0x10010 ) != 0 ) {
					setState( 4 );
				}
				// Frame rows are read here as source x and y in [0] and [1], width and height in
				// [2] and [3], the sprite slot in [4] and draw offsets in [5] and [6]. The logo is
				// centred on (88, 104), the middle of the 176×208 screen.
				short [] logo = GameData.spriteFrames[ 2 ];
				GameCanvas.drawSprite( sprites[ logo[4] ], 88 - ( logo[2] >> 1 ) + logo[5], 104 - ( logo[3] >> 1 ) + logo[6] );
				break;
			}

			case 2:
				switch( stateTicks ) {
					case 0:
						GameCanvas.fillRect( 0, 0, 176, 208, 0xFFFFFF );
						arts = GameData.spriteFrames[ 4 ];
						break;
				}
				GameCanvas.drawSpriteClipped( sprites[ arts[4] ], 88 - ( arts[2] >> 1 ), 104 - ( arts[3] >> 1 ), arts[2], arts[3], arts[0], arts[1], 0 );
				break;
			
			case 3:
				drawSoundQuestion();
				break;
			
			case 4:
				drawMainMenu();
				break;
				
			case 5:
			case 6:
				drawPagedList();
				break;
				
			case 7:
				updateGame();
				break;

			case 9:
			case 17:
				drawQuestion();
				break;
				
			case 11:
				drawSettingsMenu();
				break;

			case 12:
			case 18:
				drawCaseSelect();
				break;
									
			case 13:
				drawPause();
				break;

			case 14:
				drawResultsPage();
				break;

			case 15:
				drawHighScores();
				break;

			case 16:
				drawNameEntry();
				break;

			case 19:
				drawCaseOpened();
				break;
		}

		// States with their own header art or a full-screen view return here. The rest get logo
		// frame 3 centred at the top.
		switch( currentState ) {
			case -4:
			case -1:
			case 0:
			case 2:
			case 5:
			case 6:
			case 7:
			case 12:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
				return;

			default: {
				short [] logo = GameData.spriteFrames[ 3 ];
				GameCanvas.drawSprite( sprites[ logo[4] ], 88 - ( logo[2] >> 1 ), logo[6] );
				return;
			}
		}
	}
	
	/**
	 * Main menu: five entries 19 pixels apart from y 95, with a marker before the selected one. x
	 * is contentY as fitted by setState.
	 */
	static final void drawMainMenu()
	{
		currentFont = smallFont;
		BitmapFont.alignment = 0;
		
		int offsetX = 0;
		int lineHeight = 19;
		int cursorY = contentY;
		
		// this language splits entry 30 over two lines
		if( Menu.selection == 7 ) {
			cursorY = 63;
			lineHeight = currentFont.height + 3;
			offsetX = 1;
		}

		// When entry 30 is split over two rows, rows from cursor 2 on sit one row lower: cursor 2
		// puts the marker on row 3.
		drawMarkerRow( cursorY, 95, ( offsetX != 0 ) ? ( ( cursor >= 2 ) ? cursor + 1 : cursor ) : cursor, lineHeight, 0xFFFFFF );
		
		BitmapFont.alignment = 0;

		drawEntry( 9, 0, cursorY, 95 );
		int y = 95 + lineHeight;

		if( offsetX != 0 ) {
			String str = Menu.textTable[ 30 ][ 0 ];
			GameCanvas.textBuffer.setLength( 0 );
			// Text before the last space goes on the first row. The rest, starting with that
			// space, goes on the second row, 5 pixels further right.
			GameCanvas.textBuffer.append( str.substring( 0, str.lastIndexOf( ' ' ) ) );
			GameCanvas.drawText( currentFont, cursorY, y );
			y += lineHeight;
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( str.substring( str.lastIndexOf( ' ' ) ) );
			GameCanvas.drawText( currentFont, cursorY + 5, y );
			y += lineHeight;
		} else {
			drawEntry( 30, 0, cursorY, y );
			y += lineHeight;
		}
		drawEntry( 18, 0, cursorY, y );
		y += lineHeight;
		drawEntry( 5, 0, cursorY, y );
		drawEntry( 6, 0, cursorY, y + lineHeight );
		
		drawSoftKeys( 8, 21 );
	}

	/**
	 * Pause screen: the two lines of item 22 at y 95 and 114, with the marker on the cursor row.
	 */
	static final void drawPause() {
		BitmapFont.alignment = 0;
		
		int index = 0;

		if( currentState == 13 ) {
			index = 22;
		}
		
		drawMarkerRow( 44, 95, cursor, 19, 0xFFFFFF );
		
		drawEntry( index, 0, 44, 95 );
		drawEntry( index, 1, 44, 114 );
		
		drawSoftKeys( 8, 7 );
	}
	
	static final void drawSettingsMenu() {
		drawPanel( 6 );
		BitmapFont.alignment = 0;
		int cursorY = contentY;
		currentFont = largeFont;
		drawMarkerRow( cursorY, 95, cursor, 19, 0 );

		drawEntry( 16, GameCanvas.soundEnabled ? 0 : 1, cursorY, 95 );
		drawEntry( 44, ( inputMode == 0 ) ? 0 : 1, cursorY, 114 );
		drawEntry( 38, 0, cursorY, 133 );
		drawEntry( 17, 0, cursorY, 152 );
		drawSoftKeys( 8, 7 );
	}

	/**
	 * Shows page cursor of table 10: eleven lines from index cursor * 11, a centred title chosen
	 * by state and a page counter below.
	 */
	static final void drawPagedList() {

		short [] clip = GameData.clipRects[ 0 ];
		short x = clip[ 0 ];
		
		drawPanel( 0 );
		
		currentFont = largeFont;
		
		BitmapFont.alignment = 1;
		
		if( currentState == 5 ) {
			drawEntry( 18, 0, 88, 19 );
		} else {
			drawEntry( 17, 0, 88, 19 );
		}
		
		int y = 38;
		BitmapFont.alignment = 0;
		
		// The last page may be shorter: with 25 lines, page 2 shows min(25 - 22, 11) = 3 lines.
		int count = Math.min( Menu.textTable[ 10 ].length - ( cursor * 11 ), 11 );
		
		for( int i = 0; i < count; ++i ) {
			int j = cursor * 11 + i;
			
			if( Menu.textTable[ 10 ][ j ] == null ) {
				continue;
			}
			
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( Menu.textTable[ 10 ][ j ] );
			
			GameCanvas.drawText( largeFont, x, y );
			y += largeFont.height;
		}
	
		GameCanvas.textBuffer.setLength( 0 );
		if( cursor > 0 ) {
			GameCanvas.textBuffer.append( "< " );
		} else {
			GameCanvas.textBuffer.append( "  " );
		}
		
		// Pages are shown one-based: cursor 0 with pageCount 2 reads "  1 / 3 >".
		GameCanvas.textBuffer.append( cursor + 1 );
		GameCanvas.textBuffer.append( " / " );
		GameCanvas.textBuffer.append( pageCount + 1 );
		
		if( cursor < pageCount ) {
			GameCanvas.textBuffer.append( " >" );
		} else {
			GameCanvas.textBuffer.append( " " );
		}
		
		BitmapFont.alignment = 1;
		GameCanvas.drawText( currentFont, 88, 164 );
		
		drawSoftKeys( -1, 7 );
	}

	/**
	 * Name entry screen. Keys go through processTextKeys each frame, then the prompt from table
	 * 10, the typed name and the soft-key labels are drawn.
	 */
	static final void drawNameEntry() {
		
		String [] textItems = Menu.textTable[ 10 ];
		
		// Snapshots taken before processTextKeys so that the first edit can be replayed below.
		boolean textChanged = LF_textChanged;
		
		int keysPressed = GameCanvas.keysPressed;
		processTextKeys();
		
		// the first key press replaces the default name
		if( !textChanged && LF_textChanged && ( keysPressed & 0x40 ) == 0 ) {
			// Drops the prefilled name and processes the same keys again, so the first press
			// starts a new name. A back press is excluded and only deletes a letter.
			LF_textBuffer.setLength( 0 );
			LF_lastKey = -1;
			GameCanvas.keysPressed = keysPressed;
			processTextKeys();
		}
		
		drawHeader( true, -1, 1 );
		
		drawPanel( 1 );

		short [] paint = GameData.clipRects[ 1 ];
		int y = paint[ 1 ] + 10;

		BitmapFont.alignment = 1;
		currentFont = largeFont;
		
		for( int i = 0; i < textItems.length; ++i ) {
			drawEntry( 10, i, 88, y );
			
			y += ( currentFont.height + 1 );
		}
		
		// The name goes one line below the prompt, but no lower than the panel's bottom edge minus
		// one line.
		y = Math.min( paint[ 1 ] + paint[ 3 ] - ( currentFont.height + 2 ), y + currentFont.height );
		
		// Until the first edit the prefilled name blinks, visible while frameCount & 7 is 4 to 7.
		if( LF_textChanged || ( !LF_textChanged && ( GameCanvas.frameCount & 7 ) > 3 ) ) {
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( ( Object )LF_textBuffer );
			GameCanvas.drawText( currentFont, 88, y );
		}
		
		// Right label: 34 while a clear is pending, 35 when there is text to delete, none
		// otherwise.
		int textKey = -1;
		
		if( LF_clearText ) {
			textKey = 34;
		} else if( LF_textBuffer.length() > 0 ) {
			textKey = 35;
		}
		
		drawSoftKeys( 33, textKey );
	}

	/**
	 * Finds the first row of the selected case whose score is at most LF_score. It shifts that row
	 * and those below down one, so the last row drops out, then writes the score and current name
	 * there. Example: {1000, 800, 600, 400} with 700 becomes {1000, 800, 700, 600} with
	 * LF_editIndex 2; an equal score goes above the existing one. Returns false, with the table
	 * unchanged, when the score is below every row.
	 */
	static final boolean insertScore() {
	
		String [] rowNames = names[ selectedLevel ];
		short [] results = scores[ selectedLevel ];
		
		for( int i = 0; i < results.length; i++ ) {

			if( results[ i ] <= LF_score ) {

				LF_editIndex = i;

				// On the last row nothing needs shifting; it is simply overwritten.
				if( i < results.length - 1 ) {
					System.arraycopy( results, i, results, i + 1, results.length - i - 1 );
					System.arraycopy( rowNames, i, rowNames, i + 1, rowNames.length - i - 1 );
				}

				// insert player's score at the correct row
				results[ i ] = ( short )LF_score;
				rowNames[ i ] = LF_playerName;
				return true;
			}

		}

		return false;
	}

	/**
	 * Shows the table of case cursor: header art, title, the case name between arrows, then four
	 * rows with the name right-aligned at x 69 and the score zero-padded to five digits from x 88.
	 */
	static final void drawHighScores()
	{
		short [] artsDim = GameData.spriteFrames[ 5 ];
		
		String [] rowNames = names[ cursor ];
		short [] rowScores = scores[ cursor ];
		
		GameCanvas.fillRect( 0, 0, 176, artsDim[ 3 ], 0 );
		
		drawHeader( false, cursor, 0 );
		
		drawPanel( 2 );
		BitmapFont.alignment = 1;
		currentFont = largeFont;
		drawEntry( 30, 0, 88, 66 );
		int y = 66 + ( currentFont.height + 2 );

		// Each arrow sits half of (name width + font height) from the centre.
		int w = drawEntry( 31, ( cursor + 1 ), 88, y ) + currentFont.height;
		GameCanvas.textBuffer.setLength( 0 );
		GameCanvas.textBuffer.append( "<" );
		GameCanvas.drawText( currentFont, 88 - ( w >> 1 ), y );
		GameCanvas.textBuffer.setCharAt( 0, '>' );
		GameCanvas.drawText( currentFont, 88 + ( w >> 1 ), y );
		y += 19;

		for( int i = 0; i < 4; ++i ) {
			
			// the row being named blinks
			if( stateHistory[0] == 16 && selectedLevel == cursor && LF_editIndex == i && ( GameCanvas.frameCount & 7 ) > 3 ) {
				y += 19;
				continue;
			}
			BitmapFont.alignment = 2;
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( rowNames[ i ] );
			GameCanvas.drawText( currentFont, 69, y );
			
			BitmapFont.alignment = 0;
			appendPadded( rowScores[ i ], 5 );
			GameCanvas.drawText( currentFont, 88, y );
			
			y += 19;
		}
		
		// After name entry only the confirm label is shown, matching the back key that handleInput
		// ignores there.
		if( stateHistory[0] == 16 ) {
			drawSoftKeys( 33, -1 );
			return;
		}
		drawSoftKeys( -1, 7 );
	}

	static final void drawSoundQuestion()
	{
		currentFont = smallFont;
		BitmapFont.alignment = 0;
		int cursorY = contentY;
		
		drawMarkerRow( cursorY, 95, cursor, 19, 0xFFFFFF );

		drawEntry( 16, 1, cursorY, 95 );
		drawEntry( 16, 0, cursorY, 114 );

		drawSoftKeys( 8, -1 );
	}

	/**
	 * Two-option question: panel 6 for state 17 and panel 7 for state 9, with the wrapped lines of
	 * table 10 centred vertically and the two lines of item 0 below as options.
	 */
	static final void drawQuestion()
	{
		int option = ( currentState == 17 ) ? 6 : 7;
		short [] arts = GameData.clipRects[ option ];
		
		String [] items = Menu.textTable[ 10 ];
		short top = arts[ 1 ];
		drawPanel( option );

		BitmapFont.alignment = 1;		
		currentFont = largeFont;

		if( currentState == 17 ) {
			drawEntry( 38, 0, 88, top );
		}

		int y = top - currentFont.height;
		// Centres the block: it starts one line above the panel top, then moves down by half the
		// panel height less half the text height.
		y += ( ( arts[ 3 ] >> 1 ) - ( items.length * largeFont.height >> 1 ) );

		for( int i = 0, count = items.length; i < count; ++i ) {

			if( items[ i ] == null ) {
				continue;
			}
			
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( items[ i ] );
			GameCanvas.drawText( largeFont, 88, y );
			y += largeFont.height;
		}

		int cursorY = y + largeFont.height;
		
		// Both options are drawn inside the argument list, so their widths place the marker 12
		// pixels left of the wider option's left edge.
		drawMarkerRow( 88 - ( Math.max( drawEntry( 0, 0, 88, cursorY ), drawEntry( 0, 1, 88, cursorY + largeFont.height ) ) >> 1 ), cursorY, cursor, largeFont.height, 0 );

		drawSoftKeys( 8, 7 );
	}

	// loading progress bar
	static final void drawLoadingBar()
	{
		// 45056 is 176 × 256 and 25600 is 100 × 256, so the ratio is 1.76 in 16.16 and the bar is
		// about 1.76 × loadProgress pixels wide. loadProgress 50 gives 87 after truncation, drawn
		// from x 45; 100 fills the 176-pixel width.
		int barWidth = multiplyFixed( divideFixed( 45056, 25600 ), loadProgress << 8 ) >> 8;
		int barX = 88 - ( barWidth >> 1 );

		GameCanvas.fillRect( barX, 193, barWidth, 15, 0x23DB20 );
	}

	// language selection grid
	static final void drawLanguageGrid()
	{
		short [] icons = GameData.spriteFrames[ 57 ];
		int columns = Menu.items.length;
		int column = cursor;
		int row = 0;

		// With more than three languages the cursor splits into a column and row of a three-column
		// grid.
		if( Menu.items.length > 3 ) {
			columns = 3;
			column = cursor % 3;
			row = cursor / 3;
		}
		
		// 0x8004 and 0x20008 move left and right, wrapping inside the row. 0x80002 and 0x2001 move
		// a row down or up, wrapping by the item count. Select is passed to handleInput. With 7
		// items, down from 4 gives 7, which wraps to 0, and left from 3 gives 2, below row 1's
		// start, so 5.
		if( ( GameCanvas.keysPressed & 0x8004 ) != 0 ) {
			cursor--;
			if( Menu.items.length < 3 ) {
				if( cursor < 0 ) {
					cursor = columns - 1;
				}
			} else if( cursor < row * 3 ) {
				cursor = row * 3 + 2;
			}
		} else if( ( GameCanvas.keysPressed & 0x20008 ) != 0 ) {
			cursor++;
			if( Menu.items.length < 3 ) {
				if( cursor >= columns ) {
					cursor = 0;
				}
			} else if( cursor > row * 3 + 2 ) {
				cursor = row * 3;
			}
		} else if( ( GameCanvas.keysPressed & 0x80002 ) != 0 ) {
			if( Menu.items.length < 3 ) {
				cursor++;
				if( cursor >= Menu.items.length ) {
					cursor = 0;
				}
			} else {
				cursor += 3;
				if( cursor >= Menu.items.length ) {
					cursor -= Menu.items.length;
				}
			}
		} else if( ( GameCanvas.keysPressed & 0x2001 ) != 0 ) {
			if( Menu.items.length < 3 ) {
				cursor--;
				if( cursor < 0 ) {
					cursor += Menu.items.length;
				}
			} else {
				cursor -= 3;
				if( cursor < 0 ) {
					cursor += Menu.items.length;
				}
			}
		} else if( ( GameCanvas.keysPressed & 0x10010 ) != 0 ) {
			handleInput();
		}
		
		// Targets come from column and row computed before this frame's key was applied.
		int targetX = -( column * icons[ 2 ] ) - ( icons[ 2 ] >> 1 );
		int targetY = -( row * icons[ 3 ] ) - ( icons[ 3 ] >> 1 );
		
		// slide the grid towards the selected cell
		if( shakeX < targetX ) {
			shakeX += 4;
		}
		if( shakeX > targetX ) {
			shakeX -= 4;
		}
		if( shakeY < targetY ) {
			shakeY += 4;
		}
		if( shakeY > targetY ) {
			shakeY -= 4;
		}
		
		GameCanvas.fillRect( 0, 0, 176, 208, 0x126910 );
		
		for( int i = 0; i < Menu.items.length; ++i ) {
			byte language = Menu.items[ i ];
			// Cells are 1.5 icon widths apart. The icon strip is indexed by the language code, so
			// each cell's source x is the code times the icon width.
			int x = GameCanvas.scrollX + ( GameCanvas.viewWidth >> 1 ) + i % columns * ( icons[ 2 ] + ( icons[ 2 ] >> 1 ) ) - ( icons[ 2 ] >> 1 ) + shakeX;
			int y = GameCanvas.scrollY + ( GameCanvas.viewHeight >> 1 ) + i / columns * ( icons[ 3 ] + ( icons[ 2 ] >> 1 ) ) - ( icons[ 3 ] >> 1 ) + shakeY;
			GameCanvas.fillRect( x, y, icons[ 2 ] + 2, icons[ 3 ] + 2, 0 );
			GameCanvas.drawSpriteClipped( sprites[ icons[ 4 ] ], x, y, icons[ 2 ], icons[ 3 ], language * icons[ 2 ], icons[ 1 ], 0 );
			if( i == cursor ) {
				GameCanvas.drawRectOutline( x - 4, y - 4, icons[ 2 ] + 7, icons[ 3 ] + 7, 0xFFFFFF );
			}
		}
	}

	/**
	 * Case picker, and for state 18 the overview. State 18 draws with cursor -1, which selects
	 * table 10 and the top header, then sets cursor back to 0. State 12 shows table 11 + cursor
	 * for the case under the cursor.
	 */
	static final void drawCaseSelect()
	{
		if( currentState == 18 ) {
			cursor = -1;
		}
		
		int textItem = cursor + 1;
		String [] lines = Menu.textTable[ 10 + textItem ];
		
		if( cursor < 0 ) {
			drawHeader( true, -1, 38 );
		} else {
			drawHeader( false, cursor, 38 );
		}
		
		short [] clip = GameData.clipRects[ 3 ];
		short top = clip[ 1 ];
		int y = top + ( ( clip[ 3 ] >> 1 ) - ( lines.length * largeFont.height >> 1 ) );
		drawPanel( 3 );
		BitmapFont.alignment = 1;
		currentFont = largeFont;
		
		if( cursor >= 0 ) {
			int w = drawEntry( 31, cursor + 1, 88, clip[ 1 ] ) + currentFont.height;
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( "<" );
			GameCanvas.drawText( currentFont, 88 - ( w >> 1 ), clip[ 1 ] );
			GameCanvas.textBuffer.setCharAt( 0, '>' );
			GameCanvas.drawText( currentFont, 88 + ( w >> 1 ), clip[ 1 ] );
		}
		
		for( int i = 0, count = lines.length; i < count; ++i ) {
			if( lines[ i ] == null ) {
				continue;
			}
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( lines[ i ] );
			GameCanvas.drawText( largeFont, 88, y );
			y += largeFont.height;
		}
		
		// blinking lock over a case that is not available
		if( cursor >= 0 && locked[ cursor ] ) {
			short [] lock = GameData.spriteFrames[ 6 ];
			// Odd cases put the lock right of centre and even cases near the left edge.
			int x = lock[ 2 ] >> 1;
			if( cursor == 3 || cursor == 1 ) {
				x = 88 + lock[ 2 ];
			}
			if( ( GameCanvas.frameCount & 7 ) > 3 ) {
				GameCanvas.drawSpriteClipped( sprites[ lock[ 4 ] ], x, 38 + lock[ 6 ], lock[ 2 ], lock[ 3 ], lock[ 0 ], lock[ 1 ], 0 );
				// Clearing RELOAD makes the next frame redraw the background, which paints over
				// the lock while it blinks off.
				RELOAD = false;
			}
		}
		
		if( currentState == 18 ) {
			cursor = 0;
			drawSoftKeys( 33, 7 );
			return;
		}
		
		// A locked case gets no left label, since selecting it only re-enters state 12.
		if( cursor >= 0 ) {
			if( locked[ cursor ] ) {
				drawSoftKeys( -1, 7 );
				return;
			}
			drawSoftKeys( 20, 7 );
		}
	}

	// framed box with a drop shadow
	static final void drawPanel( int panel )
	{
		// clipRects rows are read as x, y, width and height. The box extends 5 pixels beyond them
		// on each side.
		short [] clip = GameData.clipRects[ panel ];
		if( clip == null ) {
			return;
		}
		
		short height = clip[ 3 ];
		// Restores the full-screen clip first. The shadow is the same box in black shifted 3
		// pixels right and down, and the white box is drawn over it.
		GameCanvas.graphics.setClip( 0, 0, 176, 208 );
		GameCanvas.graphics.translate( 3, 3 );
		GameCanvas.fillRect( clip[ 0 ] - 5, clip[ 1 ] - 5, clip[ 2 ] + 10, height + 10, 0 );
		GameCanvas.graphics.translate( -3, -3 );
		GameCanvas.fillRect( clip[ 0 ] - 5, clip[ 1 ] - 5, clip[ 2 ] + 10, height + 10, 0xFFFFFF );
	}
    
	/**
	 * Draws rows from the header strip, frame 5: the banner from row 0 when drawTop is set, and
	 * the art of case index from row index + 1. For the case art, top 0 places it at the top, a
	 * positive top places it at that y, and otherwise it goes to the bottom edge. top 1 also fills
	 * a bar behind the banner.
	 */
	static final void drawHeader( boolean drawTop, int index, int top ) {
		short [] arts = GameData.spriteFrames[ 5 ];
		int y = 0;
		
		if( drawTop ) {
			
			if( top > 0 ) {
				y = top;
			}
			
			if( top == 1 ) {
				GameCanvas.fillRect( 0, y + 1, 176, arts[ 3 ] - 2, 0x136F10 );
			}
			GameCanvas.drawSpriteClipped( sprites[ arts[ 4 ] ], 0, y, arts[ 2 ], arts[ 3 ], arts[ 0 ], arts[ 1 ], 0 );
		}
		
		if( index != -1 ) {
			int x = 0;
			int bottomY = 208 - arts[ 3 ];
			
			if( top == 0 ) {
				bottomY = 0;
			} else if( top > 0 ) {
				bottomY = top;
			}
			
			// Even cases are placed at the right edge and odd cases at the left.
			if( index % 2 == 0 ) {
				x = 176 - arts[ 2 ];
			}
			GameCanvas.drawSpriteClipped( sprites[ arts[ 4 ] ], x, bottomY, arts[ 2 ], arts[ 3 ], arts[ 0 ], arts[ 1 ] + arts[ 3 ] * ( index + 1 ), 0 );
		}
	}

	/**
	 * Case-completed screen: the banner and panel, with the message in table 10 centred using a
	 * height that counts two extra rows.
	 */
	static final void drawCaseOpened()
	{    
		short [] paint = GameData.clipRects[ 5 ];
    
		GameCanvas.fillRect( 0, 0, 176, 208, 0x88005500 );
		drawHeader( true, -1, 1 );
		drawPanel( 5 );

		BitmapFont.alignment = 1;
		currentFont = largeFont;
    
		int rows = Menu.textTable[ 10 ].length + 2;		
		int height = rows * ( currentFont.height + 2 );    
		
		drawLines( 10, 88, paint[ 1 ] + ( paint[ 3 ] >> 1 ) - ( height >> 1 ) );
    
		drawSoftKeys( 33, -1 );
	}
    
	/**
	 * Starts a rising sprite at the player's screen position: world position without its 8
	 * fraction bits, minus the scroll. The code picks the frame: 25 gives 60, 27 gives 59 and
	 * anything else 58. Age 1 marks the slot as used.
	 */
	static final void addFloatingText( int state ) {

		floatingTexts[ floatingIndex * 4 + 0 ] = ( player.posX >> 8 ) - GameCanvas.scrollX;        
		floatingTexts[ floatingIndex * 4 + 1 ] = ( player.posY >> 8 ) - GameCanvas.scrollY;
		int art;

		switch( state ) {
			case 25:
				art = 60;
				break;
			case 27:
				art = 59;
				break;
			default:
				art = 58;
				break;
		}

		floatingTexts[ floatingIndex * 4 + 2 ] = art;
		floatingTexts[ floatingIndex * 4 + 3 ] = 1;

		floatingIndex++;	
		if( floatingIndex >= 10 ) {
			floatingIndex = 0;
		}
	}    
            
	static void drawResultsPage()
	{
		short [] paint = GameData.clipRects[ 5 ];

		switch( stateTicks ) 
		{
			// Step 0 draws the outcome text and re-enters at once. The screen then stays while
			// step 1 waits for select, since paint does not redraw the background at stateTicks 1.
			case 0: {
				if( subState == 2 ) {
					drawHeader( true, -1, 1 );
				} else {
					drawHeader( false, selectedLevel, 1 );
				}          

				drawPanel( 5 );

				BitmapFont.alignment = 1;
				currentFont = largeFont;
             
				int rows = Menu.textTable[ 10 ].length;		
				int height = rows * ( currentFont.height + 2 );

				drawLines( 10, 88, paint[ 1 ] + ( paint[ 3 ] >> 1 ) - ( height >> 1 ) );

				drawSoftKeys( 33, -1 );
				setState( currentState );
				return;
			}

			case 1:
				return;
            				
			// Step 2 draws the breakdown: time left in whole hundreds of tenths times 100, bonuses
			// times 10 and kills times 50.
			case 2: {
				drawHeader( true, -1, 1 );
				drawPanel( 5 );
				currentFont = largeFont;
				int y0 = paint[ 1 ] + 10;
				BitmapFont.alignment = 1;
				drawEntry( 43, 0, 88, y0 );
            	
				int y1 = y0 + ( currentFont.height + 5 ) + ( currentFont.height + 5 );
				BitmapFont.alignment = 2;
				drawEntry( 24, 0, 98, y1 );
				BitmapFont.alignment = 1;
				drawString( ":", 103, y1 );
            	
				int w2 = Math.max( 0, ( timeLimits[ selectedLevel ] - player.elapsed ) / 100 );
            	
				GameCanvas.textBuffer.setLength( 0 );
				GameCanvas.textBuffer.append( w2 );
				GameCanvas.textBuffer.append( " X 100" );
				BitmapFont.alignment = 0;
				GameCanvas.drawText( currentFont, 108, y1 );
				
				y1 += currentFont.height + 5;
				BitmapFont.alignment = 2;
				drawEntry( 25, 0, 98, y1 );
				BitmapFont.alignment = 1;
				drawString( ":", 103, y1 );
				BitmapFont.alignment = 0;
				GameCanvas.textBuffer.setLength( 0 );
				GameCanvas.textBuffer.append( player.bonuses );
				GameCanvas.textBuffer.append( " X 10" );
				GameCanvas.drawText( currentFont, 108, y1 );
                             
				y1 += currentFont.height + 5;
				BitmapFont.alignment = 2;
				drawEntry( 26, 0, 98, y1 );
				BitmapFont.alignment = 1;
				drawString( ":", 103, y1 );
				BitmapFont.alignment = 0;
				GameCanvas.textBuffer.setLength( 0 );
				GameCanvas.textBuffer.append( player.kills );
				GameCanvas.textBuffer.append( " X 50" );
				GameCanvas.drawText( currentFont, 108, y1 );
            
				// Not advanced during the nested repaint from step 4.
				if( !suppressInput ) {
					setState( currentState );
				}
      
				// Example: limit 700 and elapsed 430 leave 270, and 270 / 100 = 2 gives 200; 3
				// bonuses give 30 and 4 kills give 200, so LF_score is 430.
				LF_score = 0;
				LF_score += w2 * 100;
				LF_score += player.bonuses * 10;
				LF_score += player.kills * 50;
				return;
			}

			case 3:
				return;

			case 4: {
				// redraw the score breakdown below the total
				stateTicks = 2;
				RELOAD = false;
				suppressInput = true;
				paint();
				stateTicks = 4;
				suppressInput = false;
                
				// The total line sits six rows of height + 5 below the heading, past the three
				// breakdown rows.
				int y = paint[ 1 ] + 10 + ( currentFont.height + 5 ) * 5 + ( currentFont.height + 5 );
                
				BitmapFont.alignment = 2;
				drawEntry( 27, 0, 98, y );
				BitmapFont.alignment = 1;
				drawString( ":", 103, y );
				BitmapFont.alignment = 0;
				drawString( Integer.toString( LF_score ), 108, y );
                
				drawSoftKeys( 33, -1 );
				break;
			}
		}
	}
            
	/**
	 * Draws a 6×6 square 12 pixels left of x, on row index at lineHeight spacing, centred on the
	 * current font's height.
	 */
	static final void drawMarkerRow( int x, int y, int index, int lineHeight, int color )
	{
		GameCanvas.fillRect( x - 12, y + index * lineHeight + ( currentFont.height >> 1 ) - 3, 6, 6, color );
	}
	
	/**
	 * Draws each used slot, moves it up 20 pixels and ages it. A slot starts at age 1 and is freed
	 * on reaching 10, so it is drawn nine times and rises 180 pixels.
	 */
	static final void updateFloatingTexts()
	{
		for( int i = 0; i < 10; ++i ) {
			if( floatingTexts[ i * 4 + 3 ] != 0 ) {
				short [] arts = GameData.spriteFrames[ floatingTexts[ i * 4 + 2 ] ];
                
				GameCanvas.drawSpriteClipped( sprites[ arts[ 4 ] ], floatingTexts[ i * 4 + 0 ] - arts[ 5 ], floatingTexts[ i * 4 + 1 ] - arts[ 6 ], arts[ 2 ], arts[ 3 ], arts[ 0 ], arts[ 1 ], 0 );
                
				// move bonus text up
				floatingTexts[ i * 4 + 1 ] -= 20;
				floatingTexts[ i * 4 + 3 ]++;
				if( floatingTexts[ i * 4 + 3 ] >= 10 ) { 
					floatingTexts[ i * 4 + 3 ] = 0;
				}
			}
		}
	}
 	
	/**
	 * One gameplay frame. Back pauses into state 13. After the countdown come the player update,
	 * firing, turning, the bomb and the death check. Then the scene is drawn, units and scroll are
	 * updated, and the HUD and countdown go on top.
	 */
	static final void updateGame()
	{
		if( ( GameCanvas.keysPressed & 0x40 ) != 0 ) {
			setState( 13 );
			return;
		}
		
		// the game is frozen while the start countdown runs
		if( countdown <= 0 ) {
			player.update();
			
			if( ( GameCanvas.keysPressed & 0x10010 ) != 0 ) {
				player.fireBullet( player.posX, player.posY );
			}
			
			if( inputMode == 0 ) {
				// turning keys depend on the direction the player faces
				switch( player.facing ) {
					// Facing 0 turns with left/right and facing 2 with the same keys swapped.
					// Facing 1 turns with up/down (0x2001/0x80002) and facing 3 with those
					// swapped.
					case 0:
						if( ( GameCanvas.keysPressed & 0x8004 ) != 0 ) {
							player.turnLeft();
						}
						if( ( GameCanvas.keysPressed & 0x20008 ) != 0 ) {
							player.turnRight();
						}
						break;
					
					case 2:
						if( ( GameCanvas.keysPressed & 0x20008 ) != 0 ) {
							player.turnLeft();
						}
						if( ( GameCanvas.keysPressed & 0x8004 ) != 0 ) {
							player.turnRight();
						}
						break;
					
					case 1:
						if( ( GameCanvas.keysPressed & 0x2001 ) != 0 ) {
							player.turnLeft();
						}
						if( ( GameCanvas.keysPressed & 0x80002 ) != 0 ) {
							player.turnRight();
						}
						break;
					
					case 3:
						if( ( GameCanvas.keysPressed & 0x80002 ) != 0 ) {
							player.turnLeft();
						}
						if( ( GameCanvas.keysPressed & 0x2001 ) != 0 ) {
							player.turnRight();
						}
						break;
				}
			} else if( inputMode == 1 ) {

				if( ( GameCanvas.keysPressed & 0x8004 ) != 0 ) {
					player.turnLeft();
				}
				
				if( ( GameCanvas.keysPressed & 0x20008 ) != 0 ) {
					player.turnRight();
				}
			}
			
			// The bomb key, 0x800000, is spent at once: each visible unit loses a life and counts
			// as a kill, with sound 3 played per hit.
			if( player.hasBomb && ( GameCanvas.keysPressed & 0x800000 ) != 0 ) {
				player.hasBomb = false;

				for( int i = 0; i < Level.units.length; ++i ) {
					Walker unit = Level.units[ i ];
					if( unit != null && unit.visible ) {
						unit.loseLife();
						player.kills++;
						GameCanvas.playTrack( sounds[ 3 ], 1 );
					}
				}
			}
			
			// Results start only after the dying player has come to rest.
			if( player.dying && player.speed == 0 ) {
				setState( 14 );
				return;
			}
		}
				
		// Clears to black, then draws the level and each player's effects, bullets and body. Units
		// and scroll are updated after drawing.
		GameCanvas.fillRect( 0, 0, 176, 208, 0 );
		Level.centerOnPlayer();
		Level.drawSprites();	
		for( int i = 0; i < players.length; ++i ) {
			
			if( players[ i ] == null ) {
				continue;
			}
			   
			players[ i ].renderEffects();
			players[ i ].updateBullets( 2, true );  
			players[ i ].render();  
		}
		Level.updateUnits();		
		Level.updateScroll();
		updateFloatingTexts();
		drawRaceHud();
		
		// start countdown
		if( countdown > 0 ) {
			// Frame 50 shows for countdown 40 to 30, 51 for 29 to 20, 52 for 19 to 10 and 53 for 9
			// to 1. At 0 the player gets speed 3072.
			int flashFrameOffset = 3 - Math.min( countdown / 10, 3 );
    
			short [] arts = GameData.spriteFrames[ 50 + flashFrameOffset ];
    
			int x = 88 - ( arts[ 2 ] >> 1 );
			int y = 104 - ( arts[ 3 ] >> 1 );
    
			GameCanvas.drawSpriteClipped( sprites[ arts[ 4 ] ], x, y, arts[ 2 ], arts[ 3 ], arts[ 0 ], arts[ 1 ], 0 );
    
			countdown--;
			if( countdown <= 0 ) {
				player.speed = 3072;
			}
		}
	}
	
	// in-game HUD
	static final void drawRaceHud() {
		
		// scoreFont exists only after resource flag 4 has been loaded.
		if( scoreFont == null ) {
			return;
		}

		short [] artsOffset = GameData.spriteFrames[ 55 ];
		
		// The strip holds one portrait per case side by side, chosen by selectedLevel.
		GameCanvas.drawSpriteClipped( sprites[ artsOffset[ 4 ] ], 0, 0, artsOffset[ 2 ], artsOffset[ 3 ], artsOffset[ 0 ] + selectedLevel * artsOffset[ 2 ], artsOffset[ 1 ], 0 );
		
		int x = artsOffset[ 2 ];
		
		short [] livesArts = GameData.spriteFrames[ 54 ];
		int livesX = x + livesArts[ 5 ];
		int livesY = livesArts[ 6 ];
		
		GameCanvas.drawSpriteClipped( sprites[ livesArts[ 4 ] ], livesX, livesY, livesArts[ 2 ], livesArts[ 3 ], livesArts[ 0 ], livesArts[ 1 ], 0 );
		
		// Draws one icon per remaining life, from frame 38 upward.
		for( int i = 0; i < player.lives; ++i ) {
			short [] lifeArts = GameData.spriteFrames[ 38 + i ];
			GameCanvas.drawSpriteClipped( sprites[ lifeArts[ 4 ] ], lifeArts[ 5 ], livesY + lifeArts[ 6 ], lifeArts[ 2 ], lifeArts[ 3 ], lifeArts[ 0 ], lifeArts[ 1 ], 0 );
		}
		
		drawJunctionMarker();

		BitmapFont.alignment = 0;
		GameCanvas.textBuffer.setLength( 0 );

		int y = 208 - scoreFont.height - 3;

		// time left
		int timer = timeLimits[ selectedLevel ] - player.elapsed;
		
		// Negative time shows as 0:00.
		appendTime( Math.max( 0, timer ) );

		// the time blinks while the clock stops it
		if( player.clockTimer <= 0 || ( GameCanvas.frameCount & 7 ) <= 3 ) {
			int w = GameCanvas.drawText( scoreFont, 3, y );
			if( player.clockTimer > 0 ) {
				short [] clockArts = GameData.spriteFrames[ 34 ];
				GameCanvas.drawSpriteClipped( sprites[ clockArts[ 4 ] ], 3 + w, y - ( clockArts[ 3 ] >> 2 ), clockArts[ 2 ], clockArts[ 3 ], clockArts[ 0 ], clockArts[ 1 ], 0 );
			}
		}
		
		// The ammo row sits two font heights above the time row.
		int ammoY = y - ( scoreFont.height << 1 );

		// Frame 66 blinks while the time left is within 50 below a third of the limit, and frame
		// 65 for the 50 after time runs out. With limit 900 these windows are 300 down to 250 and
		// 0 down to -50. Both show while frameCount & 7 is 3 or more, five frames of eight.
		if( timer <= ( timeLimits[ selectedLevel ] / 3 ) && timer >= ( timeLimits[ selectedLevel ] / 3 ) - 50 ) {
			
			artsOffset = GameData.spriteFrames[ 66 ];

			if( ( GameCanvas.frameCount & 7 ) >= 3 ) {
				GameCanvas.drawSpriteClipped( sprites[ artsOffset[ 4 ] ], 176 - artsOffset[ 2 ] - artsOffset[ 5 ], 208 - artsOffset[ 3 ] - artsOffset[ 6 ], artsOffset[ 2 ], artsOffset[ 3 ], artsOffset[ 0 ], artsOffset[ 1 ], 0 );
			}
		} else if( timer <= 0 && timer >= -50 ) {

			artsOffset = GameData.spriteFrames[ 65 ];
			
			if( ( GameCanvas.frameCount & 7 ) >= 3 ) {
				GameCanvas.drawSpriteClipped( sprites[ artsOffset[ 4 ] ], 176 - artsOffset[ 2 ] - artsOffset[ 5 ], 208 - artsOffset[ 3 ] - artsOffset[ 6 ], artsOffset[ 2 ], artsOffset[ 3 ], artsOffset[ 0 ], artsOffset[ 1 ], 0 );
			}
		}
		
		artsOffset = GameData.spriteFrames[ 9 ];
		short ammoX = artsOffset[ 5 ];
		GameCanvas.drawSpriteClipped( sprites[ artsOffset[ 4 ] ], ammoX, ammoY, artsOffset[ 2 ], artsOffset[ 3 ], artsOffset[ 0 ], artsOffset[ 1 ], 0 );
		int textX = ammoX + artsOffset[ 2 ];

		BitmapFont.alignment = 0;
		GameCanvas.textBuffer.setLength( 0 );
		GameCanvas.textBuffer.append( 'x' );
		GameCanvas.textBuffer.append( player.ammo );
		GameCanvas.drawText( scoreFont, textX, ammoY );
		
		if( player.hasBomb ) {
			short [] triggerArts = GameData.spriteFrames[ 32 ];
			short triggerX = triggerArts[ 5 ];
			int triggerY = 208 - triggerArts[ 6 ];
			GameCanvas.drawSpriteClipped( sprites[ triggerArts[ 4 ] ], triggerX, triggerY, triggerArts[ 2 ], triggerArts[ 3 ], triggerArts[ 0 ], triggerArts[ 1 ], 0 );
		}
					
		short [] cornerArts = GameData.spriteFrames[ 56 ];
		
		GameCanvas.drawSpriteClipped( sprites[ cornerArts[ 4 ] ], 176 + cornerArts[ 5 ], 208 + cornerArts[ 6 ], cornerArts[ 2 ], cornerArts[ 3 ], cornerArts[ 0 ], cornerArts[ 1 ], 0 );
	}
    
    /**
     * Draws only while Level.hasBranch is set and the player is not paused. It draws a diamond
     * through the edge midpoints of frame 45's box, icons for the exit flags checked here, and the
     * pending action as frame 46 + action, skipped for -9.
     */
    static final void drawJunctionMarker() {
        if( Level.hasBranch && !player.paused ) {
            short [] paint = GameData.spriteFrames[ 45 ];
            int left = paint[ 0 ] - ( paint[ 2 ] >> 1 );
            short top = paint[ 1 ];
            int centerX = left + ( paint[ 2 ] >> 1 );
            int centerY = top + ( paint[ 3 ] >> 1 );
            
            // diamond outline
            GameCanvas.drawLine( centerX, top, left + paint[ 2 ], centerY, 0xEBC700 );
            GameCanvas.drawLine( left + paint[ 2 ], centerY, centerX, top + paint[ 3 ], 0xEBC700 );
            GameCanvas.drawLine( centerX, top + paint[ 3 ], left, centerY, 0xEBC700 );
            GameCanvas.drawLine( left, centerY, centerX, top, 0xEBC700 );

            if( Level.exitOpen[ 0 ] ) {
                short [] icon = GameData.spriteFrames[ 61 ];
                GameCanvas.drawSpriteClipped( sprites[ icon[ 4 ] ], left + icon[ 5 ], top + icon[ 6 ], icon[ 2 ], icon[ 3 ], icon[ 0 ], icon[ 1 ], icon[ 7 ] );
            }

            if( Level.exitOpen[ 1 ] ) {
                short [] icon = GameData.spriteFrames[ 62 ];
                GameCanvas.drawSpriteClipped( sprites[ icon[ 4 ] ], left + icon[ 5 ], top + icon[ 6 ], icon[ 2 ], icon[ 3 ], icon[ 0 ], icon[ 1 ], icon[ 7 ] );
            }

            if( Level.exitOpen[ 3 ] ) {
                short [] icon = GameData.spriteFrames[ 64 ];
                GameCanvas.drawSpriteClipped( sprites[ icon[ 4 ] ], left + icon[ 5 ], top + icon[ 6 ], icon[ 2 ], icon[ 3 ], icon[ 0 ], icon[ 1 ], icon[ 7 ] );
            }

            if( player.pendingAction != -9 ) {
                short [] icon = GameData.spriteFrames[ 46 + player.pendingAction ];
                GameCanvas.drawSpriteClipped( sprites[ icon[ 4 ] ], left + icon[ 5 ], top + icon[ 6 ], icon[ 2 ], icon[ 3 ], icon[ 0 ], icon[ 1 ], icon[ 7 ] );
            }
        }
    }

    /**
     * Appends m:ss for a time in tenths of a second. For 900: 900 / 600 = 1, 900 / 100 % 6 = 3 and
     * 900 / 10 % 10 = 0, giving "1:30". Minutes are not limited.
     */
    static final void appendTime( int timeLeft ) {
        
        int digit = timeLeft / 600;
        GameCanvas.textBuffer.append( digit );

        GameCanvas.textBuffer.append( ':' );

        digit = timeLeft / 100 % 6;
        GameCanvas.textBuffer.append( digit );

        digit = timeLeft / 10 % 10;
        GameCanvas.textBuffer.append( digit );
        
    }

    /**
     * Replaces textBuffer with the value padded to digits characters with leading zeros: 600 with
     * 5 gives 00600. Longer values are kept whole.
     */
    static final void appendPadded( int playTime, int digits ) {
        GameCanvas.textBuffer.setLength( 0 );
        GameCanvas.textBuffer.append( Integer.toString( playTime ) );

        while( GameCanvas.textBuffer.length() < digits ) { 
        	GameCanvas.textBuffer.insert( 0, '0' );         
        }
    }
    
	/**
	 * Order matters. resetData allocates names and scores before loadState, because load writes
	 * into them in place. Four Walkers are created with slot 0 as the player. Base resources load
	 * before the first state is entered.
	 */
	static final void init() {
        GameCanvas.fps = 14;
		resetData();
        
		players = new Walker[4];
        for( int i = 0; i < 4; i++ ) {
            players[i] = new Walker();
            players[i].active = false;
        }
        player = players[0];
		
		GameCanvas.loadState( "tmntff" );
    
		loadResources( 1 );
    
		setState( 0 );
	}

	/**
	 * previousScreen 1 stops the music and pauses a running game. 2 restarts the music if it had
	 * been playing. Either way the next frame redraws fully.
	 */
	static final void onExit( int previousScreen )
	{
		switch( previousScreen ) {
			case 1:
				if( soundStarted ) {
					GameCanvas.stopTrack( sounds[ 0 ] );
				}
				if( currentState == 7 ) {
					setState( 13 );
				}
				break;
			
			case 2:
				if( soundStarted ) {
					GameCanvas.playTrack( sounds[ 0 ], -1 );
				}
				RELOAD = false;
				break;
		}
		
		RELOAD = false;
		GameCanvas.flush();
	}
	
	/**
	 * Restores progress, options and score tables. The tables are copied element by element, so
	 * insertScore and name entry edit the copies and never defaultNames or defaultScores.
	 */
	static final void resetData() {
		locked = new boolean[] {
				false,
				true,
				true,
				true
		};
		
		inputMode = 0;
		
		LF_playerName = "ACE";
		
		names = new String[ defaultNames.length ][ defaultNames[ 0 ].length ];
		
		for( int i = 0; i < defaultNames.length; ++i ) {

			for( int j = 0; j < defaultNames[ i ].length; ++j ) {
				names[ i ][ j ] = defaultNames[ i ][ j ];
			}
		}
		
		scores = new short[ defaultScores.length ][ defaultScores[ 0 ].length ];
		
		for( int i = 0; i < defaultScores.length; ++i ) {

			for( int j = 0; j < defaultScores[ i ].length; ++j ) {
				scores[ i ][ j ] = defaultScores[ i ][ j ];
			}
		}
		
		bonusUnlocked = false;
	}
	
	/**
	 * Reads fields in exactly the order save writes them: sound, language, four lock flags, last
	 * name, 16 names, 16 scores, control scheme and bonus flag. Counts come from the current array
	 * sizes, so the arrays must already be allocated.
	 */
	static final void load( DataInputStream input ) throws IOException {

		GameCanvas.soundEnabled = input.readBoolean();
		Menu.selection = input.readInt();

		for( int i = 0; i < locked.length; ++i ) {
			locked[ i ] = input.readBoolean();
		}
		LF_playerName = readString( input );
		
		for( int i = 0; i < names.length; ++i ) {
			for( int j = 0; j < names[ i ].length; ++j ) {
				names[ i ][ j ] = readString( input );
			}
		}
		
		for( int i = 0; i < scores.length; ++i ) {
			for( int j = 0; j < scores[ i ].length; ++j ) {
				scores[ i ][ j ] = input.readShort();
			}
		}
		inputMode = input.readInt();
		bonusUnlocked = input.readBoolean();
	}
	
	/**
	 * Reads an int length followed by that many two-byte chars, as writeString writes them. It
	 * builds the string in the shared textBuffer, so any text being built there is lost.
	 */
	static final String readString( DataInputStream in ) throws IOException {
		int length = in.readInt();		
		GameCanvas.textBuffer.setLength( 0 );
		
		for( int j = 0; j < length; ++j ) {
			GameCanvas.textBuffer.append( in.readChar() );
		}
		return GameCanvas.textBuffer.toString();
	}
	
	static final void writeString( String string, DataOutputStream out ) throws IOException {

		out.writeInt( string.length() );             
		out.writeChars( string );
	}
	
	/**
	 * Any field added here needs the matching read at the same position in load.
	 */
	static final void save( DataOutputStream output ) throws IOException {
		output.writeBoolean( GameCanvas.soundEnabled );
		output.writeInt( Menu.selection );

		for( int i = 0; i < locked.length; ++i ) {
			output.writeBoolean( locked[ i ] );
		}
		writeString( LF_playerName, output );

		for( int i = 0; i < names.length; ++i ) {

			String [] row = names[ i ];
			
			for( int j = 0; j < row.length; ++j ) {
				writeString( row[ j ], output );
			}
		}

		for( int i = 0; i < scores.length; ++i ) {
			short [] row = scores[ i ];
			
			for( int j = 0; j < row.length; ++j ) {
				output.writeShort( row[ j ] );
			}
		}
		output.writeInt( inputMode );
		output.writeBoolean( bonusUnlocked );
	}

	/**
	 * Loads or unloads every image id in the group into sprites. While loading, each image
	 * advances loadProgress and flushes, so the bar grows image by image.
	 */
	static final void loadImageGroup( int imageSet, boolean load )
	{        
        byte [] imageIds = GameData.imageGroups[ imageSet ];

        for( int i = 0; i < GameData.imageGroups[ imageSet ].length; ++i ) {
            byte id = imageIds[ i ];
            
			if( load ) {
				sprites[ id ] = GameCanvas.loadSprite( GameData.imagePaths[ id ] );
			} else {
				sprites[ id ] = GameCanvas.unloadSprite( sprites[ id ] );
			}
            
			if( load ) {
				// advance the loading bar and show it
				loadProgress += loadStep;
				GameCanvas.flush();
			}
        }

		System.gc();
	}
	
	/**
	 * Flags: 1 loads image group 0. 2 loads the menu music, fonts and group 1. 4 loads the
	 * gameplay sounds, score font, group 2 and the per-case images. 8 loads group 3, and 0x20
	 * loads the selected case's level. currentState reads -4 meanwhile, and the caller's state is
	 * restored on both paths.
	 */
	static final void loadResources( int resourceFlags ) {
		
		int restoreState = currentState;
		
		currentState = -4;
		RELOAD = false;
		
		// total counts progress steps for requested groups not yet loaded. Flag 2 counts as 5 and
		// the level as 6, whatever they contain.
		int total = 0;
		loadProgress = 0;
		
		if( ( resourceFlags & 1 ) != 0 && ( loadedFlags & 1 ) == 0 ) {
			total++;
		}
		if( ( resourceFlags & 2 ) != 0 && ( loadedFlags & 2 ) == 0 ) {
			total += 5;
		}
		if( ( resourceFlags & 4 ) != 0 && ( loadedFlags & 4 ) == 0 ) {
			total += GameData.imageGroups[ 2 ].length;
		}
		if( ( resourceFlags & 8 ) != 0 && ( loadedFlags & 8 ) == 0 ) {
			total += GameData.imageGroups[ 3 ].length;
		}
		if( ( resourceFlags & 0x20 ) != 0 && ( loadedFlags & 0x20 ) == 0 ) {
			total += 6;
		}
		
		if( total > 0 ) {

			GameCanvas.flush();
			
			// With total 5, each loaded image adds 20 to the bar.
			loadStep = 100 / total;
            
			if( ( resourceFlags & 8 ) != 0 ) {
                loadImageGroup( 3, true );
                loadedFlags |= 8;
            }
            
			if( ( resourceFlags & 1 ) != 0 ) {
                loadImageGroup( 0, true );
                loadedFlags |= 1;
            }
            
			if( ( resourceFlags & 2 ) != 0 ) {
				if( sounds[ 0 ] == null ) {
					sounds[ 0 ] = GameCanvas.openPlayer( GameData.soundPaths[ 0 ] );
				}
				
				// Language 6 uses its own pair of font images with fixed line heights.
				if( Menu.selection == 6 ) {
					smallFont = GameCanvas.loadFont( GameData.imagePaths[ 18 ] );
					largeFont = GameCanvas.loadFont( GameData.imagePaths[ 19 ] );
					smallFont.height = 13;
					largeFont.height = 10;
				} else {
					smallFont = GameCanvas.loadFont( GameData.imagePaths[ 6 ] );
					largeFont = GameCanvas.loadFont( GameData.imagePaths[ 7 ] );
				}

				currentFont = smallFont;
				loadImageGroup( 1, true );
				loadedFlags |= 2;
			}

			if( ( resourceFlags & 4 ) != 0 ) {
                
				if( sounds[ 1 ] == null ) {
					sounds[ 1 ] = GameCanvas.openPlayer( GameData.soundPaths[ 1 ] );
				}
                
				if( sounds[ 2 ] == null ) {
					sounds[ 2 ] = GameCanvas.openPlayer( GameData.soundPaths[ 2 ] );
				}			
                
				if( sounds[ 3 ] == null ) {
					sounds[ 3 ] = GameCanvas.openPlayer( GameData.soundPaths[ 3 ] );
				}
                
				if( sounds[ 4 ] == null ) {
					sounds[ 4 ] = GameCanvas.openPlayer( GameData.soundPaths[ 4 ] );
				}
                
				scoreFont = GameCanvas.loadFont( GameData.imagePaths[ 13 ] );
                
				loadImageGroup( 2, true );

				if( caseObjects == null ) {
					caseTiles = new Sprite[ 4 ];
					caseObjects = new Sprite[ 4 ];
					caseEnemies = new Sprite[ 4 ];
					caseRiders = new Sprite[ 4 ];
				}
                
				// one image per case: the case digit is patched into the path
				for( int i = 0; i < 4; ++i ) {
					GameCanvas.textBuffer.setLength( 0 );
					GameCanvas.textBuffer.append( GameData.imagePaths[ 8 ] );
					// '0' + i gives the characters '0' to '3' for cases 0 to 3.
					GameCanvas.textBuffer.setCharAt( 5, ( char )( '0' + i ) );
					caseTiles[ i ] = GameCanvas.loadSprite( GameCanvas.textBuffer.toString() );
					
					GameCanvas.textBuffer.setLength( 0 );
					GameCanvas.textBuffer.append( GameData.imagePaths[ 9 ] );
					GameCanvas.textBuffer.setCharAt( 2, ( char )( '0' + i ) );
					caseObjects[ i ] = GameCanvas.loadSprite( GameCanvas.textBuffer.toString() );
					
					GameCanvas.textBuffer.setLength( 0 );
					GameCanvas.textBuffer.append( GameData.imagePaths[ 5 ] );
					GameCanvas.textBuffer.setCharAt( 4, ( char )( '0' + i ) );
					caseEnemies[ i ] = GameCanvas.loadSprite( GameCanvas.textBuffer.toString() );
					
					GameCanvas.textBuffer.setLength( 0 );
					GameCanvas.textBuffer.append( GameData.imagePaths[ 15 ] );
					GameCanvas.textBuffer.setCharAt( 4, ( char )( '0' + i ) );
					caseRiders[ i ] = GameCanvas.loadSprite( GameCanvas.textBuffer.toString() );
				}
                
				loadedFlags |= 4;
			}

			if( ( resourceFlags & 0x20 ) != 0 ) {
				int [] indexes = GameData.caseFiles[ selectedLevel ];

				// Tiles load before the level data. A failure is printed and loading goes on.
				try {
					Level.loadTiles( indexes[ 1 ] );
					Level.loadLevel( indexes[ 0 ] );
				} catch( Exception e ) {
					e.printStackTrace();
				}
                
				GameCanvas.collectGarbage( "level loading" );
    
				loadedFlags |= 0x20;
			}
            
			currentState = restoreState;
			RELOAD = false;
			return;
		}
		currentState = restoreState;
	}
 
    /**
     * Only the 0x20 flag has an effect here: the level is released and its flag cleared, so the
     * next loadResources(32) reloads it.
     */
    static final void unloadResources( int resourceFlags )
    {						
		if( ( resourceFlags & 0x20 ) != 0 ) {
            Level.unloadLevel();
            loadedFlags &= ~0x20;

            System.gc();
        }
    }
	
	// reads the text file of the selected language; '|' separates entries, lines end with '\n'
	static final void loadDictionary() {
		
		// Runs once. Later calls keep the table already built, so the language is fixed after the
		// first load.
		if( Menu.textTable != null ) {
			return;
		}
		String path = new StringBuffer()
		.append( "/dict/d4." ).append( Menu.dictNames[ Menu.selection ] )
		.toString();
		StringBuffer text = new StringBuffer();
		Vector sections = null;
		Vector lines = null;
		InputStream in = GameCanvas.openResource( path );
		try {
			int b;
			
			while( ( b = in.read() ) != -1 ) {

				if( b == '\r' ) {
					continue;
				}

				if( b == '\n' ) {
					
					if( lines == null ) {
						lines = new Vector();
					}
					
					lines.addElement( text.toString() );
					text.setLength( 0 );
					continue;
				}

				// A '|' drops the characters since the last newline and closes the current section
				// if it has lines.
				if( b == '|' ) {
					text.setLength( 0 );
					
					if( ( lines != null ) && ( lines.size() > 0 ) ) {
						String [] line = new String[ lines.size() ];
						lines.copyInto( line );
						lines.setSize( 0 );
                    
						if( sections == null ) {
							sections = new Vector( 50 );
						}
						
						sections.addElement( line );
					}
                    
					continue;
				}

				// Each byte becomes one char, so the file is read one byte per character.
				text.append( ( char )b );
			}
        
			// The text after the last newline becomes a final line, possibly empty, and closes the
			// last section. Example: A\nB\n|C\n gives sections {A, B} and {C, ""}.
			if( lines == null ) {
				lines = new Vector();
			}
			
			lines.addElement( text.toString() );
			text.setLength( 0 );
            
			if( ( lines != null ) && ( lines.size() > 0 ) ) {
				String [] line = new String[ lines.size() ];
				lines.copyInto( line );
				lines.setSize( 0 );
				
				if( sections == null ) {
					sections = new Vector( 50 );
				}
				
				sections.addElement( line );
			}
        
			in.close();
			Menu.textTable = new String[ sections.size() ][];
			sections.copyInto( Menu.textTable );
		} catch( Exception e ) {
		}
        
		// the version number follows the title
		GameCanvas.textBuffer.setLength( 0 );
		GameCanvas.textBuffer.append( Menu.textTable[ 1 ][ 0 ] );
		GameCanvas.textBuffer.append( " " );
		GameCanvas.textBuffer.append( "1.0.2" );
		
		Menu.textTable[ 1 ][ 0 ] = GameCanvas.textBuffer.toString();
	}

	// multi-tap text entry on the number keys
	static final void processTextKeys() {
		
		// Handles one frame of name entry. Select (0x20) leaves through column 0, the back masks
		// (0x40 or 0x100) delete, and masks 0x1000 to 0x800000 map to multi-tap keys 0 to 11.
		int key = -1;
		
		// a pause of one second ends the current letter
		if( LF_lastKeyPress != -1L && LF_lastKeyPress + 1000L < System.currentTimeMillis() ) {
			key = -1;
			// -2 matches no key index, so the next press starts a new letter even on the same key.
			LF_lastKey = -2;
			LF_lastKeyPress = -1L;
		}
		
		if( GameCanvas.keysPressed == 0 ) {
			return;
		}
		
		if( ( GameCanvas.keysPressed & 0x20 ) != 0 ) {
            GameCanvas.keysPressed = 0;
			// For state 16 this leads to state 15, and the exit step of 16 saves the name on the
			// way.
			setState( stateLinks[ currentState ][ 0 ] );
			return;
		}

		if( ( GameCanvas.keysPressed & 0x40 ) == 0 && ( GameCanvas.keysPressed & 0x100 ) == 0 ) {

			if( ( GameCanvas.keysPressed & 0x1000 ) != 0 ) {
				key = 0;
			} else if( ( GameCanvas.keysPressed & 0x2000 ) != 0 ) {
				key = 1;
			} else if( ( GameCanvas.keysPressed & 0x4000 ) != 0 ) {
				key = 2;
			} else if( ( GameCanvas.keysPressed & 0x8000 ) != 0 ) {
				key = 3;
			} else if( ( GameCanvas.keysPressed & 0x10000 ) != 0 ) {
				key = 4;
			} else if( ( GameCanvas.keysPressed & 0x20000 ) != 0 ) {
				key = 5;
			} else if( ( GameCanvas.keysPressed & 0x40000 ) != 0 ) {
				key = 6;
			} else if( ( GameCanvas.keysPressed & 0x80000 ) != 0 ) {
				key = 7;
			} else if( ( GameCanvas.keysPressed & 0x100000 ) != 0 ) {
				key = 8;
			} else if( ( GameCanvas.keysPressed & 0x200000 ) != 0 ) {
				key = 9;
			} else if( ( GameCanvas.keysPressed & 0x400000 ) != 0 ) {
				key = 10;
			} else if( ( GameCanvas.keysPressed & 0x800000 ) != 0 ) {
				key = 11;
			}
		} else if( LF_clearText ) {
			LF_textBuffer.setLength( 0 );
			LF_clearText = false;
		} else if( LF_textBuffer.length() > 0 ) {
			LF_textBuffer.setLength( LF_textBuffer.length() - 1 );
			LF_lastKeyPress = System.currentTimeMillis();
			LF_lastKey = -1;
		}

		LF_textChanged = true;
		RELOAD = false;
		if( key < 0 || key >= GameData.multiTapLetters.length ) {
			return;
		}
		
		if( LF_clearText ) {
			LF_textBuffer.setLength( 0 );
			LF_clearText = false;
		}
		
		short [] table = GameData.multiTapLetters[ key ];
		
		if( table.length == 0 ) {
			return;
		}
		
		// A new key appends its first letter while the name has fewer than three letters; at three
		// letters it overwrites the last one. The same key within a second cycles through its
		// table: with three letters, four presses give letters 0, 1, 2, 0.
		if( key != LF_lastKey ) {
			LF_repeatCount = 0;
			
			if( LF_textBuffer.length() < 3 ) {
				LF_textBuffer.append( ( char )table[ 0 ] );
			}
		} else {
			LF_repeatCount++;
		}
		
		LF_lastKey = key;
		
		if( LF_repeatCount >= table.length ) {
			LF_repeatCount = 0;
		}
		
		int index = LF_textBuffer.length() - 1;
		
		if( index < 0 ) {
			index = 0;
		}
		
		if( LF_textBuffer.length() <= 0 ) {
			LF_textBuffer.append( ' ' );
		}
		LF_textBuffer.setCharAt( index, ( char )table[ LF_repeatCount ] );

		LF_lastKeyPress = System.currentTimeMillis();
	}

	/**
	 * Draws the left label at x 2 and the right label right-aligned at x 174 on the bottom line;
	 * -1 omits a label. It leaves currentFont at smallFont and alignment at 2, so callers set both
	 * again before drawing more text.
	 */
	static final void drawSoftKeys( int left, int right )
	{
		BitmapFont.alignment = 0;

		currentFont = smallFont;
		
		if( left >= 0 ) {
			drawEntry( left, 0, 2, 208 - currentFont.height - 1 );
		}
		
		BitmapFont.alignment = 2;
		if( right >= 0 ) {
			drawEntry( right, 0, 174, 208 - currentFont.height - 1 );
		}
	}
	
	/**
	 * Draws every line of a table from y downward, stepping by font height + 2. A negative table
	 * index draws nothing.
	 */
	static final void drawLines( int textItem, int x, int y ) {
    
		if( textItem < 0 ) {
			return;
		}
    
		String [] lines = Menu.textTable[ textItem ];
    
		for( int i = 0; i < lines.length; ++i ) {
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( lines[ i ] );
			GameCanvas.drawText( currentFont, x, y );
			
			y += currentFont.height + 2;
		}
	}
	
	static final void drawString( String text, int x, int y )
    {
        GameCanvas.textBuffer.setLength( 0 );
        GameCanvas.textBuffer.append( text );

        GameCanvas.drawText( currentFont, x, y );
    }

	/**
	 * Measures a text line in currentFont without drawing it. It returns 0 when the line is null
	 * or no font is loaded yet, which keeps the Math.max chains in setState at 0.
	 */
	static final int measureEntry( int textItem, int line ) {

		if( Menu.textTable[ textItem ][ line ] != null && currentFont != null ) {
			GameCanvas.textBuffer.setLength( 0 );
			GameCanvas.textBuffer.append( Menu.textTable[ textItem ][ line ] );
			return GameCanvas.measureText( currentFont );
		}
		return 0;
	}

	/**
	 * Draws one dictionary line and returns drawText's result, which callers use as the drawn
	 * width. It returns 0 for a negative item or a missing line.
	 */
	static final int drawEntry( int textItem, int line, int x, int y ) {
		
		if( textItem < 0 ) {
			return 0;
		}
		
		String string = Menu.textTable[ textItem ][ line ];
		if( string == null ) {
			return 0;
		}
        GameCanvas.textBuffer.setLength( 0 );
		GameCanvas.textBuffer.append( string );
		
		return GameCanvas.drawText( currentFont, x, y );
	}

	/**
	 * Fills the screen with c2, then paints h rows in 2-pixel bands from the bottom up, each
	 * channel moving linearly from c1 toward c2. A 4-pixel c2 strip finishes the top.
	 */
	static final void drawGradientBox( int x, int y, int w, int h, int c1, int c2 )
	{

		GameCanvas.fillRect( 0, 0, 176, 208, c2 );

		final int startR = ( c1 >> 16 ) & 0xFF;
		final int startG = ( c1 >> 8  ) & 0xFF;
		final int startB = ( c1 >> 0  ) & 0xFF;

		final int endR = ( c2 >> 16 ) & 0xFF;
		final int endG = ( c2 >> 8  ) & 0xFF;
		final int endB = ( c2 >> 0  ) & 0xFF;

		// scale works out to (end - start) * 256 / h in 16.16. Multiplying by i << 8 yields about
		// (end - start) * i / h, so a channel falling from 105 to 0 over h 208 is 52 at i 104.
		final int scaleR = divideFixed( ( endR - startR ), ( h << 8 ) );
		final int scaleG = divideFixed( ( endG - startG ), ( h << 8 ) );
		final int scaleB = divideFixed( ( endB - startB ), ( h << 8 ) );
    
		int r2 = 0;
		int g2 = 0;
		int b2 = 0;
    
		int color = c1;
    
		for( int i = 0; i < h; i += 2 ) {
			GameCanvas.fillRect( x, y + h - i, w, 2, color );

			r2 = Math.max( 0, startR + multiplyFixed( scaleR, ( i << 8 ) ) );
			g2 = startG + multiplyFixed( scaleG, ( i << 8 ) );
			b2 = startB + multiplyFixed( scaleB, ( i << 8 ) );

			if( r2 < 0 ) {
				r2 = 0;
			}
			if( g2 < 0 ) {
				g2 = 0;
			}
			if( b2 < 0 ) {
				b2 = 0;
			}
			// Puts alpha 255 in the top byte.
			color = ( 255 << 24 ) | ( r2 << 16 ) | ( g2 << 8 ) | ( b2 << 0 );
		}
    
		GameCanvas.fillRect( x, y, w, 4, c2 );
	}

	// 16.16 fixed point division
	static final int divideFixed( int a, int b )
	{
		if( ( a == 0 ) || ( b == 0 ) ) {
			return 0;
		}
		// a << 32 divided by b, shifted down 16, gives a / b with 16 fraction bits: divideFixed(1,
		// 2) is 32768, which is 0.5. Zero inputs return 0.
		return ( int )( ( ( ( long )a << 32 ) / b ) >> 16 );
	}

	// 16.16 fixed point multiplication
	static final int multiplyFixed( int multiplicand, int multiplier )
	{
		// The long product drops 16 fraction bits: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000
		// (3.0).
		return ( int )( ( ( long )multiplicand * multiplier ) >> 16 );
	}

	/**
	 * Inclusive range: the remainder of nextInt by the span, passed through GameCanvas.abs, is
	 * added to minValue. For 3..5 the span is 3. When minValue is not below maxValue, maxValue is
	 * returned.
	 */
	static final int randomRange( int minValue, int maxValue )
	{
		if( minValue >= maxValue ) {
			return maxValue;
		}
		return minValue + GameCanvas.abs( random.nextInt() % ( maxValue - minValue + 1 ) );
	}
}
