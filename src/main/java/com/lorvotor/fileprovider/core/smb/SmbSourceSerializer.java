/*
 * Stores an SMB source as a small JSON object holding its title, its host under "address", and the
 * sort order of its credentials record as the account id. Reading parses those fields back and
 * fetches the credentials from the ItemStore by that id. It then rebuilds the SmbSource with the
 * shared account-id provider.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.ItemStore;
import com.lorvotor.fileprovider.core.SourceSerializer;
import com.lorvotor.shareplus.field.ItemFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts an {@link SmbSource SmbSource} to and from a string.
 */
public final class SmbSourceSerializer implements SourceSerializer {

    private final SourceInfo accountIdProvider;
    private final ItemStore dataStore;

    public SmbSourceSerializer(SourceInfo accountIdProvider, ItemStore dataStore) {
        this.accountIdProvider = accountIdProvider;
        this.dataStore = dataStore;
    }

    public String toJson(SmbSource source) {
        JSONObject obj = new JSONObject();
        ItemFields credentials = source.getCredentials();
        // A source without credentials is saved with account id 0.
        int accountId = credentials != null ? credentials.getSortOrder() : 0;
        try {
            obj.put("title", source.getTitle());
            obj.put("address", source.getHost());
            obj.put(ACCOUNT_ID_FIELD_NAME, accountId);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return obj.toString();
    }

    public SmbSource fromJson(String sourceId, String sourceJson) {
        String title;
        String host;
        int accountId;
        try {
            JSONObject json = new JSONObject(sourceJson);
            title = json.getString("title");
            host = json.getString("address");
            accountId = json.getInt(ACCOUNT_ID_FIELD_NAME);
        }
        catch (JSONException e) {
            // Malformed JSON or a missing field throws JSONException, which is rethrown unchecked
            // so neither deserialize nor serialize declares it.
            throw new RuntimeException(e);
        }
        // Credentials are not stored in the JSON but fetched by id on every read.
        ItemFields credentials = dataStore.getItemRecord(accountId);
        return new SmbSource(sourceId, accountIdProvider, title, host, credentials);
    }

    @Override
    public SourceInfo2 deserialize(String sourceId, String sourceJson) {
        return fromJson(sourceId, sourceJson);
    }

    @Override
    public String serialize(SourceInfo2 source) {
        // Only SmbSource instances are accepted; any other SourceInfo2 type fails the cast.
        return toJson((SmbSource)source);
    }

    private static final String ACCOUNT_ID_FIELD_NAME = "accountId";
}
