/*
 * Replacement for the range seekbar library's listener (not served): told while a thumb moves.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener
{
	void valueChanged(Number min, Number max);
}
