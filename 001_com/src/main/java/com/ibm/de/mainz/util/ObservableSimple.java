package com.ibm.de.mainz.util;

import java.util.Observable;

/**
 * An Observable that is always changed: every notifyObservers call reaches the observers.
 */
public class ObservableSimple extends Observable {

	@Override
	public boolean hasChanged() {
		return true;
	}

	@Override
	public void notifyObservers(Object arg) {
		// Observable.notifyObservers tests its own changed flag, not hasChanged, so it must be set
		// here; it clears the flag again.
		setChanged();
		super.notifyObservers(arg);
	}
}
