/*
 * Tests SqlAccountStore, a SourceRegistry over the Accounts table, on a throwaway database that
 * holds only the Accounts and Sites tables. account() fills the ItemFields the store maps to
 * account columns, with the title matched as alias, locked as the default flag and pinned as
 * pre-configured. The tests check upsert by alias with a single default, removal of unused
 * pre-configured accounts, and that the base helper enforces foreign keys.
 */
package com.lorvotor.shareplus.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.shareplus.api.SourceRegistry;
import com.lorvotor.shareplus.field.ItemFields;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlAccountStoreTest {

	private SQLiteDatabase db;
	private SourceRegistry store;

	@Before
	public void open() {
		// Schema 1 with an empty onUpgrade; onCreate makes just the two tables the store touches,
		// and the Sites foreign key is what the last test needs.
		BaseDatabaseHelper helper = new BaseDatabaseHelper(RuntimeEnvironment.getApplication(), "accounts.sqlite3", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE \"Accounts\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT DEFAULT NULL, domain TEXT DEFAULT NULL, userName TEXT DEFAULT NULL, passwordRef TEXT DEFAULT NULL, validated BOOLEAN, isDefault BOOLEAN, isPreConfigured BOOLEAN);");
				db.execSQL("CREATE TABLE Sites (serial integer PRIMARY KEY AUTOINCREMENT, title Varchar(255) DEFAULT NULL, url Varchar(255) DEFAULT NULL, [order] integer DEFAULT NULL,"
						+ " authenticationMethod INTEGER DEFAULT 0, accountId INTEGER DEFAULT NULL, settings BLOB, rootWebRowId integer DEFAULT NULL, isPreConfigured BOOLEAN, FOREIGN KEY (accountId) REFERENCES Accounts(serial));");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		db = helper.getWritableDatabase();
		// The store shares this connection, so rows the test inserts directly are visible to it.
		store = new SqlAccountStore(db);
	}

	@After
	public void close() {
		db.close();
	}

	private static ItemFields account(String alias, String user, boolean isDefault, boolean preConfigured) {
		ItemFields account = new ItemFields();
		account.setTitle(alias);
		account.setPath("CORP");
		account.setKind(user);
		account.setAuthor("01|ref");
		account.setLocked(isDefault);
		account.setPinned(preConfigured);
		return account;
	}

	private List<String> aliases() {
		List<String> result = new ArrayList<>();
		for (ItemFields account : store.getSources()) {
			// An asterisk marks the default account, so "Home*" means Home is the default.
			result.add(account.getTitle() + (account.isLocked() ? "*" : ""));
		}
		return result;
	}

	@Test
	public void addSourceUpsertsByAliasAndKeepsOneDefault() {
		ItemFields first = account("Work", "jane", true, false);
		store.addSource(first);
		// addSource writes the generated serial back into sortOrder.
		assertTrue(first.getSortOrder() > 0);
		store.addSource(account("Home", "joe", true, false));
		// Adding Home as default cleared Work's flag: only one default is kept.
		assertEquals(List.of("Work", "Home*"), aliases());

		ItemFields again = account("Work", "janet", true, false);
		store.addSource(again);
		// Re-adding alias Work updates the same row, with the same serial and the new user, and
		// the default moves back to Work.
		assertEquals(first.getSortOrder(), again.getSortOrder());
		assertEquals(List.of("Work*", "Home"), aliases());

		ItemFields read = store.createSource("alias = ?", new String[] {"Work"});
		assertEquals("janet", read.getKind());
		assertEquals("CORP", read.getPath());
		assertEquals("01|ref", read.getAuthor());
		// createSource returns null when no row matches.
		assertNull(store.createSource("alias = ?", new String[] {"None"}));
	}

	@Test
	public void removeSourceDropsUnusedPreConfiguredAccountsOnly() {
		ItemFields used = account("Used", "a", false, true);
		ItemFields kept = account("Kept", "b", false, true);
		store.addSource(used);
		store.addSource(kept);
		store.addSource(account("Unused", "c", false, true));
		store.addSource(account("Own", "d", false, false));
		// A site referencing Used, so that account counts as in use.
		db.execSQL("INSERT INTO Sites (title, accountId) VALUES ('site', ?)", new Object[] {used.getSortOrder()});

		// Unused, pre-configured and unreferenced, goes, while Kept, the argument itself, stays.
		store.removeSource(kept);
		assertEquals(List.of("Used", "Kept", "Own"), aliases());
		// With null, Kept also goes; Used survives through its site and Own because it is not
		// pre-configured.
		store.removeSource(null);
		assertEquals(List.of("Used", "Own"), aliases());
	}

	@Test
	public void helperTurnsOnForeignKeys() {
		// The insert names an account that does not exist; SQLite leaves foreign keys off by
		// default, so the failure shows BaseDatabaseHelper turns them on.
		assertThrows(SQLException.class, () -> db.execSQL("INSERT INTO Sites (title, accountId) VALUES ('site', 999)"));
	}
}
