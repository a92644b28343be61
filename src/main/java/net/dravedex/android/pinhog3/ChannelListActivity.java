/*
 * Lets the user pick which feed channels are current, and lets them add or remove custom keyword
 * and user-ID channels. onCreate builds one shared channels list from a bundled asset list and a
 * custom-channels file in app storage, marks the entries named in the saved selection, and shows
 * the list through ChannelListAdapter. Checkbox changes only edit that in-memory list.
 * setCurrentChannels writes the selection to two parallel text files and broadcasts
 * CURRCHANNELSCHANGED when the user leaves by Back, the logo or the app name, or edits custom
 * channels. The static readers let other components load those files, falling back to asset
 * copies.
 */
package net.dravedex.android.pinhog3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.pinhog3.util.GASessionManager;
import net.dravedex.android.pinhog3.util.Utilities;

public class ChannelListActivity extends Activity {
/**
 * Backing list for the adapter, with built-in channels first and custom ones after. Row positions
 * index straight into it, so every add or remove must be followed by notifyDataSetChanged.
 */
private ArrayList<channel> channels = new ArrayList<channel>();
/**
 * Names read from the saved selection at creation, used only to preselect entries while the list
 * is built.
 */
private String[] currChnlNames = null;
private ChannelListAdapter channelListAdapter = null;
private QuickAction quickAction = null;	
/**
 * Broadcast action sent after the selection files are rewritten.
 */
public static final String CURRCHANNELSCHANGED = "CURRCHANNELSCHANGED";
/**
 * Storage-dir file with one selected channel name per line; an asset of the same name is the
 * default before the first save.
 */
public static final String CURRCHANNELSFILE = "currentchannels.txt";
/**
 * Storage-dir file of custom channels, one "name<TAB>type" line each.
 */
public static final String CUSTCHANNELSFILE = "customchannels.txt";
public static final String CHANNELLISTFILE = "channellist.txt";
/**
 * Holds one type number per line, in step with CURRCHANNELSFILE, so line i of both files describes
 * the same channel.
 */
public static final String CURRCHNLTYPEFILE ="currchanneltype.txt";
public static final String KEYWCHANNELSICON = "icons/MC900391160.png";
public static final String USERCHANNELSICON = "icons/MC910217347.png";

/**
 * Action ids for the quick-action popup, matched by the switch in createOverFlowMenu.
 */
private static final int MENU_REMOVE = Menu.FIRST;
private static final int MENU_PREFERENCES = Menu.FIRST + 1; 
private static final int MENU_INFO = Menu.FIRST + 2;

/**
 * One list row. channelType 0 marks a built-in channel, 1 a keyword channel, and any other value a
 * user-ID channel (the dialog produces 2).
 */
private class channel {
	public String channelName = null;
	public BitmapDrawable channelIcon =null;
	public boolean isSelected = false;
	public int channelType = 0;
}

private class ChannelListAdapter extends ArrayAdapter<channel> {
	Activity activity = null;
	
	
	public ChannelListAdapter(Activity activity, ArrayList<channel> channels) {
		super(activity, 0, channels);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only fresh rows are inflated; recycled rows are rebound below with this position's data
		// and listeners.
		if(convertView == null) {
			activity = (Activity) getContext();
			LayoutInflater inflater = activity.getLayoutInflater();
			
			if (Utilities.getScalingOrSpecialDevice()) {
					   convertView = inflater.inflate(R.layout.channellistitem_k, parent, false);
				   } else {
					   convertView = inflater.inflate(R.layout.channellistitem_a, parent, false);	   
				   }
		}
		
		channel currentChannel = getItem(position);
		
		TextView tvChannelName = (TextView)convertView.findViewById(R.id.tvChannelName);
		ImageView ivChannelIcon = (ImageView)convertView.findViewById(R.id.ivChannelIcon);
		CheckBox cbChannelSel = (CheckBox)convertView.findViewById(R.id.cbChannelSel);
		
		// The listener is replaced before setChecked, so a recycled row's old listener can't write
		// the new checked state into another position; setChecked then only writes this entry's
		// own value back.
		cbChannelSel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				channels.get(position).isSelected = isChecked;
			}
		});
		convertView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only custom channels (type not 0) offer removal. Returning false leaves the long
				// press unconsumed.
				if(channels.get(position).channelType != 0) {
					deleteCustomChannelDialog(position);
				}		
				return false;
			}
		});
		tvChannelName.setText(currentChannel.channelName);
		ivChannelIcon.setImageDrawable(currentChannel.channelIcon);
		cbChannelSel.setChecked(currentChannel.isSelected);
		
		return convertView;
	}
	

	
}
	
	
@Override
public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// These Utilities calls run before the layout choice and the list parsing, which read
		// getScalingOrSpecialDevice and getCountryCodeGoogle.
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.setSampleRateMultiplier(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		 if(Utilities.getScalingOrSpecialDevice()){
			   setContentView(R.layout.channellist_k);
			   
		   }else{
			   setContentView(R.layout.channellist_a);
			  
		   }
		createOverFlowMenu();
		// Paired with decrementActivityCount in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());

		Utilities.setCountryCodeAndChannels(getApplication());
		
		ListView channelListView = (ListView)findViewById(R.id.listView2);
		// Read before parsing so each channel can be marked selected as it is created.
		currChnlNames = getCurrentChannels(this);
		
		try {	
			
			InputStream fis = getResources().getAssets().open(CHANNELLISTFILE);			
			InputStreamReader inputReader = new InputStreamReader(fis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			String lineStr;
			while((lineStr=buffReader.readLine())!=null)
			{
				// Each asset line is "name<TAB>icon file", and the icon is loaded from the icons/
				// asset folder.
				StringTokenizer strTokens = new StringTokenizer(lineStr,"\t");
				channel newChannel = new channel();
				newChannel.channelName = strTokens.nextToken();
				newChannel.channelIcon = assetIcon("icons/"+strTokens.nextToken());
				
				
				if(Utilities.searchStringArray(currChnlNames, newChannel.channelName) != -1) {
					newChannel.isSelected = true;	
				}
				newChannel.channelType=0;
				// A channel named "my state" (any case) is kept only when the country code is
				// "us"; every other name is always added.
				if(Utilities.getCountryCodeGoogle().equals("us") || !newChannel.channelName.equalsIgnoreCase("my state")) {
					channels.add(newChannel);
					
				}
			}
			
			fis.close();
			
		//Add custom channels to channellist, if custchannels file exists	
			File path=Utilities.getStorageDir(this, true);	
			File custChnlFile = new File(path,CUSTCHANNELSFILE);
			if(custChnlFile.exists() == true){
				 fis = new FileInputStream(custChnlFile);			
				 inputReader = new InputStreamReader(fis);
				 buffReader = new BufferedReader(inputReader);
				 
				 while((lineStr=buffReader.readLine())!=null)
				 {
					
					 StringTokenizer strTokens = new StringTokenizer(lineStr,"\t");
					 channel newChannel = new channel();
					 newChannel.channelName = strTokens.nextToken();
					 // The second field is the stored type; type 1 gets the keyword icon and
					 // anything else the user icon.
					 newChannel.channelType = Integer.valueOf(strTokens.nextToken()); //get custom channel type
					 
					 newChannel.channelIcon = assetIcon(newChannel.channelType == 1 ? KEYWCHANNELSICON : USERCHANNELSICON);
						
					if(Utilities.searchStringArray(currChnlNames, newChannel.channelName) != -1) {
						newChannel.isSelected = true;	
						
					}						
					channels.add(newChannel);
				 }
				 fis.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
		
		TextView tvPinHog = (TextView)findViewById(R.id.tvAppName);
		tvPinHog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// CLEAR_TOP with SINGLE_TOP returns to an existing RssActivity in the stack and
				// does not stack a new one. The selection is saved first, as Back does.
				setCurrentChannels();
				finish();
				GASessionManager.getInstance().trackEvent("ChannelList", "Button", "pinhog", 1);
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		
		// The app-name title is shown only on large screens.
		if(Utilities.getIsLargeScreen() == true) {
			tvPinHog.setVisibility(TextView.VISIBLE);
		} else {
			tvPinHog.setVisibility(TextView.GONE);
		}
		
		
		ImageButton ibLogo = (ImageButton)findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does the same as the app-name click above: save, finish, and return to
				// RssActivity.
				setCurrentChannels();
				finish();
				GASessionManager.getInstance().trackEvent("ChannelList", "Button", "Logo", 1);
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		
		ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
		ibOverFlow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// quickAction is built in createOverFlowMenu, which onCreate calls before any
				// click can happen.
				quickAction.show(v);
				GASessionManager.getInstance().trackEvent("ChannelList", "Button", "OverFlow", 1);
			}
		});
		
		ImageButton ibAdd = (ImageButton)findViewById(R.id.ibAdd);
		ibAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			createCustomChannelDialog();
			GASessionManager.getInstance().trackEvent("ChannelList", "Button", "Add Channel", 1);
				
			}
		});
		
		// The adapter shares the channels list itself, so later changes to it show after
		// notifyDataSetChanged.
		channelListAdapter = new ChannelListAdapter(ChannelListActivity.this,channels);
		channelListView.setAdapter(channelListAdapter);	
		channelListAdapter.notifyDataSetChanged();
		
	}
	
