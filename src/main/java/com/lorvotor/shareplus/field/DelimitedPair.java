package com.lorvotor.shareplus.field;

import android.text.TextUtils;

/**
 * A pair of values packed as "first;#second".
 */
public class DelimitedPair implements PackedValue
{
    /**
     *
     * @param packed - a packed string, or empty to get an empty pair
     */
	public DelimitedPair(String packed)
	{
		this.setFromPacked(packed);
	}

    /**
     *
     * @param packed
     * @return a DelimitedPair if the input string has 2 parts, or null otherwise
     */
    public static DelimitedPair parse(String packed)
    {
        // split drops trailing empty strings, so "a;#" yields one part and returns null. A null
        // input throws.
        boolean twoParts = packed.split(";#").length == 2;
        return twoParts ? new DelimitedPair(packed) : null;
    }

	public final void setFromPacked(String packed)
	{
		String first="", second = "";
		if (!TextUtils.isEmpty(packed))
		{
			// Input with any other number of parts leaves both values empty.
			String[] parts = packed.split(";#");
			if (parts.length == 2)
			{
				first = parts[0];
				second = parts[1];
			}
		}
		
		// setFirst ignores empty values, so a fresh pair keeps first null and packs to "". A
		// reused pair keeps its previous first.
		this.setFirst(first);
		this.setSecond(second);
	}

    /** Implements PackedValue. */
    @Override
	public final String toPackedString()
	{
		return first != null && second != null ? first + ";#" + second : "";
	}

	private String first;

	private String second;

	public final void setFirst(String value)
	{
		if (!TextUtils.isEmpty(value))
			this.first = value;
	}

	public final void setSecond(String value)
	{
		// A null second is stored as "", so second is never null.
		if (value == null) this.second = "";
		else this.second = value;
	}
}
