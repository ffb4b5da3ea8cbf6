/*
 * Describes a setting's value type and converts values to and from it. A type comes from the
 * static factories or from getType parsing a type id, and getInstance picks the SettingValue class
 * that holds it. toValue coerces loose input into the type's Java value. parse and parseElements
 * read stored text, and format and formatElements write it. Elements are separated by ',' and keys
 * by '=', with a backslash escaping both. convertTo hands values out as requested Java classes,
 * and copy rebuilds maps and lists so that the held collections are not returned themselves.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The value type of a setting. Simple kinds hold one value; List and Map hold elements of their
 * own types; a Container holds the settings of one account (EAccSetting to SimpleSettingValue).
 * Each type has a text id (getTypeId) that getType parses back, for example
 * "Map<Enum:com.x.EFoo,Int>".
 */
public final class SettingType {

	public enum EKind {
		Bool, Int, Long, Float, Str, EncryptedStr, Variant, Enum, List, Map, Container
	}

	private final EKind mKind;
	/**
	 * Set only for Enum types.
	 */
	private final Class<?> mEnumClass;
	/**
	 * Set only for Map types. mValueType is the element type of a List or the value type of a Map.
	 */
	private final SettingType mKeyType;
	private final SettingType mValueType;

	private SettingType(EKind kind, Class<?> enumClass, SettingType keyType, SettingType valueType) {
		mKind = kind;
		mEnumClass = enumClass;
		mKeyType = keyType;
		mValueType = valueType;
	}

	/**
	 * Each factory builds a new instance. Types must be compared with equals, which compares type
	 * ids, not with ==.
	 */
	public static SettingType Bool() { return new SettingType(EKind.Bool, null, null, null); }
	public static SettingType Int() { return new SettingType(EKind.Int, null, null, null); }
	public static SettingType Long() { return new SettingType(EKind.Long, null, null, null); }
	public static SettingType Float() { return new SettingType(EKind.Float, null, null, null); }
	public static SettingType Str() { return new SettingType(EKind.Str, null, null, null); }
	public static SettingType EncryptedStr() { return new SettingType(EKind.EncryptedStr, null, null, null); }
	public static SettingType Var() { return new SettingType(EKind.Variant, null, null, null); }
	public static SettingType Enum(Class<? extends Enum<?>> clazz) { return new SettingType(EKind.Enum, clazz, null, null); }
	public static SettingType List(SettingType elemType) { return new SettingType(EKind.List, null, null, elemType); }
	public static SettingType Map(SettingType keyType, SettingType valueType) { return new SettingType(EKind.Map, null, keyType, valueType); }
	public static SettingType Container() { return new SettingType(EKind.Container, null, null, null); }

	public EKind getKind() {
		return mKind;
	}

	/**
	 * Every kind but Container is simple.
	 */
	public boolean isSimpleSetting() {
		return mKind != EKind.Container;
	}

	@SuppressWarnings("unchecked")
	public <T extends SettingValue> T getInstance() {
		// Bool and EncryptedStr have their own value classes, List, Map and Container share
		// SettingArray, and every other kind uses SimpleSettingValue.
		switch (mKind) {
			case Bool:
				return (T) new SettingBoolean();
			case EncryptedStr:
				return (T) new SettingEncryptedString();
			case List:
			case Map:
			case Container:
				return (T) new SettingArray(this);
			default:
				return (T) new SimpleSettingValue(this);
		}
	}

	/**
	 * The id is built recursively. For example, Map(Enum(EFoo), List(Int())) gives
	 * "Map<Enum:com.x.EFoo,List<Int>>", and Container gives "Container".
	 */
	public String getTypeId() {
		switch (mKind) {
			case Enum:
				return "Enum:" + mEnumClass.getName();
			case List:
				return "List<" + mValueType.getTypeId() + ">";
			case Map:
				return "Map<" + mKeyType.getTypeId() + "," + mValueType.getTypeId() + ">";
			default:
				return mKind.name();
		}
	}

