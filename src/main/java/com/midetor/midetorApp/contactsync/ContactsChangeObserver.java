/*
 * Watches the contacts provider and mirrors device phone-book changes into a local SQL table, plus
 * a stored JSON snapshot. A change that arrives more than ten seconds after the last handled one
 * starts a worker thread. The worker loads the book with loadPhoneBook and diffs it against the
 * stored snapshot with diffPhoneBook, which uses findRecord, findRecordCount and isRecordsEquals.
 * It then applies removals, additions and updates to the table and broadcasts "Add" or "Edit"
 * intents. It finishes by writing the whole book back as the next snapshot and building a
 * de-duplicated comma list of digit-only numbers. Workers share currentPhoneBook, the fav map and
 * the contactsSync lock, and the preference "check service start or not" is set to "0" when a sync
 * starts and "1" after a non-empty book is exported.
 */
package com.midetor.midetorApp.contactsync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.contactsync.pojo.PhoneBookDiff;
import com.midetor.midetorApp.contactsync.pojo.PhoneBookRecord;
import com.midetor.midetorApp.contactsync.pojo.PhonePojo;
import com.midetor.midetorApp.contactsync.pojo.UpdatedPhone;
import com.midetor.midetorApp.contactsync.pojo.UpdatedRecord;
import com.midetor.midetorApp.db.DatabaseHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact ContactsChangeObserver
 */
public class ContactsChangeObserver extends ContentObserver {

	private static final String TAG = ContactsChangeObserver.class.getName();
	 

	/**
	 * Lock held by each worker for its whole sync; loadPhoneBook takes it again from inside that
	 * block, which works because Java monitors are reentrant.
	 */
	private final Object contactsSync = new Object();
	/**
	 * Rebuilt at the end of every export as digit-only numbers joined by commas, with trailing
	 * comma and duplicates removed.
	 */
	String contactNo = "";
	Context context;
	String dynamic_table;
	/**
	 * Contact id to fav value, filled from rows about to be deleted so that a contact re-added in
	 * the same sync keeps its favourite flag; cleared at the start of each non-empty diff.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	SharedPreferences.Editor edit;
	/**
	 * Snapshot the fresh load is diffed against; it is replaced by that load before any table
	 * write.
	 */
	private PhoneBookRecord[] currentPhoneBook =null;
	String gen = "";

	/**
	 * Debounce timestamps in milliseconds; onChange acts only when more than threshold_time (10
	 * 000 ms) has passed since the last sync was started.
	 */
	long lastTimeofCall = 0;
	long lastTimeofUpdate = 0;
	long threshold_time = 10 * 1000;

	/**
	 * Set true at the start of reloadPhoneBook and false at its end, so the export block runs on
	 * every reload.
	 */
	private boolean isSynced = false;
	private long lastContactsChanged = 0;
	/**
	 * Region passed to the phone-number parser; reread from preferences on each sync, with "0"
	 * when none is stored.
	 */
	private String isoCountry;
	/**
	 * Created lazily in loadPhoneBook; getFavContact does not create it, so it needs a load to
	 * have run first.
	 */
	private PhoneNumberUtil phoneUtil;

