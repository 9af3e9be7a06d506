/*
 * Holds integer choices with labels, per-entry enabled flags and a current selection that falls
 * back to a default entry when a requested value is missing or disabled. Constructors take the
 * values from an array, from a base value plus label position, or from an explicit list. In
 * explicit mode, select and disable no longer move the selection. The isInvalid checks parse a
 * setting string through Utils and then test the number against the entries.
 */
package hal8999.util;

public final class ChoiceList {

	public int[] value;
	public String[] labels;
	public boolean[] enabled;

	/**
	 * Entry restored when a selection is unavailable; disable never turns it off. Explicit mode
	 * sets it to -1.
	 */
	private int defaultIndex;	
	public int selectedIndex;
	public int selectedValue;

	private int length;	

	public boolean explicitValues = false;

	/**
	 * If no entry matches, index 0 is selected with value values[0]; e.g. values {1,2,4} with
	 * selectedValue 3 select 1.
	 */
	public ChoiceList(int[] values, String prefix, String postfix, int selectedValue) {
		this.value = new int[values.length];
		this.labels = new String[values.length];
		this.enabled = new boolean[values.length];
		// entries are matched by absolute value, the signed value is kept as selection
		int absValue = java.lang.Math.abs(selectedValue);
		this.defaultIndex = 0;
		this.selectedIndex = 0;
		this.selectedValue = values[selectedIndex];
		this.length = labels.length;
		for (int i = 0; i < labels.length; i++) {
			this.value[i] = values[i];
			this.labels[i] = prefix + this.value[i] + postfix;
			this.enabled[i] = true;
			if (values[i] == absValue) {
				this.selectedValue = selectedValue;
				this.defaultIndex = i;
				this.selectedIndex = i;
			}
		}
	}

	public ChoiceList(int[] values, int selectedValue) {
		this(values, "", "", selectedValue);
	}

	/**
	 * Entry i gets value baseValue+i, and null labels stay disabled and are left out of length;
	 * e.g. base 1 with selectedValue 3 selects index 2.
	 */
	public ChoiceList(String[] labels, int baseValue, int selectedValue) {
		this.value = new int[labels.length];
		this.labels = new String[labels.length];
		this.enabled = new boolean[labels.length];
		this.defaultIndex = 0;
		this.selectedIndex = 0;
		this.length = 0;
		for (int i = 0; i < this.labels.length; i++) {
			int value = baseValue + i;
			this.value[i] = value;
			this.labels[i] = labels[i];
			if (labels[i] != null) {
				enabled[i] = true;
				length++;
				if (value == selectedValue) {
					this.defaultIndex = i;
					this.selectedIndex = i;
				}
			}
		}
		this.selectedValue = this.value[selectedIndex];
	}

	public ChoiceList(String[] labels, int selectedValue) {
		this(labels, 0, selectedValue);
	}

	public ChoiceList(String[] labels, int[] values, int selectedValue) {
		this.explicitValues = true;
		this.defaultIndex = -1;
		this.labels = new String[labels.length];
		this.value = new int[labels.length];
		this.enabled = new boolean[labels.length];
		this.length = 0;
		for (int i = 0; i < this.labels.length; i++) {
			this.labels[i] = labels[i];
			this.value[i] = values == null ? i : values[i];
			if (labels[i] != null) {
				enabled[i] = true;
				length++;
			}
		}
		this.selectedValue = selectedValue;
	}

	/**
	 * When the disabled entry is the selection, the selection moves back to the default entry,
	 * except in explicit mode where only the flag changes.
	 */
	public final void disable(int index) {
		if (index < 0 || index >= labels.length) {
			return;
		}
		if (index == defaultIndex) {
			return;
		}
		enabled[index] = false;
		if (explicitValues) {
			return;
		}
		if (index == selectedIndex) {
			selectedIndex = defaultIndex;
			selectedValue = value[selectedIndex];
		}
	}

	/**
	 * Returns the value in effect. Explicit mode takes any value as is; otherwise the first
	 * enabled, labeled match wins and a miss resets to the default entry.
	 */
	public final int select(int value) {
		if (explicitValues) {
			selectedValue = value;
			return selectedValue;
		}
		for (int i = 0; i < labels.length; i++) {
			if ((labels[i] != null) && (enabled[i]) && (this.value[i] == value)) {
				selectedIndex = i;
				selectedValue = value;
				return selectedValue;
			}
		}
		selectedValue = this.value[defaultIndex];
		selectedIndex = defaultIndex;
		return selectedValue;
	}

	public final boolean isInvalidAfterColon(String str) {
		int value;
		try {
			value = Utils.parseAfterColon(str);
		} catch (NumberFormatException e) {
			return true;
		}
		return isInvalid(value);
	}

	/**
	 * A missing "=" or an empty value after it reads as -1 and is checked like any other number.
	 */
	public final boolean isInvalidAfterEquals(String str) {
		int value;
		try {
			value = Utils.getInt(str);
		} catch (NumberFormatException e) {
			return true;
		}
		return isInvalid(value);
	}

	private boolean isInvalid(int value) {
		int i;
		if (explicitValues) {
			if (value < 0) {
				return true;
			}
			for (i = 0; i < labels.length; i++) {
				if (this.value[i] == value) {
					return false;
				}
			}
		} else {
			for (i = 0; i < labels.length; i++) {
				if (labels[i] == null || this.value[i] != value) {
					continue;
				}
				if (enabled[i]) {
					return false;
				} else {
					return true;
                                }
			}
		}
		return true;
	}

}