	/**
	 * Parses a type id made by getTypeId. An unknown id throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static SettingType getType(String typeId) {
		typeId = typeId.trim();
		try {
			if (typeId.startsWith("Enum:"))
				return Enum((Class<? extends Enum<?>>) Class.forName(typeId.substring(5)));
			if (typeId.startsWith("List<") && typeId.endsWith(">"))
				return List(getType(typeId.substring(5, typeId.length() - 1)));
			if (typeId.startsWith("Map<") && typeId.endsWith(">")) {
				// The split point is the first comma at bracket depth 0, so nested ids stay whole.
				// For "Map<Map<Int,Str>,Bool>" the inner text is "Map<Int,Str>,Bool": the comma
				// inside depth 1 is skipped, and the one at index 12 gives key "Map<Int,Str>" and
				// value "Bool".
				String inner = typeId.substring(4, typeId.length() - 1);
				int depth = 0;
				for (int i = 0; i < inner.length(); i++) {
					char c = inner.charAt(i);
					if (c == '<') depth++;
					else if (c == '>') depth--;
					else if (c == ',' && depth == 0)
						return Map(getType(inner.substring(0, i)), getType(inner.substring(i + 1)));
				}
			}
			// A Map id without a top-level comma also ends up here. EKind.valueOf then throws
			// IllegalArgumentException for it, as for any unknown name.
			return new SettingType(EKind.valueOf(typeId), null, null, null);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown setting type: " + typeId, e);
		}
	}

	/**
	 * The value a new instance holds: false, 0, "", the first constant, or an empty collection.
	 */
	Object getEmptyValue() {
		switch (mKind) {
			case Bool: return Boolean.FALSE;
			case Int: return 0;
			case Long: return 0L;
			case Float: return 0f;
			case Str:
			case EncryptedStr: return "";
			case Variant: return new Variant(Variant.EVariantType.eString, "");
			case Enum: return mEnumClass.getEnumConstants()[0];
			case List: return new ArrayList<Object>();
			case Map: return newMap();
			default: return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Map<Object, Object> newMap() {
		// Enum keys get an EnumMap, ordered by ordinal. Other keys get a LinkedHashMap, which
		// keeps insertion order, so formatted text lists the entries in that order.
		if (mKeyType.mKind == EKind.Enum)
			return new EnumMap(mKeyType.mEnumClass);
		return new LinkedHashMap<Object, Object>();
	}

	/**
	 * Converts any supported object to this type's value. A SettingValue gives its own value.
	 * A value that does not fit throws IllegalArgumentException.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	Object toValue(Object o) {
		if (o instanceof SettingValue)
			o = ((SettingValue) o).convert(null, (Type[]) null);

		switch (mKind) {
			case Bool:
				if (o instanceof Boolean) return o;
				// Any non-zero number is true, and other input is read as a boolean through
				// Variant.
				if (o instanceof Number) return ((Number) o).intValue() != 0;
				return new Variant(Variant.EVariantType.eBoolean, String.valueOf(o)).getBoolean();
			case Int:
				if (o instanceof Number) return ((Number) o).intValue();
				if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
				if (o instanceof Enum) return ((Enum) o).ordinal();
				// An enum gives its ordinal. Text is trimmed, so " 42 " gives 42. Bad text throws
				// NumberFormatException, which is an IllegalArgumentException.
				return Integer.valueOf(String.valueOf(o).trim());
			case Long:
				if (o instanceof Number) return ((Number) o).longValue();
				return java.lang.Long.valueOf(String.valueOf(o).trim());
			case Float:
				if (o instanceof Number) return ((Number) o).floatValue();
				return java.lang.Float.valueOf(String.valueOf(o).trim());
			case Str:
			case EncryptedStr:
				if (o == null) return "";
				// An enum gives its name, not its toString.
				if (o instanceof Enum) return ((Enum) o).name();
				return o.toString();
			case Variant:
				if (o instanceof Variant) return o;
				return new Variant(Variant.EVariantType.eString, o == null ? "" : o.toString());
			case Enum:
				return toEnum(o);
			case List: {
				if (o == null) return new ArrayList<Object>();
				// Text is taken as the stored comma-separated form. A collection has each element
				// coerced, so List(Int) from ["1", 2.7] gives [1, 2].
				if (o instanceof String) return parse((String) o);
				if (!(o instanceof Collection)) throw new IllegalArgumentException("Not a list: " + o);
				List<Object> list = new ArrayList<Object>();
				for (Object e : (Collection<?>) o)
					list.add(mValueType.toValue(e));
				return list;
			}
			case Map: {
				if (o == null) return newMap();
				if (o instanceof String) return parse((String) o);
				if (!(o instanceof Map)) throw new IllegalArgumentException("Not a map: " + o);
				Map<Object, Object> map = newMap();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
					map.put(mKeyType.toValue(e.getKey()), mValueType.toValue(e.getValue()));
				return map;
			}
			default: {
				if (o == null) return null;
				// An AccTemplate is unwrapped to its settings map. Each key goes through the
				// EAccSetting enum rules, so names and ordinals both work. Each value is a new
				// instance of the key's type, and a null value keeps that instance's empty value.
				if (o instanceof AccTemplate) o = ((AccTemplate) o).getAccountSettings();
				if (!(o instanceof Map)) throw new IllegalArgumentException("Not an account: " + o);
				EnumMap<EAccSetting, SimpleSettingValue> map = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					EAccSetting key = (EAccSetting) Enum(EAccSetting.class).toValue(e.getKey());
					SimpleSettingValue value = key.getType().getInstance();
					if (e.getValue() != null)
						value.assign(e.getValue());
					map.put(key, value);
				}
				return map;
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object toEnum(Object o) {
		// An empty or null input gives null here. parse, by contrast, turns "" into the first
		// constant.
		if (o == null || "".equals(o)) return null;
		if (mEnumClass.isInstance(o)) return o;
		Object[] constants = mEnumClass.getEnumConstants();
		// A number is taken as an ordinal index.
		if (o instanceof Number)
			return constants[((Number) o).intValue()];
		String name = o instanceof Enum ? ((Enum) o).name() : o.toString().trim();
		// Names match case-insensitively, and a digit string counts as an ordinal only when no
		// name matches.
		for (Object c : constants)
			if (((Enum) c).name().equalsIgnoreCase(name))
				return c;
		if (name.matches("\\d+"))
			return constants[Integer.parseInt(name)];
		throw new IllegalArgumentException("No constant " + name + " in " + mEnumClass.getSimpleName());
	}

	/**
	 * Text form of a value of this type, as one string. Lists and maps escape their separators.
	 */
	@SuppressWarnings("rawtypes")
	String format(Object value) {
		if (value == null) return "";
		switch (mKind) {
			case Enum: return ((Enum) value).name();
			case Variant: return ((Variant) value).getString();
			case List:
			case Map:
			case Container:
				// Element texts are joined with ',', and join escapes backslashes and commas
				// within each one.
				return join(formatElements(value), ',');
			default: return value.toString();
		}
	}

	Object parse(String text) {
		switch (mKind) {
			case List:
			case Map:
			case Container:
				return parseElements(split(text, ','));
			case Str:
			case EncryptedStr:
				return text;
			default:
				// Empty text gives the empty value: 0 for Int, the first constant for Enum. A
				// Variant instead gets an empty eString Variant from toValue.
				return "".equals(text) && mKind != EKind.Variant ? getEmptyValue() : toValue(text);
		}
	}

	/**
	 * One string per element: list elements, "key=value" map entries, or "Name=value" account
	 * settings.
	 */
	String[] formatElements(Object value) {
		List<String> out = new ArrayList<String>();
		if (mKind == EKind.List) {
			for (Object e : (List<?>) value)
				out.add(mValueType.format(e));
		} else if (mKind == EKind.Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				out.add(escape(mKeyType.format(e.getKey()), '=') + "=" + escape(mValueType.format(e.getValue()), '='));
		} else if (value != null) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				out.add(((EAccSetting) e.getKey()).name() + "=" + escape(((SimpleSettingValue) e.getValue()).serializeSimple(), '='));
		}
		return out.toArray(new String[out.size()]);
	}

	Object parseElements(String[] elements) {
		if (mKind == EKind.List) {
			List<Object> list = new ArrayList<Object>();
			for (String e : elements)
				list.add(mValueType.parse(e));
			return list;
		}

		Map<Object, Object> map = mKind == EKind.Map ? newMap() : null;
		// A Container with no elements parses to null, while an empty Map parses to an empty map.
		EnumMap<EAccSetting, SimpleSettingValue> accMap = mKind == EKind.Container && elements.length > 0
				? new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class) : null;
		for (String e : elements) {
			// Only the first unescaped '=' splits, so a value may contain '='. "a" has no '=' and
			// throws, while "a=" gives key "a" and value "".
			String[] kv = split(e, '=');
			if (kv.length != 2)
				throw new IllegalArgumentException("Invalid entry: " + e);
			if (map != null) {
				map.put(mKeyType.parse(kv[0]), mValueType.parse(kv[1]));
			} else {
				EAccSetting key;
				try {
					key = EAccSetting.valueOf(kv[0]);
				} catch (IllegalArgumentException ex) {
					continue; // a setting this version no longer has
				}
				SimpleSettingValue value = key.getType().getInstance();
				// deserializeSimple takes the stored form, so an EncryptedStr value is decrypted
				// here.
				value.deserializeSimple(kv[1]);
				accMap.put(key, value);
			}
		}
		return map != null ? map : accMap;
	}

