/*
 * Maps a content type id string to a display name by prefix matching against a fixed, ordered
 * table. getTypeName reads the id from a SharePointItem and passes it to findTypeName.
 * findTypeName scans the static types list from the top and returns the name of the first entry
 * whose prefix the id starts with. The table is built once in the static initializer and is only
 * read after that. Null ids, and ids matching no prefix, give null.
 */
package com.lorvotor.shareplus.contenttype;

import com.lorvotor.shareplus.field.SharePointItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; the lookup table lives in the static field types and is filled when
 * the class is initialized.
 */
public final class ContentTypes {
	
	/**
	 * A null content type id gives null here, as findTypeName handles it; a null item throws
	 * NullPointerException on the dereference.
	 */
	public static String getTypeName(SharePointItem item) {
		return findTypeName(item.getContentTypeId());
	}
	
	/**
	 * The scan is linear, one startsWith per entry until a hit, so the cost depends on where the
	 * match sits in the list. Example: "0x010801AB" matches none of the entries above "0x010801",
	 * since the longer "0x01080100C9C9..." prefixes can't prefix a shorter string. It stops at
	 * "0x010801" and returns "Workflow Task".
	 */
	public static String findTypeName(String typeId) {
		// A null id skips the scan and falls through to the null return, rather than calling
		// startsWith on null.
		if (typeId != null) {
			// First matching prefix wins, so the list keeps longer, more specific ids ahead of their parents
			for (ContentTypeEntry entry : types) {
				// startsWith is case-sensitive, so hex letters in an incoming id must match the
				// case stored in an entry; the entries mix upper and lower case, e.g. "0x0120D520"
				// beside "0x0120d5".
				if (typeId.startsWith(entry.getPrefix())) {
					return entry.getName();
				}
			}
		}
		
		// For a non-null id this is reached only when it does not begin with the "0x" of the last
		// entry; callers must handle null.
		return null;
	}
	
	/**
	 * Pairs a prefix with its display name; both fields are set only in the constructor and have
	 * no setters.
	 */
	private static final class ContentTypeEntry {
		private String prefix;
		private String name;
		
		public ContentTypeEntry(String prefix, String name) {
			this.prefix = prefix;
			this.name = name;
		}
		
		public String getPrefix() {
			return this.prefix;
		}
		
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * findTypeName returns on the first prefix hit, so the order of this list decides every
	 * result. It is assigned once at the end of the static block and never changed afterwards.
	 */
	private static final List<ContentTypeEntry> types;
	
