/*
 * Shows an about box made of two HTML text views: a version header, and a legal block that ends
 * with the build time, either thanks for registering or the trial packet count, and a checksum
 * error total. The constructor only stores the caller's packet count, unregistered flag and error
 * count, onCreate reads them once to build the text, and the OK button closes the dialog the way
 * the back key does.
 */
package com.briveFen.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutDialog extends Dialog  {

	/**
	 * The context that this dialog was opened from.
	 */
	private Context		appContext;
	private long totalPackets = 0;
	private long checksumErrors = 0;
	private Boolean registered = false;

	public AboutDialog(Context context, long totalPkts, Boolean unRegistered, long chksumErrors) {
		super(context);
		appContext = context;
		totalPackets = totalPkts;
		// Stored inverted, so registered is true only when the caller passed unRegistered as
		// false.
		registered = !unRegistered;
		checksumErrors = chksumErrors;
		}

	/** Called when the dialog is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Build timestamp in milliseconds
    	long buildTime = 1699375686312L;
    	String regMessage = "";
    	String limited = "";
        setContentView(R.layout.aboutdlg);
        TextView t = findViewById(R.id.info_text); 
        {
        	String verTxt = "<h3>TRX Android Client</h3>\n" +
            		"Version 1.1e (Android 14)<br>\n" +
            		"Copyright 2017<br>\n" +
            		"Acme Apps, Inc.<br>\n";
        	
        	t.setText(Html.fromHtml(verTxt));
        	// Linkify runs on the text left after HTML parsing and, with ALL, makes every kind of
        	// pattern it recognises clickable.
        	Linkify.addLinks(t, Linkify.ALL);
        }
        {
        	// buildTime is a fixed timestamp, so the shown build date changes only when that
        	// constant is edited.
        	Date buildDate = new Date( buildTime );
        	// getInstance uses the default locale's short date and time style, so the same build
        	// time reads differently across devices.
        	DateFormat sdf = SimpleDateFormat.getInstance();
        	// The build line and registration text are collected here but shown in the legal view
        	// further down, after the fixed notice.
        	limited = "Build date/time = " + sdf.format(buildDate) + "<br>"; 
        	if( registered != false) {
        		limited += "<br>Thank you for registering this software!";
        	} else {
        		regMessage = String.format( "This is an unregistered trial limited to 7000 packets per day\n" +
        				      "Total packets used so far = %d", totalPackets );
        		limited += regMessage;
        	}
        }
        TextView legal = findViewById(R.id.legal_text); 
        {
        	String verTxt = "<p>" +
	                "<b>www.acmeapps.example/trxa</b><br>TRX Android Client Copyright 2017 Acme Apps, Inc. - \n" + 
	                "All rights reserved.<br>Not liable for any damage incurred from\n" + 
	                "use of this software.  No guarantee or warranty.\n" +
	                "<br>\n" +
	                "<br>\n" +
	                "Thanks to John Doe for the incentive to create this app and to my son, Sam, for helping out with the LCD Font.<br>\n" +
	                "Most of all, thanks to Whistler, for making your protocols public!<br>\n" +
	                "<br>\n" +
	                "Part of this software uses unmodified libGSM Copyright 1992, 1993, 1994 by Jane Roe and Richard Miles, Technische Universitaet Berlin\n" +
	                "<br><br>\n";
        	verTxt += limited;
        	// A negative count leaves this line out; zero is still shown.
        	if( checksumErrors >= 0)
        		verTxt += String.format("<br>Total chksum errors : %d", checksumErrors);        	
        	verTxt += "</p>";
        	legal.setText(Html.fromHtml(verTxt));
        	// Unlike the header, only web and email links are made clickable here.
        	Linkify.addLinks(legal, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        }
        
        
        
        Button bOk = findViewById(R.id.bOK);
        bOk.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View view) {
        		// Takes the back-key path, which cancels the dialog when it is cancelable, as
        		// dialogs are by default.
        		onBackPressed();
        		}
        	});
    }
    
}
