/*
 * Keeps up to ten recent places, and separately a user profile, in a record store named by name.
 * loadRecords reads the places in the order of their leading position byte. addEntry moves or
 * inserts a place at the front, trims the list and rewrites it through saveRecords and
 * writeRecord. saveRecords deletes and recreates the whole store and then registers the name in
 * MainMidlet.storeRegistry; loadRecords deletes and ignores a store whose name is not registered.
 * saveProfile and loadProfile keep a profile in the first record with a tagged layout of their
 * own.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecentStore {
	/**
	 * Shared by saveRecords, writeRecord and the profile methods; writeRecord adds to whatever
	 * store saveRecords opened, while loadRecords uses a local store.
	 */
	public RecordStore store;
	public String name;

	public RecentStore(String name) {
		this.name = name;
	}

	/**
	 * Returns an empty vector when the store is unregistered or absent; a read error ends the scan
	 * but keeps the places already read.
	 */
	public final synchronized Vector loadRecords() {
		System.out.println("get records");
		// Room for the ten kept places plus the one addEntry inserts before trimming.
		Vector records = new Vector(11);
		RecordStore store = null;
		try {
			// An unregistered store is deleted if it exists and nothing is returned; saveRecords
			// registers the name after writing.
			if (!MainMidlet.storeRegistry.isRegistered(name)) {
				if (exists(name)) {
					RecordStore.deleteRecordStore(name);
				}
				return records;
			}
			if (!exists(name))
				return records;
			// Opened without create, since existence was checked just before.
			store = RecordStore.openRecordStore(name, false);
			// records are ordered by their leading byte
			RecordEnumeration recordenumeration = store.enumerateRecords(null,
					new RecordComparator() {

						// Compares the leading position bytes as signed values, so positions 0 to
						// 9 from saveRecords come back in list order, newest first.
						public final int compare(byte[] first, byte[] second) {
							if (first[0] > second[0]) {
								return 1;
							} else if (first[0] < second[0]) {
								return -1;
							} else {
								return 0;
							}
						}
					}, false);
			// A plain record takes 23 + 2 × (title + note + text chars) bytes, 55 + 2 × chars with
			// DMS angles; a record longer than the buffer gets a larger one.
			byte[] buffer = new byte[400];
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					buffer);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			do {
				if (!recordenumeration.hasNextElement())
					break;
                boolean flag = false;
                int latitude = 0;
                int titleLength = 0;
                int longitude = 0;
                int textLength = 0;
                int noteLength = 0;
				int recordId = recordenumeration.nextRecordId();
				int size = store.getRecordSize(recordId);
				// The streams wrap the old array, so both are rebuilt around the larger buffer.
				if (size > buffer.length) {
					buffer = new byte[size];
					bytearrayinputstream = new ByteArrayInputStream(buffer);
					datainputstream = new DataInputStream(bytearrayinputstream);
				}
				store.getRecord(recordId, buffer, 0);
				// reset rewinds to offset 0 because a ByteArrayInputStream's mark starts at 0 and
				// is never moved, so each record is read from the start of the buffer.
				datainputstream.reset();
				// the leading byte only sets the order
				datainputstream.readByte();
				titleLength = datainputstream.readInt();
				StringBuffer title = new StringBuffer("");
				for (int i = 0; i < titleLength; i++)
					title.append(datainputstream.readChar());

				// When set, eight ints follow in writeRecord's order: i3 to l3 take the latitude
				// sign, degrees, minutes and seconds, and i4 to l4 the same for longitude.
				boolean hasDms = datainputstream.readBoolean();
				int i3 = 1;
				int j3 = 0;
				int k3 = 0;
				int l3 = 0;
				int i4 = 1;
				int j4 = 0;
				int k4 = 0;
				int l4 = 0;
				if (hasDms) {
					i3 = datainputstream.readInt();
					j3 = datainputstream.readInt();
					k3 = datainputstream.readInt();
					l3 = datainputstream.readInt();
					i4 = datainputstream.readInt();
					j4 = datainputstream.readInt();
					k4 = datainputstream.readInt();
					l4 = datainputstream.readInt();
				}
				latitude = datainputstream.readInt();
				longitude = datainputstream.readInt();
				noteLength = datainputstream.readInt();
				StringBuffer note = new StringBuffer("");
				for (int i = 0; i < noteLength; i++)
					note.append(datainputstream.readChar());

				flag = datainputstream.readBoolean();
				textLength = datainputstream.readInt();
				StringBuffer text = new StringBuffer("");
				for (int i = 0; i < textLength; i++)
					text.append(datainputstream.readChar());

				// DMS entries rebuild a DmsGeoPoint from the longitude angle then the latitude
				// angle, each joining the stored int coordinate with its four DMS values; others
				// get GeoPoint(longitude, latitude).
				if (hasDms)
					records.addElement(new Place(text
							.toString(), title.toString(), new DmsGeoPoint(
							new DmsAngle(longitude, i4, j4, k4, l4), new DmsAngle(latitude, i3, j3,
									k3, l3)), note.toString(),
                            flag));
                else
                    records.addElement(new Place(text.toString(),
                            title.toString(), new GeoPoint(longitude, latitude),
                            note.toString(), flag));
			} while (true);
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		// The store is closed whether or not the scan failed.
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * A duplicate has the same title, latitude and longitude; the last such match is removed and
	 * the entry goes to the front. Example: ten stored places with no match become eleven on
	 * insert, and the oldest, at index 10, is dropped.
	 */
	public final synchronized void addEntry(Place entry) {
		Vector records = loadRecords();
		int match = -1;
		for (int i = 0; i < records.size(); i++)
			if (entry.title
					.compareTo(((Place) records.elementAt(i)).title) == 0
					&& ((GeoPoint) entry.point).latitude == ((GeoPoint) ((Place) records
							.elementAt(i)).point).latitude
					&& ((GeoPoint) entry.point).longitude == ((GeoPoint) ((Place) records
							.elementAt(i)).point).longitude)
				match = i;

		if (match != -1)
			records.removeElementAt(match);
		records.insertElementAt(entry, 0);
		if (records.size() > 10)
			records.removeElementAt(10);
		saveRecords(records);
	}

	/**
	 * Writes the profile into the first enumerated record, or adds one when the store is empty.
	 * Tag 1 stores only login and password; tag 0 stores first name, last name, password, email
	 * and login, each as an int length followed by its chars.
	 */
	public final synchronized void saveProfile(UserProfile profile, boolean fromRecent) {
		try {
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration recordenumeration = store.enumerateRecords(null,
					null, false);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			int recordId = 0;
			if (recordenumeration.hasNextElement())
				recordId = recordenumeration.nextRecordId();
			if (fromRecent) {
				dataoutputstream.writeInt(1);
				dataoutputstream.writeInt(profile.login.length());
				dataoutputstream.writeChars(profile.login.toString());
				dataoutputstream.writeInt(profile.password.length());
				dataoutputstream.writeChars(profile.password.toString());
			} else {
				dataoutputstream.writeInt(0);
				dataoutputstream.writeInt(profile.firstName.length());
				dataoutputstream.writeChars(profile.firstName.toString());
				dataoutputstream.writeInt(profile.lastName.length());
				dataoutputstream.writeChars(profile.lastName.toString());
				dataoutputstream.writeInt(profile.password.length());
				dataoutputstream.writeChars(profile.password.toString());
				dataoutputstream.writeInt(profile.email.length());
				dataoutputstream.writeChars(profile.email.toString());
				dataoutputstream.writeInt(profile.login.length());
				dataoutputstream.writeChars(profile.login.toString());
			}
			if (store.getNumRecords() > 0)
				store.setRecord(recordId, bytearrayoutputstream.toByteArray(), 0,
						bytearrayoutputstream.size());
			else
				store.addRecord(bytearrayoutputstream.toByteArray(), 0,
						bytearrayoutputstream.size());
			store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(exception.toString());
			// Closing after a failure ignores any further error.
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when the store is missing or empty, or when reading fails before the profile is
	 * built.
	 */
	public final synchronized UserProfile loadProfile() {
		UserProfile profile = null;
		String s1 = "";
		String s2 = "";
		String s3 = "";
		String s4 = "";
		String s5 = "";
		// Checked first because the open below creates the store when it is missing.
		if (!exists(name))
			return null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return null;
			}
			RecordEnumeration recordenumeration;
			int recordId = (recordenumeration = store.enumerateRecords(null, null,
					false)).nextRecordId();
			// A record longer than 400 bytes makes getRecord throw, which is caught and leaves the
			// result null.
			byte[] buffer = new byte[400];
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					buffer);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			store.getRecord(recordId, buffer, 0);
			int tag = datainputstream.readInt();
			// The reads follow saveProfile's order: tag 1 gives login into s5 and password into
			// s3; tag 0 fills s1 to s5 as first name, last name, password, email and login.
			if (tag == 1) {
				s5 = readString(datainputstream.readInt(), datainputstream);
				s3 = readString(datainputstream.readInt(), datainputstream);
			} else {
				s1 = readString(datainputstream.readInt(), datainputstream);
				s2 = readString(datainputstream.readInt(), datainputstream);
				s3 = readString(datainputstream.readInt(), datainputstream);
				s4 = readString(datainputstream.readInt(), datainputstream);
				s5 = readString(datainputstream.readInt(), datainputstream);
			}
			profile = new UserProfile(s1, s2, s3, "", s4, "",
					"", s5);
			store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		return profile;
	}

	/**
	 * Reads length chars; after an error it returns the chars read so far.
	 */
	private static String readString(int length, DataInputStream datainputstream) {
		String s = "";
		try {
			for (int j = 0; j < length; j++)
				s = s + datainputstream.readChar();

		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		return s;
	}

	/**
	 * listRecordStores returns null when no store exists, which counts as not found.
	 */
	private static synchronized boolean exists(String storeName) {
		String names[];
		if ((names = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < names.length; i++)
				if (storeName.equals(names[i]))
					return true;

		}
		return false;
	}

	/**
	 * Deleting and recreating the store, then adding the places in list order, makes each record's
	 * position byte its list index.
	 */
	private synchronized void saveRecords(Vector records) {
		System.out.println("setrecords");
		if (exists(name))
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			for (int i = 0; i < records.size(); i++)
				writeRecord(records.elementAt(i), i);

		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		try {
			if (store != null)
				store.closeRecordStore();
			store = null;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// The name is registered even when writing failed, so the next loadRecords reads this
		// store instead of deleting it.
		MainMidlet.storeRegistry.register(name);
	}

	/**
	 * The layout must match loadRecords exactly. Strings are an int length followed by two bytes
	 * per char, and position is truncated to one byte.
	 */
	private synchronized void writeRecord(Object element, int position) {
		Place entry = (Place) element;
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(
					bytearrayoutputstream)).writeByte(position);
			dataoutputstream.writeInt(entry.title.length());
			dataoutputstream.writeChars(entry.title.toString());
			// DMS points write a true flag and eight ints, plain points write false; both then
			// write the int latitude and longitude.
			if (entry.point instanceof DmsGeoPoint) {
				DmsAngle latitudeDms = ((DmsGeoPoint) entry.point).latitudeDms;
				DmsAngle longitudeDms = ((DmsGeoPoint) entry.point).longitudeDms;
				dataoutputstream.writeBoolean(true);
				dataoutputstream.writeInt(latitudeDms.sign);
				dataoutputstream.writeInt(latitudeDms.degrees);
				dataoutputstream.writeInt(latitudeDms.minutes);
				dataoutputstream.writeInt(latitudeDms.seconds);
				dataoutputstream.writeInt(longitudeDms.sign);
				dataoutputstream.writeInt(longitudeDms.degrees);
				dataoutputstream.writeInt(longitudeDms.minutes);
				dataoutputstream.writeInt(longitudeDms.seconds);
			} else {
				dataoutputstream.writeBoolean(false);
			}
			dataoutputstream.writeInt(((GeoPoint) entry.point).latitude);
			dataoutputstream.writeInt(((GeoPoint) entry.point).longitude);
			dataoutputstream.writeInt(entry.note.length());
			dataoutputstream.writeChars(entry.note.toString());
			dataoutputstream.writeBoolean(entry.flag);
			dataoutputstream.writeInt(entry.text.length());
			dataoutputstream.writeChars(entry.text);
			// store must already be open, as saveRecords leaves it.
			store.addRecord(bytearrayoutputstream.toByteArray(), 0,
					bytearrayoutputstream.size());
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}
}
