/*
 * Lets the user edit the draft notification's title in a dialog hosted by an invisible activity.
 * The dialog starts with the draft's stored title and the cursor placed after it. Confirming shows
 * the new text on both widget layouts, or restores the hint when the text is empty, and then
 * titleIntent broadcasts it so the lite provider writes it into the draft row. Dismissing without
 * a button rebroadcasts the title read from the database, while the cancel button closes without
 * broadcasting.
 */
package ch.ralnetia.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RemoteViews;

public class WidgetTitle extends Activity{

	public static String TITLE_ACTION = "ch.ralnetia.notifier.broadcast.TITLEINTENT";
	
	public DatabaseManager mHelper;
	public SQLiteDatabase mDatabase;
	
	String title;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);

		// The database opened here is read and closed inside displayAlert, so displayAlert must
		// follow this call.
		mHelper = new DatabaseManager(this);
		mDatabase = mHelper.getReadableDatabase();
		displayAlert();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onDestroy() {
       	super.onDestroy();
    }
    
    public void displayAlert() {
 
	    AlertDialog.Builder alert = new AlertDialog.Builder(this); 
	    alert.setOnCancelListener(mOnCancelListener);

	    String dialogtitle = getString(R.string.dialog_title);
	    String dialogmessage = getString(R.string.dialog_message);
	    
	    alert.setTitle(dialogtitle);
	    alert.setMessage(dialogmessage);
	    
	    final EditText input = new EditText(this); 
	    alert.setView(input);

		// With several draft rows the last one's title wins. With none, title keeps its earlier
		// value.
		Cursor c = mDatabase.rawQuery("SELECT title FROM notifications WHERE setclick = 'false'", null);

		if (c.moveToFirst()) {
			do {
				
	    		title = c.getString(c.getColumnIndex("title"));
	    		
			} while (c.moveToNext());
		}
		c.close();
		mDatabase.close();
	    input.setText(title);
		int i = input.length();
		// Places the cursor at the end of the prefilled text. For a five-letter title it lands
		// after the fifth character.
		input.setSelection(i);
		
		
	    alert.setPositiveButton(getString(R.string.btn_setwidget), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	  
	    // An empty entry resets the title button on both widget layouts to the hint text and
	    // colour. The empty string is still broadcast, so the draft's stored title is cleared.
	    if(input.getText().toString().equals("")){
	    		title = input.getText().toString();
		    	
		    	Context context=WidgetTitle.this;
		    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget);
				ComponentName thisWidget = new ComponentName(WidgetTitle.this, WidgetProvider.class);
		       	remoteViews.setTextViewText(R.id.btn_settitlewidget, context.getText(R.string.titlehint));
		       	remoteViews.setTextColor(R.id.btn_settitlewidget, context.getResources().getColor(R.color.color_title));
		    		
				appWidgetManager.updateAppWidget(thisWidget, remoteViews);
				
				RemoteViews remoteViewsTransparent = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);
				ComponentName thisWidgetTransparent = new ComponentName(WidgetTitle.this, WidgetProviderTransparent.class);
		       	remoteViewsTransparent.setTextViewText(R.id.btn_settitlewidget, context.getText(R.string.titlehint));
		       	remoteViewsTransparent.setTextColor(R.id.btn_settitlewidget, context.getResources().getColor(R.color.color_title));
				appWidgetManager.updateAppWidget(thisWidgetTransparent, remoteViewsTransparent);
				
				titleIntent(context);
		        finish();
	        	
	    	} else {
	    		
		    	// Non-empty text replaces the button label on both layouts. The text colour is
		    	// left unchanged here.
		    	title = input.getText().toString();
		      		    	
		       	Context context=WidgetTitle.this;
		    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget);
				ComponentName thisWidget = new ComponentName(WidgetTitle.this, WidgetProvider.class);
		    	remoteViews.setTextViewText(R.id.btn_settitlewidget, title);
				appWidgetManager.updateAppWidget(thisWidget, remoteViews);
				
				RemoteViews remoteViewsTransparent = new RemoteViews(context.getPackageName(), R.layout.notification_appwidget_lite);
				ComponentName thisWidgetTransparent = new ComponentName(WidgetTitle.this, WidgetProviderTransparent.class);
		    	remoteViewsTransparent.setTextViewText(R.id.btn_settitlewidget, title);
				appWidgetManager.updateAppWidget(thisWidgetTransparent, remoteViewsTransparent);
				
				titleIntent(context);
		        finish();
	    	}
	       	
	    	}  
	 	   });
 
	    // The cancel button only finishes. Nothing is broadcast, and the stored title stays as it
	    // was.
	    alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	        finish();
	    }
	    	});  
	    alert.show();
    }
    
    /**
     * Sends the current title under "titlebundle" with this class's TITLE_ACTION. That is the
     * action the lite provider's onReceive writes into the draft row.
     */
    public void titleIntent(Context context){
	    Intent titleintent = new Intent();
	    titleintent.setAction(TITLE_ACTION);
	    Bundle extras = new Bundle();
	    
	    extras.putString("titlebundle", title);	
		titleintent.putExtras(extras);
	
		context.sendBroadcast(titleintent);
		finish();
    }
    

    /**
     * Runs when the dialog is dismissed without a button, for example with back. It rebroadcasts
     * the title loaded from the database, so the widgets are redrawn and the stored value is
     * rewritten unchanged.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
        	titleIntent(getBaseContext());
            finish();
        	}
    };
}
