package hal8999.j80.drive;

import hal8999.util.ChoiceList;

/**
 * The drives of the mini disk unit as a choice list, for checking FDD:n commands.
 */
public final class DriveOptions {

	/**
	 * "Drive 1" to "Drive n" with the values 1 to n; no drives give an empty list.
	 */
	public static final ChoiceList createOptions(final int fddCount) {
		final String[] labels = new String[fddCount];
		final int[] values = new int[fddCount];
		for (int i = 0; i < fddCount; i++) {
			labels[i] = "Drive " + (i + 1);
			values[i] = i + 1;
		}
		return new ChoiceList(labels, values, 1);
	}
}
