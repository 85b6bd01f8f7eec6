/*
 * Rebuilds a SQLite table of contact names, digit-only phone numbers and Base64 PNG photos from
 * the device address book, off the main thread. The constructor starts an AsyncTask, which calls
 * contactsPreSync, which starts a named thread running reloadPhoneBook. That method loads the
 * phone book, drops the previous run's table and creates a new one, and inserts one row per phone
 * number. It stores a JSON snapshot of every record through GlobalClass and broadcasts progress,
 * in chunks of defaultContactBunch contacts. The phoneUtil instance is created lazily in
 * loadPhoneBook, so number formatting here depends on that method having run first.
 */
package com.midetor.midetorApp.contactsync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.contactsync.pojo.PhoneBookDiff;
import com.midetor.midetorApp.contactsync.pojo.PhoneBookRecord;
import com.midetor.midetorApp.contactsync.pojo.PhonePojo;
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
import org.json.JSONObject;

/**
 * Reads the device contacts, rebuilds a per-run SQLite table of names, numbers and photos, and
 * reports progress through the "com.midetor.midetorApp.contact.sync" broadcast.
 */
public class ContactSyncClass {

	/**
	 * Table name read back from preferences, which is the table written by the previous run and is
	 * the one dropped.
	 */
	String dynamic_table;
	String newTableName = "";
	/**
	 * Comma-separated list of normalized numbers built during reloadPhoneBook, trimmed of its
	 * trailing comma and de-duplicated at the end.
	 */
	String contactNo = "";
	private String isoCountry;
	private static final String TAG = ContactSyncClass.class.getName();

	private long lastContactsChanged = 0;
	/**
	 * Snapshot from the latest load; when it was already set, the fresh load is diffed against it
	 * before being replaced.
	 */
	private PhoneBookRecord[] currentPhoneBook;
	/**
	 * Lock held for the whole of loadPhoneBook, so two loads on this instance never read the
	 * contacts provider at the same time.
	 */
	private final Object contactsSync = new Object();
	/**
	 * Chunk size: after each full chunk of this many contacts the JSON snapshot is saved again and
	 * a "Service_running" broadcast is sent.
	 */
	private int defaultContactBunch = 100;
	/**
	 * For 250 contacts, contactDivided is 2 (contacts 0 to 199 in two chunks) and contactModulo is
	 * 50 (contacts 200 to 249 in a final pass).
	 */
	private int contactDivided;
	private int contactModulo;
	SharedPreferences.Editor edit;
	Context context;
	private PhoneNumberUtil phoneUtil;

