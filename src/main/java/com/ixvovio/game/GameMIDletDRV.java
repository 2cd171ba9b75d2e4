/*
 * Runs a mobile game's menus and start-up. On first start it loads settings and high scores from
 * the "s.dat" record store and starts the ResourceLoader. onInitResult then builds the engine and
 * game screen, and onLoaded shows the main menu. Each screen is keyed by an integer state:
 * setState builds it, reusing one List and one Form, and commandAction maps the pressed command
 * plus the current state to the next state. returnState holds the state that Back leads to. Record
 * 1 of the store is a four-byte header, record 2 holds the high scores and record 4 holds game
 * progress.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConstants;
import unnamed.GameScreen;
import unnamed.LevelLoader;
import unnamed.MissionController;
import unnamed.ResourceLoader;

public final class GameMIDletDRV extends MIDlet
	implements CommandListener, Runnable
{

    /**
     * Set by the constructor and used by destroyApp to call notifyDestroyed, after which it is
     * cleared.
     */
    private static GameMIDletDRV instance;
    private boolean 			loading = false;
    private volatile boolean 	ready = true;
    public GameScreen 			gameScreen;
    public static ResourceLoader loader;
    /**
     * Text shown by states 34, 35 and 44. Callers set it through setStateWithMessage or
     * setStateWithInfo before the state is entered.
     */
    public String				message;
	/**
	 * Entries shown by state 43, paired with title as the list caption.
	 */
	public String[]				menuItems;
	public String					title;
	public MissionController 		engine;

	private boolean showSplash = true;
	/**
	 * Null until initGame runs and again after releaseGame, so startApp uses it to tell a first
	 * start from a resume.
	 */
	public static Display display;

	/**
	 * Created on entering state 29 and read, then cleared, when Ok is chosen in that state.
	 */
	private TextBox initialsBox = null;

	// current screen state
	private int currentState = -4;
	// state that "Back" leads to
	private int returnState;

	/**
	 * Five high-score entries kept in descending score order by insertScore, so index 4 is always
	 * the lowest.
	 */
	private String[] names;
	private int[] scores;
	/**
	 * Name most recently entered in insertScore, stored after the five score pairs.
	 */
	private String lastName;
	private boolean hasSave = false;
	private boolean continueMode;

	public int optionValue = 2;
    public boolean soundOn = false;
	/**
	 * The third argument is the priority, which decides where the device places each command.
	 */
	public final Command quitCommand = new Command("Quit", Command.CANCEL, 1000);
	public final Command exitCommand = new Command("Exit", Command.EXIT, 1000);
	public final Command okCommand = new Command("Ok", Command.OK, 1000);
	public final Command backCommand = new Command("Back", Command.BACK, 1000);
	public final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1000);
	
	public final Command itemCommand = new Command("", Command.SCREEN, 2000);
	public final Command altItemCommand = new Command("", Command.SCREEN, 2000);

	public boolean paused = false;

	public Font defaultFont;
	public Font font;
	public Font smallFont;

	/**
	 * One list shared by every list-based state; setState empties and refills it each time.
	 */
	public List list = new List("", List.IMPLICIT);

	/**
	 * The first call initialises the game. Later calls only resume play when the game canvas is
	 * already current and the state is 24 (in game); otherwise the current screen is left
	 * unchanged.
	 */
	public void startApp()
	{	
		if (display == null)
		{
			initGame();
		}
		else
		{
			if (gameScreen == null) 
			{
				return;
			}
			else if ((display.getCurrent() == gameScreen) && (currentState == 24))
			{			
				gameScreen.resume();					
				display.setCurrent(gameScreen);
			}
		}
    }

	public void initGame()
	{
		display = Display.getDisplay(this);


		loading = false;
		loader = new ResourceLoader(this);
		loader.showForm("Initializing...", null, null);

		// The arrays must exist before loadSettings, which writes default entries into them when
		// the store header is invalid.
		names = new String[5];
		scores = new int[5];

		loadSettings();
		readScores();
		
		loader.startLoading();
	}

	
	/**
	 * Input is cleared first so a key held while pausing does not stay pressed on resume. Engine
	 * state 20 skips the pause, and the pause menu (state 25) is shown only when a game screen
	 * exists, has not started and has screenState 2.
	 */
	public void pauseApp()
	{
		if (engine != null)
		{
			engine.buttons = 0;
			engine.pressed = 0;
			engine.inputLatch = 0;
			
			if (engine.state == 20) 
			{
				return;
			}
		}
		if ((gameScreen == null) || ((gameScreen.started) || (gameScreen.screenState != 2))) 
		{
			return;
		}
		gameScreen.pause();
		setState(25);
    }

    /**
     * Releases the game canvas before telling the platform the MIDlet is finished.
     */
    public void destroyApp(boolean flag)
    {
		releaseGame();
        instance.notifyDestroyed();
        instance = null;
    }

    public void releaseGame() {
		if (gameScreen != null) {
			gameScreen.dispose();
			gameScreen = null;
		}

		display = null;
	}

	public GameMIDletDRV() {
		defaultFont = Font.getDefaultFont();
		font = defaultFont;
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		instance = this;
	}

    public void run()
    {
    }

	/**
	 * Drops the backdrop resource group that onInitResult loaded, together with the screen's
	 * reference to its image, then shows the main menu (state 1).
	 */
	public void onLoaded() {
				
		loader.unloadResource(1, 2);
		gameScreen.backdrop = null;
		gameScreen.screenState = 0;
		setState(1);
		System.gc();
	}

    /**
     * Works in two passes. The first pass runs only for Ok or list select and picks nextState from
     * the current state; it may turn the command into backCommand so the second pass handles it.
     * The second pass handles Back, Exit and Quit. handled stops the final setState when a screen
     * was already shown or nothing should change. Any exception ends the action with no state
     * change.
     */
    public void commandAction(Command command, Displayable displayable)
    {
		// States -3 and -4 are the start-up states (currentState starts at -4). Commands are
		// ignored until a real menu has been shown.
		if ((this.currentState == -3) || (this.currentState == -4)) { 
			return; 
		}

		int index = -1;
		String selected = null;

		try {
			int nextState = this.currentState;
			// when set, no new state is shown
			boolean handled = false;
			boolean hasSelectCommand = false;

			if (displayable instanceof List) {
				index = ((List)displayable).getSelectedIndex();
				// If the list has no selection, index is -1 and getString throws; the catch below
				// then ends the action.
				selected = ((List)displayable).getString(index);
			}

			if ((command == this.okCommand) || (command == List.SELECT_COMMAND))
			{
				hasSelectCommand = true;

				switch (this.currentState)
				{
				// Exit confirmation: entry 0 acts as Back and returns to the previous state, while
				// any other entry ends the MIDlet.
				case 0:
					if (index == 0) { 
						command = this.backCommand; 
					} else {
						destroyApp(true);
						handled = true;
					}break;
				case 1:	
					nextState = actionForLabel(selected);

					break;
				case 6:
					nextState = 1;
					break;
				// Ok on the Quick Guide returns to the pause menu when it was opened from there.
				// Otherwise it goes to 39 (loading), which moves straight on to state 24.
				case 22:
					if (returnState == 25) {
						nextState = returnState;
					} else {
						nextState = 39;
					}
					break;
				case 25:
					if (selected.equals("Return to game")) {
						command = this.backCommand;
					} else if (selected.equals("Options")) {
						nextState = 4;
					} else if (selected.equals("Exit to menu")) {
						this.gameScreen.dispose();
						nextState = 1;
					} else if ((selected.equals("Quick Guide")))
					{
						nextState = 22;
					} else if (selected.equals("Show Mission") == true)
					{
						this.engine.state = 7;
						setStateWithInfo(44, LevelLoader.getDescription(this.engine.mission), false, null);
						handled = true;
					}
					break;
				case 29:
					// Whether the score fits or not, the text box is dropped. A failed save shows
					// the memory warning in state 34, whose Back leads to the main menu.
					if (insertScore(initialsBox.getString(), this.engine.totalScore))
					{
						nextState = 30;
					} else {
						handled = true;
						setStateWithMessage(34, GameConstants.memoryWarning);
					}
					initialsBox = null;
					break;
				case 30:
					nextState = 1;
					break;
				case 39:
					handled = true;
					break;
				case 43:
					// The engine decides the next state from the chosen entry. Only a move to 24
					// (in game) is shown by this method.
					nextState = this.engine.handleKey(index);
					
					if (nextState != 24) {
						handled = true;
					}
					break;
				case 44:					
					nextState = this.engine.handleKey(-1);
						
					if ((nextState != 24) && (nextState != 25))
					{
						handled = true;
					}
					break;
				// Continue Game resumes saved progress and New Game resets it. Either way the
				// Quick Guide is shown before play.
				case 45:
					if (selected.equals("Continue Game")) {
						this.continueMode = true;
						loadGame(true);
					} else if (selected.equals("New Game")) {
						this.continueMode = false;
						this.engine.resetProgress();
					}
					nextState = 22;
					break;
				case 46:
					this.engine.replayIdx = index;
					nextState = 22;
					break;
				default:
					handled = true;
					break;
				}
			}
			
			if (command == this.backCommand) {
				nextState = this.returnState;
			} else if (command == this.exitCommand) {
				this.gameScreen.pause();
				nextState = 25;
			} else if (command == this.quitCommand) {
				if (this.currentState == 35)
				{
					handled = true;
					destroyApp(true);
				} else {
					nextState = 0;
				}
			} else if ((!(command == this.cancelCommand)) && (!hasSelectCommand)) {
				handled = true;
			}

			if (!handled) {
				setState(nextState);
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Maps a main-menu label to its state, setting engine mode first where needed, and returns -1
	 * for an unknown label. For Undercover, a saved game leads to the Continue/New menu (45);
	 * without one, play starts via the Quick Guide (22).
	 */
	private int actionForLabel(String label)
	{
		int state = -1;

		if (label.equals("Undercover")) {
			this.continueMode = false;
			this.engine.resetProgress();
			this.engine.missionMode = 0;
			this.engine.replayIdx = 5;

			hasSave = this.loadGame(false);
			if (hasSave)
				state = 45;
			else
				state = 22;
		}
		else if (label.equals("Driving Games")) {
			this.engine.resetProgress();
			this.continueMode = false;
			this.engine.missionMode = 1;
			this.engine.replayIdx = 5;
			state = 46;
		}
		else if (label.equals(GameConstants.mainMenuItems[2])) {
			state = 30;
		}
		else if (label.equals("Options")) {
			state = 4;
		}
		else if (label.equals("About")) {
			state = 9;
		}
		else if (label.equals("How to Play")) {
			state = 6;
		}

		return state;
	}

	public void setStateWithMessage(int state, String text) {
		this.message = text;
		setState(state);
	}

	public boolean clearPending = false;

	/**
	 * Fields are set before setState because setState reads message and title while building the
	 * screen, then resets clearPending to false.
	 */
	public void setStateWithInfo(int state, String text, boolean clear, String caption) {
		this.message = text;
		this.clearPending = clear;
		this.title = caption;
		setState(state);
	}

	public void setStateWithItems(int state, String[] items, boolean clear, String caption) {
		this.menuItems = items;
		this.clearPending = clear;
		this.title = caption;
		setState(state);
	}

	public Form form = new Form("");
	
	/**
	 * Builds and shows the screen for a state. str chooses a text Form, items chooses the shared
	 * List, and gameDisplay chooses the game canvas. The back, ok, exit, quit and cancel flags
	 * pick its commands, and skip marks states that set the display themselves or must not switch
	 * it.
	 */
	public void setState(int state)
    {
		System.gc();

		String[] items = null;
		String str = null;
		String caption = null;
		Displayable screen = null;
		Displayable gameDisplay = null;
		int skip = 0;

		int cancel = 0;
		int exit = 0;
        int quit = 0;
        int ok = 0;
		int back = 1;

		// currentState is still the state being left; it is overwritten at the end of this method.
		if (state != this.currentState)
			this.returnState = this.currentState;

		switch (state)
        {
		case -3:
			str = "Initializing...";	
			break;
		case 0:			
			items = GameConstants.exitMenuItems;
			ok = 1;
			break;
		case 39:
			back = 0;
			ok = 0;
			str = "Loading...";
			break;
		case 22:
			str = 
				"Quick Guide\n" +
				"------------\n" +
				"Enter/Exit vehicle: 0\n\n" +
				"Change Steering Mode: *\n\n" +

				"Directional Steering\n" +
				"Move Up: 2 or Up\n" +
				"Move Down: 8 or Down\n" +
				"Move Left: 4 or Left\n" +
				"Move Right: 6 or Right\n" +
				"Reverse: 5 or OK/Select\n\n" +

				"Real Steering\n" +
				"Forward: 2 or UP\n" +
				"Reverse: 8 or Down\n" +
				"Turn Left: 4 or Left\n" +
				"Turn Right: 6 or Right\n\n" +

				"Real Steering Burnout\n" +
				"Turn Left: 1 or Up/Left\n" +
				"Turn Right: 3 or Up/Right\n\n" +

				"Real Steering E-Brake\n" +
				"Turn Left: 7 or Down/Left\n" +
				"Turn Right: 9 or Down/Right\n";

			back = 1;
			ok = 1;
			break;
		case 6:
			caption = "How to Play";
			str =
				"Undercover\n" +
				"You are FBI Secret Agent Tanner on temporary assignment with the Miami P.D. Your assignment: " +
				"track down an International gang of car thieves. \n\n" + 
				"Your progress will automatically be saved after completing each mission.\n\n" +
				"Choose from Directional or Real Steering by pressing the * key while in game. \n\n" +
				"Out of Car\n" + 
				"In some missions, Tanner may exit his vehicle in order to complete the mission goals. To exit a vehicle, " +
				"press the 0-key while it is stopped.\n\n" + 
				"Scoring\n" +
				"Points are awarded for completing each mission. Bonus points can be earned if your car is in good condition " +
				"at the end of the mission. In timed missions, a bonus is added for completing the mission quickly.";
			returnState = 1;
			ok = 1;
			break;
        case 43:
			items = menuItems;
			caption = title;
			ok = 1;
			back = 0;
			break;

        case 44:
			str = message;
			caption = title;
			ok = 1;
			back = 0;
			break;
		case 35:
			str = message;
			back = 0;
			quit = 1;
			break;
		case 34:
			str = message;
			returnState = 1;
			break;
		case 1:
			items = GameConstants.mainMenuItems;		
			back = 0;
			ok = 1;
			quit = 1;
			break;
		case 9:
			str = 
				"DRIV3R v. 1.0\n" +
				"Developed and published by Examplesoft Ltd.\n" +
				"www.examplesoft.example\n\n" +
				"Terms of use: By accessing Examplesoft's services, you accept and agree to the terms of service and agree to be bound by them. " +
				"For complete information on legal notices and terms of service, go to our web site examplesoft.example from your PC browser.\n\n" + 
				"DRIVER(TM) 3 and DRIV3R(TM) (c)2004 Samplecorp Ltd. All rights reserved.\n\n" +
				"Game code (c)2004 by Examplesoft Ltd. All Rights Reserved.\n\n\n" +
				"Device: 33" + "\n" +
				"$Name: DRV_20040610_J2 $\n\n" +
				"20040610\n" +
				"2236";
				
			break;
		case 30:
			showScores(true);
			skip = 1;
			break;
		case 46:
			items = GameConstants.drivingGameNames;
			caption = "Driving Games";
			returnState = 1;
			back = 1;
			ok = 1;
			break;
		case 45:
			items =  GameConstants.startMenuItems;
			caption = "Undercover";
			returnState = 1;
			back = 1;
			ok = 1;
			break;
		// Show pause menu
		case 25:
			// Backing out of the pause menu returns to play (24) whatever state led here.
			returnState = 24;
			items = GameConstants.pauseMenuItems;
			back = 0;
			ok = 0;
			break;
		case 29:
			// The text box allows at most 3 characters for initials.
			initialsBox = new TextBox("Enter Initials:", null, 3, TextField.ANY);
			initialsBox.addCommand(this.okCommand);
			initialsBox.setCommandListener(this);

			display.setCurrent(initialsBox); 
			skip = 1;
			break;
		case 24:
			if (this.gameScreen == null) {
				this.stopGame();
			} else if (!this.gameScreen.isReady()) {
				this.stopGame();
			} else {
				gameScreen.resume();
			}
			// When the game is entered from loading (39), the display is not switched here.
			if (this.returnState != 39)
			{
				gameDisplay = this.gameScreen;
			} else {
				skip = 1;
			}

			exit = 1;
			back = 0;
			break;
			
		}

		if (skip == 0)
        {
			if ((items != null) || (str != null))
			{
                if (items != null)
				{
					// Deleting index 0 count times empties the list, since indices shift down
					// after each delete.
					int count = this.list.size();
                    for (int i = 0; i < count; i++)
                        this.list.delete(0);

					this.list.setTitle(caption);
                    
					int length = items.length;
                    for (int i = 0; i < length; i++)
						this.list.append(items[i], null);

					// The list and form are reused across states, so commands from the previous
					// screen are removed before the new ones are added.
					this.list.removeCommand(backCommand);
					this.list.removeCommand(okCommand);					
					this.list.removeCommand(exitCommand);
					this.list.removeCommand(quitCommand);
					screen = this.list;
                }
                else {
					int count = form.size();
                    for (int i = 0; i < count; i++)
                        form.delete(0);

					form.setTitle(caption);

					form.removeCommand(backCommand);
					form.removeCommand(okCommand);
					form.removeCommand(exitCommand);
					form.removeCommand(quitCommand);

					form.append(str);
					screen = form;
                }

				// At most one of back, exit, quit and cancel is added, in that order of
				// preference. For example, state 1 has back 0 and quit 1, so the main menu gets
				// Quit plus Ok.
				Command softCommand = null;
                if (back != 0)
					softCommand = backCommand;
				else if (exit != 0)
					softCommand = exitCommand;
				else if (quit != 0)
					softCommand = quitCommand;
				else if (cancel != 0)
					softCommand = cancelCommand;

				if (softCommand != null)
					screen.addCommand(softCommand);

				if (ok != 0)
					screen.addCommand(okCommand);
			}
            else if (gameDisplay != null) {
				screen = gameDisplay;
				if (ok != 0) 
					screen.addCommand(okCommand);
				else {
					screen.removeCommand(okCommand);
				}

				if (back != 0)
					screen.addCommand(backCommand);
				else {
					screen.removeCommand(backCommand);
				}

				if (exit != 0)
					screen.addCommand(exitCommand);
				else {
					screen.removeCommand(exitCommand);
				}

				if (quit != 0)
					screen.addCommand(quitCommand);
				else
					screen.removeCommand(quitCommand);
			}

			display.setCurrent(screen);
			screen.setCommandListener(this);		
		}

		// Updated only after the screen is shown, so the returnState logic above still sees the
		// state being left.
		this.currentState = state;

		this.clearPending = false;
		// the loading state moves straight on to the game
        if (this.currentState == 39)
			setState(24);
	}

	/**
	 * Errors from release are ignored, so screenState is always set to 2 afterwards; pauseApp
	 * checks this value.
	 */
	public void stopGame()
    {
		try {
			gameScreen.release();
		} catch (Exception ignored) {}
		gameScreen.screenState = 2;
	}	

	/**
	 * A new Form is built on each call. Each of the five entries appears as name, score and a
	 * dashed separator.
	 */
	private void showScores(boolean highScores) {
		String heading = null;
		String[] scoreNames = null;
		int[] scoreValues = null;
		if (highScores) {
			heading = "High Scores";
			scoreNames = this.names;
			scoreValues = this.scores;
		}

		String text = "";
		for (int i = 0; i < 5; i++) {
			text = text + scoreNames[i] + "\n";
			text = text + scoreValues[i] + "\n----------\n";
		}

		Form scoreForm = new Form(heading);
		scoreForm.append(text);
		scoreForm.addCommand(this.okCommand);
		display.setCurrent(scoreForm);
		scoreForm.setCommandListener(this);		
	}

	/**
	 * The header must be exactly four bytes, each equal to 1. If it is not, the store is deleted
	 * and rebuilt in this order: default scores (XXX/0), a 2048-byte zeroed progress record, then
	 * the header. Writing the header last means a failure part-way leaves no valid header, so the
	 * rebuild runs again on the next start. Even with a valid store, less than 5120 free bytes
	 * returns false.
	 */
	private boolean loadSettings() {
		boolean ret = false;
		
		byte[] header = MissionController.loadRecordStore("s.dat", 1);
	
		if ((header == null) || (header.length != 4) || (header[0] != 1) || (header[1] != 1) || (header[2] != 1) || (header[3] != 1))
		{
			MissionController.deleteStore("s.dat");
		
			for (int i = 0; i < 5; i++) {
				this.names[i] = "XXX";
				this.scores[i] = 0;
			}
		
			this.lastName = "";

			if (saveScores())
			{
				byte[] saveArea = new byte[2048];

				if (MissionController.saveRecordStore("s.dat", 4, saveArea))
				{
					byte[] newHeader = new byte[4];
					newHeader[0] = 1;
					newHeader[1] = 1;
					newHeader[2] = 1;
					newHeader[3] = 1;
					
					if (MissionController.saveRecordStore("s.dat", 1, newHeader))
					{		
						ret = true;
					}
				}	
				
			}
		} else {
			ret = true;
		}

		if (ret) {
			int free = MissionController.getRecordFree("s.dat");

			if (free < 5120)
				ret = false;
		}

		return ret;
	}

	/**
	 * Reads in the order saveScores writes: five UTF name and int score pairs, then lastName. On a
	 * read error the entries already read are kept and the rest keep their earlier values.
	 */
	private void readScores() {
		try {
			DataInputStream in = MissionController.openRecordStream("s.dat", 2);

			int i = 0;

			while (i < 5)
            {
				this.names[i] = in.readUTF();
				this.scores[i] = in.readInt();
				i++;
			}

			this.lastName = in.readUTF();
			in.close();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * A tie with the lowest score does not qualify.
	 */
	public boolean isHighScore(int score) {
		return score > this.scores[4];
	}

	/**
	 * New scores go after existing equal scores. Example: with 500,400,300,200,100, inserting 300
	 * stops at i=3, shifts 200 into slot 4 and drops 100, giving 500,400,300,300,200.
	 */
	private boolean insertScore(String name, int score) {
		int i = 0;

		while ((i < 5) && (score <= this.scores[i]))
			i++;

		for (int k = 4; k > i; k--)
		{
			this.names[k] = this.names[(k - 1)];
			this.scores[k] = this.scores[(k - 1)];
		}

		this.names[i] = (this.lastName = name);
		this.scores[i] = score;

		return saveScores();
	}

	private boolean saveScores()
	{
		boolean saved = false;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < 5; i++)
            {
				out.writeUTF(this.names[i]);
				out.writeInt(this.scores[i]);
			}

			out.writeUTF(this.lastName);

			saved = MissionController.saveRecordStore("s.dat", 2, bytes.toByteArray());
		} catch (Exception ignored) {
		}

		return saved;
	}

	/**
	 * Passes record 4 of the store to the engine, with resume saying whether play continues from
	 * the save.
	 */
	private boolean loadGame(boolean resume)
	{
		return this.engine.loadProgress(MissionController.openRecordStream("s.dat", 4), resume);
	}

	public boolean saveGame()
	{
		return MissionController.saveRecordStore("s.dat", 4, this.engine.saveProgress(false));
	}

	private boolean soundfailed = false;

	/**
	 * On result 0, resource group 1,1 is swapped for 1,2, whose image 2 becomes the loading
	 * backdrop. The engine is created before the screen because GameScreen takes it. Any other
	 * result shows its message in state 35, where Quit ends the MIDlet.
	 */
	public void onInitResult(int result, String text)
	{
		if (result == 0)
        {
			loader.unloadResource(1, 1);
			loader.loadResource(1, 2);

			this.engine = new MissionController(this);
			this.gameScreen = new GameScreen(this.engine, this);
			this.gameScreen.backdrop = loader.getImage(2);
			this.gameScreen.start(0, 3000);

			this.ready = false;
		}
        else {
			String errorText = "Initialization Error";

			switch (result)
            {
			case 1:
				errorText = "";
				break;
			case 2:
				errorText = "Network access error. Please check the network settings or try again.";
				break;
			case 4:
				errorText = "";
				break;
			case 3:
				errorText = "";
			}

			setStateWithMessage(35, errorText);
		}
	}
}