//Show a dialog to create a custom channel, of type keyword or user id

	private void createCustomChannelDialog() {
		
		// Snapshot of names taken when the dialog opens, used for the duplicate check on Create.
		final String allChannelNames[] = new String[channels.size()];
		for (int i=0;i<allChannelNames.length;i++) //array of all channelname in channellist
		{
			allChannelNames[i] = channels.get(i).channelName;
		}
		// Returning "" drops the whole inserted chunk if any character is not a letter, digit or
		// space; null accepts it. For example, typing or pasting "ab-c" inserts nothing, while "ab
		// c" is accepted.
		InputFilter textFilter = new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				for(int i=start;i<end;i++)
				{
					if(!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i)))
						return "";
				}
				return null;
			}
		};

		final Dialog adCustomChannel =new Dialog(ChannelListActivity.this,R.style.NoTitleBorderDialog);	
		adCustomChannel.setContentView(R.layout.customchannel_a);
		
		final Spinner spinner = (Spinner) adCustomChannel.findViewById(R.id.spCustomChannelType);		
		// The spinner position plus one becomes channelType, so "From Keyword" gives 1 and "From
		// User ID" gives 2.
		String[] spinnerItems = {"From Keyword", "From User ID"};
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(ChannelListActivity.this,R.layout.spinner_item_a,spinnerItems);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		
		
		final EditText input = (EditText) adCustomChannel.findViewById(R.id.etCustomChannelName);
		input.setHint("Angry Birds");	
		input.setFilters(new InputFilter[]{textFilter});
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(position == 0){//keyword hint
				input.setHint("Angry Birds");}
				else{		//user id hint
					input.setHint("johngalt");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
													
			}
		});
		
		final Button bCreate = (Button)adCustomChannel.findViewById(R.id.bCreate);
		bCreate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Names are trimmed and lowercased before the duplicate check and before they are
				// stored.
				String customChannelName = input.getText().toString().trim().toLowerCase();				
				// An empty or all-space name does nothing and the dialog stays open.
				if(customChannelName.length() !=0) {
					
					if(Utilities.searchStringArray(allChannelNames, customChannelName) == -1) {
					channel newChannel = new channel();
					newChannel.channelName = customChannelName;	
					newChannel.channelType = spinner.getSelectedItemPosition()+1;//Get spinner selected position for channel type
					try {
						newChannel.channelIcon = assetIcon(newChannel.channelType == 1 ? KEYWCHANNELSICON : USERCHANNELSICON);
					} catch (IOException e) {
						newChannel.channelIcon = null;
						e.printStackTrace();
					}
					newChannel.isSelected = true;
					newChannel.channelType = spinner.getSelectedItemPosition()+1;
					
					// The order matters. addToCustomChannelsFile writes the last list entry, so
					// the add must come first, and setCurrentChannels then saves the new channel
					// as selected.
					channels.add(newChannel);
					channelListAdapter.notifyDataSetChanged();
					addToCustomChannelsFile();
					setCurrentChannels();
					} else {
						Toast.makeText(getApplication(), "Channel with this name already exists", Toast.LENGTH_LONG).show();
					}
					// Reached for both a new channel and a duplicate name, so the dialog closes
					// either way once a name was typed.
					adCustomChannel.cancel();
				}		
			}
		});
		
		final Button bCancel = (Button)adCustomChannel.findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				adCustomChannel.cancel();
				
			}
		});
		adCustomChannel.show();
	
	}
	
	
	/**
	 * position is the row index captured at long-press time, and Remove deletes by that index.
	 */
	private void deleteCustomChannelDialog(final int position) { 
		
		final Dialog adRemoveChannel = new Dialog(ChannelListActivity.this, R.style.NoTitleBorderDialog);
		adRemoveChannel.setContentView(R.layout.custalertdialog);
		
		TextView tvAppName = (TextView)adRemoveChannel.findViewById(R.id.tvAppName);
		tvAppName.setText("Remove Custom Channel?");
		TextView tvMessage = (TextView)adRemoveChannel.findViewById(R.id.tvMessage);
		tvMessage.setText("Are you sure you want to remove this channel?");
		
		
		Button bRemove = (Button)adRemoveChannel.findViewById(R.id.bPostitive);
		bRemove.setText("Remove");
		bRemove.setOnClickListener(new OnClickListener() {

			
			@Override
			public void onClick(View arg0) {
				channels.remove(position);
				channelListAdapter.notifyDataSetChanged();
				// The custom file is rewritten from the list after removal, and the selection is
				// saved again so the removed name drops out of the current-channel files.
				removeFromCustomChannelsFile();
				setCurrentChannels();
				adRemoveChannel.cancel();
			}
		});
	
		Button bCancel = (Button)adRemoveChannel.findViewById(R.id.bNeutral);
		bCancel.setText("Cancel");
		bCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				adRemoveChannel.cancel();
			}
		});
	
	Button bNegative = (Button)adRemoveChannel.findViewById(R.id.bNegative);
	// This dialog layout has three buttons, and only two are used here.
	bNegative.setVisibility(Button.GONE);
	
	adRemoveChannel.show();

	}

