/*
 * Keeps spreadsheet settings and sheets in MIDP record stores and exchanges sheets with an HTTP
 * server. Settings live as static fields; load and save move them to and from record 1 of the
 * store named "_SXCALC" as a table of small integer keys. Local sheets and remote sheets share one
 * binary layout: a header, the sheet's key/value table, a cell count, then each cell's index and
 * formula. Locally that stream is split across records 1, 2, 3 and on, while remotely it goes in
 * one HTTP body. Every public instance method is synchronized, so store and network calls on one
 * instance run one at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RemoteSheetStore implements Runnable {
	
	private static final String[] EMPTY_NAMES = new String[0];
	
	/**
	 * Global settings filled by load and written by save; each has a default that load applies
	 * when its key is absent.
	 */
	public static String currencySymbol;
	public static int precision;
	public static boolean negativeRed;
	public static String serverUrl;
	public static String userId;
	public static String password;
	public static long lastModified;

	private RemoteSheetStore() {
	}

	
	/**
	 * Runs on the thread started by create; a call that reaches another synchronized method while
	 * this holds the lock waits until the settings are loaded. Any failure is only printed,
	 * leaving the fields at their Java defaults.
	 */
	public synchronized void run() {
		try {
			// Forces these classes to be loaded and initialized on this background thread before
			// load calls DateStrings.
			Class.forName("unnamed.DateStrings");
			Class.forName("unnamed.Sheet");
			Class.forName("unnamed.FormulaCell");
			this.load();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	// -- RMS IO
	
	private static final Object readValue(DataInputStream di) throws IOException {
		// Reads a one-byte type tag and then its payload: 0 UTF string, 1 unsigned 16-bit Integer,
		// 2 Long, 3 DecimalNumber as a 64-bit mantissa and 16-bit exponent, 4 Boolean as one byte,
		// 5 Date as epoch milliseconds. Any other tag throws.
		switch (di.readUnsignedByte()) {
		case 0:
			return di.readUTF();
		case 1:
			return new Integer(di.readUnsignedShort());
		case 2:
			return new Long(di.readLong());
		case 3:
			return new DecimalNumber(di.readLong(), di.readShort());
		case 4:
			return (di.readUnsignedByte()==0 ? DateStrings.FALSE : DateStrings.TRUE);
		case 5:
			return new Date(di.readLong());
		default:
			throw new IOException("Unsupported data type");
		}
	}

	/**
	 * Writes the same tag and payload layout that readValue reads; any other type throws.
	 */
	private static final void writeValue(Object o, DataOutputStream dout) throws IOException {
		if (o instanceof String) {
			dout.writeByte(0);
			dout.writeUTF((String)o);
		} else if (o instanceof Integer) {
			dout.writeByte(1);
			// Only 16 bits are kept and readValue reads them unsigned, so Integers round-trip only
			// within 0..65535; 70000 comes back as 4464.
			dout.writeShort(((Integer)o).intValue());
		} else if (o instanceof Long) {
			dout.writeByte(2);
			dout.writeLong(((Long)o).longValue());
		} else if (o instanceof DecimalNumber) {
			dout.writeByte(3);
			DecimalNumber num = (DecimalNumber)o;
			dout.writeLong(num.getMantissa());
			dout.writeShort(num.getExponent());
		} else if (o instanceof Boolean) {
			dout.writeByte(4);
			if (((Boolean)o).booleanValue()) {
				dout.writeByte(1);
			} else {
				dout.writeByte(0);
			}
		} else if (o instanceof Date) {
			dout.writeByte(5);
			dout.writeLong(((Date)o).getTime());
		} else {
			throw new IOException("Unsupported data type");
		}
	}

	/**
	 * Reads an unsigned 16-bit entry count and then that many unsigned 16-bit key and tagged value
	 * pairs.
	 */
	private static final void readTable(IntKeyTable table, DataInputStream di) throws IOException {
		// Clearing first makes the table hold exactly the stored entries, not a merge with what it
		// held before.
		table.clear();
		int len = di.readUnsignedShort();
		for (int i=0; i<len; i++) {
			int key = di.readUnsignedShort();
			Object value = readValue(di);
			table.put(key, value);
		}
	}

	/**
	 * Writes the size and then each key with its value, in the table's enumeration order, as
	 * readTable expects.
	 */
	private static final void writeTable(IntKeyTable table, DataOutputStream dout) throws IOException {
		dout.writeShort(table.size());
		Enumeration en = table.keys();
		while (en.hasMoreElements()) {
			Integer key = (Integer)en.nextElement();
			Object element = table.get(key.intValue());
			dout.writeShort(key.intValue());
			writeValue(element, dout);
		}
	}

	private static final void readCell(FormulaCell cell, DataInputStream di) throws IOException {
		int len = di.readUnsignedShort();
		for (int i=0; i<len; i++) {
			int key = di.readUnsignedShort();
			// The value is read even for unused keys so the stream stays aligned on the next
			// tuple.
			Object value = readValue(di);

			// only key 0 (the formula) is used, other tuples are skipped
			switch (key) {
			case 0:
				cell.setContents((String)value, false);
				break;
			}
		}
	}

	/**
	 * Writes the tuple layout that readCell reads, with a count of one.
	 */
	private static final void writeCell(FormulaCell cell, DataOutputStream dout) throws IOException {
		// a single tuple: the formula text under key 0
		dout.writeShort(1);
		dout.writeShort(0);
		String formula = cell.getText();
		if (formula != null) {
			writeValue(formula, dout);
		} else {
			// A cell without text is stored as an empty formula, so readCell always finds a String
			// under key 0.
			writeValue("", dout);
		}
	}

	/**
	 * Checks a 4-byte magic int and a 2-byte 0x100 marker. Sheets also carry a version byte, which
	 * is returned when asked for; settings have none.
	 */
	private static final int readHeader(DataInputStream di, boolean readVersion) throws IOException {
		// verify version (first 6 bytes)
		if (di.readInt() != 0x02140415) {
			throw new IOException("Unrecognized data. It might has been corrupted");
		}
		if (di.readShort() != 0x100) {
			throw new IOException("Unrecognized data. It might has been corrupted");
		}
		return (readVersion ? di.readUnsignedByte() : -1);
	}

	/**
	 * A negative writeVersion leaves out the version byte, as settings do; sheets pass 0, giving a
	 * 7-byte header.
	 */
	private static final void writeHeader(DataOutputStream dout, int writeVersion) throws IOException {
		// write version (first 6 bytes)
		dout.writeInt(0x02140415);
		dout.writeShort(0x100);
		if (writeVersion >= 0) {
			dout.writeByte(writeVersion);
		}
	}

	private void readSettings(IntKeyTable table) throws RecordStoreException, IOException {
		RecordStore store = RecordStore.openRecordStore("_SXCALC", true);
		try {
			// A next record ID of 1 means nothing was ever added, so the table stays empty and
			// load falls back to every default.
			if (store.getNextRecordID() == 1) 
				return;

			byte[] data = store.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			readHeader(din, false);
			readTable(table, din);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Writes header and table as the single record 1, creating it the first time and overwriting
	 * it later.
	 */
	private void writeSettings(IntKeyTable table) throws RecordStoreException, IOException {
		RecordStore store = RecordStore.openRecordStore("_SXCALC", true);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			writeHeader(dout, -1);
			writeTable(table, dout);
			byte[] data = bout.toByteArray();
			if (store.getNextRecordID() == 1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Maps keys 0 to 8 and 100 to the static fields and DateStrings settings, using the default
	 * when a key is missing or has the wrong type.
	 */
	public synchronized void load() throws RecordStoreException, IOException {
		IntKeyTable table = new IntKeyTable();
		readSettings(table);

		Object o = table.get(0);
		if (o instanceof String) {
			currencySymbol = (String)o;
		} else {
			currencySymbol = "$";
		}

		o = table.get(1);
		if (o instanceof Integer) {
			precision = ((Integer)o).intValue();
		} else {
			precision = 2;
		}

		o = table.get(2);
		if (o instanceof Integer) {
			negativeRed = (((Integer)o).intValue() != 0);
		} else {
			negativeRed = true;
		}
		
		o = table.get(3);
		if (o instanceof Integer) {
			DateStrings.setDateOrder(((Integer)o).intValue());
		} else {
			DateStrings.setDateOrder(0);
		}

		o = table.get(4);
		if (o instanceof Integer) {
			DateStrings.setClockMode(((Integer)o).intValue());
		} else {
			DateStrings.setClockMode(0);
		}

		o = table.get(5);
		if (o instanceof Integer) {
			DateStrings.setDateSeparator((char)((Integer)o).intValue());
		} else {
			DateStrings.setDateSeparator('/');
		}

		o = table.get(6);
		if (o instanceof String) {
			serverUrl = (String)o;
		} else {
			serverUrl = "https://spreadsheet.example/sheet/";
		}

		o = table.get(7);
		if (o instanceof String) {
			userId = (String)o;
		} else {
			userId = "";
		}

		o = table.get(8);
		if (o instanceof String) {
			password = (String)o;
		} else {
			password = "";
		}
		
		o = table.get(100);
		if (o instanceof Long) {
			lastModified = ((Long)o).longValue();
		} else {
			// With no stored timestamp the current time is taken and saved at once, so the first
			// run writes the settings record.
			lastModified = new Date().getTime();
			save();
		}
	}

	/**
	 * Stores only values that differ from load's defaults. For example, precision 2 writes no key
	 * 1, and load later restores 2 by default.
	 */
	public synchronized void save() throws RecordStoreException, IOException {
		IntKeyTable table = new IntKeyTable();
		if (! "$".equals(currencySymbol)) {
			table.put(0, currencySymbol);
		}
		if (precision != 2) {
			table.put(1, new Integer(precision));
		}
		if (! negativeRed) {
			// Reached only when negativeRed is false, so the value stored is always 0.
			table.put(2, new Integer(negativeRed ? 1 : 0));
		}

		if (DateStrings.getDateOrder() != 0) {
			table.put(3, new Integer(DateStrings.getDateOrder()));
		}
		if (DateStrings.getClockMode() != 0) {
			table.put(4, new Integer(DateStrings.getClockMode()));
		}
		if (DateStrings.getDateSeparator() != '/') { 
			// The separator is kept as its character code, so '-' is stored as 45 and cast back to
			// a char by load.
			table.put(5, new Integer(DateStrings.getDateSeparator()));
		}
		
		if (! "https://spreadsheet.example/sheet/".equals(serverUrl)) {
			table.put(6, serverUrl);
		}
		if (! "".equals(userId)) {
			table.put(7, userId);
		}
		if (! "".equals(password)) {
			table.put(8, password);
		}
		// Key 100 is always written, so the next load finds a timestamp and does not save again.
		table.put(100, new Long(lastModified));
		
		writeSettings(table);
	}

	/**
	 * Returns every record store name except the settings store, sorted with
	 * DateStrings.insertionSort over the whole array.
	 */
	public synchronized String[] listSheetNames() {
		String[] names = RecordStore.listRecordStores();
		if (names == null || names.length == 0)
			return EMPTY_NAMES;

		String[] sheets = new String[names.length-1];
		int sheetIdx = 0;
		for (int idx=0; idx<names.length; idx++) {
			if (! "_SXCALC".equals(names[idx]))
				sheets[sheetIdx++] = names[idx];
		}
		
		names = null;

		DateStrings.insertionSort(sheets, true, 0, sheets.length);

		return sheets;
	}

	/**
	 * Compares the name against every record store name, the settings store included.
	 */
	public synchronized boolean sheetExists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names == null) return false;
		
		for (int idx=0; idx<names.length; idx++) {
			if (DateStrings.equalObjects(name, names[idx])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only builds an in-memory Sheet; no record store is created until storeSheet.
	 */
	public synchronized Sheet createSheet(String requestedName) {
		String name = requestedName;
		if (name == null) {
			// generate an unique name
			int idx = 1;
			do {
				// Tries Sheet1, Sheet2 and so on, and takes the first name with no record store of
				// that name.
				name = "Sheet" + idx++;
			} while (sheetExists(name));
		}
		return new Sheet(name);
	}

	/**
	 * Record 1 holds the header; record 2 starts the table, cell count and cells, and later
	 * records hold further cells.
	 */
	public synchronized Sheet openSheet(String name) throws RecordStoreException, IOException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			Sheet sheet = new Sheet(name);
			// An empty store yields an empty sheet without reading any header.
			if (store.getNumRecords() == 0) {
				return sheet;
			}

			// The buffer is reused across records and replaced only when a record is larger than
			// it.
			byte[] data = new byte[1024];
			int recLen = store.getRecord(1, data, 0);
			ByteArrayInputStream bin = new ByteArrayInputStream(data, 0, recLen);
			DataInputStream din = new DataInputStream(bin);
			readHeader(din, true);

			recLen = store.getRecordSize(2);
			if (recLen > data.length) {
				data = new byte[recLen];
			}
			recLen = store.getRecord(2, data, 0);
			bin = new ByteArrayInputStream(data, 0, recLen);
			din = new DataInputStream(bin);

			readTable(sheet, din);
			int numCells = din.readUnsignedShort();

			int record = 3;
			for (int idx=0; idx<numCells; idx++) {
				int cellIndex = din.readUnsignedShort();
				FormulaCell fcell = new FormulaCell(sheet, cellIndex);
				readCell(fcell, din);
				sheet.addCellCritical(fcell);
				
				// cells continue in the next record once this one is used up
				if (idx < numCells-1 && bin.available() == 0) {
					// storeSheet cuts records only after a whole cell, so switching to the next
					// record between cells keeps each cell intact.
					recLen = store.getRecordSize(record++);
					if (recLen > data.length) {
						data = new byte[recLen];
					}
					recLen = store.getRecord(record-1, data, 0);
					bin = new ByteArrayInputStream(data, 0, recLen);
					din = new DataInputStream(bin);
				}
			}
			data = null;
			bin = null;
			din = null;

			return sheet;
		} finally {
			store.closeRecordStore();
		}
	}

	public synchronized void release(Sheet sheet) throws RecordStoreException {
		// Does nothing.
	}

	/**
	 * The sheet is written under requestedName, or under its own name when that is null, and then
	 * takes that name.
	 */
	public synchronized void storeSheet(Sheet sheet, String requestedName) throws RecordStoreException, IOException {
		String name = (requestedName != null ? requestedName : sheet.getName());

		// Throws unless no sheets are stored or the only stored sheet has this same name.
		String[] sheets = listSheetNames();
		if (
				(sheets.length == 1 && ! DateStrings.equalObjects(sheets[0], name))
				|| sheets.length > 1
		) {
			throw new RecordStoreException("This is a trial version. You cannot perform this operation now! Please visit http://spreadsheet.example/");
		}
		
		// remake the store
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// Deleting and recreating the store makes record IDs start again at 1, which openSheet
			// needs to find the header in record 1 and the table in record 2.
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore(name);
				store = RecordStore.openRecordStore(name, true);
			}

			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			DataOutputStream dout = new DataOutputStream(bout);
			// The 7-byte header goes into a record of its own; reset then lets the same stream
			// collect the table.
			writeHeader(dout, 0);
			byte[] data = bout.toByteArray();
			store.addRecord(data, 0, data.length);
			bout.reset();
			data = null;

			// The table and cell count are flushed only after a cell, so they share record 2 with
			// the first cells.
			writeTable(sheet, dout);
			dout.writeShort(sheet.getCellCount());
			Enumeration cells = sheet.getCells();
			while (cells.hasMoreElements()) {
				FormulaCell fcell = (FormulaCell)cells.nextElement();
				dout.writeShort(fcell.getCellIndex());
				writeCell(fcell, dout);

				// flush into a new record every 512 bytes
				if (bout.size() >= 512) {
					data = bout.toByteArray();
					store.addRecord(data, 0, data.length);
					bout.reset();
					data = null;
				}
			}
			
			// Whatever is left becomes the last record; with no cells this is the table and count
			// alone.
			if (bout.size() > 0) {
				data = bout.toByteArray();
				store.addRecord(data, 0, data.length);
			}

			bout = null;
			dout = null;
			data = null;

			sheet.setName(name);
			sheet.setUpdateLevel(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Removes the whole record store with all of its records.
	 */
	public synchronized void deleteSheet(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	
	// -- web IO
	private HttpConnection openConnection() throws IOException {
		// Each request is a form-encoded POST to serverUrl; no-transform asks intermediaries to
		// pass the body through unchanged.
		HttpConnection hc = (HttpConnection)Connector.open(serverUrl, Connector.READ_WRITE);
		hc.setRequestMethod(HttpConnection.POST);
		hc.setRequestProperty("Cache-Control", "no-transform");
		hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		return hc;
	}

	/**
	 * Builds a body such as cmd=LOAD&name=A%20B&id=...&pwd=..., leaving out the name pair when
	 * sheetName is null.
	 */
	private void writeRequest(DataOutputStream dos, String cmd, String sheetName) throws IOException {
		dos.write("cmd=".getBytes());
		dos.write(cmd.getBytes());
		dos.write('&');
		if (sheetName != null) {
			dos.write("name=".getBytes());
			dos.write(formEncode(sheetName));
			dos.write('&');
		}
		dos.write("id=".getBytes());
		dos.write(formEncode(userId));
		dos.write("&pwd=".getBytes());
		// The password is sent as the hex of its bytes rather than form-encoded.
		byte[] pwd = DateStrings.toHex(password.getBytes());
		dos.write(pwd);
	}

	// Percent-encodes all but letters and digits, so an '&', '=', '+' or space in a sheet name or
	// user id reaches the server as it is.
	private static byte[] formEncode(String value) {
		byte[] raw = value.getBytes();
		byte[] hex = DateStrings.toHex(raw);
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 3);
		for (int i = 0; i < raw.length; i++) {
			char ch = (char)(raw[i] & 0xff);
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
				out.write(raw[i]);
			} else {
				out.write('%');
				// Copies the two characters at 2*i in the hex output as the escape for byte i, so
				// a space byte 0x20 becomes %20.
				out.write(hex, 2 * i, 2);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Needs HTTP 200 and a leading three-digit decimal result code, where 0 means success and 101,
	 * 102 and 103 map to their own messages. Failures are thrown as RuntimeException, so callers'
	 * finally blocks still close the connection.
	 */
	private String readResponse(HttpConnection hc, DataInputStream dis, boolean retrieveData) throws IOException {
		int rc = hc.getResponseCode();
		if (rc != HttpConnection.HTTP_OK) {
			throw new RuntimeException("Error occurred on server! Reponse code: " + rc);
		}

		byte[] res = new byte[3];
		dis.read(res, 0, 3);
		int resultCode;
		try {
			resultCode = Integer.parseInt(new String(res));
		} catch (NumberFormatException e) {
			throw new RuntimeException("Data from server's corrupted or error!");
		}
		if (resultCode == 103) {
			throw new RuntimeException("Quota exceeded!");
		}
		if (resultCode == 102) {
			throw new RuntimeException("Wrong id or password!");
		}
		if (resultCode == 101) {
			throw new RuntimeException("System error!");
		}
		if (resultCode != 0) {
			throw new RuntimeException("Server error!");
		}

		// The rest of the body is gathered in 512-byte reads until end of stream.
		if (retrieveData) {
			byte[] data = new byte[512];
			StringBuffer sb = new StringBuffer();
			while ((rc=dis.read(data)) != -1) {
				sb.append(new String(data, 0, rc));
			}
			data = null;
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * True when the search returns exactly one name and date pair.
	 */
	public synchronized boolean existsRemote(String name) throws IOException {
		return listRemote(name).length == 2;
	}

	/**
	 * Returns a flat array of alternating names and Dates, built from the comma-separated list the
	 * server sends.
	 */
	public synchronized Object[]/*(String,Date)[]*/ listRemote(String nameSearch) throws IOException {
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			hc = openConnection();
			dos = ((OutputConnection)hc).openDataOutputStream();
			writeRequest(dos, "LIST", nameSearch);
			dos.close();
			dos = null;
			dis = hc.openDataInputStream();
			String dlist = readResponse(hc, dis, true);
			dis.close();
			dis = null;
			Vector vlist = new Vector();
			DateStrings.splitInto(dlist, vlist, ',');
			
			Object[] olist = new Object[vlist.size()];
			int savedDateOrder = DateStrings.getDateOrder();
			// Date order is forced to 2 while parsing and put back in finally, so a parse error
			// cannot leave the global setting changed.
			try {
				DateStrings.setDateOrder(2);
				// Steps by two, taking each entry as a name followed by its date text.
				for (int idx=0; idx<vlist.size(); idx += 2) {
					Date d = new Date(0);
					DateStrings.parseDate((String)vlist.elementAt(idx+1), d);
					olist[idx] = vlist.elementAt(idx);
					olist[idx+1] = d;
				}
			} finally {
				DateStrings.setDateOrder(savedDateOrder);
			}
			return olist;
		} finally {
			if (dis != null) dis.close();
			if (dos != null) dos.close();
			if (hc != null) hc.close();
		}
	}

	public synchronized Sheet loadRemote(String name) throws IOException {
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			hc = openConnection();
			dos = ((OutputConnection)hc).openDataOutputStream();
			writeRequest(dos, "LOAD", name);
			dos.close();
			dos = null;
			dis = hc.openDataInputStream();
			readResponse(hc, dis, false);
			// After the result code the body carries the same header, table, count and cells that
			// storeSheet writes, all in one stream.
			readHeader(dis, true);

			Sheet sheet = new Sheet(name);
			readTable(sheet, dis);
			int numCells = dis.readUnsignedShort();
			for (int idx=0; idx<numCells; idx++) {
				int cellIndex = dis.readUnsignedShort();
				FormulaCell fcell = new FormulaCell(sheet, cellIndex);
				readCell(fcell, dis);
				sheet.addCellCritical(fcell);
			}
			return sheet;
		} finally {
			if (dis != null) dis.close();
			if (dos != null) dos.close();
			if (hc != null) hc.close();
		}
	}

	/**
	 * Streams the sheet as the hex text of the same binary layout, appended to the form after
	 * data=.
	 */
	public synchronized void saveRemote(Sheet sheet) throws IOException {
		HttpConnection hc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			sheet.compactMemory(true);
			hc = openConnection();
			dos = ((OutputConnection)hc).openDataOutputStream();
			writeRequest(dos, "SAVE", sheet.getName());
			dos.write("&data=".getBytes());

			ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
			DataOutputStream ddo = new DataOutputStream(bout);
			// The binary stream is built in bout and converted to hex in chunks, not kept whole.
			writeHeader(ddo, 0);

			writeTable(sheet, ddo);
			ddo.writeShort(sheet.getCellCount());
			
			Enumeration cells = sheet.getCells();
			byte[] data;
			while (cells.hasMoreElements()) {
				// send the buffered bytes hex-encoded once more than 170 are pending
				if (bout.size() > 170) {
					data = bout.toByteArray();
					bout.reset();
					data = DateStrings.toHex(data);
					dos.write(data);
				}
				
				// The pending size is checked before each cell, so every chunk of 171 bytes or
				// more ends on a cell boundary and turns into at least 342 hex characters.
				FormulaCell fcell = (FormulaCell)cells.nextElement();
				ddo.writeShort(fcell.getCellIndex());
				writeCell(fcell, ddo);
			}
			if (bout.size() > 0) {
				data = bout.toByteArray();
				bout.reset();
				data = DateStrings.toHex(data);
				dos.write(data);
			}
			bout = null;
			ddo = null;

			// Closing the output ends the request body before the response is read.
			dos.close();
			dos = null;
			dis = hc.openDataInputStream();
			readResponse(hc, dis, false);
		} finally {
			if (dis != null) dis.close();
			if (dos != null) dos.close();
			if (hc != null) hc.close();
		}
	}

	/**
	 * Sends DELETE for the name and succeeds only when the server returns result code 0.
	 */
	public synchronized void deleteRemote(String name) throws IOException {
		HttpConnection hc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			hc = openConnection();
			dos = ((OutputConnection)hc).openDataOutputStream();
			writeRequest(dos, "DELETE", name);
			dos.close();
			dos = null;
			dis = hc.openDataInputStream();
			readResponse(hc, dis, false);
		} finally {
			if (dis != null) dis.close();
			if (dos != null) dos.close();
			if (hc != null) hc.close();
		}
	}

	
	/**
	 * The only way to get an instance; loading starts on a new thread, so the fields may still be
	 * unset when this returns.
	 */
	public static RemoteSheetStore create() {
		RemoteSheetStore store = new RemoteSheetStore();
		new Thread(store).start();
		return store;
	}
	
}
