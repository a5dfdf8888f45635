/*
 * Lets the user create, edit, list and delete timed notifications kept as rows of one SQLite
 * table, notifications, shown on three pager pages: a form (page 0), pending rows (page 1) and
 * archived rows (page 2). Saving goes from setOnClickListener to textToDatabase or editToDatabase,
 * which write the row and then call setNotification to schedule an alarm broadcast whose request
 * code is the row's _id. Loader 0 feeds the pending list and loader 1 the archive, and most
 * actions end by asking one or both to reload. Static state (EDITMODE, counter, itemChecked) and
 * the activity's idlist link the list checkboxes, the contextual action mode and the form, while
 * dbID carries the row being saved, edited or deleted.
 */
package ch.ralnetia.notifications;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The pending list (inside layout2) and the archive list (inside layout3); both are assigned
	 * in onCreate and get a new adapter on every load in onLoadFinished.
	 */
	static ListView lv, lv2;
	SimpleCursorAdapter myScheduleAdapter;
	SimpleCursorAdapter myArchiveAdapter;
	static Handler mHandler;
	EditText etxt_title, etxt_message;	
	protected PendingIntent nDelIntent, nIntent;
	/**
	 * n_title and n_message hold the form text with single quotes doubled just before it is
	 * spliced into SQL. fDate and fTime hold whatever DateFormatter last produced, and that is
	 * what the next insert or update stores in the time and date columns.
	 */
	String temp_title, temp_message, n_title, n_message, fDate, fTime, temp_done, done;
	/**
	 * Prefix of the action mode title, read from a string resource in onCreate; ModeCallback shows
	 * it as "<prefix>: <count>".
	 */
	static String selection;
	/**
	 * Stored timedate of the row loaded by editNotification; onCreateDialog starts the slider
	 * there while EDITMODE is 1.
	 */
	Long temp_timedate;
	long temp_recurring;
	boolean chboxDateformat, chboxTimeformat, chboxTheme;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
	private List<View> mListViews;
	/**
	 * Alarm time in epoch milliseconds. Zero means nothing was picked since the last resume, and
	 * both save paths then use the current time instead.
	 */
	long timeSet;
	static Thread updateListView;
	protected static final int UPDATE_LIST_VIEW = 0;
	static final int DATETIMESELECTOR_ID = 0;
	SharedPreferences prefs;
	/**
	 * Row id for the next deleteEntry call; ModeCallback sets it from idlist right before each
	 * call.
	 */
	public int deleteID;
	int temp_iconid;
	Cursor scheduleCursor, archiveCursor;
	protected static final int CONTEXT_DELETE = 1, CONTEXT_EDIT = 2, CONTEXT_CALENDAR = 3;
	private DatabaseManager mHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Index of the selected pager page (0 form, 1 pending, 2 archive). It picks the options menu,
	 * the delete dialog and which loader ModeCallback refreshes.
	 */
	static int currentPage;
	int lastPage;
	/**
	 * When true, onDestroyActionMode unchecks every row. The checkbox listener sets it false
	 * before starting the action mode so that the selection survives, and onDestroyActionMode sets
	 * it back to true each time it runs.
	 */
	static boolean destroyActionMode = true;
	/**
	 * Set by the ModeCallback constructor so the static callback can reach deleteEntry,
	 * editNotification, idlist and the loaders.
	 */
	private static MainActivity mMainActivity;
	/**
	 * One checked flag per list position, shared by both lists and indexed by adapter position.
	 * Every MyDataAdapter constructor inserts as many false entries as its cursor has rows, and no
	 * code here removes entries, so the list only grows.
	 */
	static ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
	/**
	 * Number of true entries in itemChecked, recounted on each checkbox click; ModeCallback
	 * decides from it whether a mode starts and which actions it offers.
	 */
	static int counter = 0;
	/**
	 * 0 while the form creates a new row, 1 while it edits row dbID. It selects the save path, the
	 * slider's start time, the form page menu and the first step of setNotification.
	 */
	public static int EDITMODE = 0;
	/**
	 * Action put on every alarm intent. Cancelling rebuilds an intent with this action,
	 * AlarmBroadcastReceiver as its class and the row id as request code, which lets
	 * PendingIntent.getBroadcast find the one made in setNotification.
	 */
	public static String ALARMBROADCAST_ACTION = "ch.ralnetia.notifier.broadcast.ALARMINTENT";
	public static String APPWIDGET_UPDATE = "ch.ralnetia.notifications.intent.APPWIDGET_UPDATE";
	TextView scheduleDivider, archiveDivider;
	/**
	 * Page titles handed to the indicator by MyPagerAdapter.getTitle; entry 0 switches between the
	 * new and edit labels as edit mode starts and ends.
	 */
	static String[] CONTENT = new String[] { "1", "2", "3" };
	NotificationManager notificationManager;
	int iconid;
	int viewID;
	private Menu mOptionsMenu;
	private View mRefreshIndeterminateProgressView = null;
	/**
	 * Row _id per list position, parallel to itemChecked. A checkbox click writes the id of its
	 * row here, and ModeCallback reads the ids at checked positions.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	AdapterView.AdapterContextMenuInfo menuInfo;
	boolean lastCount = true;
	boolean editVisible = false;
	Intent AlarmIntent;
	private LayoutInflater mInflater;
	private static ActionMode mActionMode;
	static ModeCallback modeCallback;
	static Context mContext;
	/**
	 * Raised by prefListener, then acted on and cleared in onResume.
	 */
	boolean themeChanged = false, dropboxChanged = false;
	private View layout1 = null;
	private View layout2 = null;
	private View layout3 = null;
	Format dateformatter;
	Format datetimeformatter;
	Format timeformatter;
	boolean firstlaunch = false;
	/**
	 * Row being worked on: the edited row, the row just inserted (found in setNotification), or
	 * the last row visited by a bulk delete.
	 */
	int dbID;
	AlarmManager alarm;
	boolean createHasRun = false;
	
	/**
	 * Builds the three pages, wires the form controls and the page listener, opens the database
	 * and starts both loaders. Preferences are read first because the theme and the content layout
	 * must be chosen before setContentView.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mContext = getApplicationContext();
		getPrefs();
		
		//Hide the title bar on older versions
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// requestWindowFeature has to run before setContentView below. The combined test holds
			// only on levels below ICE_CREAM_SANDWICH, so only those lose the title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// The theme preference picks both the style and the matching light or dark layout, and
		// both are set before any view exists.
		if (chboxTheme) {
			setTheme(R.style.Theme_Light);
			setContentView(R.layout.viewpager_layout);
		} else {
			setTheme(R.style.Theme_Dark);
			setContentView(R.layout.viewpager_layout_black);
		}

		//Set Titles
		CONTENT[0] = getResources().getString(R.string.tab_new);
		// CONTENT is static, so every creation writes the titles again from the current resources.
		CONTENT[1] = getResources().getString(R.string.tab_planned);
		CONTENT[2] = getResources().getString(R.string.tab_archive);
		
		myAdapter = new MyPagerAdapter();
		myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		myViewPager.setAdapter(myAdapter);

		// The order of the adds below fixes the page indices used by currentPage, the menus,
		// HandleIntent and onNewIntent: 0 form, 1 pending, 2 archive. MyPagerAdapter reads this
		// list for its count and its views.
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();

		layout1 = mInflater.inflate(R.layout.layout1, null);
		layout2 = mInflater.inflate(R.layout.layout2, null);
		layout3 = mInflater.inflate(R.layout.layout3, null);	

		mListViews.add(layout1);
		mListViews.add(layout2);
		mListViews.add(layout3);

		// The indicator draws the CONTENT titles and is used throughout this class to switch pages
		// with setCurrentItem.
		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setViewPager(myViewPager);
		indicator.setCurrentItem(0);

		//Get Database Helper
		mHelper = new DatabaseManager(this);

		//Get AlarmManager
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		//Save to database when button is clicked
		layout1.findViewById(R.id.btn_setnotification).setOnClickListener(setOnClickListener);

		// Opens the date slider through dateOnClickListener.
		layout1.findViewById(R.id.btn_setdate).setOnClickListener(dateOnClickListener);

		//Get icons
		final String[] items = getResources().getStringArray(R.array.iconStrings);	

		// Parallel to items: chooser entry i shows label items[i] with icon icons[i], and picking
		// it stores icons[i], so both arrays must keep the same length and order.
		final int[] icons = new int[] {
				R.drawable.ic_stat_notifier,
				R.drawable.ic_stat_alarm,
				R.drawable.ic_stat_arrow,
				R.drawable.ic_stat_barcode,
				R.drawable.ic_stat_block,
				R.drawable.ic_stat_block_person,
				R.drawable.ic_stat_camera,
				R.drawable.ic_stat_caution,
				R.drawable.ic_stat_check,
				R.drawable.ic_stat_compass,
				R.drawable.ic_stat_directions,
				R.drawable.ic_stat_house,
				R.drawable.ic_stat_key,
				R.drawable.ic_stat_lock,
				R.drawable.ic_stat_mail,
				R.drawable.ic_stat_map,
				R.drawable.ic_stat_message,
				R.drawable.ic_stat_attach,
				R.drawable.ic_stat_pencil,
				R.drawable.ic_stat_people,
				R.drawable.ic_stat_phone,
				R.drawable.ic_stat_picture,
				R.drawable.ic_stat_power,
				R.drawable.ic_stat_question,
				R.drawable.ic_stat_search,
				R.drawable.ic_stat_stack,
				R.drawable.ic_stat_star,
				R.drawable.ic_stat_time
		};

		// Chooser rows reuse recycled views through the ViewHolder tag; each row shows the label
		// and the icon at its position.
		final ListAdapter adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.list_iconchooser, items){

			class ViewHolder {
				ImageView icon;
				TextView title;
			}   

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_iconchooser, null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.txt_iconchooser);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Drawable tile = getResources().getDrawable(icons[position]);
				holder.title.setText(items[position]);
				holder.icon.setImageDrawable(tile);


				return convertView;
			}
		};

		// The default icon is icons[0], the same resource the clear and cancel actions restore.
		iconid = icons[0];
		final ImageButton iconchooser = (ImageButton) layout1.findViewById(R.id.btn_iconchooser);
		iconchooser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps the activity in a Holo theme so the chooser dialog keeps that look
				// whichever app theme is active.
				ContextThemeWrapper context = new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_Holo);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.txt_iconchooser_dialog));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// The chosen drawable id is kept in iconid; the save paths write it to the
						// icon column and MyDataAdapter shows it with setImageResource.
						iconid = icons[item];
						iconchooser.setImageResource(iconid);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// The repeat choice is kept only as this button's label; the save paths turn it into an
		// interval by comparing the label with the same string resources.
		final Button reccuring = (Button) layout1.findViewById(R.id.btn_recurring);
		reccuring.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {

				String onetime = getString(R.string.btn_recurring); //0
				String hourly = getString(R.string.rec_hourly); //1
				String daily = getString(R.string.rec_daily); //2
				String weekly = getString(R.string.rec_weekly); //3
				String monthly = getString(R.string.rec_monthly); //4

				final CharSequence[] items = {onetime, hourly, daily, weekly, monthly};

				AlertDialog.Builder reccuringbuilder = new AlertDialog.Builder(MainActivity.this);
				reccuringbuilder.setTitle(getString(R.string.txt_recurring));
				reccuringbuilder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// items here is the local repeat list, not the icon labels. Index 0 puts
						// back the default label, which saves as no repetition.
						reccuring.setText(items[item]);
					}
				});
				AlertDialog alert = reccuringbuilder.create();
				alert.show();
			}
		});

		//Create Action Mode
		modeCallback = new ModeCallback(this);

		//Get List views
		lv = (ListView) layout2.findViewById(R.id.schedule_list);
		lv2 = (ListView) layout3.findViewById(R.id.archive_list);		

		//Set empty views
		View emptyView = layout2.findViewById(android.R.id.empty);
		// Each list shows its empty view while its adapter has no rows.
		if ( emptyView != null ) {
			lv.setEmptyView( emptyView );
		}

		//Get edittexts
		etxt_title = (EditText) findViewById(R.id.etxt_title);
		// Later code looks these fields up again by id rather than relying on them.
		etxt_message = (EditText) findViewById(R.id.etxt_message);

		View emptyView2 = layout3.findViewById(android.R.id.empty);
		if ( emptyView2 != null ) {
			lv2.setEmptyView( emptyView2 );
		}

		//Set current position
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener (){	

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
			// Leaving a page with rows checked clears every flag and the count, then calls
			// startActionMode with counter at 0, so onCreateActionMode returns false and no new
			// mode opens. Reloading both loaders redraws the rows unchecked.
			public void onPageSelected(int position) {
				currentPage = position;
				if (counter > 0) {					
					for (int i = 0; i < itemChecked.size(); i++) {
						itemChecked.set(i, false);
					}
					counter = 0;
					startActionMode(modeCallback);
					getSupportLoaderManager().getLoader(0).onContentChanged();
					getSupportLoaderManager().getLoader(1).onContentChanged();
				}
			}
		});

		// Used to cancel posted notifications, whose ids are the row ids.
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		//Opens database if not already opened
		mDatabase = mHelper.getReadableDatabase(); 

		// Loader id 0 is the pending list and 1 the archive. Both loaders query the mDatabase
		// field opened just above, so it has to exist before these calls.
		getSupportLoaderManager().initLoader(0, null, this);
		getSupportLoaderManager().initLoader(1, null, this);

		// Runs after the indicator is set up, because it may switch the page.
		HandleIntent();

		//Show Dialog for first launch of an update
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The update dialog appears once: its flag lives in the separate "settings" preferences
		// file and is committed as true right after the dialog is shown.
		boolean dialogShown = settings.getBoolean("dialogShown9", false);
		// Must be set before any checkbox can start the action mode, whose title uses it.
		selection = getString(R.string.txt_selected);

		if(!dialogShown) 
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Notifier+ is now free!");
			alertDialog.setMessage("New in Notifier 2.2.4:\n\n- Custom Notification Icons\n\n- Recurring Notifications\n\n- Minor design and layout changes");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", 

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alertDialog.show();
			// commit writes synchronously, so the flag is stored before onCreate ends.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("dialogShown9", true);
			editor.commit();
		}
		// Set when onCreate completes and cleared again in onPause.
		createHasRun = true;
	}

	/**
	 * Chooses the save path by EDITMODE. Only one branch runs: textToDatabase leaves EDITMODE at
	 * 0, and in edit mode the first test fails.
	 */
	View.OnClickListener setOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (EDITMODE == 0)
				textToDatabase();
			if (EDITMODE == 1)
				editToDatabase();
		}				
	};

	View.OnClickListener dateOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {	
			removeDialog(DATETIMESELECTOR_ID);
			showDialog(DATETIMESELECTOR_ID);
		}
	};

	/**
	 * Keeps the menu for setRefreshActionItemState and adds the add action; onPrepareOptionsMenu
	 * rebuilds the full menu anyway.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
		// Adds the add button in Actionbar
		menu.add(R.menu.main, R.id.menu_action_add, 1, R.string.tab_new).setIcon(R.drawable.ic_action_add_dark);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the menu from scratch on each preparation so it follows currentPage and EDITMODE:
	 * the form page gets cancel-or-clear, settings and about, and both list pages get delete and
	 * settings. The menu_cancel item carries the cancel label in edit mode and the clear label
	 * otherwise, and onOptionsItemSelected branches on EDITMODE in the same way.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Clears the prepared Menu
		menu.clear();

		// Adds the add button
		menu.add(R.menu.main, R.id.menu_action_add, 1, R.string.tab_new).setIcon(R.drawable.ic_action_add_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Adds the other menuitems depending on the current layout
		switch(currentPage) {

		case 0: // "New"-layout ("layout1")
			if (EDITMODE == 1) {
				// Adds the cancel-"button"
				menu.add(R.menu.menu_edit, R.id.menu_cancel, 0, R.string.btn_cancel)
				.setIcon(R.drawable.ic_menu_close_clear_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				// Adds the settings-button
				menu.add(R.menu.menu_edit, R.id.menu_settings, 1, R.string.menu_settings)
				.setIcon(R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				// Adds the about-button
				menu.add(R.menu.menu_edit, R.id.menu_about, 2, R.string.menu_about)
				.setIcon(R.drawable.ic_menu_info_details)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			} else {				
				// Adds the clear-button
				menu.add(R.menu.menu_edit, R.id.menu_cancel, 0, R.string.menu_clear)
				.setIcon(R.drawable.ic_menu_close_clear_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				// Adds the settings-button
				menu.add(R.menu.menu_edit, R.id.menu_settings, 1, R.string.menu_settings)
				.setIcon(R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				// Adds the about-button
				menu.add(R.menu.menu_edit, R.id.menu_about, 2, R.string.menu_about)
				.setIcon(R.drawable.ic_menu_info_details)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			break;

		case 1: // "Planned"-layout ("layout2")			
			// Adds the delete-button
			menu.add(R.menu.menu_edit, R.id.menu_delete, 0, R.string.menu_delete)
			.setIcon(R.drawable.ic_menu_delete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			// Adds the settings-button
			menu.add(R.menu.menu_edit, R.id.menu_settings, 1, R.string.menu_settings)
			.setIcon(R.drawable.ic_menu_preferences)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			break;

		case 2: // "Archive"-layout ("layout3")
			menu.add(R.menu.menu_edit, R.id.menu_delete, 0, R.string.menu_delete)
			.setIcon(R.drawable.ic_menu_delete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			// Adds the settings-button
			menu.add(R.menu.menu_edit, R.id.menu_settings, 1, R.string.menu_settings)
			.setIcon(R.drawable.ic_menu_preferences)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			break;			
		}
		// Returning true lets the rebuilt menu be shown.
		return true;
	}

	/**
	 * Dispatches by item id; each handled case returns true so the superclass does not handle it
	 * again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles item selections
		switch (item.getItemId()) {
		
			// Returns to the "New"-layout when clicking the app-icon
			case android.R.id.home:
				TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
				indicator.setCurrentItem(0);
				return true;
	
			// Returns to the "New"-layout but also clears EditTexts
			case R.id.menu_action_add:	
				// On the form page the add action empties the form and resets the icon and the
				// repeat label. From a list page it only switches to the form and keeps whatever
				// was typed; EDITMODE is not changed here.
				switch(currentPage) {
					case 0:
						TextView etxt_title = (TextView) findViewById(R.id.etxt_title);
						TextView etxt_message = (TextView) findViewById(R.id.etxt_message);
						etxt_title.setText("");
						etxt_title.clearFocus();
						etxt_message.setText("");
						etxt_message.clearFocus(); 
						
						final ImageButton iconchooser = (ImageButton) layout1.findViewById(R.id.btn_iconchooser);
						iconid = R.drawable.ic_stat_notifier;
						iconchooser.setImageResource(iconid);
						
						final Button btn_recurring = (Button) findViewById(R.id.btn_recurring);
						// The default repeat label is the one both save paths map to 0, no
						// repetition.
						btn_recurring.setText(getString(R.string.btn_recurring));
					break;
						
				case 1:
						TitlePageIndicator indicator2 = (TitlePageIndicator)findViewById(R.id.indicator);
						indicator2.setCurrentItem(0);
					break;
					
				case 2:
						TitlePageIndicator indicator3 = (TitlePageIndicator)findViewById(R.id.indicator);
						indicator3.setCurrentItem(0);
					break;
				}				
				return true;
	
			// Cancels/Clears the notification to create/edit
			case R.id.menu_cancel:	
				TextView etxt_title = (TextView) findViewById(R.id.etxt_title);
				TextView etxt_message = (TextView) findViewById(R.id.etxt_message);
				// In edit mode the same item cancels the edit: it empties the text fields,
				// restores the "new" tab title, clears all checks, reloads both lists, shows the
				// form and returns EDITMODE to 0.
				if (EDITMODE == 1) {
					etxt_title.setText(null);
					etxt_message.setText(null);
					
					CONTENT[0] = getResources().getString(R.string.tab_new);
					TitlePageIndicator indicator4 = (TitlePageIndicator)findViewById(R.id.indicator);
					counter = 0;
					editVisible = false;
					// Resets the selected items
					for (int i = 0; i < itemChecked.size(); i++) {
						itemChecked.set(i, false);
					}
					
					getSupportLoaderManager().getLoader(0).onContentChanged();
					getSupportLoaderManager().getLoader(1).onContentChanged();
					indicator4.setCurrentItem(0);
					EDITMODE = 0;
				} else {
					// Outside edit mode it clears the form: text fields, the icon back to the
					// default and the repeat label back to one-time.
					etxt_title.setText("");
					etxt_title.clearFocus();
					etxt_message.setText("");
					etxt_message.clearFocus();
					
					final ImageButton iconchooser = (ImageButton) layout1.findViewById(R.id.btn_iconchooser);
					iconid = R.drawable.ic_stat_notifier;
					iconchooser.setImageResource(iconid);
					
					final Button btn_recurring = (Button) findViewById(R.id.btn_recurring);
					btn_recurring.setText(getString(R.string.btn_recurring));
				} 
				return true;
	
			// Opens the settings
			case R.id.menu_settings:
				// A theme change made there raises themeChanged through prefListener and is
				// applied in onResume.
				Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
				startActivity(settingsActivity);
				return true;
			
			// Opens the about-dialog
			case R.id.menu_about:
				AboutDialog aboutDialog = new AboutDialog(this);
				aboutDialog.showDialog();
				return true;
			
			// Opens the delete-dialog
			case R.id.menu_delete:
				// Delete on the pending page asks to remove every pending row, and on the archive
				// page every archived row; the form page has no delete item.
				switch(currentPage) {
				case 1:
					displayScheduleDeleteDialog();
					break;					
				case 2:
					displayArchiveDeleteDialog();
					break;
				}
				return true;
	
			// Handles the default selections
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Unregisters the receiver registered in onResume, so the two calls stay paired, and drops the
	 * current selection. Finishing an open action mode runs onDestroyActionMode as well.
	 */
	@Override
	protected void onPause() {
		super.onPause();	
		unregisterReceiver(myBroadcastReceiver);			
		//Reset checkboxes when changing layouts
		if (counter > 0) {
			for (int i = 0; i < itemChecked.size(); i++) {
				itemChecked.set(i, false);
			}
		}
		if(mActionMode != null) {
            mActionMode.finish();
		}
		counter = 0;
		createHasRun = false;
	}

	/**
	 * Closes the helper through which every query in this class reaches the database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mHelper) {
			mHelper.close();
		}
	}

	/**
	 * Applies pending preference changes, reloads both lists, resets the date button and registers
	 * the confirm receiver.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(themeChanged) {
			// Theme and layout are chosen only in onCreate, so a theme change is applied by
			// relaunching this activity with FLAG_ACTIVITY_CLEAR_TOP.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			themeChanged = false;
		}
		
		if (dropboxChanged) {
			// Re-reading preferences also registers prefListener again; invalidateOptionsMenu has
			// the menu prepared anew.
			getPrefs();
			invalidateOptionsMenu();
			dropboxChanged = false;
		}
		// Rows may have changed while the activity was paused, so both lists reload.
		getSupportLoaderManager().getLoader(0).onContentChanged();
		getSupportLoaderManager().getLoader(1).onContentChanged();
		firstlaunch = true;
		// Resets the date button to now on every resume. This also overwrites fDate and fTime,
		// which the next insert stores, and clears timeSet, so that insert takes now as well.
		startupDateTime();

		// Broadcasts with AlarmBroadcastReceiver.CONFIRM_ACTION reach myBroadcastReceiver only
		// while the activity is resumed, and it reloads both lists.
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(AlarmBroadcastReceiver.CONFIRM_ACTION);
		registerReceiver(myBroadcastReceiver, myFilter);

		etxt_title = (EditText) findViewById(R.id.etxt_title);
		etxt_message = (EditText) findViewById(R.id.etxt_message);
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Counts pending rows with the same condition deleteAllSchedule deletes by. None gives a short
	 * toast; otherwise a confirmation dialog appears whose two buttons both go to
	 * scheduleDialogClickListener.
	 */
	private void displayScheduleDeleteDialog() {
		mDatabase = mHelper.getReadableDatabase(); 
		Cursor c = mDatabase.rawQuery("SELECT _id, title, message, time, date, timedate, done, setclick FROM notifications WHERE done = 'false' and setclick = 'true'", null);
		int count = c.getCount();
		c.close();
		if (count == 0) {
			String noentry = getString(R.string.tst_noentries);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, noentry, duration);
			toast.show();
			
		} else {			
			String confirm_title = getString(R.string.confirm_title);
			String confirm_message = getString(R.string.confirm_message);
			String confirm_yes = getString(R.string.confirm_yes);
			String confirm_no = getString(R.string.confirm_no);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirm_message).setTitle(confirm_title).setPositiveButton(confirm_yes, scheduleDialogClickListener)
			.setNegativeButton(confirm_no, scheduleDialogClickListener).show();
		}
	}

	/**
	 * Only the positive button deletes; the negative one adds nothing, and the dialog closes on
	 * either.
	 */
	public DialogInterface.OnClickListener scheduleDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				deleteAllSchedule(true);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Same flow as displayScheduleDeleteDialog for archived rows (done = 'true'), confirmed
	 * through archiveDialogClickListener.
	 */
	private void displayArchiveDeleteDialog() {
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT _id, title, message, time, date, timedate, done, setclick FROM notifications WHERE done = 'true'", null);
		int count = c.getCount();
		c.close();
		if (count == 0) {
			CharSequence text = getString(R.string.tst_noentries);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		} else {
			String confirm_title = getString(R.string.confirm_title);
			String confirm_message = getString(R.string.confirm_message);
			String confirm_yes = getString(R.string.confirm_yes);
			String confirm_no = getString(R.string.confirm_no);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirm_message).setTitle(confirm_title).setPositiveButton(confirm_yes, archiveDialogClickListener)
			.setNegativeButton(confirm_no, archiveDialogClickListener).show();
		}
	}

	public DialogInterface.OnClickListener archiveDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				deleteAllArchive(true);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Swaps the refresh item's view for an indeterminate progress layout while refreshing and
	 * restores the plain item otherwise. It needs onCreateOptionsMenu to have run so that
	 * mOptionsMenu is set; when the menu holds no item with that id, nothing changes.
	 */
	public void setRefreshActionItemState(boolean refreshing) {
		// Sets the state of the refresh button by giving it a custom
		// action view layout that contains a progress bar.
		MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_action_refresh);
		if (refreshItem != null) {
			if (refreshing) {
				// The progress view is inflated once and reused for later refreshes.
				if (mRefreshIndeterminateProgressView == null) {
					LayoutInflater inflater = (LayoutInflater) this
							.getBaseContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					mRefreshIndeterminateProgressView = inflater.inflate(
							R.layout.actionbar_indeterminate_progress, null);
				}

				refreshItem.setActionView(mRefreshIndeterminateProgressView);
			} else {
				refreshItem.setActionView(null);
			}
		}
	}

	/**
	 * Formats one instant with the device's numeric date style and its time style and joins the
	 * two with a space. As a side effect it overwrites fDate and fTime, which the save paths
	 * store, so the last call before saving decides the stored date and time text.
	 */
	public String DateFormatter(Context context, Calendar calendar) {
		fDate = DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
				DateUtils.FORMAT_NUMERIC_DATE);
		fTime = DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_TIME);
		String fDateTime = fDate + " " + fTime;
		return fDateTime;
	}

	/**
	 * Dialogs opened with showDialog are cached per id, so dateOnClickListener removes the slider
	 * first. This then runs on every showDialog(DATETIMESELECTOR_ID), and the EDITMODE at that
	 * moment decides the slider's starting date.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id returns null.
		Dialog dialog = null;
		DateTimeSlider d;
		switch (id) {
		case DATETIMESELECTOR_ID:
			// create a new one
			if (EDITMODE == 0) {
				// New notifications start the slider at the current time.
				Calendar c = Calendar.getInstance();
				d = new DateTimeSlider(this, mDateTimeSetListener, c);
				dialog = d;
			}
			else if (EDITMODE == 1) {
				// Edits start at the stored time of the row being edited.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(temp_timedate);
				d = new DateTimeSlider(this, mDateTimeSetListener, c);
				dialog = d;
			}
			break;
		}
		return dialog;
	}

	private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {

		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// update the dateText view with the corresponding date
			selectedDate.set(Calendar.SECOND, 0);
			// The second field was zeroed above so the alarm fires at the start of the chosen
			// minute; a non-zero timeSet is what the save paths use instead of now.
			timeSet = selectedDate.getTimeInMillis();
			// update btn
			Button btn_setdate = (Button) findViewById(R.id.btn_setdate);
			// DateFormatter also refreshes fDate and fTime, so the stored text matches the picked
			// time.
			btn_setdate.setText(DateFormatter(getApplicationContext(), selectedDate));
		}
	};

	/**
	 * Puts the form's time back to now: timeSet 0 means no time was picked, and the button text,
	 * fDate and fTime all describe the current moment.
	 */
	private void startupDateTime() {
		Calendar cStartup = Calendar.getInstance();
		timeSet = 0;
		Button btn_setdate = (Button) layout1.findViewById(R.id.btn_setdate);
		btn_setdate.setText(DateFormatter(getApplicationContext(), cStartup));
	}

	/**
	 * Saves the form as a new pending row and schedules its alarm. An empty title only shows a
	 * toast; the message may be empty, which the lists show as "-".
	 */
	private void textToDatabase() {
		EditText etxt_title = (EditText) findViewById(R.id.etxt_title);
		EditText etxt_message = (EditText) findViewById(R.id.etxt_message);
		final Button btn_recurring = (Button) findViewById(R.id.btn_recurring);
		n_title = etxt_title.getText().toString();
		n_message = etxt_message.getText().toString();
		String recurring_text = btn_recurring.getText().toString(); 
		// Repeat interval in milliseconds, taken from the button label; any label not matched
		// below, the default one included, gives 0. The products are int arithmetic, and the
		// largest, 604,800,000, stays below the int limit of 2,147,483,647.
		long recurring = 0;
		
		if(recurring_text.equals(getString(R.string.rec_hourly))) { //3600000
			recurring = 60 * 60000;
		} else if(recurring_text.equals(getString(R.string.rec_daily))) { //86400000
			recurring = 24 * 60 * 60000;
		} else if(recurring_text.equals(getString(R.string.rec_weekly))) { //604800000 
			recurring = 7 * 24 * 60 * 60000;
		} else if(recurring_text.equals(getString(R.string.rec_monthly))) {
			// The monthly label stores 30, and editNotification maps 30 back to that label.
			recurring = 30;
		}
		
		if (etxt_title.getText().toString().equals("")) {
			CharSequence text = getString(R.string.tst_notitle);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();	
		} else {
			// The values are spliced into SQL string literals, where a single quote is written
			// twice: it's becomes it''s, which SQLite stores as it's.
			n_title = n_title.replace("'", "''");
			n_message = n_message.replace("'", "''");

			//Get Time
			setTime();

			// With no pick since the last resume, the alarm time is the current minute with
			// seconds zeroed; fDate and fTime were already set to now by startupDateTime.
			if(timeSet == 0) {
				Calendar now = Calendar.getInstance(); 
				now.set(Calendar.SECOND, 0);
				timeSet = now.getTimeInMillis();
			}

			mDatabase = mHelper.getReadableDatabase();
			// Values are positional, with null in the _id slot, then title, message, time, date,
			// timedate, done, setclick, icon and recurring, so they must follow the table's column
			// order. done 'false' with setclick 'true' is exactly the condition loader 0 lists.
			mDatabase.execSQL("INSERT INTO notifications Values (null, '" + n_title + "','" + n_message + "','" + fTime + "','" + fDate + "','"	+ timeSet + "','false','true','" + iconid + "','" + recurring + "');");
			// EDITMODE is still 0 here, so setNotification looks up the id of the inserted row.
			setNotification();
		}		
	}

	/**
	 * Writes the form back into row dbID and reschedules its alarm, then leaves edit mode and
	 * shows the pending list. It uses the same label-to-interval mapping and quote doubling as
	 * textToDatabase.
	 */
	private void editToDatabase() {
		EditText etxt_title = (EditText) findViewById(R.id.etxt_title);
		EditText etxt_message = (EditText) findViewById(R.id.etxt_message);
		final Button btn_recurring = (Button) findViewById(R.id.btn_recurring);
		n_title = etxt_title.getText().toString();
		n_message = etxt_message.getText().toString();
		String recurring_text = btn_recurring.getText().toString(); 
		long recurring = 0;
		
		if(recurring_text.equals(getString(R.string.rec_hourly))) { //3600000
			recurring = 60 * 60000;
		} else if(recurring_text.equals(getString(R.string.rec_daily))) { //86400000
			recurring = 24 * 60 * 60000;
		} else if(recurring_text.equals(getString(R.string.rec_weekly))) { //604800000 
			recurring = 7 * 24 * 60 * 60000;
		} else if(recurring_text.equals(getString(R.string.rec_monthly))) {
			recurring = 30;
		}
		
		if (etxt_title.getText().toString().equals("")) {
			CharSequence text = getString(R.string.tst_notitle);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();	
		} else {
			n_title = n_title.replace("'", "''");
			n_message = n_message.replace("'", "''");

			// Get Time
			setTime();

			// timeSet holds the loaded row's time after editNotification unless a resume reset it
			// or that stored time was 0; then the current time is used.
			if (timeSet == 0) {
				Calendar now = Calendar.getInstance();
				timeSet = now.getTimeInMillis();
			}
			mDatabase = mHelper.getReadableDatabase();

			if (etxt_message.getText().toString().equals("")) {
				mDatabase.execSQL("UPDATE notifications SET title ='" + n_title + "', time ='" + fTime + "', date ='" + fDate + "', timedate ='" + timeSet + "', icon ='" + iconid + "', recurring ='" + recurring + "' WHERE _id =" + dbID);
			}
			// Writes every form field, the message included, to row dbID; dbID was set by
			// ModeCallback before editNotification ran.
			mDatabase.execSQL("UPDATE notifications SET title ='" + n_title + "', message ='" + n_message + "', time ='"	+ fTime + "', date ='" + fDate + "', timedate ='" + timeSet + "', icon ='" + iconid + "', recurring ='" + recurring + "' WHERE _id =" + dbID);
			// Runs while EDITMODE is still 1, so setNotification marks the row done = 'false' and
			// reuses dbID as the request code, replacing that row's earlier alarm.
			setNotification();
			// Leaves edit mode the way menu_cancel does, but shows page 1 so the edited row
			// appears in the pending list. EDITMODE is reset last because setNotification above
			// branches on it.
			CONTENT[0] = getResources().getString(R.string.tab_new);
			TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
			counter = 0;
			editVisible = false;
			for (int i = 0; i < itemChecked.size(); i++) {
				itemChecked.set(i, false);
			}
			getSupportLoaderManager().getLoader(0).onContentChanged();
			getSupportLoaderManager().getLoader(1).onContentChanged();
			indicator.setCurrentItem(1);
			EDITMODE = 0;			
		}
	}

	/**
	 * Schedules the alarm for row dbID at timeSet, confirms with a toast, empties the text fields
	 * and reloads both lists. EDITMODE must still hold the mode of the save that called it.
	 */
	private void setNotification() {

		//Set the done variable to false again (if in edit mode)
		if (EDITMODE == 1) {
			// An edited row may already be archived; resetting done puts it back among the pending
			// rows.
			mDatabase.execSQL("UPDATE notifications SET done = 'false' WHERE _id = " + dbID);
		} 
		//Gets recently inserted item to reference it in the set alarm
		if(EDITMODE == 0) { 
			// Walks every row and keeps the _id of the last one returned; that row is taken as the
			// one just inserted and its id becomes the alarm's request code.
			Cursor c = mDatabase.rawQuery("SELECT _id, title, message, time, date, timedate, done, setclick FROM notifications", null);
			if(c != null) {
				c.moveToFirst();
				do {
					dbID = c.getInt(c.getColumnIndex("_id"));				
				} while (c.moveToNext());
				c.close();
			}
		}
		AlarmIntent = new Intent();
		AlarmIntent.setAction(MainActivity.ALARMBROADCAST_ACTION);
		Bundle extras = new Bundle();
		extras.putInt("ID", dbID);
		AlarmIntent.setClass(this, AlarmBroadcastReceiver.class);
		AlarmIntent.putExtras(extras);
		// With the row id as request code, each row has its own pending intent, and
		// FLAG_CANCEL_CURRENT replaces any earlier one for the same row. Extras are not compared
		// when matching, so the cancel paths can rebuild the intent without the ID extra.
		nIntent = PendingIntent.getBroadcast(this, dbID, AlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// RTC_WAKEUP wakes the device at the wall-clock time timeSet; a time already past fires
		// right away.
		alarm.set(AlarmManager.RTC_WAKEUP, timeSet, nIntent);

		Context context = getApplicationContext();
		CharSequence text = getString(R.string.tst_success);
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		// viewID keeps a copy of the scheduled row id.
		viewID = dbID;

		EditText etxt_title = (EditText) findViewById(R.id.etxt_title);
		EditText etxt_message = (EditText) findViewById(R.id.etxt_message);

		etxt_title.setText(null);
		etxt_message.setText(null);

		// Reloading makes the new or edited row appear in the pending list.
		getSupportLoaderManager().getLoader(0).onContentChanged();
		getSupportLoaderManager().getLoader(1).onContentChanged();

	}

	/**
	 * Reloads both lists when a confirm broadcast arrives; it is registered only between onResume
	 * and onPause.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getSupportLoaderManager().getLoader(0).onContentChanged();
			getSupportLoaderManager().getLoader(1).onContentChanged();
		}
	};	

	/**
	 * Public entry point for the same reload of both lists, with a log line.
	 */
	public void updateViews() {
		Log.i("UpdateViews", "Views have been updated!");
		getSupportLoaderManager().getLoader(0).onContentChanged();
		getSupportLoaderManager().getLoader(1).onContentChanged();
	}

	private void setTime() {
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(timeSet);
	}

	/**
	 * Reads the date format, time format and theme flags. The listener is kept in a field because
	 * SharedPreferences keeps registered listeners only through weak references.
	 */
	private void getPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		chboxDateformat = prefs.getBoolean("chbox_dateformat", false);
		chboxTimeformat = prefs.getBoolean("chbox_timeformat", false);
		chboxTheme = prefs.getBoolean("chbox_toggle_theme", false);
	}
	
	/**
	 * Only raises flags; onResume applies them.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			if (key.equals("chbox_toggle_theme")) {
				themeChanged = true;
			}

			if (key.equals("chbox_toggle_dropbox")) {
				dropboxChanged = true;
			}
		}
    };
	
	/**
	 * Cancels the alarm intent and any posted notification of each pending row, then deletes all
	 * those rows with the same condition and clears the checks. Only loader 0 is reloaded, and an
	 * empty result changes nothing but closing the cursor.
	 */
	public void deleteAllSchedule(boolean doSync) {
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT _id, title, message, time, date, timedate, done, setclick FROM notifications WHERE done = 'false' and setclick = 'true'", null);
		if(c.getCount() != 0) {
			c.moveToFirst();
			do {
				dbID = c.getInt(c.getColumnIndex("_id"));
				done = c.getString(c.getColumnIndex("done"));
				boolean donebool = Boolean.valueOf(done);
				if(!donebool) {
					AlarmIntent = new Intent();
					AlarmIntent.setClass(this, AlarmBroadcastReceiver.class);
					AlarmIntent.setAction(ALARMBROADCAST_ACTION);
					// Same action, class and request code as in setNotification, so this finds
					// that row's pending intent and cancel() invalidates what the alarm would
					// send.
					nDelIntent = PendingIntent.getBroadcast(this, dbID, AlarmIntent, 0);
					nDelIntent.cancel();				
				}
				// Notifications are posted under the row id, so the same id cancels them.
				notificationManager.cancel(dbID);
			} while (c.moveToNext());		
			String queryDelete = "done = 'false' and setclick = 'true'";
			mDatabase.delete("notifications", queryDelete, null);
			for (int i = 0; i < itemChecked.size(); i++) {
				itemChecked.set(i, false);
			}

			getSupportLoaderManager().getLoader(0).onContentChanged();
		}
		c.close();
	}

	/**
	 * Loads row dbID into the form, with its icon and repetition. temp_timedate is kept so that
	 * the date slider in onCreateDialog can start from the stored time, and timeSet keeps that
	 * time unless another one is picked or a resume sets the date button back to now.
	 */
	public void editNotification() {
		// Edit mode starts first, so a later save updates the row instead of inserting a new one.
		EDITMODE = 1;
		CONTENT[0] = getResources().getString(R.string.tab_edit);
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT * FROM notifications WHERE _id = "
				+ dbID, null);
		// With no matching row, the temp_ fields keep whatever an earlier edit loaded.
		if ((c.getCount() != 0) && c.moveToFirst()) {
			do {				
				temp_done = c.getString(c.getColumnIndex("done"));
				temp_title = c.getString(c.getColumnIndex("title"));
				temp_message = c.getString(c.getColumnIndex("message"));
				temp_timedate = c.getLong(c.getColumnIndex("timedate"));
				iconid = c.getInt(c.getColumnIndex("icon"));
				temp_recurring = c.getLong(c.getColumnIndex("recurring"));
			} while (c.moveToNext());
		}
		c.close();
		
		EditText etxt_title = (EditText) layout1.findViewById(R.id.etxt_title);
		EditText etxt_message = (EditText) layout1.findViewById(R.id.etxt_message);
		Button btn_setdate = (Button) layout1.findViewById(R.id.btn_setdate);
		// Places the text cursor after the last character of the title.
		int i = temp_title.length();
		etxt_title.setText(temp_title);
		etxt_title.setSelection(i);
		etxt_message.setText(temp_message);
		Calendar cEdit = Calendar.getInstance();
		cEdit.setTimeInMillis(temp_timedate);
		timeSet = temp_timedate;
		btn_setdate.setText(DateFormatter(getApplicationContext(), cEdit));
		((ImageButton) layout1.findViewById(R.id.btn_iconchooser)).setImageResource(iconid);
		// The same labels that textToDatabase and editToDatabase map back to the interval.
		Button btn_recurring = (Button) layout1.findViewById(R.id.btn_recurring);
		if(temp_recurring == 60 * 60000) {
			btn_recurring.setText(getString(R.string.rec_hourly));
		} else if(temp_recurring == 24 * 60 * 60000) {
			btn_recurring.setText(getString(R.string.rec_daily));
		} else if(temp_recurring == 7 * 24 * 60 * 60000) {
			btn_recurring.setText(getString(R.string.rec_weekly));
		} else if(temp_recurring == 30) {
			btn_recurring.setText(getString(R.string.rec_monthly));
		} else {
			btn_recurring.setText(getString(R.string.btn_recurring));
		}
		// Shows the form with the loaded values.
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setCurrentItem(0);
		// Removes any notification already shown for this row.
		notificationManager.cancel(dbID);
	}

	/**
	 * Cancels posted notifications of archived rows and deletes those rows without touching alarm
	 * intents; only loader 1 is reloaded.
	 */
	public void deleteAllArchive(boolean doSync) {
		mDatabase = mHelper.getReadableDatabase();
		Cursor c = mDatabase.rawQuery("SELECT _id, title, message, time, date, timedate, done, setclick FROM notifications WHERE done = 'true'", null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			do {
				dbID = c.getInt(c.getColumnIndex("_id"));
				notificationManager.cancel(dbID);
			} while (c.moveToNext());

			String queryDelete = "done = 'true'";
			mDatabase.delete("notifications", queryDelete, null);
			for (int i = 0; i < itemChecked.size(); i++) {
				itemChecked.set(i, false);
			}
			getSupportLoaderManager().getLoader(1).onContentChanged();
		}
		c.close();
	}

	/**
	 * Deletes row deleteID and cancels its alarm intent and its notification. Any deletion while
	 * EDITMODE is 1 clears the text fields and leaves edit mode, whichever row was removed.
	 */
	private void deleteEntry() {
		mDatabase = mHelper.getReadableDatabase();
		mDatabase.delete("notifications", "_id = " + deleteID, null);
		AlarmIntent = new Intent();
		AlarmIntent.setClass(this, AlarmBroadcastReceiver.class);
		AlarmIntent.setAction(ALARMBROADCAST_ACTION);
		// Same matching intent as in deleteAllSchedule, so cancel() invalidates this row's alarm
		// intent.
		nDelIntent = PendingIntent.getBroadcast(this, deleteID, AlarmIntent, 0);
		nDelIntent.cancel();
		notificationManager.cancel(deleteID);
		
		if (EDITMODE == 1) {
			EditText etxt_title = (EditText) layout1.findViewById(R.id.etxt_title);
			EditText etxt_message = (EditText) layout1.findViewById(R.id.etxt_message);
			etxt_title.setText(null);
			etxt_message.setText(null);
			CONTENT[0] = getResources().getString(R.string.tab_new);
			EDITMODE = 0;
		}
	}

	/**
	 * Reads tabID from the new intent's extras, where a missing key reads as 0; only the value 2
	 * switches pages, to the archive.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {    
		int tabID = newIntent.getExtras().getInt("tabID");
		// Switches to the archive tab when requested
		if (tabID == 2){
			TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
			indicator.setCurrentItem(tabID);
		}
		super.onNewIntent(newIntent);
	}

	/**
	 * Opens the page named by tabID in the launch intent. With no extras the pager stays on page
	 * 0, and a missing key also reads as 0.
	 */
	public void HandleIntent(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null){
			int tabID = extras.getInt("tabID");
			TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
			indicator.setCurrentItem(tabID);
		}
	}
	
	/**
	 * Grows the touchable area of delegate by sizeInDp on every side through a TouchDelegate set
	 * on parent. The work is posted so the hit rectangle is read after layout; at density 2.0, 20
	 * dp adds 40 px per side, so a 48 px box becomes 128 px across. A parent holds one delegate,
	 * so each call replaces the previous one.
	 */
	public static void touchDelegate(final View delegate, final View parent, final int sizeInDp) {
        if (parent != null && delegate != null) {
            parent.post(new Runnable() {
                public void run() {
                    final Rect rect = new Rect();
                    delegate.getHitRect(rect);

                    Resources res = delegate.getContext().getResources();
                    final int add = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, res.getDisplayMetrics());

                    // Negative insets enlarge the rectangle instead of shrinking it.
                    rect.inset(-add, -add);

                    TouchDelegate touchDelegate = new TouchDelegate(rect, delegate);
                    parent.setTouchDelegate(touchDelegate);
                }
            });
        }
    }

	/**
	 * Builds loader 0 for pending rows and loader 1 for archived rows; both require setclick =
	 * 'true' and differ only in done. They query the mDatabase field and also store their cursor
	 * in scheduleCursor or archiveCursor, which onLoadFinished hands to the new adapter. Any other
	 * id gives null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Cursor> cursorLoader = null;

        switch(id) {
            case 0:

                  cursorLoader = new ScheduleCursorLoader(getBaseContext()) {
                  
                  @Override
                  public Cursor loadInBackground() {
      				// Ordered by date
                	String queryScheduleCount = "SELECT _id, title, message, time, date, timedate, done, setclick, icon FROM notifications WHERE setclick = 'true' and done = 'false' ORDER BY date, time";
                    scheduleCursor = mDatabase.rawQuery(queryScheduleCount, null);
    				return scheduleCursor;
              }};

              break;
            case 1:

                cursorLoader = new ArchiveCursorLoader(getBaseContext()) {
                	
          	      @Override
      			public Cursor loadInBackground() {
      				// Ordered by date
      				String queryArchiveCount = "SELECT _id, title, message, time, date, timedate, done, setclick, icon FROM notifications WHERE setclick = 'true' and done = 'true' ORDER BY date, time";
      				archiveCursor = mDatabase.rawQuery(queryArchiveCount, null);
      				return archiveCursor;
      			}};
              
              break;
            
        }
        
        return cursorLoader;

	}

	  /**
	   * {@inheritDoc}
	   */
	@Override
	  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		  // The empty from and to arrays leave the column mapping unused, since
		  // MyDataAdapter.getView binds every field itself. A new adapter is built on each load;
		  // its getView reads the field cursor given to the constructor, while swapCursor gives
		  // the base adapter the delivered cursor.
		  String[] from = new String[] {};
		  int[] t = new int[] {};
		  
		  switch (loader.getId()) {
	        case 0:
	        	myScheduleAdapter = new MyDataAdapter(this, R.layout.list_item_black, scheduleCursor, from, t, 0);
				lv.setAdapter(myScheduleAdapter);
				myScheduleAdapter.swapCursor(data);
				break;
	        case 1:
	        	myArchiveAdapter = new MyDataAdapter(MainActivity.this, R.layout.list_item_black, archiveCursor, from, t, 0);
				lv2.setAdapter(myArchiveAdapter);
				myArchiveAdapter.swapCursor(data);
				break;
	  }
	  }

	/**
	 * Detaches the cursor from the matching adapter when its loader resets.
	 */
	@Override
	  public void onLoaderReset(Loader<Cursor> loader) {
		  switch (loader.getId()) {
	        case 0:
				myScheduleAdapter.swapCursor(null);
	        	break;
	        case 1:
	        	myArchiveAdapter.swapCursor(null);
	        	break;
		  }
	  }
	  
	/**
	 * Per-row view references, stored as the row view's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
	      public ImageView iconView;
	      public TextView titleView;
	      public TextView messageView;
	      public TextView dateView;
	      public TextView timeView;
	      public CheckBox checkBox;
	}
	    /**
	     * Adapter for both lists. getView binds rows from the cursor passed to the constructor and
	     * keeps itemChecked and idlist in step with the checkboxes.
	     */
	    public class MyDataAdapter extends SimpleCursorAdapter 
		{
	    	private final LayoutInflater mLayoutInflater;
	    	private final int mLayout;
	    	private final Cursor mCursor;
			private final Context mContext;
	    	
	    	public MyDataAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) 
	    	{
	    		super(context, layout, c, from, to, flags);
	    		mContext = context;
	    		mLayout = layout;
	    		mCursor = c;
		    	mLayoutInflater = LayoutInflater.from(mContext);
		    	    		
	    		// Initialize the array with false
	    		for (int i = 0; i < this.getCount(); i++) {
	    			MainActivity.itemChecked.add(i, false);
	    			MainActivity.this.idlist.add(i, 0);
	    		}
	    	}
	    	
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Any failure while binding is logged, and the view is returned as it stands.
				try {
					final ViewHolder holder;					
		            
		            if (convertView == null) {
		                convertView = mLayoutInflater.inflate(mLayout, null);
		                holder = new ViewHolder();
		                holder.titleView = (TextView) convertView.findViewById(R.id.txtv_title);
		                holder.messageView = (TextView) convertView.findViewById(R.id.txtv_message);
		                holder.dateView = (TextView) convertView.findViewById(R.id.txtv_date);
		                holder.timeView = (TextView) convertView.findViewById(R.id.txtv_time);
		                holder.iconView = (ImageView) convertView.findViewById(R.id.notify_icon);
		                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_schedule);
		                convertView.setTag(holder);
		                
		                // Setting up the touch area
		                MainActivity.touchDelegate(holder.checkBox, convertView, 20);
		                
		            } else {
		                holder = (ViewHolder) convertView.getTag();
		            }

		            // Positions the constructor's cursor on this row; every column read below
		            // comes from it.
		            mCursor.moveToPosition(position);
					
					String s = mCursor.getString(mCursor.getColumnIndex("_id"));
					final int listID = Integer.parseInt(s);
					
					String title = mCursor.getString(mCursor.getColumnIndex("title"));
					holder.titleView.setText(title);
					String message = mCursor.getString(mCursor.getColumnIndex("message"));
					// Empty messages show a gray "-". Otherwise the date view's colors are copied
					// back, so a recycled row that was gray gets normal colors again.
					if (message.equals("")) {
						message = "-";
						holder.messageView.setTextColor(Color.GRAY);
					} else {
						holder.messageView.setTextColor(holder.dateView.getTextColors());
					}
					holder.messageView.setText(message);
										
					// Increases the touchable area of the checkbox
					MainActivity.touchDelegate(holder.checkBox, convertView, 20);
					
					long timedate = mCursor.getLong(mCursor.getColumnIndex("timedate"));
					final int icon = mCursor.getInt(mCursor.getColumnIndex("icon"));
					holder.iconView.setImageResource(icon);
					
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(timedate);
					
					// Date and time are formatted from timedate rather than taken from the stored
					// text columns, so they follow the device's current format settings.
					String date = DateUtils.formatDateTime(getBaseContext(), c.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE);
					String time = DateUtils.formatDateTime(getBaseContext(), c.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
					
					holder.dateView.setText(date);
					holder.timeView.setText(time);
					
					// The listener captures this row's position and id. Both branches record the
					// id, so idlist also holds ids of unchecked rows, and only itemChecked marks
					// the selection.
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (holder.checkBox.isChecked()) {
								itemChecked.set(position, true);
								idlist.set(position, listID);
							} else if (!holder.checkBox.isChecked()) {
								itemChecked.set(position, false);
								idlist.set(position, listID);
							}
							// Two checked rows give counter 2, for which ModeCallback offers
							// delete only.
							counter = Collections.frequency(itemChecked, true);
							// onDestroyActionMode clears the checks unless this flag is false and
							// then sets it back to true, so it is lowered again before each start.
							destroyActionMode = false;
							startActionMode(modeCallback);
							destroyActionMode = false;
							startActionMode(modeCallback);	
						}							
					});
					
			        // Restores the stored state on recycled views; setChecked does not fire the
			        // click listener.
			        holder.checkBox.setChecked(itemChecked.get(position));
                
				} catch (Exception e) {
					Log.e("DataAdapter.getView", e.toString());
				}
				return convertView;
			}	
		}

		/**
		 * Contextual mode for checked rows, shaped by counter: none aborts the mode, one offers
		 * edit and delete, more offer delete only. It reaches the activity only through the static
		 * mMainActivity.
		 */
		private static class ModeCallback implements ActionMode.Callback {
	    	public ModeCallback (MainActivity mainActivity) {
				mMainActivity = mainActivity;
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				mActionMode = mode;

				boolean rc = false;
				// With nothing checked, returning false aborts the mode.
				if (counter == 0) {
					rc = false;
				} else if (counter == 1){					
					rc = true;
					mode.setTitle(selection + ": " + counter);
					//Add the delete menu item
					menu.add(R.menu.actionmode, R.id.menu_action_delete, 1, R.string.txt_delete).setIcon(R.drawable.ic_action_delete_dark);

					//Add the edit menu item
					menu.add(R.menu.actionmode, R.id.menu_action_edit, 0, R.string.tab_edit).setIcon(R.drawable.ic_action_edit_dark);
					
				} else if (counter > 1) {
					rc = true;
					mode.setTitle(selection + ": " + counter);
					// Clears the menu before adding delete, so edit is never offered for several
					// rows.
					menu.clear();

					//Add the delete menu item
					menu.add(R.menu.actionmode, R.id.menu_action_delete, 1, R.string.txt_delete).setIcon(R.drawable.ic_action_delete_dark);
				}
				return rc;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false; // Return false if nothing is done
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				
				switch (item.getItemId()) {
					// Deletes each checked row through deleteEntry, unchecks everything, reloads
					// the list of the current page and closes the mode.
					case R.id.menu_action_delete:
						
						for (int i = 0; i < itemChecked.size(); i++) {
							if (itemChecked.get(i) == true) {
								mMainActivity.deleteID = mMainActivity.idlist.get(i);
								mMainActivity.deleteEntry();
								counter = 0;
							}
						}
						
						// Uncheck the checkboxes
						for (int i = 0; i < itemChecked.size(); i++) {
							itemChecked.set(i, false);
						}
						
						// Page 1 shows loader 0's list; any other page reloads the archive.
						if (currentPage  == 1) {
							mMainActivity.getSupportLoaderManager().getLoader(0).onContentChanged();
						} else {
							mMainActivity.getSupportLoaderManager().getLoader(1).onContentChanged();
						}						
						mode.finish();
						break;
				
					case R.id.menu_action_edit:	
						
						// Edit is offered only with one checked row, so dbID ends up as that row's
						// id; it is read before mode.finish() and then used by editNotification.
						for (int i = 0; i < itemChecked.size(); i++) {
							if (itemChecked.get(i) == true) {
								mMainActivity.dbID = mMainActivity.idlist.get(i);
							}
						}
						
						mode.finish();
						mMainActivity.editNotification();					
						break;
	
					default:
						// Any other item only shows a toast with its title.
						Toast.makeText(mContext, "Clicked " + item.getTitle(),
								Toast.LENGTH_SHORT).show();
						break;
				}
				return true;
			}

			/**
			 * Clears all checks and reloads the list of the current page when nothing is checked
			 * or destroyActionMode is true, then sets destroyActionMode back to true for the next
			 * time a mode ends.
			 */
			public void onDestroyActionMode(ActionMode mode) {
				
				if (counter < 1 || destroyActionMode) {
					// Uncheck the checkboxes
					for (int i = 0; i < itemChecked.size(); i++) {
						itemChecked.set(i, false);
						if (currentPage == 1) {
							mMainActivity.getSupportLoaderManager().getLoader(0).onContentChanged();
						} else {
							mMainActivity.getSupportLoaderManager().getLoader(1).onContentChanged();
						}
					}
				}
				destroyActionMode = true;
			}
	    }

		/**
		 * Serves the three prebuilt views in mListViews as pages. Each page's key object is the
		 * view itself, which isViewFromObject compares by identity; no state is saved, and titles
		 * come from CONTENT.
		 */
		private class MyPagerAdapter extends PagerAdapter implements TitleProvider {

			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(mListViews.get(position));

			}

			public void finishUpdate(View container) {}

			public int getCount() {
				return mListViews.size();
			}

			/**
			 * Adds the page view at index 0 of the pager and returns it as its key.
			 */
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(mListViews.get(position), 0);
				return mListViews.get(position);
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public void restoreState(Parcelable state, ClassLoader loader) {}

			public Parcelable saveState() {
				return null;
			}

			public void startUpdate(View container) {}

			public String getTitle(int position) {
				return CONTENT[position];
			}}
}
