/*
 * Checks the lookups that turn server numbers into enum constants. Where a test passes null it
 * gets a default, an unknown number gives null, and every SyncStatus comes back from its own code.
 * mostSevere is checked for which of two statuses it picks.
 */
package com.lorvotor.shareplus.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldCodesTest {

	@Test
	public void serverCodesMapToConstants() {
		// A null number falls back to WindowsBased, and the Long 3L is accepted here as well as
		// the int 7 below.
		assertEquals(AuthType.WindowsBased, AuthType.fromNumber(null));
		assertEquals(AuthType.WebLogin, AuthType.fromNumber(3L));
		assertNull(AuthType.fromNumber(7));

		assertEquals(ItemScope.SP_List, ItemScope.fromNumber(1));
		assertEquals(ItemScope.SP_Item, ItemScope.fromNumber(null));

		// The ListType cases asserted are -1, 3 and 9 only.
		assertEquals(ListType.None, ListType.fromCode(-1));
		assertEquals(ListType.DiscussionBoard, ListType.fromCode(3));
		assertEquals(ListType.GenericList, ListType.fromCode(9));

		assertEquals(ResultCode.NeedsCredentials, ResultCode.fromCode(101));
		assertNull(ResultCode.fromCode(5));

		assertEquals(SpListTemplate.SPListTemplateDocumentLibrary, SpListTemplate.fromCode(101));
		assertEquals(SpListTemplate.SPListTemplateMeetingAgenda, SpListTemplate.fromCode(201));
		assertNull(SpListTemplate.fromCode(999));
	}

	@Test
	public void syncStatusCodesAndSeverity() {
		for (SyncStatus status : SyncStatus.values()) {
			assertEquals(status, SyncStatus.fromCode(status.getCode()));
		}
		// The order asserted puts Processing above Error and Conflict above Pending, and a null
		// first argument yields the other status unchanged.
		assertEquals(SyncStatus.Processing, SyncStatus.mostSevere(SyncStatus.Error, SyncStatus.Processing));
		assertEquals(SyncStatus.Conflict, SyncStatus.mostSevere(SyncStatus.Conflict, SyncStatus.Pending));
		assertEquals(SyncStatus.WaitingFile, SyncStatus.mostSevere(null, SyncStatus.WaitingFile));
	}
}
