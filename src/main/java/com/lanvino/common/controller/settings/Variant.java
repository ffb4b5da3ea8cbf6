/*
 * Holds one value parsed from text into the Java type that an EVariantType names, and converts
 * back through its string form, which also defines equality.
 */
package com.lanvino.common.controller.settings;

/**
 * A value of one of a few simple types, parsed from its text form. A text that does not parse as
 * the given type throws IllegalArgumentException.
 */
public class Variant {

	public enum EVariantType {
		eBoolean,
		eInt,
		eLong,
		eFloat,
		eString
	}

	private final EVariantType mType;
	private final Object mValue;

	public Variant(EVariantType type, String value) {
		mType = type;

		if (value == null)
			throw new IllegalArgumentException("Variant value is null");

		String trimmed = value.trim();

		switch (type) {
			case eBoolean:
				// Booleans accept true, yes or 1 and false, no or 0, ignoring case and surrounding
				// spaces; "2" throws.
				if (trimmed.equalsIgnoreCase("true") || trimmed.equals("1") || trimmed.equalsIgnoreCase("yes"))
					mValue = Boolean.TRUE;
				else if (trimmed.equalsIgnoreCase("false") || trimmed.equals("0") || trimmed.equalsIgnoreCase("no"))
					mValue = Boolean.FALSE;
				else
					throw new IllegalArgumentException("Not a boolean: " + value);
				break;
			case eInt:
				// The NumberFormatException these parsers throw is an IllegalArgumentException, so
				// bad numbers such as "1.5" for eInt fail the same way.
				mValue = Integer.valueOf(trimmed);
				break;
			case eLong:
				mValue = Long.valueOf(trimmed);
				break;
			case eFloat:
				mValue = Float.valueOf(trimmed);
				break;
			default:
				// Strings are kept untrimmed.
				mValue = value;
				break;
		}
	}

	public EVariantType getType() {
		return mType;
	}

	public boolean getBoolean() {
		if (mValue instanceof Boolean)
			return (Boolean) mValue;
		// A non-Boolean value is reparsed from its text: an eInt of 1 gives "1", which yields
		// true.
		return new Variant(EVariantType.eBoolean, getString()).getBoolean();
	}

	public int getInt() {
		if (mValue instanceof Number)
			return ((Number) mValue).intValue();
		return new Variant(EVariantType.eInt, getString()).getInt();
	}

	public String getString() {
		return String.valueOf(mValue);
	}

	@Override
	public boolean equals(Object o) {
		// Compares string forms, so an eInt "1" equals an eString "1".
		return o instanceof Variant && getString().equals(((Variant) o).getString());
	}

	@Override
	public int hashCode() {
		return getString().hashCode();
	}

	@Override
	public String toString() {
		return getString();
	}
}