	public ContactsChangeObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
		map = new HashMap<String, String>();
	}

	@Override
	public void onChange(boolean selfChange) {
		// The uri is not used, so both overloads behave the same.
		this.onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		try {
			lastTimeofCall = System.currentTimeMillis();
			// Example: a change at t=0 starts a sync; one at t=4000 is dropped because 4000 is not
			// above 10000; one at t=12000 starts another. Dropped changes are not queued for
			// later.
			if (lastTimeofCall - lastTimeofUpdate > threshold_time) {
				System.out.println("Contact Pre Sync Call ==>> ::");
				contactsPreSync();
				// Set after contactsPreSync returns, which only launches the thread, so the window
				// counts from the launch, not from the end of the sync.
				lastTimeofUpdate = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a new thread; concurrent workers run one after another on contactsSync.
	 */
	protected void contactsPreSync() throws Exception {
		// country code retreival 
		isoCountry = PreferenceManager.getDefaultSharedPreferences(context).getString("string country code","0");
		edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("check service start or not", "0");
		edit.apply();
		
        GlobalClass gc =GlobalClass.getInstance();
             
		Runnable contact_mTask = new Runnable() {
			@Override
			public void run() {
				// One sync at a time: each worker reads the snapshot the one before it stored.
				// reloadPhoneBook diffs the fresh load against it, and when it is null no diff is
				// made, so the first run only rebuilds the stored record.
				synchronized (contactsSync) {
					currentPhoneBook = gc.getCurrentRecord(context);
					reloadPhoneBook();
				}

			}
		};
		Thread contact_notifyingThread = new Thread(null, contact_mTask,
				"Contact_sync_Service");
		contact_notifyingThread.start();
	}

	
	/**
	 * Order matters: removals run before additions so fav values saved in map can be given to
	 * re-added rows; updates follow, then the export that writes the snapshot.
	 */
	private void reloadPhoneBook() {
		// Worker thread, so locks does make sense
		
		 DatabaseHelper	dbHelp 		= new DatabaseHelper(context);
		 GlobalClass.getInstance();
				
		isSynced = true;
		PhoneBookDiff diff = null;
		PhoneBookRecord[] freshPhoneBook = loadPhoneBook();
		if (currentPhoneBook != null) {
			Log.d(TAG, "currentPhoneBook length  " + currentPhoneBook.length);
			diff = diffPhoneBook(currentPhoneBook, freshPhoneBook);
			System.out.println("Not Null Difference :: " + diff);
		}
		// Replaced even when the diff is empty, so the export below always serialises the latest
		// load.
		currentPhoneBook = freshPhoneBook;

		if (diff != null && !diff.isEmpty()) { 
					
			  // name of the local contacts table
			  dynamic_table = PreferenceManager.getDefaultSharedPreferences(context).getString("dynamic table name","allcontact");
			  
			  System.out.println("dynamic table"+ dynamic_table);
						 
				map.clear();
			 // Only contacts with at least one phone and a non-empty name are deleted, and only
			 // the first phone's number is checked.
			 if (diff.getRemovedContacts().size() != 0) {
				 
			for (PhoneBookRecord record : diff.getRemovedContacts()) {
				Log.d(TAG, "DIFF: Removed: #"
								+ record.getContactId() + " "
								+ record.getFirstName() + " "
								+ record.getLastName());

				// remove code
				if(record.getPhones().size() != 0){
					
				  String phoneNo = record.getPhones().get(0).getNumber();
				  long phoneid = record.getPhones().get(0).getId();
				  
				  String phName = null;
				  
				  // Name rule: a non-empty last name gives "first last"; otherwise the first name
				  // alone; if both are empty phName stays null and the contact is skipped. Quotes
				  // are doubled for the SQL literal, e.g. O'Neil becomes O''Neil.
				  if(record.getLastName().length() !=0){
				      phName = record.getFirstName() + " "+ record.getLastName() ;
				  }
				  else if(record.getFirstName().length() != 0 && record.getLastName().length() == 0){
						   phName = record.getFirstName();
					   }
					  
				  if(phName != null){
				      phName = phName.replace("'", "''");
				  }
				  String contId = String.valueOf(record.getContactId());

					
					if(phName != null && phoneNo != null && phName.length() !=0 && phoneNo.length()!=0){
						
											
						// The fav values are read before the DELETE removes them; when several
						// rows share the contact id, the last row read wins in map.
						Cursor cursor = dbHelp.fetchcalllog("select fav from '" +dynamic_table+"' where contact_id='"+contId+"'"); 
						if (cursor!=null && cursor.getCount()>0) {
						while(cursor.moveToNext()){
						                    String fav = cursor.getString(0);
						                	map.put(contId, fav);
						                }
						        }
						                cursor.close(); 			
					  
						// update the database
						dbHelp.updatedata("DELETE from '" + dynamic_table + "' where contact_id='"+contId+"'");
					}
				} 					
									
										
			}
		}
						
			 
			 // new contact
			
			 if(diff.getAddedContacts().size() !=0 ){					 
			// Each added contact with phones gets one row per phone, and one "Add" broadcast per
			// contact is sent even if no row passed the name and number checks.
			for (PhoneBookRecord record : diff.getAddedContacts()) {
				Log.d(TAG, "DIFF: Added: #"
						+ record.getContactId() + " "						
						+ record.getFirstName() + " " + record.getLastName());

				// add code
				
				if(record.getPhones().size() != 0){
					
					String phoneNo  = "";
					String phName = null;
				    String contId = String.valueOf(record.getContactId());                    
				                  
					   for(int i=0;i<record.getPhones().size();i++){
						   
						   System.out.println("ContactsChangeObserver phoneNo : for loop ");
						   
					    phoneNo = record.getPhones().get(i).getNumber();
					    long phoneid =record.getPhones().get(i).getId();
					    
					  
					    if(record.getLastName().length() !=0){
					      phName = record.getFirstName() + " "+ record.getLastName() ;
					       }
					    else if(record.getFirstName().length() != 0 && record.getLastName().length() == 0){
						   phName = record.getFirstName();
					   }
					  
					    if(phName != null){
					        phName = phName.replace("'", "''");
					    }
					    
					    System.out.println("Contact ChangeObserver phoneNo : " + phoneNo);
					    System.out.println("Contact ChangeObserver phoneidphoneid : " + phoneid);
					    System.out.println("Contact ChangeObserver phone name : " + phName);
					    
					    if(phName != null && phoneNo != null && phName.length() !=0 && phoneNo.length()!=0){
						
					                phName = phName.trim();
					                
					                  // Example: contact 42 had fav "1" and comes back as remove
					                  // plus add because it now has two phones; the removal stored
					                  // "1", so both inserted rows get "1" instead of "0".
					                  if(!map.containsKey(contId)){	 						                
						                 dbHelp.updatedata("INSERT INTO '" + dynamic_table+ "' (contact_name,contact_num,fav,contact_id,contactImage)values('"
						                                + phName + "','"
														+ quoteText(phoneNo) + "','0','"                                    
														+ contId + "','" + BitMapToString(getContactPhoto(phoneNo)) + "')"  );
					                    }
									  else{
										 
										  dbHelp.updatedata("INSERT INTO '" + dynamic_table + "' (contact_name,contact_num,fav,contact_id,contactImage)values('"
								                      						+ phName + "','"
																			+ quoteText(phoneNo) + "','"+ quoteText(map.get(contId)) + "' ,'"
																			+ contId  + "','" + BitMapToString(getContactPhoto(phoneNo)) + "')" 
																			);
									  }  
											
									
					                  }	
					    
					}
					   
					   
				    Intent intent = new Intent();
                     intent.setAction("com.midetor.midetorApp.contact.sync");                  
                     intent.putExtra("status", "Add");                              
                     intent.putExtra("contactId",contId);
                     context.sendBroadcast(intent);
						  
				   
				}
								
			}

		}
		
        
          // update the contacts 
		
		 if(diff.getUpdatedContacts().size() !=0 ){      	
			 // Holds the id of the last contact whose row was updated; the single "Edit" broadcast
			 // after the loop carries it, or "" when no contact passed the checks.
			 String contId = "";
		for (UpdatedRecord record : diff.getUpdatedContacts()) {
			Log.d(TAG, "DIFF: Updated: #"
					+ record.getOldRecord().getContactId() + " "
					+ record.getOldRecord().getFirstName() + " "
					+ record.getOldRecord().getLastName());
           	
			// update code 
	         
				  	   
			if(record.getOldRecord().getPhones().size() != 0){
				
				String contactId = String.valueOf(record.getOldRecord().getContactId());
			    // Always has the space, so "Bob" with an empty last name gives "Bob ", which the
			    // trim below turns into "Bob".
			    String phName = record.getOldRecord().getFirstName() + " "+ record.getOldRecord().getLastName() ;
			    String UpdatedPhname =""; 
			    String phNo =record.getOldRecord().getPhones().get(0).getNumber(); 
			    
			    // new name 
			    if(record.isChangedName()){
			    	Log.d(TAG, "DIFF: New name: "
							+ record.getNewRecord().getFirstName() + " "
							+ record.getNewRecord().getLastName());
			    	
			    	UpdatedPhname = record.getNewRecord().getFirstName() + " "+ record.getNewRecord().getLastName();	
			    	phName = UpdatedPhname;
			    	
			    }
			    
			   	     for(PhonePojo removed : record.getRemovedPhones()){
			    	 Log.d(TAG, "DIFF: Phone remove: #"
									+ removed.getId() + " "
									+ removed.getNumber());
						 
			               }
					int ph_i = 0;
			   	     for(PhonePojo added : record.getAddedPhones()){
			    	 
						int addedSize = record.getAddedPhones().size();
						Log.d(TAG, "DIFF: Phone added: #"
								+ added.getId() + " "
								+ added.getNumber());
						
						// Only the last added phone is kept: with added phones [A, B], ph_i 0 is
						// skipped and ph_i 1 equals 2-1, so B is chosen.
						if(ph_i == addedSize-1){
							Log.d(TAG, "DIFF: Phone last added: #"
									+ added.getId() + " "
									+ added.getNumber());
					    	 
							phNo = added.getNumber();
						
						}
						
						ph_i++;
						
			               }
			   	     
			   	  for(UpdatedPhone updatedPhone : record.getUpdatedPhones()){
				    	 Log.d(TAG, "DIFF: Phone update: #"
										+ updatedPhone.getPhoneId() + " "
										+ updatedPhone.getOldPhone()
										+ " -> "
										+ updatedPhone.getNewPhone());

				          phNo = updatedPhone.getNewPhone();
						  
				      } 
			   	     
			   	    if(phName != null && phNo!= null && phName.length() !=0 && phNo.length()!=0){
			   	    	
			   	    	phName = phName.replace("'", "''").trim();

					  // Every row with this contact id gets the same name, number and photo.
					  String str = "UPDATE '" + dynamic_table+ "'  SET contact_name='"+ phName
							  		+ "',contact_num='"+ quoteText(phNo)
									+"',contactImage='"+ BitMapToString(getContactPhoto(phNo)) 
									+"' where contact_id='"+contactId+"'";

					   dbHelp.updatedata(str);
					   contId = contactId;
			   	    }
						  
				   
				}	
					
			}		
			
			Intent intent = new Intent();
            intent.setAction("com.midetor.midetorApp.contact.sync");                  
            intent.putExtra("status", "Edit");                              
            intent.putExtra("contactId",contId);
            context.sendBroadcast(intent);

		}
		}
									           
		// update value for contactNumbers 
		if (isSynced) {
			
		// An empty book skips the export, so the stored snapshot is not overwritten and the flag
		// stays "0".
		if(currentPhoneBook.length != 0){		
			contactNo = "";
			String ContactName = "";
			try {
				JSONObject phRecordMain = new JSONObject();
				JSONArray phRecordArray = new JSONArray();

				for (int j = 0; j < currentPhoneBook.length; j++) {

				if (currentPhoneBook[j].getPhones().size() != 0) {
					
					for (int i = 0; i < currentPhoneBook[j].getPhones().size(); i++) {

						String phoneNo = currentPhoneBook[j].getPhones().get(i).getNumber();
						String phName = currentPhoneBook[j].getFirstName() + " "	+ currentPhoneBook[j].getLastName();						
						long phId = currentPhoneBook[j].getPhones().get(i).getId();
						long contId = currentPhoneBook[j].getContactId();

						// One JSON entry per phone, so a contact with two phones appears twice
						// under "currentPhoneRecord".
						JSONObject phRecord = new JSONObject();
						
						phRecord.put("ContactId", contId);
						phRecord.put("ContactFirstName",currentPhoneBook[j].getFirstName());
						phRecord.put("ContactLastName",currentPhoneBook[j].getLastName());
						phRecord.put("PhoneId", phId);
						phRecord.put("PhoneNo", phoneNo);
						

						phRecordArray.put(phRecord);

						// Keeps digits only, e.g. "+44 20 7946" becomes "44207946"; entries with
						// no digits are left out of contactNo.
						phoneNo = phoneNo.replaceAll("\\D", "");
						if (!phoneNo.equals("")){
							if(phName.equals(""))
								ContactName = "Unknown";
							else
								ContactName = phName.trim();

							if(phoneNo != ""){
								contactNo += phoneNo + ",";
							}

						}
					  }
					
				}

              }

				phRecordMain.put("currentPhoneRecord", phRecordArray);
				GlobalClass.getInstance().setCurrentRecord(context,phRecordMain.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}			

		
		   // contactNo is empty when every stored number reduces to no digits.
		   if(contactNo.length() != 0 && contactNo.charAt(contactNo.length() - 1) == ','){
			
			contactNo = contactNo.substring(0,contactNo.length() - 1);
		}
		
		
		System.out.println("contact_sync total numbers"+contactNo);
		// Example: "111,222,111" becomes "111,222".
		contactNo = deDup(contactNo);
		
		edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("check service start or not", "1");
		edit.commit();
		edit.apply();
									 
		  }
				   isSynced = false;
		        }				
	}
	
	/**
	 * Finds the contact by number through the PhoneLookup filter URI, takes the first match's id
	 * and decodes its photo; returns null when no contact matches or it has no photo.
	 */
	public Bitmap getContactPhoto(String phoneNumber) {		
	    Bitmap bitmap = null;
	    Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	    Uri photoUri = null;
	    ContentResolver cr = context.getContentResolver();
	    
	    Cursor contact = cr.query(phoneUri,new String[] { ContactsContract.Contacts._ID }, null, null, null);
	    if (contact != null && contact.moveToFirst()) {
	        long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
	        photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
	    }
	    
	    try{
	      // The close is inside a try, so an exception there is printed and the lookup continues.
	      contact.close();
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    if (photoUri != null) {
	        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
	        // The input stream is closed once decoded. A null stream, meaning the contact has no
	        // photo, leaves the bitmap null and gives an empty string downstream.
	        if (input != null) {
	        	bitmap = BitmapFactory.decodeStream(input);
	        	try {
	        		input.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
	    }
	    return bitmap;
	}
	
	
	/**
	 * PNG is lossless, so the quality argument has no effect; Base64.DEFAULT inserts line breaks
	 * into long output. A null bitmap gives "".
	 */
	public String BitMapToString(Bitmap bitmap){
		String temp ="";
		if(bitmap !=null){
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte [] b=baos.toByteArray();
		temp= Base64.encodeToString(b, Base64.DEFAULT);
		}
		return temp;
	}
	
	/**
	 * Read whole phone book
	 */
	private PhoneBookRecord[] loadPhoneBook() {
		synchronized (contactsSync) {
			Log.d(TAG, "Loading phone book");
			long start = SystemClock.uptimeMillis();

			HashMap<Long, PhoneBookRecord> recordsMap = new HashMap<Long, PhoneBookRecord>();
			ArrayList<PhoneBookRecord> records = new ArrayList<PhoneBookRecord>();

			ContentResolver cr = context.getContentResolver();
			if (cr == null) {
				return new PhoneBookRecord[0];
			}
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME },
					"has_phone_number > 0", null, "_id desc");
			if (cur == null) {
				return new PhoneBookRecord[0];
			}

			final int idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
			final int nameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			while (cur.moveToNext()) {
				long id = cur.getLong(idIndex);
				String name = cur.getString(nameIndex);

				if (name != null) {
					// Splits at the first space only: "Mary Ann Lee" gives "Mary" and "Ann Lee";
					// "Cher" gives "Cher" and "".
					String[] nameParts = name.split(" ", 2);

					PhoneBookRecord record = new PhoneBookRecord();
					record.setContactId(id);
					if (nameParts.length == 2) {
						record.setFirstName(nameParts[0]);
						record.setLastName(nameParts[1]);
					} else {
						record.setFirstName(name);
						record.setLastName("");
					}
					records.add(record);
					recordsMap.put(id, record);
				}
			}

			cur.close();

			Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone._ID,
										   ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
										   ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, "_id desc");
			if (pCur == null) {
				return new PhoneBookRecord[0];
			}
			final int idContactIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			final int idPhoneIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			final int idNumberIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			Log.d(TAG, "Phone book phase 1 in " + (SystemClock.uptimeMillis()- start) + " ms");

			if (phoneUtil == null) {
				phoneUtil = PhoneNumberUtil.getInstance();
			}

			Log.d(TAG, "Phone book phase 2 in " + (SystemClock.uptimeMillis()- start) + " ms");

			while (pCur.moveToNext()) {
				long contactId = pCur.getLong(idContactIndex);
				// Phone rows whose contact was not loaded above are skipped.
				PhoneBookRecord record = recordsMap.get(Long.valueOf(contactId));

				if (record != null) {
					long phoneId = pCur.getLong(idPhoneIndex);
					String phoneNo = pCur.getString(idNumberIndex);

					try {
						Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(phoneNo, isoCountry);
						boolean isValid = phoneUtil.isValidNumber(phonenumber);
						PhoneNumberUtil.PhoneNumberType isMobile = phoneUtil.getNumberType(phonenumber);
						// Only valid mobile or fixed-line-or-mobile numbers are rewritten to
						// E.164. Other parsed numbers keep the provider's text, and a parse
						// failure keeps digits only.
						if (isValid && ((PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile) || (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile))) {
							phoneNo = phoneUtil.format(phonenumber,	PhoneNumberUtil.PhoneNumberFormat.E164);
						}
					} catch (NumberParseException e) {
						phoneNo = phoneNo.replaceAll("[^\\d]", "");
					}
					 			    		
					record.getPhones().add(new PhonePojo(phoneNo, phoneId));
				}
			}
			pCur.close();

			Log.d(TAG, "Phone book loaded in "+ (SystemClock.uptimeMillis() - start) + " ms");
			return records.toArray(new PhoneBookRecord[records.size()]);
		}		
	}
	
	/**
	 * Collects the numbers of starred phone rows as country code followed by national number, each
	 * followed by a comma, trailing one included. Returns "" when there are none or any exception
	 * occurs.
	 */
	public String getFavContact() {
 		
 		String fcontact="";
 		try {
         Uri fUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
         String favorites = "starred='1'";
         ContentResolver cr = context.getContentResolver();      
         Cursor fav = cr.query(fUri, null, favorites, null, null);
 		 Log.v("sync fav.getCount()",""+fav.getCount());
         System.out.println("sync fav.getCount()"+fav.getCount());
         
         if (fav.getCount() > 0) {
         	 Log.v("sync fav.getCount()",""+fav.getCount());
             while (fav.moveToNext()) {
                  String fphoneNumber = fav.getString(fav.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
                  // check number valid or not 
                  try{
                      Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(fphoneNumber, isoCountry);
                      fphoneNumber = ""+ phonenumber.getCountryCode()+ phonenumber.getNationalNumber();
                  } catch (NumberParseException e) {
                       fphoneNumber = fphoneNumber.replaceAll("[^\\d]", "");
                  }
                   fcontact += fphoneNumber + ",";    
                 }
             fav.close();
            }
      }catch (Exception e) { 
               Log.v(TAG, "contact sync fav" + e.getMessage()); 
             }
		return fcontact;
 	    
 	  }
	
	/**
	 * A contact found in both books is reported as removed plus added whenever its fresh record
	 * has more than one phone or its id occurs more than once in the original. Otherwise it is an
	 * update only when isRecordsEquals fails. Ids only in the fresh book are added, and ids only
	 * in the original are removed.
	 */
	private PhoneBookDiff diffPhoneBook(PhoneBookRecord[] original, PhoneBookRecord[] updated) {
		
		System.out.println("diffPhoneBook");
		PhoneBookDiff res = new PhoneBookDiff();

		for (PhoneBookRecord record : updated) {
			PhoneBookRecord orig = findRecord(original, record.getContactId());
			if (orig != null) {
				
				PhoneBookRecord upda = findRecord(updated, record.getContactId());			

				int origin_count = findRecordCount(original, record.getContactId());
				
				// && binds tighter than ||, so this reads (count == 1 and more than one phone) or
				// count > 1.
				if(origin_count == 1 && upda.getPhones().size() > 1 || origin_count > 1){
						
						res.getRemovedContacts().add(orig);
						res.getAddedContacts().add(upda);	
						
				} else if (!isRecordsEquals(orig, record)) {
					res.getUpdatedContacts().add(new UpdatedRecord(orig, record));
				}
				
			}
			else {
				res.getAddedContacts().add(record);
			}
		}
		
		for (PhoneBookRecord record : original) {
			PhoneBookRecord upd = findRecord(updated, record.getContactId());
			if (upd == null) {
				res.getRemovedContacts().add(record);
			}
		}
		System.out.println("phonebook diff status : "+ res.isEmpty());
		return res;
	}
	
	/**
	 * Names must match exactly, and each phone of a needs a phone in b with the same id and the
	 * same number. Phones only in b do not count: a with {id 5} and b with {id 5, id 6} and the
	 * same numbers are equal.
	 */
	private boolean isRecordsEquals(PhoneBookRecord a, PhoneBookRecord b) {
		  

		if (!a.getFirstName().equals(b.getFirstName())) return false;
		if (!a.getLastName().equals(b.getLastName())) return false;

	     for (int i = 0; i < a.getPhones().size(); ++i) {
			PhonePojo aphone = a.getPhones().get(i);
			boolean found = false;
			for (int j = 0; j < b.getPhones().size(); ++j) {
				PhonePojo bphone = b.getPhones().get(j);
				System.out.println("bphone.getNumber() "+ bphone.getNumber());
				System.out.println("aphone.getNumber() "+ aphone.getNumber());
				if(bphone.getId() == aphone.getId()){
					System.out.println("phone Id is same : "+ bphone.getId() +" => "+aphone.getId() );
					if (bphone.getNumber().equals(aphone.getNumber())) {
						found = true;
						break;
					}else{
						// number not same
						return false;
					}
				}
				
			}
			if (!found) return false;
		}
		return true;
	}
	
	
	/**
	 * Linear scan returning the first match, so the diff costs about n times m comparisons.
	 */
	private PhoneBookRecord findRecord(PhoneBookRecord[] records, long id) {
		for (PhoneBookRecord record : records) {
			if (record.getContactId() == id) return record;
		}
		return null;
	}
	
	
	private int findRecordCount(PhoneBookRecord[] records, long id) {
		int i = 0;
		for (PhoneBookRecord record : records) {
			if (record.getContactId() == id){
			i++;
			}
		}
		return i;
	}
	
	
	/**
	 * Seeded from the clock, so two calls in the same millisecond return the same value; the range
	 * is 10000 to 29999.
	 */
	public int gen() {
	    Random random = new Random(System.currentTimeMillis());
	    return random.nextInt(20000) + 10000;
	}
	
	public int fgen() {
	    Random random = new Random(System.currentTimeMillis());
	    // Range is 30000 to 69999, with the same clock seeding as gen.
	    return random.nextInt(40000) + 30000;
	}
	
	private static String quoteText(String value) {
		// Doubles single quotes for use inside a SQL string literal; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	  public String deDup(String s){
	        // LinkedHashSet keeps the first occurrence in order. Its "[a, b]" form is stripped of
	        // brackets and ", " is turned back into ",". An empty input splits to one empty string
	        // and returns "".
	        return new LinkedHashSet<String>(Arrays.asList(s.split(","))).toString().replaceAll("(^\\[|\\]$)", "").replace(", ", ",");
	   }
}
