package com.lorvotor.shareplus.field;

public enum ListType 
{
	None(-1),
	GenericList(0),
	DocumentLibrary(1),
	Unused(2),
	DiscussionBoard(3),
	Survey(4),
	Issue(5);

	private static final ListType[] allValues = ListType.values();
	private final int code;

	ListType(int code)
	{
		this.code = code;
	}

	/**
	 * 
	 * @param code
	 * @return the list type for the code, or GenericList for codes beyond the known ones
	 */
	public static ListType fromCode(int code)
	{
		// Codes are shifted by one into declaration order, so 3 maps to index 4, DiscussionBoard.
		// Codes of 6 or more give GenericList.
		return code + 1 >= allValues.length ? GenericList: allValues[code + 1];
	}
}
