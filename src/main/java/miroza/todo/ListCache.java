/*
 * Maps list ids to titles in a sorted map, with a reverse lookup by title and serialization of the
 * whole cache to bytes.
 */
package miroza.todo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * ListCache maps list ids to list titles.
 * 
 */
public class ListCache extends TreeMap<String, String> {

	private static final long serialVersionUID = 3L;

	/**
	 * Scans entries in key order and returns the id of the first title that matches ignoring case,
	 * or null if none does.
	 */
	public String getIdForItem(String title) {
		String key = null;
		for(Map.Entry<String, String> entry: entrySet()) {
			if(entry.getValue().equalsIgnoreCase(title)) {
				key = entry.getKey();
				break;
			}
		}
		return key;
	}
	
	// Serialized form of this cache
	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this);
			out.close();
		} catch(IOException e) {
			// An I/O failure returns null instead of partial bytes.
			return null;
		}
		return bos.toByteArray();
	}

}