	static String escape(String s, char sep) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// For example, escaping "a=b\c" with '=' gives "a\=b\\c".
			if (c == '\\' || c == sep)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	static String join(String[] parts, char sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(sep);
			sb.append(escape(parts[i], sep));
		}
		return sb.toString();
	}

	/**
	 * Splits at unescaped separators and removes one level of escaping. An empty text gives no
	 * parts.
	 */
	static String[] split(String s, char sep) {
		List<String> parts = new ArrayList<String>();
		if (s == null || s.length() == 0)
			return new String[0];
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash before the separator or before another backslash is removed; before any
			// other character it is kept. A trailing lone backslash is kept too.
			if (c == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				if (next != sep && next != '\\')
					cur.append('\\');
				cur.append(next);
			} else if (c == sep && (sep != '=' || parts.isEmpty())) {
				parts.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		parts.add(cur.toString());
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Converts a value to the requested Java type. types[from] is the target class; List and Map
	 * take their element classes from the following entries. With no type left, a copy of the
	 * value is returned. A class that has a constructor taking an AccTemplate is built from an
	 * account container value.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object convertTo(Object value, Type[] types, int from) {
		// A null array, an index past the end or a null entry all mean no target class, and the
		// value is copied.
		if (types == null || from >= types.length || types[from] == null)
			return copy(value);

		Class<?> clazz = rawClass(types[from]);

		if (clazz == List.class) {
			if (value == null) return null;
			List<Object> list = new ArrayList<Object>();
			for (Object e : (Collection<?>) value)
				list.add(convertTo(e, types, from + 1 < types.length ? from + 1 : types.length));
			return list;
		}
		if (clazz == Map.class) {
			if (value == null) return null;
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			// The key class is types[from + 1] and the value class types[from + 2]. Each is passed
			// as a one-entry array, so deeper element classes are not used. The result is a
			// LinkedHashMap even when the source is an EnumMap.
			Type[] keyType = from + 1 < types.length ? new Type[]{types[from + 1]} : null;
			Type[] valueType = from + 2 < types.length ? new Type[]{types[from + 2]} : null;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				map.put(convertTo(e.getKey(), keyType, 0), convertTo(e.getValue(), valueType, 0));
			return map;
		}
		// A null value or one that is already of the class is only copied.
		if (value == null || clazz.isInstance(value))
			return copy(value);
		if (clazz == Boolean.class) return Bool().toValue(value);
		if (clazz == Integer.class) return Int().toValue(value);
		if (clazz == Long.class) return Long().toValue(value);
		if (clazz == Float.class) return Float().toValue(value);
		if (clazz == String.class) return Str().toValue(value);
		if (clazz == Variant.class) return Var().toValue(value);
		if (clazz.isEnum()) return Enum((Class<? extends Enum<?>>) clazz).toValue(value);
		if (value instanceof Map) {
			try {
				// Any failure to find or run the AccTemplate constructor is rethrown as
				// IllegalArgumentException.
				Constructor<?> ctor = clazz.getConstructor(AccTemplate.class);
				return ctor.newInstance(new AccTemplate((Map<EAccSetting, SimpleSettingValue>) value));
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot build " + clazz.getName(), e);
			}
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to " + clazz.getName());
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getRawType();
		return (Class<?>) type;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object copy(Object value) {
		// clone keeps the EnumMap's key type. SettingValue entries are cloned, and nested maps and
		// lists are rebuilt.
		if (value instanceof EnumMap) {
			EnumMap copy = ((EnumMap) value).clone();
			for (Object e : copy.entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				entry.setValue(copyElement(entry.getValue()));
			}
			return copy;
		}
		if (value instanceof Map) {
			Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				copy.put(e.getKey(), copyElement(e.getValue()));
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object e : (List<?>) value)
				copy.add(copyElement(e));
			return copy;
		}
		// Values other than maps and lists are returned as they are.
		return value;
	}

	private static Object copyElement(Object value) {
		if (value instanceof SettingValue)
			return ((SettingValue) value).clone();
		return copy(value);
	}

	@Override
	public boolean equals(Object o) {
		// Equality goes by type id, so two separately built Int() types are equal, and so are two
		// Enum types of the same class.
		return o instanceof SettingType && getTypeId().equals(((SettingType) o).getTypeId());
	}

	@Override
	public int hashCode() {
		return getTypeId().hashCode();
	}

	@Override
	public String toString() {
		return getTypeId();
	}
}