	static {
		// Filled through a local variable and stored in types only after every entry is added.
		List<ContentTypeEntry> list = new ArrayList<ContentTypeEntry>();
		
		// "0x0120" (Folder) is a prefix of this id, so this entry must stay above Folder or every
		// id it covers would resolve to Folder.
		list.add(new ContentTypeEntry("0x0120D520", "Document Set"));
		list.add(new ContentTypeEntry("0x0120d5", "Document Collection Folder"));
		list.add(new ContentTypeEntry("0x012004", "Summary Task"));
		list.add(new ContentTypeEntry("0x012002", "Discussion"));
		list.add(new ContentTypeEntry("0x012001", "RootOfList"));
		list.add(new ContentTypeEntry("0x01200096501358E9504b1a98FE7E8AC436060F", "Help Collection"));
		list.add(new ContentTypeEntry("0x0120008DA1DFDB55E84aa7BE833756C834A9AD", "Help Category"));
		// Catch-all for ids starting "0x0120" that none of the more specific folder entries above
		// matched.
		list.add(new ContentTypeEntry("0x0120", "Folder"));
		list.add(new ContentTypeEntry("0x0116", "East Asia Contact"));
		list.add(new ContentTypeEntry("0x0111", "Comment"));
		list.add(new ContentTypeEntry("0x0110", "Post"));
		list.add(new ContentTypeEntry("0x010C", "DomainGroup"));
		list.add(new ContentTypeEntry("0x010B", "SharePointGroup"));
		list.add(new ContentTypeEntry("0x010A", "Person"));
		list.add(new ContentTypeEntry("0x0109", "Workflow History"));
		list.add(new ContentTypeEntry("0x010802", "Administrative Task"));
		// Both workflow entries here begin with "0x0108", and "0x0108010064..." also begins with
		// "0x010801". They must stay above Workflow Task and Task, or those would claim them.
		list.add(new ContentTypeEntry("0x0108003365C4474CAE8C42BCE396314E88E51F00EC744AD16B86432F8DDA7FC185956329", "Nintex Workflow Office 365"));
		list.add(new ContentTypeEntry("0x0108010064E42B14ADA442C78E98D686760A8493", "Nintex Workflow On Premises"));
		list.add(new ContentTypeEntry("0x01080100C9C9515DE4E24001905074F980F9316001", "Signatures Workflow Task Deprecated"));
		list.add(new ContentTypeEntry("0x01080100C9C9515DE4E24001905074F980F9316000A245BAB39C6543159300E33084BA0409", "Publishing Approval Workflow Task (en-US)"));
		list.add(new ContentTypeEntry("0x01080100C9C9515DE4E24001905074F980F93160003A15057E2AF34B67B32E14B94EB70409", "Approval Workflow Task (en-US)"));
		list.add(new ContentTypeEntry("0x01080100C9C9515DE4E24001905074F980F93160002E9DB43AC527439AB853AE4FC8360409", "Collect Signatures Workflow Task (en-US)"));
		list.add(new ContentTypeEntry("0x01080100C9C9515DE4E24001905074F980F93160000EEA96BE7C83464C9211129CD27F0409", "Collect Feedback Workflow Task (en-US)"));
		// The Deprecated entry and the four en-US task entries above all start with this prefix,
		// so it must come after them.
		list.add(new ContentTypeEntry("0x01080100C9C9515DE4E24001905074F980F93160", "WorkflowTaskIP_Name"));
		list.add(new ContentTypeEntry("0x010801", "Workflow Task"));
		// Example: "0x0108FF" matches neither the Administrative Task nor the Workflow Task
		// prefix, so this entry returns "Task".
		list.add(new ContentTypeEntry("0x0108", "Task"));
		list.add(new ContentTypeEntry("0x0107", "Message"));
		list.add(new ContentTypeEntry("0x0106", "Contact"));
		list.add(new ContentTypeEntry("0x0105", "Link"));
		list.add(new ContentTypeEntry("0x0104", "Announcement"));
		list.add(new ContentTypeEntry("0x0103", "Issue"));
		list.add(new ContentTypeEntry("0x0102007dbdc1392eaf4ebbbf99e41d8922b264", "Schedule")); 
		list.add(new ContentTypeEntry("0x01020072bb2a38f0db49c3a96cf4fa85529956", "Schedule and Reservations")); 
		list.add(new ContentTypeEntry("0x0102004f51efdea49c49668ef9c6744c8cf87d", "Reservations")); 
		// Placed after the three longer "0x010200..." entries, which it would otherwise shadow.
		list.add(new ContentTypeEntry("0x0102", "Event"));
		list.add(new ContentTypeEntry("0x01010B", "Dublin Core Columns"));
		list.add(new ContentTypeEntry("0x01010A", "Link to a Document"));
		// "0x010109" on the next line is a prefix of this id, hence this entry comes first.
		list.add(new ContentTypeEntry("0x01010901", "Web Part Page"));
		list.add(new ContentTypeEntry("0x010109", "Basic Page"));
		list.add(new ContentTypeEntry("0x010108", "Wiki Page"));
		list.add(new ContentTypeEntry("0x010107", "User Workflow Document"));
		list.add(new ContentTypeEntry("0x010105", "Master Page"));
		list.add(new ContentTypeEntry("0x010104", "Unknown Document Type"));
		list.add(new ContentTypeEntry("0x01010200843A16AAA75E4183BE3B5C15E22CD5F3", "Help Media File"));
		list.add(new ContentTypeEntry("0x010102", "Picture"));
		list.add(new ContentTypeEntry("0x010101", "Form"));
		list.add(new ContentTypeEntry("0x010100F8EF98760CBA4a94994F13BA881038FA", "InfoPath Form Template"));
		list.add(new ContentTypeEntry("0x010100E4FE8612EC394E3690F102C0A1A07563", "Translation Document"));
		list.add(new ContentTypeEntry("0x010100D8704AF8ED734F4088724751E0F2727D", "Report Builder Model"));
		// The four entries from here each extend the "Page" prefix below with more digits, and
		// "Page" in turn extends "System Page". The order runs child, parent, grandparent.
		list.add(new ContentTypeEntry("0x010100C568DB52D9D0A14D9B2FDCC96666E9F2007948130EC3DB064584E219954237AF3900FD0E870BA06948879DBD5F9813CD8799", "Redirect Page"));
		list.add(new ContentTypeEntry("0x010100C568DB52D9D0A14D9B2FDCC96666E9F2007948130EC3DB064584E219954237AF390064DEA0F50FC8C147B0B6EA0636C4A7D4", "Welcome Page"));
		list.add(new ContentTypeEntry("0x010100C568DB52D9D0A14D9B2FDCC96666E9F2007948130EC3DB064584E219954237AF39004C1F8B46085B4d22B1CDC3DE08CFFB9C", "Enterprise Wiki Page"));
		list.add(new ContentTypeEntry("0x010100C568DB52D9D0A14D9B2FDCC96666E9F2007948130EC3DB064584E219954237AF3900242457EFB8B24247815D688C526CD44D", "Article Page"));
		list.add(new ContentTypeEntry("0x010100C568DB52D9D0A14D9B2FDCC96666E9F2007948130EC3DB064584E219954237AF39", "Page"));
		list.add(new ContentTypeEntry("0x010100C568DB52D9D0A14D9B2FDCC96666E9F2", "System Page"));
		list.add(new ContentTypeEntry("0x010100C3676CDFA2F24E1D949A8BF2B06F6B8B", "Report Builder Report"));
		list.add(new ContentTypeEntry("0x010100B4CBD48E029A4ad8B62CB0E41868F2B0", "Universal Data Connection File"));
		list.add(new ContentTypeEntry("0x010100A2E3C117A0C5482fAEE3D57C48CB042F", "Web Part Page with Status List"));
		// Image, Audio and Video all start with the "Rich Media Asset" prefix and must precede it.
		list.add(new ContentTypeEntry("0x0101009148F5A04DDD49cbA7127AADA5FB792B00AADE34325A8B49cdA8BB4DB53328F214", "Image"));
		list.add(new ContentTypeEntry("0x0101009148F5A04DDD49cbA7127AADA5FB792B006973ACD696DC4858A76371B2FB2F439A", "Audio"));
		list.add(new ContentTypeEntry("0x0101009148F5A04DDD49cbA7127AADA5FB792B00291D173ECE694d56B19D111489C4369D", "Video"));
		list.add(new ContentTypeEntry("0x0101009148F5A04DDD49cbA7127AADA5FB792B", "Rich Media Asset"));
		list.add(new ContentTypeEntry("0x0101007DFDDF56F8A9492DAA9366B83A95B3A0", "Report Data Source"));
		list.add(new ContentTypeEntry("0x010100734778F2B7DF462491FC91844AE431CF", "List View Style"));
		list.add(new ContentTypeEntry("0x010100672A3FCA98991645BE083C320B7539B7", "E-mail Submission"));
		list.add(new ContentTypeEntry("0x010100629D00608F814dd6AC8A86903AEE72AA", "Office Data Connection File"));
		list.add(new ContentTypeEntry("0x01010058DDEB47312E4967BFC1576B96E8C3D4", "Report"));
		// Differs from the next entry only by the trailing "01", so it is checked first.
		list.add(new ContentTypeEntry("0x0101004C06BE72B56941358D9BD0B31603EC4D01", "PerformancePoint Data Source"));
		list.add(new ContentTypeEntry("0x0101004C06BE72B56941358D9BD0B31603EC4D", "PerformancePoint Monitoring Document Type"));
		list.add(new ContentTypeEntry("0x0101002BC33ABE0D8E4c16869C931114180652", "Help Topic"));
		list.add(new ContentTypeEntry("0x0101000F1C8B9E0EB4BE489F09807B2C53288F0054AD6EF48B9F7B45A142F8173F171BD1", "Publishing Master Page"));
		list.add(new ContentTypeEntry("0x0101000F1C8B9E0EB4BE489F09807B2C53288F", "System Master Page"));
		list.add(new ContentTypeEntry("0x01010007FF3E057FA8AB4AA42FCB67B453FFC100E214EEE741181F4E9F7ACC43278EE811", "Page Layout"));
		list.add(new ContentTypeEntry("0x01010007FF3E057FA8AB4AA42FCB67B453FFC1", "System Page Layout"));
		// Every document-family prefix starting "0x0101" sits above this line; any entry starting
		// that way added below it could never match.
		list.add(new ContentTypeEntry("0x0101", "Document"));
		list.add(new ContentTypeEntry("0x0100fbeee6f0c500489b99cda6bb16c398f7", "Users"));
		list.add(new ContentTypeEntry("0x0100F95DB3A97E8046b58C6A54FB31F2BD46", "Health Analyzer Report"));
		list.add(new ContentTypeEntry("0x0100DC2417D125A4489CA59DCC70E3F152B2", "Rule"));
		list.add(new ContentTypeEntry("0x0100ca13f2f8d61541b180952dfb25e3e8e4", "Resource Group"));
		list.add(new ContentTypeEntry("0x0100c30dda8edb2e434ea22d793d9ee42058", "Timecard"));
		list.add(new ContentTypeEntry("0x0100a2ca87ff01b442ad93f37cd7dd0943eb", "What's New Notification"));
		list.add(new ContentTypeEntry("0x01009be2ab5291bf4c1a986910bd278e4f18", "Holiday"));
		list.add(new ContentTypeEntry("0x010087D89D279834C94E98E5E1B4A913C67E", "Page Output Cache"));
		list.add(new ContentTypeEntry("0x0100807fbac5eb8a4653b8d24775195b5463", "Phone Call Memo"));
		list.add(new ContentTypeEntry("0x01007ce30dd1206047728bafd1c39a850120", "Official Notice"));
		list.add(new ContentTypeEntry("0x01004D5A79BAFA4A4576B79C56FF3D0D662D", "Reusable Text"));
		list.add(new ContentTypeEntry("0x01004c9f4486fbf54864a7b0a33d02ad19b1", "Resource"));
		list.add(new ContentTypeEntry("0x01004613D6562E4C41A7B9DADDAC1689E00D", "Published Link"));
		list.add(new ContentTypeEntry("0x01003A8AA7A4F53046158C5ABD98036A01D5", "Health Analyzer Rule Definition"));
		// The six entries ending 06 down to 01 all start with the "PerformancePoint Base" prefix
		// and sit above it so each resolves to its own name. None of them prefixes another, so
		// their order among themselves does not matter.
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F06", "PerformancePoint Dashboard"));
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F05", "PerformancePoint Filter"));
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F04", "PerformancePoint Report"));
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F03", "PerformancePoint Indicator"));
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F02", "PerformancePoint Scorecard"));
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F01", "PerformancePoint KPI"));
		list.add(new ContentTypeEntry("0x01002DDC53CB1D5F4520BE0568558051291F", "PerformancePoint Base"));
		list.add(new ContentTypeEntry("0x01002CF74A4DAE39480396EEA7A4BA2BE5FB", "Reusable HTML"));
		list.add(new ContentTypeEntry("0x010018f21907ed4e401cb4f14422abc65304", "New Word"));
		list.add(new ContentTypeEntry("0x01000f389e14c9ce4ce486270b9d4713a5d6", "Circulation"));
		// Matches any id starting "0x01" not caught earlier. The "0x00A7..." entries after it
		// don't start with "0x01", so this entry does not hide them.
		list.add(new ContentTypeEntry("0x01", "Item"));
		list.add(new ContentTypeEntry("0x00A7470EADF4194e2e9ED1031B61DA088404", "SQL Server Analysis Services based Status Indicator"));
		list.add(new ContentTypeEntry("0x00A7470EADF4194e2e9ED1031B61DA088403", "Excel based Status Indicator"));
		list.add(new ContentTypeEntry("0x00A7470EADF4194e2e9ED1031B61DA088402", "SharePoint List based Status Indicator"));
		list.add(new ContentTypeEntry("0x00A7470EADF4194e2e9ED1031B61DA088401", "Fixed Value based Status Indicator"));
		// The four status indicator entries above start with this prefix and so must precede it.
		list.add(new ContentTypeEntry("0x00A7470EADF4194e2e9ED1031B61DA0884", "Common Indicator Columns"));
		// Final fallback: any id starting "0x" that matched nothing else resolves to "System".
		list.add(new ContentTypeEntry("0x", "System"));
		
		// Set only once the list is complete; class initialization makes the filled list visible
		// to any thread that uses the class afterwards.
		types = list;
	}
	
}
