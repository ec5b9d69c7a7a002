/*
 * Implemented by fragments that reload their content on demand, such as PoisFragment and
 * SearchFragment.
 */
package it.vallelia.view;

public interface Refreshable {

	public void refresh();
	
}
