// Stand-in for the host's resource property (systems-management host resource model): a named value with a type code.
package com.ibm.sysmgmt.resource.collection;

public class Property {
	private final String name;
	private final Object value;
	private final int type;

	public Property(String name, Object value) throws ResourceCollectionException {
		this(name, value, 0);
	}

	public Property(String name, Object value, int type) throws ResourceCollectionException {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** The value as text; a String[] gives its elements joined by commas. */
	public String getValue() {
		if (value instanceof String[])
			return String.join(",", (String[]) value);
		return value == null ? null : value.toString();
	}

	public Object getValueObject() {
		return value;
	}

	public String getDisplayValue() {
		return getValue();
	}

	@Override
	public String toString() {
		return name + "=" + getValue();
	}
}