	/**
	 * Building an instance starts a sync at once; the caller gets control back before any contacts
	 * are read.
	 */
	public ContactSyncClass(Context contx) {
		this.context = contx;
		try {
			edit = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
			edit.putString("service_status", "called");
			edit.commit();
			edit.apply();
			// An AsyncTask runs only once, so a fresh BackgroundSync is created for each instance.
			new BackgroundSync().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the region used for number parsing and clears the "check service start or not" flag,
	 * which reloadPhoneBook sets back to "1" after each chunk it writes. It then hands the work to
	 * a separate thread, so the AsyncTask returns straight away.
	 */
	protected void contactsPreSync() throws Exception {
		isoCountry = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("string country code", "0");
		edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("check service start or not", "0");
		edit.apply();
		
		Runnable contact_mTask = new Runnable() {
			public void run() {
				reloadPhoneBook();
			}
		};

		Thread contact_notifyingThread = new Thread(null, contact_mTask,
				"Contact_sync_Service");
		contact_notifyingThread.start();
	}

	/**
	 * Loads the contacts, replaces the stored table and writes one row per phone. Each row holds
	 * the name with single quotes doubled for the SQL literal, the number reduced to digits, a fav
	 * value of 0, the contact id and the photo. Lists of more than defaultContactBunch contacts
	 * are handled in chunks with a broadcast after each one, and a final "Service_Finish"
	 * broadcast follows. Exceptions inside the insert loops are printed and end the loops early,
	 * but the finish broadcast is still sent.
	 */
	private void reloadPhoneBook() {

		DatabaseHelper dbHelp = new DatabaseHelper(context);
		GlobalClass gc = GlobalClass.getInstance();
		// loadPhoneBook must run before the loops below, because it is what sets phoneUtil.
		PhoneBookRecord[] freshPhoneBook = loadPhoneBook();
		if (currentPhoneBook != null) {

			Log.d(TAG, "currentPhoneBook length  " + currentPhoneBook.length);

			diffPhoneBook(currentPhoneBook, freshPhoneBook);

		}

		currentPhoneBook = freshPhoneBook;

		// Defaults to "allcontact" on the first run, when no table name has been saved yet.
		dynamic_table = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"dynamic table name", "allcontact");
		Log.v(TAG, "dynamic table" + dynamic_table);

		// The name saved in preferences is the table from the previous run. It is dropped before a
		// new, randomly suffixed table is created, whose name is saved at once.
		dbHelp.updatedata("DROP TABLE IF EXISTS '" + dynamic_table + "'");
		// gen() yields 10000 to 29999, so names look like allcontact_12345.
		newTableName = "allcontact_" + gen();
		String contact = "CREATE TABLE if not exists '" + newTableName
				+ "' (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_name TEXT,contact_num TEXT,fav TEXT, contact_id TEXT,contactImage TEXT)";
		dbHelp.updatedata(contact);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("dynamic table name", newTableName).commit();
		// With no contacts, only the empty table gets created, with an empty snapshot for the
		// observer to diff against. No rows are inserted and no broadcast is sent.
		if (currentPhoneBook.length == 0) {
			gc.setCurrentRecord(context, "{\"currentPhoneRecord\":[]}");
		}
		if (currentPhoneBook.length != 0) {

			contactNo = "";
			try {
				JSONObject phRecordMain = new JSONObject();
				JSONArray phRecordArray = new JSONArray();
				// Exactly 100 contacts is not more than the bunch size, so it takes the
				// single-pass branch below.
				if (currentPhoneBook.length > defaultContactBunch) {
					System.out.println("Globco Contact length : "
							+ currentPhoneBook.length);

					// Integer division: 250 / 100 = 2 full chunks; the remainder is handled after
					// this loop.
					contactDivided = (currentPhoneBook.length / defaultContactBunch);

					System.out.println("Globco Contact contactDivided : "
							+ contactDivided);

					// Chunk a covers indices a*100 through a*100+99; for a = 1 that is contacts
					// 100 to 199.
					for (int a = 0; a < contactDivided; a++) {
						int firstContact = a * defaultContactBunch;
						for (int i = firstContact; i < (firstContact + defaultContactBunch); i++) {

							int favflag = 0;
							// A contact whose phone list is empty adds no rows and no JSON entry.
							if (currentPhoneBook[i].getPhones().size() != 0) {
								int ind = currentPhoneBook[i].getPhones()
										.size();

								for (int k = 0; k < ind; k++) {
									long phId = currentPhoneBook[i].getPhones()
											.get(k).getId();
									String phNo = currentPhoneBook[i]
											.getPhones().get(k).getNumber();
									String phFirstName = currentPhoneBook[i]
											.getFirstName();
									String phLastName = currentPhoneBook[i]
											.getLastName();
									String phName = phFirstName + " "
											+ phLastName;
									long contId = currentPhoneBook[i]
											.getContactId();

									// The JSON entry keeps the number as loadPhoneBook produced
									// it, before the digit stripping and trunk-zero removal below.
									JSONObject phRecord = new JSONObject();
									phRecord.put("ContactId", contId);
									phRecord.put("ContactFirstName",
											currentPhoneBook[i].getFirstName());
									phRecord.put("ContactLastName",
											currentPhoneBook[i].getLastName());
									phRecord.put("PhoneId", phId);
									phRecord.put("PhoneNo", phNo);
									phRecordArray.put(phRecord);

									// Strip a single leading trunk zero
									phNo = phNo.replaceAll("\\D", "");
									// Example: "0412 345 678" becomes "0412345678" and then
									// "412345678"; "0044..." keeps both zeros because its second
									// digit is also "0".
									if (phNo.length() > 1
											&& phNo.substring(0, 1)
													.equals("0")
											&& !phNo.substring(1, 2).equals("0")) {
										phNo = phNo.substring(1, phNo.length());
									}

									// A number that is empty after stripping still has its JSON
									// entry but gets no table row.
									if (!phNo.equals("")) {
										if (phName.equals("")) {
											phName = "Unknown";
										}

										// Doubling single quotes keeps a name such as O'Neil from
										// ending the SQL string literal.
										phName = phName.replace("'", "''")
												.trim();

										if (phNo != "") {
											try {

												// The number is parsed a second time, after
												// trunk-zero removal, using the region read from
												// preferences.
												Phonenumber.PhoneNumber phonenumber = phoneUtil
														.parse(phNo,
																isoCountry);

												boolean isValid = phoneUtil
														.isValidNumber(phonenumber);
												PhoneNumberUtil.PhoneNumberType isMobile = phoneUtil
														.getNumberType(phonenumber);
												// Only a valid mobile or fixed-line-or-mobile number
												// is rewritten to E.164; any other parsed number
												// keeps its current text.
												if ((isValid && ((PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile) || (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile)))) {
													phNo = phoneUtil.format(
															phonenumber,
															PhoneNumberUtil.PhoneNumberFormat.E164);
												}

											} catch (NumberParseException e) {
												phNo = phNo.replaceAll(
														"[^\\d]", "");
											}

											// Removes the "+" that E.164 adds, so "+15550100" is
											// stored as "15550100".
											phNo = phNo.replaceAll("[^\\d]",
													"");

											contactNo += phNo + ",";

										}

										// The photo is looked up by the normalized number, so a
										// contact with two numbers may get two separate photo
										// lookups.
										String tableData = "INSERT INTO '"
												+ newTableName
												+ "' (contact_name,contact_num,fav, contact_id, contactImage)values('"
												+ phName + "','" + phNo + "','"
												+ favflag + "','"
												+ String.valueOf(contId)
												+ "','"
												+ BitMapToString(getContactPhoto(phNo))
												+ "')";

										dbHelp.updatedata(tableData);

										System.out.println("Globco Name 1 : "
												+ phName + " Number " + phNo);

										if (phNo != "") {
											contactNo += phNo + ",";
										}

									}
								}

							}
						}

						// phRecordArray is not reset between chunks, so each save holds every
						// record processed so far, not only the current chunk.
						phRecordMain.put("currentPhoneRecord", phRecordArray);
						gc.setCurrentRecord(context, phRecordMain.toString());

						// Saves the new table name again together with the progress flag after
						// each chunk.
						edit = PreferenceManager.getDefaultSharedPreferences(
								context).edit();
						edit.putString("check service start or not", "1");
						edit.putString("dynamic table name", newTableName);
						edit.commit();
						edit.apply();
						// Sent once per full chunk; listeners can read the contact sync flag set
						// just before it.
						Intent intent = new Intent();
						intent.setAction("com.midetor.midetorApp.contact.sync");
						gc.set_Contact_sync_flag(context, true);
						intent.putExtra("status", "Service_running");
						context.sendBroadcast(intent);

					}

					// Remainder pass: 250 % 100 = 50 contacts, starting at index contactDivided *
					// 100 = 200.
					contactModulo = (currentPhoneBook.length % defaultContactBunch);
					System.out.println("Globco Contact contactModulo : "
							+ contactModulo);
					if (contactModulo != 0) {

						// Same per-phone processing as the chunk loop, applied to the trailing
						// contacts.
						for (int i = (contactDivided * defaultContactBunch); i < currentPhoneBook.length; i++) {
							int favflag = 0;
							if (currentPhoneBook[i].getPhones().size() != 0) {
								int ind = currentPhoneBook[i].getPhones()
										.size();

								for (int k = 0; k < ind; k++) {
									long phId = currentPhoneBook[i].getPhones()
											.get(k).getId();
									String phNo = currentPhoneBook[i]
											.getPhones().get(k).getNumber();
									String phFirstName = currentPhoneBook[i]
											.getFirstName();
									String phLastName = currentPhoneBook[i]
											.getLastName();
									String phName = phFirstName + " "
											+ phLastName;
									long contId = currentPhoneBook[i]
											.getContactId();

									JSONObject phRecord = new JSONObject();
									phRecord.put("ContactId", contId);
									phRecord.put("ContactFirstName",
											currentPhoneBook[i].getFirstName());
									phRecord.put("ContactLastName",
											currentPhoneBook[i].getLastName());
									phRecord.put("PhoneId", phId);
									phRecord.put("PhoneNo", phNo);
									phRecordArray.put(phRecord);

									phNo = phNo.replaceAll("\\D", "");
									if (phNo.length() > 1
											&& phNo.substring(0, 1)
													.equals("0")
											&& !phNo.substring(1, 2).equals("0")) {
										phNo = phNo.substring(1, phNo.length());
									}

									if (!phNo.equals("")) {
										if (phName.equals("")) {
											phName = "Unknown";
										}

										phName = phName.replace("'", "''")
												.trim();

										if (phNo != "") {
											try {

												Phonenumber.PhoneNumber phonenumber = phoneUtil
														.parse(phNo,
																isoCountry);

												boolean isValid = phoneUtil
														.isValidNumber(phonenumber);
												PhoneNumberUtil.PhoneNumberType isMobile = phoneUtil
														.getNumberType(phonenumber);
												if ((isValid && ((PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile) || (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile)))) {
													phNo = phoneUtil.format(
															phonenumber,
															PhoneNumberUtil.PhoneNumberFormat.E164);
												}

											} catch (NumberParseException e) {
												phNo = phNo.replaceAll(
														"[^\\d]", "");
											}

											phNo = phNo.replaceAll("[^\\d]",
													"");

											contactNo += phNo + ",";

										}

										String tableData = "INSERT INTO '"
												+ newTableName
												+ "' (contact_name,contact_num,fav, contact_id, contactImage)values('"
												+ phName + "','" + phNo + "','"
												+ favflag + "','"
												+ String.valueOf(contId)
												+ "','"
												+ BitMapToString(getContactPhoto(phNo))
												+ "')";

										dbHelp.updatedata(tableData);

										System.out.println("Globco Name 2 : "
												+ phName + " Number " + phNo);

										if (phNo != "") {
											contactNo += phNo + ",";
										}

									}
								}

							}
						}

						phRecordMain.put("currentPhoneRecord", phRecordArray);
						gc.setCurrentRecord(context, phRecordMain.toString());

						edit = PreferenceManager.getDefaultSharedPreferences(
								context).edit();
						edit.putString("check service start or not", "1");
						edit.putString("dynamic table name", newTableName);
						edit.commit();
						edit.apply();
						Intent intent = new Intent();
						intent.setAction("com.midetor.midetorApp.contact.sync");
						gc.set_Contact_sync_flag(context, true);
						intent.putExtra("status", "Service_running");
						context.sendBroadcast(intent);

					}

				} else {
					// Single pass for up to defaultContactBunch contacts, followed by one save and
					// one "Service_running" broadcast.
					for (int i = 0; i < currentPhoneBook.length; i++) {
						int favflag = 0;
						if (currentPhoneBook[i].getPhones().size() != 0) {
							int ind = currentPhoneBook[i].getPhones().size();

							for (int k = 0; k < ind; k++) {
								long phId = currentPhoneBook[i].getPhones()
										.get(k).getId();
								String phNo = currentPhoneBook[i].getPhones()
										.get(k).getNumber();
								String phFirstName = currentPhoneBook[i]
										.getFirstName();
								String phLastName = currentPhoneBook[i]
										.getLastName();
								String phName = phFirstName + " "
										+ phLastName;
								long contId = currentPhoneBook[i]
										.getContactId();

								JSONObject phRecord = new JSONObject();
								phRecord.put("ContactId", contId);
								phRecord.put("ContactFirstName",
										currentPhoneBook[i].getFirstName());
								phRecord.put("ContactLastName",
										currentPhoneBook[i].getLastName());
								phRecord.put("PhoneId", phId);
								phRecord.put("PhoneNo", phNo);
								phRecordArray.put(phRecord);

								phNo = phNo.replaceAll("\\D", "");
								if (phNo.length() > 1
										&& phNo.substring(0, 1).equals("0")
										&& !phNo.substring(1, 2).equals("0")) {
									phNo = phNo.substring(1, phNo.length());
								}

								if (!phNo.equals("")) {
									if (phName.equals("")) {
										phName = "Unknown";
									}

									phName = phName.replace("'", "''").trim();

									if (phNo != "") {
										try {

											Phonenumber.PhoneNumber phonenumber = phoneUtil
													.parse(phNo,
															isoCountry);

											boolean isValid = phoneUtil
													.isValidNumber(phonenumber);
											PhoneNumberUtil.PhoneNumberType isMobile = phoneUtil
													.getNumberType(phonenumber);
											if ((isValid && ((PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile) || (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile)))) {
												phNo = phoneUtil.format(
														phonenumber,
														PhoneNumberUtil.PhoneNumberFormat.E164);
											}

										} catch (NumberParseException e) {
											phNo = phNo.replaceAll("[^\\d]",
													"");
										}

										phNo = phNo.replaceAll("[^\\d]", "");

										contactNo += phNo + ",";

									}

									String tableData = "INSERT INTO '"
											+ newTableName
											+ "' (contact_name,contact_num,fav, contact_id, contactImage)values('"
											+ phName + "','" + phNo + "','"
											+ favflag + "','"
											+ String.valueOf(contId)
											+ "','"
											+ BitMapToString(getContactPhoto(phNo))
											+ "')";

									dbHelp.updatedata(tableData);

									System.out.println("Globco Name 3 : "
											+ phName + " Number " + phNo);

									if (phNo != "") {
										contactNo += phNo + ",";
									}

								}
							}

						}
					}

					phRecordMain.put("currentPhoneRecord", phRecordArray);
					gc.setCurrentRecord(context, phRecordMain.toString());

					edit = PreferenceManager.getDefaultSharedPreferences(
							context).edit();
					edit.putString("check service start or not", "1");
					edit.putString("dynamic table name", newTableName);
					edit.commit();
					edit.apply();
					Intent intent = new Intent();
					intent.setAction("com.midetor.midetorApp.contact.sync");
					gc.set_Contact_sync_flag(context, true);
					intent.putExtra("status", "Service_running");
					context.sendBroadcast(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Removes the final comma, so "a,b," becomes "a,b" before de-duplication.
			if (contactNo.length() != 0
					&& contactNo.charAt(contactNo.length() - 1) == ',') {
				contactNo = contactNo.substring(0, contactNo.length() - 1);
			}
			// Each inserted number is appended twice in the loops above; deDup keeps only its
			// first occurrence.
			contactNo = deDup(contactNo);
			Intent intent = new Intent();
			intent.setAction("com.midetor.midetorApp.contact.sync");
			gc.set_Contact_sync_flag(context, true);
			// Sent after the try block, so listeners get it even when an exception stopped the
			// inserts early.
			intent.putExtra("status", "Service_Finish");
			context.sendBroadcast(intent);
		}

	}

	/**
	 * Finds a contact by phone number through PhoneLookup and decodes its photo stream into a
	 * Bitmap. It returns null when no contact matches or the contact has no photo.
	 */
	public Bitmap getContactPhoto(String phoneNumber) {
		Bitmap bitmap = null;

		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Uri photoUri = null;
		ContentResolver cr = context.getContentResolver();
		Cursor contact = cr.query(phoneUri,
				new String[] { ContactsContract.Contacts._ID }, null, null,
				null);
		// Only the first matching contact is used when several share the number.
		if (contact != null && contact.moveToFirst()) {
			long userId = contact.getLong(contact
					.getColumnIndex(ContactsContract.Contacts._ID));
			photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
		}

		// The close is wrapped in a try, so a null cursor does not stop the method.
		try {
			contact.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (photoUri != null) {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
					photoUri);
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
	 * Encodes a bitmap as PNG in Base64 for storage in a TEXT column; a null bitmap gives an empty
	 * string. PNG is lossless, so the quality value of 100 has no effect.
	 */
	public String BitMapToString(Bitmap bitmap) {
		String temp = "";
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Base64.DEFAULT inserts line breaks into long output, and those breaks are kept in
			// the stored value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] b = baos.toByteArray();
			temp = Base64.encodeToString(b, Base64.DEFAULT);
		}

		return temp;
	}

	/**
	 * Builds one record per named contact that has a phone number, then attaches its phone
	 * entries. Contacts come in descending _ID order, and so do phones. It returns an empty array
	 * when the resolver or either cursor is null.
	 */
	private PhoneBookRecord[] loadPhoneBook() {
		synchronized (contactsSync) {
			System.out.println(isoCountry);
			Log.d(TAG, "Loading phone book");

			long start = SystemClock.uptimeMillis();

			long contactId;
			// The map links phone rows to records by contact id, and the list keeps the contacts'
			// cursor order for the returned array.
			HashMap<Long, PhoneBookRecord> recordsMap = new HashMap<Long, PhoneBookRecord>();
			ArrayList<PhoneBookRecord> records = new ArrayList<PhoneBookRecord>();

			ContentResolver cr = context.getContentResolver();
			if (cr == null) {
				return new PhoneBookRecord[0];
			}
			String[] projectionContact = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME };
			// Only contacts that have at least one phone number
			String selectionContact = ContactsContract.Contacts.HAS_PHONE_NUMBER
					+ " > 0";
			String sortOrderContact = ContactsContract.Contacts._ID + " desc";

			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projectionContact,
					selectionContact, null, sortOrderContact);

			if (cur == null) {
				return new PhoneBookRecord[0];
			}

			int idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
			int nameIndex = cur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			while (cur.moveToNext()) {

				contactId = cur.getLong(idIndex);
				String name = cur.getString(nameIndex);
				// Contacts with a null display name are skipped, and so are their phones, because
				// the map lookup below then finds no record.
				if (name != null) {
					// Splits at the first space only: "Ana Maria Lopez" gives first name "Ana" and
					// last name "Maria Lopez"; a single word leaves the last name empty.
					String[] nameParts = name.split(" ", 2);
					PhoneBookRecord record = new PhoneBookRecord();
					record.setContactId(contactId);
					if (nameParts.length == 2) {
						record.setFirstName(nameParts[0]);
						record.setLastName(nameParts[1]);
					} else {
						record.setFirstName(name);
						record.setLastName("");
					}
					records.add(record);
					recordsMap.put(contactId, record);
				}

			}
			cur.close();

			Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone._ID,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, ContactsContract.CommonDataKinds.Phone._ID + " desc");

			if (pCur == null) {
				return new PhoneBookRecord[0];
			}

			int idContactIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int idPhoneIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			int idNumberIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			Log.d(TAG,
					"Phone book phase 1 in "
							+ (SystemClock.uptimeMillis() - start) + " ms");

			// Created once here and reused by reloadPhoneBook and getFavContact.
			if (phoneUtil == null) {
				phoneUtil = PhoneNumberUtil.getInstance();
			}

			Log.d(TAG,
					"Phone book phase 2 in "
							+ (SystemClock.uptimeMillis() - start) + " ms");

			while (pCur.moveToNext()) {
				contactId = pCur.getLong(idContactIndex);
				// Phone rows are queried for all contacts, so rows with no matching record are
				// skipped here.
				PhoneBookRecord record = recordsMap.get(contactId);
				if (record == null) {
					continue;
				}
				long phoneId = pCur.getLong(idPhoneIndex);
				String phoneNo = pCur.getString(idNumberIndex);

				try {

					// Same normalization as in reloadPhoneBook: a valid mobile number becomes
					// E.164, an unparsable one is reduced to digits, and anything else is stored
					// as read.
					Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(phoneNo,
							isoCountry);

					boolean isValid = phoneUtil.isValidNumber(phonenumber);
					PhoneNumberUtil.PhoneNumberType isMobile = phoneUtil
							.getNumberType(phonenumber);
					if ((isValid && ((PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile) || (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile)))) {
						phoneNo = phoneUtil.format(phonenumber,
								PhoneNumberUtil.PhoneNumberFormat.E164);

					}
				} catch (NumberParseException e) {

					phoneNo = phoneNo.replaceAll("[^\\d]", "");

				}

				// Each phone keeps its data-row id, which isRecordsEquals uses to match phones
				// between two snapshots.
				record.getPhones().add(
						new PhonePojo(phoneNo, phoneId));

			}
			pCur.close();

			Log.d(TAG, "Phone book loaded in "
					+ (SystemClock.uptimeMillis() - start) + " ms");
			// Records are returned even if none of their phone rows matched, so getPhones() can be
			// empty.
			return records.toArray(new PhoneBookRecord[records.size()]);
		}
	}

	/**
	 * Returns the numbers of starred phone entries, each followed by a comma, as country code plus
	 * national number (for example 1 and 5550100 give "15550100"). Any exception ends the loop and
	 * returns what was gathered so far, an empty string if nothing was.
	 */
	public String getFavContact() {
		String fcontact = "";
		try {
			Uri queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String selection = "starred='1'";
			ContentResolver cr = context.getContentResolver();
			Cursor fav = cr.query(queryUri, null, selection, null, null);
			// The cursor is read but not closed here.
			if (fav.getCount() > 0) {

				Log.v("sync fav.getCount()", "" + fav.getCount());
				while (fav.moveToNext()) {

					String fphoneNumber = fav.getString(fav
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					// Country code followed by the national number, digits only
					try {

						// This uses phoneUtil, which is set only by loadPhoneBook.
						Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(
								fphoneNumber, isoCountry);

						fphoneNumber = phonenumber.getCountryCode() + ""
								+ phonenumber.getNationalNumber();

					} catch (NumberParseException e) {
						fphoneNumber = fphoneNumber.replaceAll("[^\\d]", "");

					}

					fcontact = fcontact + fphoneNumber + ",";
				}
			}
		} catch (Exception e) {
			Log.v(TAG, "contact sync fav" + e.getMessage());
		}
		return fcontact;
	}

	/**
	 * Sorts contacts into added (in updated only), updated (in both but unequal) and removed (in
	 * original only), matching them by contact id. Each lookup is a linear scan, so the cost grows
	 * with the product of the two sizes.
	 */
	private PhoneBookDiff diffPhoneBook(PhoneBookRecord[] original,
			PhoneBookRecord[] updated) {
		PhoneBookDiff res = new PhoneBookDiff();
		PhoneBookRecord orig;
		for (PhoneBookRecord record : updated) {
			orig = findRecord(original, record.contactId);
			if (orig != null) {
				if (!isRecordsEquals(orig, record)) {
					res.getUpdatedContacts().add(
							new UpdatedRecord(orig, record));
				}
			} else {
				res.getAddedContacts().add(record);
			}
		}

		PhoneBookRecord upd;
		// A second pass is needed, because the first loop only sees ids that are present in the
		// updated list.
		for (PhoneBookRecord record : original) {
			upd = findRecord(updated, record.contactId);
			if (upd == null) {
				res.getRemovedContacts().add(record);
			}
		}
		return res;
	}

	// Compares names and only the first phone entry of each record
	private boolean isRecordsEquals(PhoneBookRecord a, PhoneBookRecord b) {
		// Both records must have at least one phone, since the first entry of each list is read.
		// Phones with different ids make the records unequal, even when their numbers match.
		if (a.getFirstName().equals(b.getFirstName())
				&& a.getLastName().equals(b.getLastName())) {
			for (int i = 0; i < 1; i++) {
				PhonePojo aphone = a.getPhones().get(i);
				boolean equal = false;
				for (int j = 0; j < 1; j++) {
					PhonePojo bphone = b.getPhones().get(j);
					if (bphone.getId() == aphone.getId()) {
						if (bphone.getNumber().equals(aphone.getNumber())) {
							equal = true;
						} else {
							return false;
						}
						break;
					}
				}
				if (!equal) {
					return false;
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Returns the first record with the given contact id, or null when none has it.
	 */
	private PhoneBookRecord findRecord(PhoneBookRecord[] records, long id) {
		for (PhoneBookRecord record : records) {
			if (record.getContactId() == id) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Runs contactsPreSync, which itself starts a further thread, so doInBackground returns before
	 * the sync ends. Exceptions are printed and never reach onPostExecute.
	 */
	public class BackgroundSync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			try {
				contactsPreSync();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Seeded with the current time in milliseconds, so two calls in the same millisecond return
	 * the same value. The range is 10000 to 29999.
	 */
	public int gen() {
		Random r = new Random(System.currentTimeMillis());
		return r.nextInt(20000) + 10000;
	}

	/**
	 * Same time seeding as gen(), with a range of 30000 to 69999.
	 */
	public int fgen() {
		Random r = new Random(System.currentTimeMillis());
		return r.nextInt(40000) + 30000;
	}

	/**
	 * Removes repeated entries from a comma list while keeping first-seen order. For example,
	 * "a,b,a" becomes the set [a, b] and then "a,b"; an empty string gives "".
	 */
	public String deDup(String s) {
		String ar[] = s.split(",");
		LinkedHashSet<String> result = new LinkedHashSet<String>(Arrays.asList(ar));
		// LinkedHashSet.toString wraps the entries in brackets and joins them with ", ", so the
		// brackets are stripped and the separator is turned back into a plain comma.
		return result.toString().replaceAll("(^\\[|\\]$)", "")
				.replace(", ", ",");
	}
}
