package com.lorvotor.crypto;

/**
 * ReferenceCodec.
 * This class can be used for encoding and decoding references.
 */
public interface ReferenceCodec {
	/**
	 * Encode reference and type.
	 * 
	 * @param type
	 *            - ref type
	 * @param reference
	 *            - actual ref
	 * @return new encoded reference
	 */
	public String encode(int type, String reference);

	/**
	 * Decode reference.
	 * 
	 * @param reference
	 *            - encoded reference
	 * @return decoded reference
	 */
	public String decode(String reference);
}
