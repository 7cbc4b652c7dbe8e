/*
 * Static helpers that build and show Android AlertDialogs: a WebView page, license text read from
 * a raw resource, plain message or item-list dialogs, and a custom layout with up to three
 * buttons. Each helper builds its dialog and shows it at once, returning nothing, so callers keep
 * no handle to dismiss it. The two-string-and-listener show overload fills the title and the
 * centre and right buttons with null. It relies on the nine-argument show to hide every part whose
 * text is null or shorter than two characters.
 */
package mitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitalia.k9.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Declared abstract and holding only static methods, so it is used without instances.
 */
public abstract class Dialogs {

	/**
	 * Loads sourceguide into a new WebView with zoom and overview mode on, and shows it as the
	 * dialog's only view. JavaScript is enabled only when javascript is true. With a null
	 * sourceguide nothing is shown, though the WebView is still created.
	 */
	public static void displayguideDialog(final Activity ctx,final String sourceguide,final boolean javascript){

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
	
		WebView mWebView = new WebView(ctx);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		if (javascript==true)
        webSettings.setJavaScriptEnabled(true);
		
		if (sourceguide!=null){
		mWebView.loadUrl(sourceguide);
		dialog.setView(mWebView); 
		AlertDialog vdialog = dialog.create();
		vdialog.show();
		}
	}
	
	/**
	 * Inflates the license layout, fills its text view from the raw eula resource through loadLic,
	 * and adds a Close button whose null listener only dismisses the dialog.
	 */
	public static void displayLicense(final LayoutInflater inflater,final Context context){
		  final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		  //inflate 
		 View v = inflater.inflate(R.layout.activity_license, null);
		 
		 TextView textviewLic = v.findViewById(R.id.textviewLic);
		 
		 //load the licence text
		  loadLic(context,textviewLic);
	
		 builder.setView(v);

		 //Negative button dialog
		  builder.setNegativeButton(R.string.close, null);
		  AlertDialog dialog = builder.create();
		  dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface arg0) {

		    }
		  });

		  builder.show();
		}

	/**
	 * Reads the raw eula resource line by line with the platform default charset, adding a newline
	 * after each line, and sets the whole text in one call. On any exception it closes whichever
	 * streams were opened, logs the message and first stack frame, and appends a loading-error
	 * string. Because setText runs only after the loop, lines read before a failure are not shown.
	 */
	private static void loadLic(final Context context,final TextView text){
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {

			is = context.getResources().openRawResource(R.raw.eula);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			StringBuilder buf = new StringBuilder();

			String line = null;


			while ((line = br.readLine()) != null) {


				buf.append(line + "\n");


			}


			text.setText(buf);
			br.close();

		} catch (Exception ex) {

			try 
			{ if (is != null) is.close();
			if (isr != null) isr.close();
			if (br != null) br.close();

			}
			catch (Exception e) {Log.e("SampleDev","okSD "+e.getMessage()+" "+e.getStackTrace()[0].toString());}

			Log.e("SampleDev","okSD "+ex.getMessage()+" "+ex.getStackTrace()[0].toString());
			text.append(context.getString(R.string.status_loading_error));
		}
		}
	
	/**
	 * Message dialog with a single OK button whose null listener only dismisses it.
	 */
	public static void show(final Activity context,final String mesg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(mesg).setPositiveButton(R.string.okay_action, null).show();

	}

	/**
	 * Shows list as tappable items under a title of mesg; listener receives the index of the
	 * chosen item.
	 */
	public static void show(final Activity context,final String mesg,final String[] list,DialogInterface.OnClickListener listener) {
    new AlertDialog.Builder(context).setTitle(mesg).setItems(list, listener).show();

	}
	
	/**
	 * Same as the list form above, but with title and mesg set separately.
	 */
	public static void show(final Activity context, final String title,final String mesg,final String[] list,DialogInterface.OnClickListener listener) {
	    new AlertDialog.Builder(context).setMessage(mesg).setTitle(title).setItems(list, listener).show();

	}
	
		/**
		 * Fills only the left button. The nulls passed for title and the other buttons make the
		 * nine-argument form hide those views.
		 */
		public static void show(final Activity context,final String mesg, final String mbutton,final View.OnClickListener listener) {
		
		show(context,null,mesg,mbutton,listener,null,null,null,null);

	}
	
/**
 * Builds a dialog from the three-button layout. Each title, message or button is shown only when
 * its string is non-null and longer than one character; otherwise its view is set to GONE, so a
 * one-letter label is hidden too.
 */
public static void show(final Activity context,final String title, final String mesg,
		final String mbutton1,final View.OnClickListener listener1,
			final String mbutton2,final View.OnClickListener listener2,
			final String mbutton3,final View.OnClickListener listener3
		) {
	
	LayoutInflater inflaterDl = context.getLayoutInflater();
    View dialogLayout = inflaterDl.inflate(R.layout.dialog_3_buttons, null);
	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	
	dialog.setView(dialogLayout); 
    // The AlertDialog is created before the click handlers are attached so each handler can
    // capture it and dismiss it.
    AlertDialog alertDialog = dialog.create();
	
    // Every shown button dismisses the dialog after its listener runs, even when the listener is
    // null.
    
	TextView dtitle = dialogLayout.findViewById(R.id.textViewDialogTitle);
    
	TextView dmessage = dialogLayout.findViewById(R.id.textViewDialogMessage);
    TextView button1 = dialogLayout.findViewById(R.id.buttonDialogLeft);
    TextView button2 = dialogLayout.findViewById(R.id.buttonDialogCenter);
    TextView button3 = dialogLayout.findViewById(R.id.buttonDialogRight);

    if (title!=null && title.length()>1)
    	dtitle.setText(title);
    else dtitle.setVisibility(View.GONE);

    if (mesg!=null && mesg.length()>1)
    dmessage.setText(mesg);
    else dmessage.setVisibility(View.GONE);
    
    if (mbutton1!=null && mbutton1.length()>1)
    {
	button1.setText(mbutton1);
    button1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        	if (listener1!=null) listener1.onClick(v);
            

        alertDialog.dismiss();
        }
    });
    }
    else
    	button1.setVisibility(View.GONE);
    
    
    if (mbutton2!=null && mbutton2.length()>1)
    {
	button2.setText(mbutton2);
    button2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        if (listener2!=null) listener2.onClick(v);
       
        
            alertDialog.dismiss();
        }
    });
    }
    else
    	button2.setVisibility(View.GONE);
    
    
    if (mbutton3!=null &&  mbutton3.length()>1)
    {
	button3.setText(mbutton3);
    button3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        if (listener3!=null) listener3.onClick(v);
        
            alertDialog.dismiss();
        }
    });
    }
    else
    	button3.setVisibility(View.GONE);
    
    alertDialog.show();

}

}