/**
 * Decodes a channel icon from the assets and closes its stream.
 */
private BitmapDrawable assetIcon(String path) throws IOException {
	InputStream iconStream = getResources().getAssets().open(path);
	// The stream is closed only after BitmapDrawable has decoded it.
	BitmapDrawable icon = new BitmapDrawable(iconStream);
	iconStream.close();
	return icon;
}

/**
 * Appends only the last entry of channels, so it must be called right after a new custom channel
 * is added to the end.
 */
private void addToCustomChannelsFile(){
		try{
			
			File path=Utilities.getStorageDir(getApplication(), true);
			File custChnlFile = new File(path,CUSTCHANNELSFILE); 										
			OutputStream fos=new FileOutputStream(custChnlFile,true);
			// For example, a keyword channel "chess" is written as "chess<TAB>1" plus a newline,
			// the format onCreate parses.
			String fileBuffer=channels.get(channels.size()-1).channelName+"\t"+String.valueOf(channels.get(channels.size()-1).channelType)+"\n";
			 
			 fos.write(fileBuffer.getBytes());
			 fos.flush();
			 fos.close();
		} catch(IOException e){
			e.printStackTrace();
		}						
	}
	
	/**
	 * Opens the file in overwrite mode and writes every type-nonzero entry still in the list, in
	 * list order.
	 */
	private void removeFromCustomChannelsFile(){
		try{
			
			File path=Utilities.getStorageDir(getApplication(), true);
			File custChnlFile = new File(path,CUSTCHANNELSFILE); 										
			OutputStream fos=new FileOutputStream(custChnlFile,false);
			for(int i=0;i < channels.size();i++) {
				if(channels.get(i).channelType != 0) {
				 String fileBuffer=channels.get(i).channelName+"\t"+String.valueOf(channels.get(i).channelType)+"\n";
				 fos.write(fileBuffer.getBytes());
				}
			}
			 fos.flush();
			 fos.close();
		} catch(IOException e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		
		GASessionManager.decrementActivityCount();
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back saves the selection before leaving, as the logo and app-name clicks do.
		setCurrentChannels();
		super.onBackPressed();		
	}
	
	
	/**
	 * Rewrites both current-channel files in overwrite mode, keeping names and types on matching
	 * lines, then notifies listeners.
	 */
	public void setCurrentChannels() {	
		try {	
			File path=Utilities.getStorageDir(getApplication(), true);	
			File currChnlFile = new File(path,CURRCHANNELSFILE);
			File chnlTypeFile = new File(path,CURRCHNLTYPEFILE);
			OutputStream fosCurrChnl = new FileOutputStream(currChnlFile,false);
			OutputStream fosChnlType = new FileOutputStream(chnlTypeFile,false);
						
			boolean isHasAtleastOneChannel = false;
			for(int i=0;i<channels.size();i++)
			{	
				if(channels.get(i).isSelected == true) {
					String fileBuffer = channels.get(i).channelName+"\n";	
					fosCurrChnl.write(fileBuffer.getBytes());
					fosChnlType.write((String.valueOf(channels.get(i).channelType)+"\n").getBytes());
					isHasAtleastOneChannel = true;
				}				
			}
			
			//No channel selected: write the first channel in the list as the current channel
			if(isHasAtleastOneChannel == false) {
				String fileBuffer = channels.get(0).channelName+"\n";
				fosCurrChnl.write(fileBuffer.getBytes());	
				fosChnlType.write((String.valueOf(channels.get(0).channelType)+"\n").getBytes());
			}
			fosCurrChnl.flush();
			fosCurrChnl.close();
			
			fosChnlType.flush();
			fosChnlType.close();
			
		} catch( IOException e) {
			e.printStackTrace();					
		}	
		
		// Sent even when writing failed, because the catch above only logs.
		getApplication().sendBroadcast(new Intent(CURRCHANNELSCHANGED));
	}
	
	/**
	 * Returns the saved names in file order, or the asset default when nothing has been saved yet.
	 * Returns null if either source can't be read.
	 */
	public static String[] getCurrentChannels(Context context) 				
	{		
		InputStream fis;
		
		try {
			File path=Utilities.getStorageDir(context, true);	
			File currChnlFile = new File(path,CURRCHANNELSFILE);
			
			if(currChnlFile.exists() == true) {
				fis = new FileInputStream(currChnlFile);	
			} else {
				fis = context.getResources().getAssets().open(CURRCHANNELSFILE);
			}			
			
			InputStreamReader inputReader = new InputStreamReader(fis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			String lineStr;
			ArrayList<String> currChnlNamesTmp = new ArrayList<String>();
			while((lineStr=buffReader.readLine())!=null) {
				
				currChnlNamesTmp.add(lineStr);		
			}
			fis.close();
			String[] currChannels = new String[currChnlNamesTmp.size()];
			for(int i=0;i<currChannels.length;i++)
			{
				currChannels[i] = currChnlNamesTmp.get(i);
			}
			return currChannels;						
			
		} catch (IOException e) {	
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getCurrentChannels but for the type file. Each line must parse as an integer,
	 * and the array lines up index by index with getCurrentChannels.
	 */
	public static int[] getCurntChnlsType(Context context) 				
	{		
		InputStream fis;
		
		try {
			File path=Utilities.getStorageDir(context, true);	
			File currChnlFile = new File(path,CURRCHNLTYPEFILE);
			
			if(currChnlFile.exists() == true) {
				fis = new FileInputStream(currChnlFile);	
			} else {
				fis = context.getResources().getAssets().open(CURRCHNLTYPEFILE);
			}			
			
			InputStreamReader inputReader = new InputStreamReader(fis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			String lineStr;
			ArrayList<Integer> currChnlTypesTmp = new ArrayList<Integer>();
			while((lineStr=buffReader.readLine())!=null) {
				
				currChnlTypesTmp.add(Integer.valueOf(lineStr));		
			}
			fis.close();
			int[] currChannelsTypes = new int[currChnlTypesTmp.size()];
			for(int i=0;i<currChannelsTypes.length;i++)
			{
				currChannelsTypes[i] = currChnlTypesTmp.get(i);
			}
			return currChannelsTypes;						
			
		} catch (IOException e) {	
			e.printStackTrace();
		}
		
		return null;
		
	}


	/**
	 * Finds the channel's index among the saved names and returns the type on the same line. This
	 * relies on the two files written by setCurrentChannels staying parallel and on the name being
	 * among them.
	 */
	public static int getCurntChnlsType(Context context,String currentChannel) {
		
		String[] channelNames = getCurrentChannels(context);
		int[] channelTypes = getCurntChnlsType(context);
		int result = Utilities.searchStringArray(channelNames, currentChannel);
		
		return channelTypes[result];
	}
	
	
public void createOverFlowMenu(){
		ActionItem aiRemove = new ActionItem(MENU_REMOVE, "Remove", getResources().getDrawable(R.drawable.ic_menu_remove));
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, "Preferences", getResources().getDrawable(R.drawable.ic_menu_preferences));
		ActionItem aiInfo = new ActionItem(MENU_INFO, "Info/Help", getResources().getDrawable(R.drawable.ic_menu_info_details));
		
		// The action ids given here are the values the click switch below compares against.
		quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
		quickAction.addActionItem(aiRemove);
		quickAction.addActionItem(aiPreferences);
		quickAction.addActionItem(aiInfo);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				switch(actionId) {
				
				case MENU_PREFERENCES:
					
					Intent prefIntent = new Intent(getApplication(), Preferences.class);
					startActivity(prefIntent);
					GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Preferences", 1);
					break;
					
				case MENU_INFO:
					
					Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
					startActivity(infoIntent);
					GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Info", 1);
					break;
					
				case MENU_REMOVE:
					
					// Removal itself happens only through a long press on a custom row.
					Toast.makeText(getApplication(), "Long press on custom channel to remove it", Toast.LENGTH_LONG).show();
					GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Remove Channel", 1);
					break;
				}
			}
		});
	}
	

@Override
public void onConfigurationChanged(Configuration newConfig) {
	// Closes an open quick-action popup before the configuration change is passed on.
	quickAction.dismiss();
	super.onConfigurationChanged(newConfig);
}



@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
	
	boolean handled = true;
	
	// The hardware Menu key opens the same popup as the overflow button, anchored to that button,
	// and the event is reported as handled.
	if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {		
		ImageButton ibOverFlow = (ImageButton)findViewById(R.id.ibOverFlow);
		quickAction.show(ibOverFlow);
		
	} else {
		handled = super.onKeyUp(keyCode, event);
	}
	
	return handled;
}
 	
}
