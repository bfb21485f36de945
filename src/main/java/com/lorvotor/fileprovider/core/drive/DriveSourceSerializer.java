/*
 * Converts DriveSource objects to and from JSON strings holding accountName and userName. The key
 * is not stored in the JSON: deserialize receives it separately as uid. It rebuilds the source
 * with the descriptor given to the constructor, so the title and root id are computed again.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.SourceSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriveSourceSerializer implements SourceSerializer {
	private final SourceInfo storageInfo;

	public DriveSourceSerializer(SourceInfo storageInfo) {
		this.storageInfo = storageInfo;
	}

	@Override
	public SourceInfo2 deserialize(String uid, String value) {
		return this.fromJson(uid, value);
	}

	@Override
	public String serialize(SourceInfo2 source) {
		// Because of the cast, only DriveSource instances can be serialized here; any other
		// SourceInfo2 fails with ClassCastException.
		return this.toJson((DriveSource)source);
	}

	public String toJson(com.lorvotor.fileprovider.core.drive.DriveSource source) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("accountName", source.getAccountName());
			jsonObject.put("userName", source.getUserName());
		} catch (JSONException e) {
			new RuntimeException(e);
		}

		return jsonObject.toString();
	}

	public com.lorvotor.fileprovider.core.drive.DriveSource fromJson(String uid, String json) {
		String accountName;
		String userName;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getString throws when either field is missing, and that JSONException is rethrown
			// unchecked.
			accountName = jsonObject.getString("accountName");
			userName = jsonObject.getString("userName");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		return new com.lorvotor.fileprovider.core.drive.DriveSource(uid, this.storageInfo, accountName, userName);
	}

}
