/*
 * Replacement for the range seekbar library's listener (not served): told when a thumb is let go.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener
{
	void finalValue(Number min, Number max);
}
